/*
 * Runs as a pre-SQL upgrade step that rewrites the public/common system parameter: it reads the
 * first matching row of t_bas_sysparameter, sets the showcontent key of its JSON data to a fixed
 * list, and writes the JSON back by row id. Any exception is logged and turned into a failed
 * UpgradeResult carrying its message; otherwise the result is marked successful, also when nothing
 * was found to update.
 */
package kd.bos.upgradeservice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class BaseSysParameterUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BaseSysParameterUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            //t_bas_sysparameter fdata  showcontent
            String sql = "SELECT t.fid,t.fsubsystem,fdata from t_bas_sysparameter t where FSUBSYSTEM = 'public/common' ";
            String algoKey = this.getClass().getName() + ".query_t_bas_sysparameter";
            String fid = "";
            String fdata = "";
            try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql)) {
                // Only the first row is read; if several public/common rows exist, the others keep
                // their data.
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    fid = row.getString(0);
                    fdata = row.getString(2);
                }
            }
            // A missing id or empty data skips the update but the step still reports success.
            if (StringUtils.isNotEmpty(fid) && StringUtils.isNotEmpty(fdata)) {
                JSONObject json = JSONObject.parseObject(fdata);
                // put replaces any existing showcontent value, so running the step twice leaves
                // the same data.
                json.put("showcontent", ",1,2,3,4,5,6,");
                fdata = json.toJSONString();
                String updateSql = "update t_bas_sysparameter set fdata = ? where fid = '" + fid
                        + "' and FSUBSYSTEM = 'public/common' ";
                DB.execute(DBRoute.basedata, updateSql, new Object[]{fdata});
            }
            result.setSuccess(true);
            result.setLog("BaseSysParameterUpgradeService data update success");
        } catch (Exception e) {
            logger.info("beforeExecuteSqlWithResult", e);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);

        }

        return result;
    }


}
