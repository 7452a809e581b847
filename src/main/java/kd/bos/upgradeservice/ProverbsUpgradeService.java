/*
 * Before the upgrade SQL runs, this deletes preset proverbs whose Chinese description still equals
 * a text listed in DeleteProverbsData.txt. getProverbsDatas parses the file into quoted numbers
 * mapped to descriptions. The query then loads the zh_CN rows for those numbers and keeps the ids
 * whose trimmed description is among the map values. getSqlParams turns those ids into batch
 * parameters, and both tables are deleted from inside one transaction.
 */
package kd.bos.upgradeservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class ProverbsUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ProverbsUpgradeService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Success is preset, so an empty resource file or a query with no matching rows still
        // reports success.
        result.setSuccess(true);
        try (TXHandle txHandle = TX.required()) {
            try {

                // 删除描述与资源文件中一致的格言数据
                Map<String, String> proverbsDatas = this.getProverbsDatas();
                if (proverbsDatas.isEmpty()) {
                    result.setLog("ProverbsUpgradeService data empty");
                    return result;
                }

                // 待更新的主键
                Collection<String> values = proverbsDatas.values();
                List<Long> updateIds = new ArrayList<>();

                String algoKey = this.getClass().getName() + ".query_t_bas_proverbs";
                // The keys already carry single quotes, so two entries P1 and P2 join to 'P1','P2'
                // for the IN list.
                String numParams = String.join(",", proverbsDatas.keySet());
                // The filter on tl.flocaleid in the WHERE clause drops proverbs that have no zh_CN
                // language row, so those are never deleted.
                String sql = "select t.fid, t.fnumber, tl.fdescription from t_bas_proverbs t left join " +
                        "t_bas_proverbs_l tl on t.fid=tl.fid where tl.flocaleid = 'zh_CN' and t.fnumber in " + String.format(
                        "(%s)", numParams);
                try(DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql);){
                    while (dataSet.hasNext()) {
                        Row row1 = dataSet.next();
                        String fdescription = row1.getString(2);
                        // A null description throws at trim, and the outer catch turns that into a
                        // rollback and a failed result.
                        if (values.contains(fdescription.trim())) {
                            Long fid = row1.getLong(0);
                            updateIds.add(fid);
                        }
                    }
                }

                if(!updateIds.isEmpty()) {

                    String delSql = "delete from t_bas_proverbs where fid = ?;";
                    String delLangSql = "delete from t_bas_proverbs_l where fid = ?";

                    List<Object[]> numbers = getSqlParams(updateIds);
                    // Language rows are deleted before the main rows, and both batches reuse the
                    // same one-id-per-row parameter list.
                    DB.executeBatch(DBRoute.basedata, delLangSql, numbers);
                    DB.executeBatch(DBRoute.basedata, delSql, numbers);

                    result.setLog("ProverbsUpgradeService data update success, size:" + updateIds.size());
                }

            } catch (Exception e) {
                // Marking rollback undoes both batch deletes as the handle closes.
                txHandle.markRollback();
                logger.info("ProverbsUpgradeService data update error", e);
                result.setErrorInfo(e.getMessage());
                result.setLog(e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }

    private Map<String, String> getProverbsDatas() {
        List<String> dataList = UpgradeFileUtils.getDataFromResFile("DeleteProverbsData.txt");
        Map<String, String> proverbsMap = new HashMap<>();
        dataList.forEach(dataStr -> {
            String[] datas = dataStr.split("\\|");
            // Only lines that split into exactly two parts are used. Because split drops trailing
            // empty strings, "X|" gives one part and is skipped. When a number appears twice, the
            // later line wins.
            if (datas.length == 2) {
                String number = String.format("'%s'",datas[0]);
                String desc = datas[1];
                proverbsMap.put(number, desc);
            }
        });

        return proverbsMap;
    }

    private List<Object[]> getSqlParams(List<Long> ids) {
        List<Object[]> idParams = new ArrayList<>();
        for (Long id : ids) {
            Object[] param = new Object[1];
            param[0] = id;
            idParams.add(param);
        }

        return idParams;
    }

}
