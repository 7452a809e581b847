package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.basmsg.api.MessageInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.DelTagsUtil;
import kd.bos.message.util.MsgCacheUtil;
import kd.bos.message.util.MsgSessionUtil;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.notification.IconType;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationClientCache;
import kd.bos.notification.NotificationFormInfo;
import kd.bos.notification.NotificationLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.SdkInternal;

/**
 * 消息通知类型
 * 1.弹窗
 * 2.浮层
 * 11.置顶
 */
public class PortalMessageUtils {
    private static final String SHOW_TYPE = "showType";
    private static final String MSG_NOTICE_MODAL = "msg_notice_modal";
    private static Log logger = LogFactory.getLog(PortalMessageUtils.class);
    private static final String PORTAL_PROMOTE_MSG = "portal_promoteMsg";
    //默认是5分钟，可以通过在会话策略中利用KEY=“promotemsg.timeout”自定义设置
    private static final Integer TIMEOUT = 5;
    private static final String CENTER = "1";
    private static final String FLOAT = "2";
    private static final String TOP = "11";
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * One shared pool runs all asynchronous reminder tasks off the calling thread.
     */
    private static ExecutorService execSer = ThreadPools.newCachedExecutorService("promoteMsg_pool", 3, 10);

    /**
     * The value is in minutes. A numeric tenant setting wins: "10" gives 10 minutes, while a
     * non-numeric value such as "10m" falls back to 5.
     */
    private static Integer getTimeOut() {
        String tenantId = RequestContext.get().getTenantId();
        String timeout = SystemPropertyUtils.getProptyByTenant("promotemsg.timeout", tenantId);
        if (StringUtils.isNumeric(timeout)) {
            return Integer.valueOf(timeout);
        }
        return TIMEOUT;
    }

    /**
     * 是否打开接收操作消息，默认为true
     *
     * @return boolean
     */
    private static boolean isReceiveMessage() {
        boolean isReceive = true;
        String tenantId = RequestContext.get().getTenantId();
        String isReceiveStr = SystemPropertyUtils.getProptyByTenant("is_receive_operation_message", tenantId);
        if (isReceiveStr != null && "false".equalsIgnoreCase(isReceiveStr.trim())) {
            isReceive = false;
        }
        return isReceive;
    }

    /**
     * root_page_id  弹框推送消息渠道，对应PushMessageRange的rootPageId
     * <p>
     * 异步执行
     *
     * @param rootPageId
     * @param appNum
     */
    @SdkInternal
    public static void showActivityMessageAsync(String rootPageId, String appNum) {
        if (!isReceiveMessage()) {
            return;
        }
        if (rootPageId == null) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        //判断缓存
        String cacheData = MsgCacheUtil.getString(getCacheKey(userId, appNum));
        //缓存提醒中，不进行提醒
        if (cacheData == null) {
            execSer.execute(() -> {
                showActivityMessage(rootPageId, appNum);
            });
        }
    }

    /**
     * For example, user 1001 and app "bos" give "portal_promoteMsg_1001_bos".
     */
    private static String getCacheKey(long userId, String appNum) {
        return PORTAL_PROMOTE_MSG + "_" + userId + "_" + appNum;
    }

    private static String getUrlKey(long msgId) {
        return "prompteUrl_" + msgId;
    }

    /**
     * 提醒类活动消息
     *
     * @param rootPageId 根页面id
     * @param appNum     应用编码
     */
    private static void showActivityMessage(String rootPageId, String appNum) {
        logger.debug(String.format("PortalMessageUtils--showActivityMessage, rootPageId:%s, appNum:%s", rootPageId, appNum));
        long userId = RequestContext.get().getCurrUserId();
        //判断缓存
        String cacheData = MsgCacheUtil.getString(getCacheKey(userId, appNum));
        //缓存提醒中，不进行提醒
        if (cacheData != null) {
            return;
        }

        List<Map<String, Object>> activityMsgs = MessageCenterServiceHelper.getUnreadActivityMessageByAppNum(userId, new String[]{appNum});
        if (!CollectionUtils.isEmpty(activityMsgs)) {
            logger.debug("PortalMessageUtils--getUnreadActivityMessageByAppNum" + SerializationUtils.toJsonString(activityMsgs));

            //弹窗
            List<Map<String, Object>> modelMsg = activityMsgs.stream().filter(msg -> CENTER.equals(msg.get(SHOW_TYPE))).collect(Collectors.toList());
            showMessage(rootPageId, modelMsg, userId);

            //浮层
            List<Map<String, Object>> floatMsg = activityMsgs.stream().filter(msg -> FLOAT.equals(msg.get(SHOW_TYPE))).collect(Collectors.toList());
            showMessage(rootPageId, floatMsg, userId);

            //置顶
            List<Map<String, Object>> topMsg = activityMsgs.stream().filter(msg -> TOP.equals(msg.get(SHOW_TYPE))).collect(Collectors.toList());
            showMessage(rootPageId, topMsg, userId);
        }
        //写入缓存
        MsgCacheUtil.putCache(getCacheKey(userId, appNum), "true", getTimeOut(), TimeUnit.MINUTES);
    }

    private static void showMessage(String rootPageId, List<Map<String, Object>> msgList, Long userId) {
        if (CollectionUtils.isEmpty(msgList)) {
            return;
        }
        //获取最近的消息
        if (msgList.size() > 1) {
            // Reversing brings the last element of the returned list to the front, and that
            // element is the one shown. This relies on the service listing newer messages last.
            Collections.reverse(msgList);
        }
        Map<String, Object> msgMap = msgList.get(0);
        MessageInfo msgInfo = parseMsg(msgMap);
        // If parsing fails, this returns before the marking step, so none of these messages are
        // marked and they can appear again after the cache expires.
        if (msgInfo == null) {
            return;
        }
        String showType = msgInfo.getShowType();
        switch (showType) {
            case "1": //弹窗
                showMessageModel(rootPageId, msgInfo, userId);
                break;
            case "2": //浮层
                showMessageFloat(rootPageId, msgInfo, userId);
                break;
            case "11": //置顶
                showMessageTop(rootPageId, msgInfo, userId);
                break;
            default:
        }
        //设置消息已处理状态
        msgList.forEach(msg -> {
            Object id = msg.get("id");
            if (id != null) {
                Long msgId = Long.parseLong(id.toString());
                MessageCenterServiceHelper.setMessagePopup(msgId, Collections.singletonList(userId), false);
            }
        });
    }

    /**
     * The modal form hides its title and close button. The message id and the optional URL go to
     * the form as custom parameters.
     */
    private static void showMessageModel(String rootPageId, MessageInfo msgInfo, Long userId) {
        long msgId = msgInfo.getId();
        String url = msgInfo.getUrl();
        FormShowParameter fsp2 = new FormShowParameter();
        fsp2.setFormId(MSG_NOTICE_MODAL);
        fsp2.getOpenStyle().setShowType(ShowType.Modal);

        Map<String, Object> map = new HashMap<>();
        map.put("message", msgInfo.getContent());
        map.put("title", msgInfo.getTitle());
        map.put("msgId", msgId);
        if (StringUtils.isNotEmpty(url)) {
            map.put("url", url);
        }

        fsp2.setCustomParams(map);
        fsp2.setShowTitle(false);
        fsp2.setShowClose(false);

        Map<String, Object> config = FormConfigFactory.createConfig(fsp2);
        config.remove("watermark");
        String msg = MsgSessionUtil.buildWebSocketAction("showForm", config);
        logger.debug(String.format("PortalMessageUtils--push userId:%s,msg:%s", userId, msg));
        // The push is addressed to the root page id, so only that page's channel receives the
        // form.
        PushMessage pushMessage = new PushMessage(PushMessageRange.RootPage, rootPageId, msg);
        //发送消息
        PushMessagePublisher.sendPushMessage(pushMessage);
    }

    /**
     * HTML tags are stripped from the content. The duration is sent both on the form info and in
     * the pushed data.
     */
    private static void showMessageFloat(String rootPageId, MessageInfo msgInfo, Long userId) {
        long msgId = msgInfo.getId();
        String title = msgInfo.getTitle();
        String content = msgInfo.getContent();
        int duration = msgInfo.getDuration();
        String url = msgInfo.getUrl();
        NotificationBody notificationBody = new NotificationBody();
        notificationBody.setAppId("bos");
        notificationBody.setTitle(title);
        notificationBody.setContent(DelTagsUtil.getTextFromHtml(content));
        notificationBody.setNotificationId(msgId + "");
        notificationBody.setIconType(IconType.Info.toString());
        notificationBody.setCreateTime(System.currentTimeMillis());
        notificationBody.setLevel(NotificationLevel.normal.getLevel());
        notificationBody.setClickClassName("kd.bos.message.op.MsgNoticeClick");
        // 添加查看详情按钮
        NotificationBody.ButtonInfo detailButton = new NotificationBody.ButtonInfo();
        detailButton.setKey("detail");
        detailButton.setText(ResManager.loadKDString("查看详情", "PortalMessageUtils_0", BOS_PORTAL_PLUGIN));
        notificationBody.addButtonInfo(detailButton);
        NotificationFormInfo notificationFormInfo = new NotificationFormInfo();
        notificationFormInfo.setNotification(notificationBody);
        notificationFormInfo.setDuration(duration);
        notificationFormInfo.setMsgType("activity");

        List<NotificationBody> msgList = new ArrayList<>();
        msgList.add(notificationBody);
        Map<String, Object> data = new HashMap<>(16);
        data.put("notification", msgList);
        data.put("duration", duration);


        // 将notification保存到缓存
        NotificationClientCache.putNotificationFormInfo(userId + "",
                notificationFormInfo.getNotification().getNotificationId(), notificationFormInfo);
        //发送消息
        String msg = MsgSessionUtil.buildWebSocketAction("showNotification", data);
        logger.debug(String.format("PortalMessageUtils--push userId:%s,msg:%s", userId, msg));
        PushMessage pushMessage = new PushMessage(PushMessageRange.RootPage, rootPageId, msg);
        //发送消息
        PushMessagePublisher.sendPushMessage(pushMessage);

        setUrlCache(msgId, url);
    }

    /**
     * This differs from the float variant: the level is important, the duration is set on the body
     * instead of the form info, and no create time is set.
     */
    private static void showMessageTop(String rootPageId, MessageInfo msgInfo, Long userId) {
        long msgId = msgInfo.getId();
        String title = msgInfo.getTitle();
        String content = msgInfo.getContent();
        int duration = msgInfo.getDuration();
        String url = msgInfo.getUrl();
        NotificationBody notificationBody = new NotificationBody();
        notificationBody.setAppId("bos");
        notificationBody.setTitle(title);
        notificationBody.setContent(DelTagsUtil.getTextFromHtml(content));
        notificationBody.setNotificationId(msgId + "");
        notificationBody.setIconType(IconType.Info.toString());
        notificationBody.setLevel(NotificationLevel.important.getLevel());
        notificationBody.setDuration(duration);
        notificationBody.setClickClassName("kd.bos.message.op.MsgNoticeClick");
        // 添加查看详情按钮
        NotificationBody.ButtonInfo detailButton = new NotificationBody.ButtonInfo();
        detailButton.setKey("detail");
        detailButton.setText(ResManager.loadKDString("查看详情", "PortalMessageUtils_0", BOS_PORTAL_PLUGIN));
        notificationBody.addButtonInfo(detailButton);
        NotificationFormInfo notificationFormInfo = new NotificationFormInfo();
        notificationFormInfo.setNotification(notificationBody);

        List<NotificationBody> msgList = new ArrayList<>();
        msgList.add(notificationBody);
        Map<String, Object> data = new HashMap<>(16);
        data.put("notification", msgList);

        // 将notification保存到缓存
        NotificationClientCache.putNotificationFormInfo(userId + "",
                notificationFormInfo.getNotification().getNotificationId(), notificationFormInfo);
        //发送消息
        String msg = MsgSessionUtil.buildWebSocketAction("showNotification", data);
        logger.debug(String.format("PortalMessageUtils--push userId:%s,msg:%s", userId, msg));
        PushMessage pushMessage = new PushMessage(PushMessageRange.RootPage, rootPageId, msg);
        //发送消息
        PushMessagePublisher.sendPushMessage(pushMessage);

        setUrlCache(msgId, url);
    }

    /**
     * Every key is optional, and a missing one leaves that field at its default. Any unparsable
     * number, for example an id of "abc", logs the error and returns null, which skips the whole
     * message.
     */
    private static MessageInfo parseMsg(Map<String, Object> msgMap) {
        logger.debug("PortalMessageUtils--parseMsg:" + SerializationUtils.toJsonString(msgMap));
        try {
            MessageInfo msgInfo = new MessageInfo();
            Object id = msgMap.get("id");
            if (id != null) {
                msgInfo.setId(Long.parseLong(id.toString()));
            }
            Object duration = msgMap.get("duration");
            if (duration != null) {
                msgInfo.setDuration(Integer.parseInt(duration.toString()));
            }

            Object msgType = msgMap.get("msgType");
            if(msgType != null){
                msgInfo.setMsgType(msgType.toString());
            }
            Object showType = msgMap.get(SHOW_TYPE);
            if (showType != null) {
                msgInfo.setShowType(showType.toString());
            }
            Object title = msgMap.get("title");
            if (title != null) {
                msgInfo.setTitle(title.toString());
            }
            Object content = msgMap.get("content");
            if (content != null) {
                msgInfo.setContent(content.toString());
            }
            Object url = msgMap.get("url");
            if (url != null) {
                msgInfo.setUrl(url.toString());
            }
            Object timeOut = msgMap.get("timeOut");
            if (timeOut != null) {
                msgInfo.setTimeOut(Long.parseLong(timeOut.toString()));
            }
            return msgInfo;
        } catch (Exception e) {
            logger.info("parseMsg error", e);
        }
        return null;
    }

    /**
     * An existing entry is kept as is and its one-day expiry is not extended. Only the first URL
     * stored for a message id counts.
     */
    private static void setUrlCache(long msgId, String url) {
        //设置url缓存
        String urlCache = MsgCacheUtil.getString(getUrlKey(msgId));
        if (urlCache == null) {
            logger.debug("PortalMessageUtils--msgId:" + msgId + "--url:" + url);
            MsgCacheUtil.putCache(getUrlKey(msgId), url, 1, TimeUnit.DAYS);
        }
    }

    /**
     * 创建窗口对象
     *
     * @param title
     * @param message
     * @return
     */
    public static FormShowParameter createFormShowParameter(String title, String message) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(MSG_NOTICE_MODAL);

        Map<String, Object> map = new HashMap<>();
        map.put("message", message);
        map.put("title", title);
        fsp.setCustomParams(map);

        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(false);
        return fsp;
    }

}
