/*
 * After the upgrade SQL runs, this fills the shortcut language table in two steps. First it
 * inserts zh_CN and en_US rows for each line of ShortcutsUpgradeData.txt. Then it copies a zh_CN
 * row for every non-system shortcut in t_bas_shortcuts. Each insert runs on its own on the base
 * route, and the first exception stops the remaining work and fails the result.
 */
package kd.bos.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class ShortcutsUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ShortcutsUpgradeService.class);


    private void defaultDataSql(){
        List<String> dataList = UpgradeFileUtils.getDataFromResFile("ShortcutsUpgradeData.txt");
        if(dataList.isEmpty()){
            return;
        }
        dataList.forEach(dataStr -> {
            String[] datas = dataStr.split(",");
            // Lines without exactly five fields are skipped. A non-numeric fifth field throws
            // NumberFormatException, which ends the loop and fails the whole result.
            if (datas.length == 5) {
                String nameCh = datas[0];
                String descCh = datas[1];
                String nameUs = datas[2];
                String descUs = datas[3];
                long id = Long.parseLong(datas[4]);
                executeShortcutsSql(nameCh, descCh, nameUs, descUs,id);
            }
        });
    }

    private void executeShortcutsSql(String nameCh, String descCh, String nameUs, String descUs,long id){
        String insertSql = "insert into t_bas_shortcuts_l(fpkid,fid,flocaleid,fmulilang_type,fmulilang_des)" +
                " values(?,?,?,?,?);";
        // Each language row gets a newly generated string key, while fid is the shortcut id taken
        // from the file.
        DB.execute(DBRoute.base, insertSql, new Object[]{ID.genStringId(), id, "zh_CN", nameCh, descCh});
        DB.execute(DBRoute.base, insertSql, new Object[]{ID.genStringId(), id, "en_US", nameUs, descUs});
    }

    /**
     * 查询非系统快捷方式数据，往多语言表里面补中文数据
     */
    private void executeAddData(){
        List<Object[]> paramList = new ArrayList<>(16);
        // All rows are collected in memory before any insert runs. ftype becomes the language name
        // and fopinstructions becomes the description.
        DB.query(DBRoute.base,"select fid, ftype,fopinstructions from t_bas_shortcuts where fissystem = '0'",rs-> {
            while(rs.next()){
                paramList.add(new Object[]{ID.genStringId(), rs.getLong(1), "zh_CN", rs.getString(2), rs.getString(3)});
            }
            return true;
        });
        String insertSql = "insert into t_bas_shortcuts_l(fpkid,fid,flocaleid,fmulilang_type,fmulilang_des) values(?,?,?,?,?);";
        for(Object[] params : paramList){
            DB.execute(DBRoute.base, insertSql, params);
        }
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // 按资源文件写入默认快捷方式的多语言数据
            defaultDataSql();
            // The file-driven defaults are written before the rows copied from non-system
            // shortcuts.
            executeAddData();
            result.setLog("ShortcutsUpgradeService data update success");
            result.setSuccess(true);
        } catch (Exception e) {
            // This class opens no transaction, so inserts made before the failure are not rolled
            // back here.
            logger.info("ExecuteSql error", e);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
