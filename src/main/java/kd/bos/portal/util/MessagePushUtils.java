/*
 * Pushes a show-form action to every online session of the current tenant, so each client opens
 * the given form modally without a title bar, with the message and title passed as custom
 * parameters.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.message.util.MsgSessionUtil;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.pushservice.PushMessagePublisher;

/**
 * 消息推送工具类
 */
public class MessagePushUtils {

    /**
     * 向当前租户在线的用户推送消息：客户端以模态方式打开消息推送页面，页面参数为消息内容和标题
     *
     * @param message 消息内容
     * @param formId  消息推送页面标识
     * @param title   消息标题
     */
    public static void sendMessage(String message, String formId, String title) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> map = new HashMap<>();
        map.put("message", message);
        map.put("title", title);
        fsp.setCustomParams(map);
        fsp.setShowTitle(false);

        // The show parameter is turned into a client config and wrapped as a websocket "showForm"
        // action; that action string is the payload sent to the tenant's sessions.
        Map<String, Object> config = FormConfigFactory.createConfig(fsp);
        String msg = MsgSessionUtil.buildWebSocketAction("showForm", config);
        PushMessage pushMessage = new PushMessage(PushMessageRange.Tenant, RequestContext.get().getTenantId(), msg);
        PushMessagePublisher.sendPushMessage(pushMessage);
    }
}
