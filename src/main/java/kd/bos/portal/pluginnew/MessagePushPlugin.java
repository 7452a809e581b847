/*
 * Serves a custom web API call that pushes a titled message to the portal push page and caches the
 * message and title for each account until the end time. doCustomService rejects an empty
 * parameter map and then gathers every missing-field error from valid. It then screens message and
 * title for sensitive content and escapes three tags that can embed content. getTimeOutSecond runs
 * before the push, so a bad time string or a reversed interval fails before anything is sent.
 * After one push, putCache writes two entries per account id into the shared distributed cache,
 * and failures come back as failed ApiResults rather than exceptions.
 */
package kd.bos.portal.pluginnew;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.DelTagsUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.MessagePushUtils;

public class MessagePushPlugin extends AbstractTreeListPlugin implements IBillWebApiPlugin {
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	private static Log logger = LogFactory.getLog(MessagePushPlugin.class);

	/** 消息推送页面标识 */
	private static final String BOS_MSG_PUSH = "bos_messagepushlayput";
	/**
	 * Static, so every plugin instance shares it; the keys built in putCache begin with the
	 * cluster name.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MEASSGEPUSH", new DistributeCacheHAPolicy(true, true));

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		if (CollectionUtils.isEmpty(params)) {
			return ApiResult.fail(ResManager.loadKDString("参数为空。", "MessagePushPlugin_0", BOS_PORTAL_PLUGIN), "500");
		}

		// All missing fields are reported together: a request lacking both title and endTime gets
		// both texts joined by a comma in one failure.
		List<String> msgs = valid(params);

		if (!CollectionUtils.isEmpty(msgs)) {
			return ApiResult.fail(StringUtils.join(msgs.toArray(), ","), "500");
		}

		String message = (String) params.get("message");
		String title = (String) params.get("title");
		// Both fields must pass, and this failure carries no "500" code, unlike the two failures
		// above.
		if (!(DelTagsUtil.validHtmlContent(message) && DelTagsUtil.validHtmlContent(title))) {
			return ApiResult.fail(ResManager.loadKDString("消息推送失败，内容包含安全敏感词。", "MessagePushPlugin_9", BOS_PORTAL_PLUGIN));
		}

		// 关键字符处理
		message = replaceIllegalTag(message);
		title = replaceIllegalTag(title);

		String sendTime = (String) params.get("sendTime");
		String endTime = (String) params.get("endTime");
		String msgCode = (String) params.get("msgCode");
		String accountIds = (String) params.get("accountIds");

		logger.info(String.format("MessagePushPlugin.doCustomService.msgCode:%s,message:%s,sendTime:%s,endTime:%s,accountIds:%s", msgCode, message, sendTime, endTime, accountIds));
		// accountIds is a comma-separated list. The message is sent once, and each entry gets its own
		// pair of cache entries.
		String[] accountIdArray = accountIds.split(",");
		try {
			long timeOutSecond = getTimeOutSecond(sendTime, endTime);
			// 推送消息并设置缓存
			MessagePushUtils.sendMessage(message, BOS_MSG_PUSH, title);
			for (String accountId : accountIdArray) {
				putCache(accountId, timeOutSecond, message, title);
			}

			return ApiResult.success(ResManager.loadKDString("消息推送成功。", "MessagePushPlugin_1", BOS_PORTAL_PLUGIN));
		} catch (Exception e) {
			logger.info("消息推送出现错误：" + e.getMessage(), e);
			return ApiResult.fail(String.format(ResManager.loadKDString("消息推送失败，%s。", "MessagePushPlugin_2", BOS_PORTAL_PLUGIN), e.getMessage()));
		} 
	}

	private List<String> valid(Map<String, Object> params) {
		List<String> msgs = new ArrayList<>(0);
		String message = (String) params.get("message");
		String title = (String) params.get("title");
		String sendTime = (String) params.get("sendTime");
		String endTime = (String) params.get("endTime");
		String accountIds = (String) params.get("accountIds");

		try {
			if (kd.bos.util.StringUtils.isEmpty(message)) {
				msgs.add(ResManager.loadKDString("内容不能为空。", "MessagePushPlugin_3", BOS_PORTAL_PLUGIN));
			}
			if (kd.bos.util.StringUtils.isEmpty(title)) {
				msgs.add(ResManager.loadKDString("标题不能为空。", "MessagePushPlugin_4", BOS_PORTAL_PLUGIN));
			}

			if (kd.bos.util.StringUtils.isEmpty(accountIds)) {
				msgs.add(ResManager.loadKDString("数据中心参数不能为空。", "MessagePushPlugin_5", BOS_PORTAL_PLUGIN));
			}
			if (kd.bos.util.StringUtils.isEmpty(sendTime)) {
				msgs.add(ResManager.loadKDString("发送时间不能为空。", "MessagePushPlugin_6", BOS_PORTAL_PLUGIN));
			}
			if (kd.bos.util.StringUtils.isEmpty(endTime)) {
				msgs.add(ResManager.loadKDString("消息失效时间不能为空。", "MessagePushPlugin_7", BOS_PORTAL_PLUGIN));
			}
		} catch (Exception e) {
			logger.info("MessagePushPlugin--valid--error", e);
			msgs.add(e.getMessage());
		}
		return msgs;
	}

	private void putCache(String accountId, long timeOutSecond, String message, String tittle) {
		// For account "a1" the key is the cluster name followed by "a1_msgPush"; the title goes
		// under "_msgTitlePush" with the same lifetime in seconds, cast to int.
		cache.put(Instance.getClusterName() + accountId + "_msgPush", message, (int) timeOutSecond);
		cache.put(Instance.getClusterName() + accountId + "_msgTitlePush", tittle, (int) timeOutSecond);
	}

	/**
	 * Both strings must match yyyy-MM-dd HH:mm:ss or parse throws ParseException, which
	 * doCustomService turns into a failure. An end 90 minutes after the send gives 5,400,000 ms
	 * and returns 5400; equal times return 0, and integer division drops any remainder below a
	 * second.
	 */
	private long getTimeOutSecond(String sendTime, String endTime) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
		Date sendDate = null;
		Date endDate = null;

		sendDate = sdf.parse(sendTime);
		endDate = sdf.parse(endTime);

		long miliS = endDate.getTime() - sendDate.getTime();
		if (miliS < 0) {
			throw new KDException(new ErrorCode("getTimeOutSecond error", ResManager.loadKDString("失效时间早于发送时间。", "MessagePushPlugin_8", BOS_PORTAL_PLUGIN)));
		}
		long sec = miliS / 1000;

		return sec;
	}

	/**
	 * 替换非法的标签
	 */
	private String replaceIllegalTag(String value) {
		// Null is returned unchanged; doCustomService only calls this after valid has rejected
		// empty values.
		if (value == null) {
			return value;
		}

		// These patterns hold no regex metacharacters, so each literal, case-sensitive opening is
		// escaped: "<iframe src=x>" becomes "&lt;iframe src=x>".
		return value.replaceAll("<embed", "&lt;embed")
                .replaceAll("<iframe", "&lt;iframe")
                .replaceAll("<object", "&lt;object");
	}
}
