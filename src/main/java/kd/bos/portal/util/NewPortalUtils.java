/*
 * Stores per-user general settings in the user-params entity, one row per user, and uses one of
 * them to switch between the new and old portal. Switching saves the flag first and then queues a
 * client refresh, so the reloaded page sees the new choice.
 */
package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 新门户工具类：新旧门户切换、用户个人通用设置（bos_user_params_config）
 */
public class NewPortalUtils {

    private static final String BOS_USER_PARAMS_CONFIG = "bos_user_params_config";

    private static final String USERID = "userid";

    /** 个人设置中是否使用新门户 */
    private static final String IS_NEW_PORTAL = "isnewportal";

    /**
     * 切换新旧门户：记录到当前用户的个人设置后刷新页面
     */
    public static void refreshPortal(IFormView view, boolean isNewPortal) {
        saveCommonSetting(IS_NEW_PORTAL, isNewPortal);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("f5Refresh", null);
    }

    /**
     * 保存当前用户的一项个人设置，用户还没有设置记录时新建
     */
    public static void saveCommonSetting(String key, Object value) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter(USERID, "=", userId);
        // Only the requested column is loaded for the user's row; when the user has no row yet, a
        // new one is created carrying the user id.
        DynamicObject userConfig = BusinessDataServiceHelper.loadSingle(BOS_USER_PARAMS_CONFIG, key, new QFilter[]{filter});
        if (userConfig == null) {
            userConfig = BusinessDataServiceHelper.newDynamicObject(BOS_USER_PARAMS_CONFIG);
            userConfig.set(USERID, userId);
        }
        userConfig.set(key, value);
        SaveServiceHelper.save(new DynamicObject[]{userConfig});
    }
}
