package kd.bos.data.collect.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;

/**
 * 数据采集记录的数据库操作。采集记录保存在表 t_bas_datacollect（faccountid 账套、fprojectid 项目、fstoreid 库、
 * feventname 事件、fcreattime 产生时间）中。
 */
public class DataCollectionDBService {

    /**
     * 删除账套中某个项目的全部采集记录
     *
     * @param account   账套
     * @param projectId 项目id
     * @return 删除的记录数
     */
    public static int removeByProjectId(Account account, long projectId) {
        return DB.update(DBRoute.base, "DELETE FROM t_bas_datacollect WHERE faccountid = ? AND fprojectid = ?",
                new Object[] { account.getAccountId(), projectId });
    }
}
