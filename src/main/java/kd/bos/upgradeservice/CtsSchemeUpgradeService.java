/*
 * Runs as a pre-SQL upgrade step over the card configurations of one main page in
 * t_bas_cardconfig: each row whose config text contains one marker string has that marker replaced
 * by another and is written back by id. The ids of updated rows go into the success log; an
 * exception stops the loop, is logged and yields a failed result with its message, while updates
 * already executed stay as they were.
 */
package kd.bos.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class CtsSchemeUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(CtsSchemeUpgradeService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            //点击收起 标识：/8MF+2XNW7ZP=
            String sql = "select fid,fconfig from t_bas_cardconfig  where FMAINPAGEID = 422873600144480256;";
            String algoKey = this.getClass().getName() + ".query_t_bas_cardconfig";
            List<String> updateIds = new ArrayList<>();
            try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql)) {
                // Each matching row is updated with its own statement while the result set is
                // still open.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String fconfig = row.getString(1);
                    if (fconfig != null && fconfig.contains("/8MF+2XNW7ZP")) {
                        String fid = row.getString(0);
                        // String.replace swaps every occurrence in one call, and the replacement
                        // text does not contain the searched marker, so this loop ends after a
                        // single pass.
                        while (fconfig.contains("/8MF+2XNW7ZP")) {
                            //点击展开 标识：/8N1Z9UMOC=U=
                            fconfig = fconfig.replace("/8MF+2XNW7ZP", "/8N1Z9UMOC=U");
                        }
                        String updateSql = "update t_bas_cardconfig set fconfig = ? where fid = '" + fid + "'";
                        DB.execute(DBRoute.basedata, updateSql, new Object[]{fconfig});
                        updateIds.add(fid);
                    }
                }
            }
            result.setSuccess(true);
            // The logged id list shows which rows changed; it is an empty JSON array when no
            // config held the marker.
            result.setLog("CtsSchemeUpgradeService data update success, updateIds:" + SerializationUtils.toJsonString(updateIds));
        } catch (Exception e) {
            logger.info("beforeExecuteSqlWithResult error", e);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);

        }

        return result;
    }
}
