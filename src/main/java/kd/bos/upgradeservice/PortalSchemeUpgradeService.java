/*
 * Before the upgrade SQL runs, this looks in the basedata flag table for a 'portalscheme' row and,
 * only when one is found, runs three preset scheme SQL scripts read from classpath resources. A
 * failed flag lookup is only logged and counts as no flag. The scripts run inside one transaction,
 * and the outcome is reported through the returned UpgradeResult.
 */
package kd.bos.upgradeservice;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * 预置方案存储
 */
public class PortalSchemeUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PortalSchemeUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // id stays null when the table is absent, no row matches or the query throws, so the
        // second block then logs "no data execute" and reports success.
        String id = null;
        try {
            // 判断标记表是否存在，存在则查询门户方案标记
            String tableName = "t_bas_new_build_flag";
            boolean existTable = DB.exitsTable(DBRoute.basedata, tableName);
            if (existTable) {
                String sql = "SELECT t.fid from t_bas_new_build_flag t where t.fflag='portalscheme'";
                String algoKey = this.getClass().getName() + ".query_t_bas_new_build_flag";
                try(DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql);){
                    // Only the first matching row is read; any further flag rows are ignored.
                    if (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        id = row.getString(0);
                    }
                }
            }
        } catch (Exception e) {
            // Lookup errors are swallowed here so that a missing or unreadable flag table never
            // fails the upgrade step.
            logger.info("beforeExecuteSqlWithResult select t_bas_new_build_flag error", e);
        }
        try {
            boolean isSuccess = true;
            String msg;
            if (StringUtils.isNotEmpty(id)) {
                // 执行预置方案初始化数据
                isSuccess = executePresetSql();
                msg = "PortalSchemeUpgradeService data update success";
            } else {
                msg = "PortalSchemeUpgradeService no data execute";
            }
            result.setSuccess(isSuccess);
            result.setLog(msg);
        } catch (Exception e) {
            logger.info("beforeExecuteSqlWithResult error", e);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 执行预置方案
     */
    private boolean executePresetSql() {

        // All three scripts share one required transaction, so a failure in a later script also
        // undoes the earlier ones when the handle closes.
        try (TXHandle txHandle = TX.required()) {
            try {
                DB.execute(DBRoute.basedata, getSchemeSql("SysSchemeSql.txt"));
                DB.execute(DBRoute.basedata, getSchemeSql("CtsSchemeSql.txt"));
                DB.execute(DBRoute.basedata, getSchemeSql("BaseDataSchemeSql.txt"));
            } catch (Exception e) {
                txHandle.markRollback();
                logger.info("PortalSchemeUpgradeService execute error" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * The resource's lines are joined with newlines into one statement string; a missing or empty
     * resource yields an empty string.
     */
    private String getSchemeSql(String fileName) {
        List<String> dataFromResFile = UpgradeFileUtils.getDataFromResFile(fileName);
        if (dataFromResFile.size() == 0) {
            return "";
        }
        return String.join("\n", dataFromResFile);
    }
}
