// Stand-in for the host platform: list filter schemes, the rows of the table T_BAS_FILTERSCHEME
// (FSCHEMEID, FFORMID, FUSERID, FISFIXED, ...); preset schemes are the fixed ones of a form.
package kd.bos.servicehelper.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterScheme;

public class FilterServiceHelper {
    public static List<FilterScheme> getPreSchemeList(String entityId) {
        List<FilterScheme> out = new ArrayList<>();
        if (!DB.exitsTable(DBRoute.basedata, "t_bas_filterscheme")) {
            return out;
        }
        return DB.query(DBRoute.basedata, "select fschemeid from t_bas_filterscheme where fformid = ? and fisfixed = '1'",
                new Object[]{entityId}, rs -> {
                    while (rs.next()) {
                        out.add(new FilterScheme(rs.getString(1)));
                    }
                    return out;
                });
    }
}
