/*
 * Runs as a pre-SQL upgrade step that back-fills t_bos_ec_seal with one seal row per signing
 * subject that has a signature id, read from t_ec_contractsubject (subject type 1) and
 * t_ec_companyauth (subject type 2). Subjects that already have a type 0 seal of the same subject
 * type are skipped, so a repeated run adds no duplicates. Both batches run inside one transaction,
 * and executeInsertSql reports false after marking it for rollback if either fails.
 */
package kd.bos.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;

public class ECSealUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ECSealUpgradeService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // A false value means the insert block failed and was flagged for rollback; exceptions
            // raised outside that block, such as when opening the transaction, land in the catch
            // below.
            boolean isSuccess = executeInsertSql();
            result.setSuccess(isSuccess);
            result.setLog("executeInsertSql isSuccess:" + isSuccess);
        } catch (Exception e) {
            logger.info("beforeExecuteSqlWithResult error", e);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    // 执行insert语句
    private boolean executeInsertSql() {
        // The handle is closed when this block ends; markRollback in the inner catch flags both
        // batches for rollback instead of keeping the first one alone.
        try (TXHandle txHandle = TX.required()) {
            try {
                // The five placeholders take id, signature id, subject type, subject id and
                // company seal in that order, matching the arrays built in
                // getBatchInsertSqlParams; seal type, default flag, remark, user ids and both
                // timestamps are fixed literals.
                String insertSql = "INSERT INTO t_bos_ec_seal(fid, fsealtypeid, fsignatureid, " +
                    "fisdefault, fremark, fsubjecttype, fsubjectid, fcompanyseal, fmodifierid, " +
                    "fcreatetime, fmodifytime, fcreatorid)VALUES(" +
                    "?, 0, ?, '1', ' ', ?, ?, ?, 0, {ts'2023-03-9  00:00:00'}, {ts'2023-03-9  00:00:00'}, 0);";

                // The batch runs only when the returned list has rows; a list can also come back
                // as null when the seal table is absent.
                List<Object[]> batchInsertSqlParams = getBatchInsertSqlParams("t_ec_contractsubject");
                // 执行insert语句
                if(CollectionUtils.isNotEmpty(batchInsertSqlParams)) {
                    DB.executeBatch(DBRoute.basedata, insertSql, batchInsertSqlParams);
                }

                List<Object[]> batchInsertSqlParams2 = getBatchInsertSqlParams("t_ec_companyauth");
                // 执行insert语句
                if(CollectionUtils.isNotEmpty(batchInsertSqlParams2)) {
                    DB.executeBatch(DBRoute.basedata, insertSql, batchInsertSqlParams2);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                logger.info("ECSealUpgradeService execute error", e);
                return false;
            }
        }
        return true;
    }

    // 获取sql语句的执行参数列表
    private List<Object[]> getBatchInsertSqlParams(String tableName) {
        // The check is on the target seal table, not on tableName, so both calls stop early when
        // t_bos_ec_seal is missing.
        boolean existTable = DB.exitsTable(DBRoute.basedata, "t_bos_ec_seal");
        if(!existTable) {
            logger.info("t_bos_ec_seal table is not exist");
            return null;
        }
        String subjectType = "";
        // The same subject type both filters the existing seals and is written into each new row,
        // keeping the two source tables apart.
        if("t_ec_contractsubject".equals(tableName)) {
            subjectType = "1";
        } else if("t_ec_companyauth".equals(tableName)) {
            subjectType = "2";
        }
        // 获取印章表历史数据
        String sealSql = String.format("select t.fsubjectid from t_bos_ec_seal t where t.fsealtypeid = 0 and t.fsubjecttype = '%s'", subjectType);
        String sealAlgoKey = this.getClass().getName() + ".query_t_bos_ec_seal";
        List<String> subjectidList = new ArrayList<>(10);
        try (DataSet sealDataSet = DB.queryDataSet(sealAlgoKey, DBRoute.basedata, sealSql)) {
            while (sealDataSet.hasNext()) {
                Row row = sealDataSet.next();
                String subjectid = row.getString(0);
                // Ids are quoted so they can be joined into the NOT IN list; for ids 11 and 12 the
                // clause becomes and t.fid not in ('11','12').
                subjectidList.add(String.format("'%s'", subjectid));
            }
        }

        // 获取签章主体对应的电子印章
        String sql = String.format("select t.fid, t.fcompanyseal, t.fsignatureid from %s t where t.fsignatureid is not null", tableName);
        // With no existing seals the NOT IN clause is left out, since joining an empty list would
        // give an empty pair of brackets.
        if(CollectionUtils.isNotEmpty(subjectidList)) {
            String subjectidStr = String.join(",", subjectidList);
            logger.info("history data:" + subjectidStr);
            sql += " and t.fid not in " + String.format("(%s)", subjectidStr);
        }
        String algoKey = this.getClass().getName() + ".query_" + tableName;
        List<Object[]> sqlParamsList = new ArrayList<>(10);
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long subjectId = row.getLong(0);
                String companyseal = row.getString(1);
                String signatureid = row.getString(2);
                // Each new seal gets a freshly generated long id, and the array order below must
                // follow the placeholder order of the insert statement.
                long pkid = ID.genLongId();
                // fid, fsignatureid, fsubjecttype, fsubjectid, fcompanyseal
                Object[] params = new Object[]{pkid, signatureid, subjectType, subjectId, companyseal};
                sqlParamsList.add(params);
            }
        }
        return sqlParamsList;
    }
}
