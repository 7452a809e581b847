package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class PortalLogUtils {
    private static final Log logger = LogFactory.getLog(PortalLogUtils.class);

    /**
     * 插入审计日志
     */
    public static void addLog(String bizObjId, String bizAppId, String opName, MultiLangEnumBridge multiOpName,
                              MultiLangEnumBridge multiOpDesc, String... args) {
        // 调用接口插入日志
        OpLogAppInfo opLog = new OpLogAppInfo();
        // 需要添加的操作日志（OpLogAppInfo实例）
        RequestContext rc = RequestContext.get();
        // User, org, login IP and client type come from the current request context, not from the
        // arguments.
        opLog.setUserID(rc.getCurrUserId()); // 设置用户ID
        opLog.setOrgID(rc.getOrgId()); // 设置组织ID
        opLog.setOpTime(TimeServiceHelper.now()); // 设置操作时间。
        opLog.setClientIP(rc.getLoginIP()); // 设置客户端IP
        opLog.setClientType(rc.getClient());// 设置客户端类型
        opLog.setBizObjID(bizObjId); // 设置业务对象标识
        opLog.setBizAppID(bizAppId); // 设置业务应用标识
        opLog.setOpName(opName, multiOpName); // 设置操作名
        opLog.setOpDesc(multiOpDesc, args); // 设置操作描述
        // A failure in the log service is only logged, so writing an audit entry never breaks the
        // calling operation.
        try {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addLog(opLog);
        } catch (Exception e) {
            logger.info("PortalLogUtils addLog error", e);
        }
    }
}
