// Stand-in for the host platform: the list service, over the entity store. The rows are those of the
// bill's entity (the form's "entitytype" in "host_formconfig"); a filter scheme narrows them with the
// condition in the FFILTER column ("field = value" text) of its T_BAS_FILTERSCHEME row, when it has one.
package kd.bos.mservice.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;

public interface ListService {

    default ListServiceResult getBillDataCount(ListQueryParameter lqp) {
        return new ListServiceResult(true, rows(lqp).size());
    }

    default ListServiceResult getListSummaryResult(ListQueryParameter lqp, String[] sumFields) {
        List<DynamicObject> rows = rows(lqp);
        List<SummaryResult> out = new ArrayList<>();
        for (String field : sumFields) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                for (Object v : valuesOf(row, field)) {
                    sum = sum.add(new BigDecimal(v.toString()));
                }
            }
            out.add(new SummaryResult(field, sum));
        }
        return new ListServiceResult(true, out);
    }

    private static List<Object> valuesOf(DynamicObject row, String field) {
        List<Object> out = new ArrayList<>();
        int dot = field.indexOf('.');
        Object entry = dot > 0 ? row.get(field.substring(0, dot)) : null;
        if (entry instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            for (DynamicObject r : (kd.bos.dataentity.entity.DynamicObjectCollection) entry) {
                Object v = r.get(field.substring(dot + 1));
                if (v != null && !"".equals(v)) {
                    out.add(v);
                }
            }
        } else {
            Object v = row.get(field);
            if (v != null && !"".equals(v)) {
                out.add(v);
            }
        }
        return out;
    }

    /**
     * Of the parameter, only the bill form id and the filter scheme id are read, so the permission
     * and organisation settings it carries change nothing in this stub. The platform's list
     * service also applies those to the rows it returns.
     */
    private static List<DynamicObject> rows(ListQueryParameter lqp) {
        String entity = FormMetadataCache.getFormConfig(lqp.getBillFormId()).getEntityTypeId();
        QFilter filter = null;
        String schemeId = lqp.getFilterSchemeId();
        if (schemeId != null && !schemeId.isEmpty() && DB.exitsTable(DBRoute.basedata, "t_bas_filterscheme")) {
            String condition = DB.query(DBRoute.basedata, "select * from t_bas_filterscheme where fschemeid = ?", new Object[]{schemeId}, rs -> {
                if (!rs.next()) {
                    return null;
                }
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    if ("ffilter".equalsIgnoreCase(rs.getMetaData().getColumnName(i))) {
                        return rs.getString(i);
                    }
                }
                return null;
            });
            if (condition != null && !condition.trim().isEmpty()) {
                filter = QFilter.of(condition);
            }
        }
        return Store.select(entity, filter == null ? null : new QFilter[]{filter}, null, -1);
    }
}
