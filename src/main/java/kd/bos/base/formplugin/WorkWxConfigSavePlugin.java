/*
 * Runs after the save transaction of a WeCom application config and keeps scan login switched on
 * only for the saved application. Under the distributed lock base_wx_config_lock it reads only the
 * first data entity. When its isscan is true, one SQL update clears fisscan on the other rows.
 * Otherwise the value is only logged. Exceptions are logged and rethrown unchecked, and the lock
 * is released in finally.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WorkWxConfigSavePlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(WorkWxConfigSavePlugin.class);
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DLock lock = null;
        try {
            lock = DLock.create("base_wx_config_lock");
            lock.lock();

            if (e.getDataEntities() != null && e.getDataEntities().length > 0) {
                DynamicObject entity = e.getDataEntities()[0];
                Object isDefault = entity.get("isscan");
                //将其他应用的扫码登录标识更新为否
                if (StringUtils.isNotBlank(isDefault) && Boolean.parseBoolean(isDefault.toString())) {
                    Object number = entity.get("agentid");
                    Object corpId = entity.get("corpid");
                    // Sets fisscan to '0' on every row except rows already flagged '1' with the
                    // same agentid and corpid, which keep their flag. The inner select is wrapped
                    // in a derived table so the updated table is not read directly in its own
                    // subquery, which some databases reject.
                    String sql = "update t_bas_wxqyh set fisscan='0' where fid not in (select fid from (select fid from t_bas_wxqyh where fisscan='1' and fagentid=? and fcorpid=?) b)";
                    List<SqlParameter> params = new ArrayList<>(10);
                    // 12 is java.sql.Types.VARCHAR. The parameters bind in order to fagentid and
                    // fcorpid.
                    params.add(new SqlParameter("FAGENTID",12,number));
                    params.add(new SqlParameter("FCORPID",12,corpId));
                    DB.update(DBRoute.base, sql, params.toArray(new SqlParameter[params.size()]));
                }else {
                    logger.error("isDefault:值为:"+isDefault );
                }
            }
        }catch (Exception ignore){
            logger.error("企业微信应用保存异常:",ignore);
            if (ignore instanceof RuntimeException)
                throw (RuntimeException) ignore;
            throw new RuntimeException(ignore);
        } finally {
            if (lock != null)
                lock.unlock();
        }

    }
}
