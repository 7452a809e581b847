/*
 * Works out the number shown on a portal bill-statistics card, with a distributed cache in front
 * of the query. getBillCountWithCache reads the cache switch and builds a per-user key through
 * CacheUtil. It returns a cached value unless the call is a refresh, and otherwise calls
 * getBillCount. getBillCount first runs checkBillCount, which may return an early error result for
 * a disabled app, a denied menu, a deleted or forbidden filter scheme, or an unreadable sum field.
 * Only if no check fails does it build a ListQueryParameter and dispatch a count or summary call
 * to ListService in the entity's owning app. The view, page cache, data model and logger come from
 * the constructor, and the entry point returns null if any of them is null.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.list.ListQueryParameter;
import kd.bos.mservice.list.ListServiceResult;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountErrorCode;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.model.CountStatusEnum;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 单据统计卡片配置生成帮助类
 */
public class BillCountCardUtils {

	private static Log log = LogFactory.getLog(BillCountCardUtils.class);

	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	public static final String FILTERSCHEMA = "filterschema";
	public static final String ENTITYID = "entityid";
	public static final String FORM_SERVICE = "FormService";

	/**
	 * The form view supplies the fallback app ID and the noPermMenuMap custom parameter used by
	 * the permission check.
	 */
	private IFormView iFormView = null;
	private IPageCache iPageCache = null;
	private IDataModel iDataModel = null;
	private Log logger = null;

	public BillCountCardUtils(IFormView pFormView, IPageCache pPageCache, IDataModel pDataModel, Log plogger) {
		this.iFormView = pFormView;
		this.iPageCache = pPageCache;
		this.iDataModel = pDataModel;
		this.logger = plogger;
	}

	public CountRst getBillCountWithCache(Map<String, String> cardMap, Boolean isRefresh, CardCountType cardCountType) {
		if (this.iFormView == null || this.iPageCache == null || this.iDataModel == null || this.logger == null) {
			return null;
		}
		// Caching defaults to on; a stored card_use_cache_enable value turns it off unless it
		// reads "true" (case-insensitive, per Boolean.parseBoolean), and a failed parameter load
		// keeps the default.
		Boolean isUseCache = Boolean.TRUE;
		try {
			Object object = SystemParamServiceHelper.loadPublicParameterFromCache("card_use_cache_enable");
			if (object != null) {
				isUseCache = Boolean.parseBoolean(object.toString());
			}
		} catch (Exception e) {
			logger.info("获取首页卡片使用缓存开关时间异常：", e);
		}

		// The key is built once here so the cache read and the later write or removal address the
		// same entry.
		String key = getKey(cardMap, cardCountType);
		// 刷新不使用缓存
		if (!isRefresh && isUseCache) {
			CountRst countRst = getCountRstFromCache(key);
			if (countRst != null) {
				return countRst;
			}
		}
		CountRst countRst;
		try {
			countRst = getBillCount(cardMap, cardCountType);
		} catch (Exception e) {
			logger.info("card count error: ", e);
			// A thrown error becomes count "ERR" with ERROR status, so the block below treats it
			// like any other non-success result.
			countRst = new CountRst("ERR", Instant.now().toEpochMilli() + "", CountStatusEnum.ERROR.name());
		}
		// Only SUCCESS results are cached, for 30 days; any other result drops the cached entry.
		// Only count and timestamp are stored, so a later cache hit comes back with SUCCESS status.
		if (isUseCache) {
			if (CountStatusEnum.SUCCESS.name().equals(countRst.getStatus())) {
				CacheUtil.putCardCountCache(key, countRst.getCount(), countRst.getTimeStamp(), 30, TimeUnit.DAYS);
			} else {
				CacheUtil.removeCardCountCache(key);
			}
		}
		return countRst;
	}

	/**
	 * Returns null when the card may be queried; otherwise it returns an ERROR result: "0" for a
	 * disabled app, a denied menu or a forbidden scheme, localized "scheme deleted" text with
	 * SCHEMEDELETE for a missing scheme row, and "***" for an unreadable sum field.
	 */
	private CountRst checkBillCount(Map<String, String> cardMap) {
		CountRst countRst = new CountRst();
		countRst.setTimeStamp(Instant.now().toEpochMilli() + "");
		Long userId = RequestContext.get().getCurrUserId();
		String appNum = cardMap.get("appnum");
		if (null != appNum) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
			String appId = appInfo.getId();
			// 应用改状态了
			Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
			if (null != disabledAppIds && disabledAppIds.contains(appId)) {
				countRst.setStatus(CountStatusEnum.ERROR.name());
				countRst.setCount("0");
				return countRst;
			}

			// 改权限了
			try {
				// noPermMenuMap maps an app ID to a JSON array of menu IDs the user may not open;
				// if the map or the app's entry is absent, the resulting exception is only logged
				// and the menu check passes.
				Map<String, Object> noPermMenuMap = (Map<String, Object>) iFormView.getFormShowParameter()
						.getCustomParam("noPermMenuMap");
				Object noPermMenuIdsObj = noPermMenuMap.get(appId);
				// 当前用户无当前列表菜单权限，直接返回，不再查询
				JSONArray noPermMenuIds = (JSONArray) noPermMenuIdsObj;
				String menuid = cardMap.get("menuid");
				if (noPermMenuIds.contains(menuid)) {
					countRst.setStatus(CountStatusEnum.ERROR.name());
					countRst.setCount("0");
					return countRst;
				}
			} catch (Exception e) {
				logger.info("checkBillCount permission error", e);
			}
		}

		String filterSchemeId = cardMap.get(FILTERSCHEMA);
		if (StringUtils.isNotEmpty(filterSchemeId)) {
			// 判断当前用户该列表过滤方案是否还有权限，如果有则显示，反之不显示。
			// 已经删除了，错误信息显示方案已删除
			if (!isHaveSchemeRecord(filterSchemeId)) {
				logger.debug(filterSchemeId + "列表过滤方案已经被删除");
				countRst.setStatus(CountStatusEnum.ERROR.name());
				countRst.setCount(ResManager.loadKDString("方案已删除", "CardUtils_3", BOS_PORTAL_PLUGIN));
				countRst.setErrorCode(CountErrorCode.SCHEMEDELETE.name());
				return countRst;
			}
			if (!OpenPageUtils.isHaveSchemeAuth(filterSchemeId, userId)) {
				// 没有列表过滤方案权限，则返回0
				logger.debug(filterSchemeId + "没有列表过滤方案权限");
				countRst.setStatus(CountStatusEnum.ERROR.name());
				countRst.setCount("0");
				return countRst;
			}
		}

		// 字段权限判断
		try {
			// An exception anywhere in the field check is logged and falls through to the final
			// return null, so the query then goes ahead.
			String formNum = cardMap.get(ENTITYID);
			String entityNum = CardUtils.getEntityNumByFormNum(formNum);
			String sumField = cardMap.get("sumfield");
			boolean hasFieldPerm = checkFieldPerm(appNum, entityNum, sumField);
			if (hasFieldPerm) {
				return null;
			}
			countRst.setStatus(CountStatusEnum.ERROR.name());
			// "***" masks the value instead of showing a number the user may not read.
			countRst.setCount("***");
			return countRst;
		} catch (Exception e) {
			logger.info("checkFieldPerm fail", e);
		}
		return null;
	}

	/**
	 * Returns true when no field is given or no rules exist. Otherwise it compares the last
	 * segment of a dotted field path with each rule's cannot-read set, e.g. "entry.amount" becomes
	 * "amount", and any rule listing "amount" yields false.
	 */
	private boolean checkFieldPerm(String appNum, String entityNum, String field) {
		if (StringUtils.isEmpty(field)) {
			return true;
		}
		FieldControlRules fieldControlRules = PermissionServiceHelper
				.getFieldControlRules(RequestContext.get().getCurrUserId(), appNum, entityNum);
		List<FieldControlRuleDto> fieldControlRuleDtos = fieldControlRules.getFieldControlRuleDtos();
		if (CollectionUtils.isEmpty(fieldControlRuleDtos)) {
			return true;
		}
		String column = field;
		String[] split = field.split("\\.");
		int length = split.length;
		// For an input such as "." split returns an empty array, so column keeps the whole field
		// string.
		if (length > 0) {
			column = split[length - 1];
		}
		for (FieldControlRuleDto data : fieldControlRuleDtos) {
			FieldControlRule fieldControlRule = data.getFieldControlRule();
			Set<String> canNotReadFields = fieldControlRule.getCanNotReadFields();
			if (CollectionUtils.isEmpty(canNotReadFields)) {
				continue;
			}
			boolean contains = canNotReadFields.contains(column);
			if (contains) {
				return false;
			}
		}
		return true;
	}

	private CountRst getBillCount(Map<String, String> cardMap, CardCountType cardCountType) {
		CountRst countRst = checkBillCount(cardMap);
		if (null != countRst) {
			return countRst;
		}
		String formNum = cardMap.get(ENTITYID);
		String entityNum = CardUtils.getEntityNumByFormNum(formNum);
		String appNum = cardMap.get("appnum");
		// This is the same fallback getKey uses, so the cached key and the query agree on the app.
		if (StringUtils.isEmpty(appNum)) {
			appNum = iFormView.getFormShowParameter().getAppId();
			logger.debug("未获取到单据统计卡片表单所在的应用，表单：" + entityNum);
		}
		String menuId = cardMap.get("menuid");
		String sumField = cardMap.get("sumfield");
		boolean isolationOrg = CardUtils.getIsolationOrg(appNum, menuId);
		String params = null;
		// The menu's stored params string is parsed as JSON into a Map and passed to the query as
		// custom params.
		if (StringUtils.isNotEmpty(menuId)) {
			AppMenuInfo ami = AppMetadataCache.getAppMenuInfo(appNum, menuId);
			if (ami != null) {
				params = ami.getParams();
			}
		}
		FormConfig formConfig =  FormMetadataCache.getListFormConfig(formNum);
		ListQueryParameter lqp = new ListQueryParameter();
		// The parent home form is optional; if the app lookup fails the query still runs, just
		// without a parent form ID.
		try {
			String appHomeFormId = AppMetadataCache.getAppInfo(appNum).getHomeNum();
			lqp.setParentFormId(appHomeFormId);
		} catch (Exception e) {
			logger.info(String.format("getAppInfo error, appNum:%s", appNum), e);
		}
		lqp.setBillFormId(formNum);
		lqp.setFormId(formConfig.getListFormId());
		lqp.setHasRight(true);
		lqp.setIsolationOrg(isolationOrg);
		if (!StringUtils.isEmpty(params)) {
			lqp.setCustomParams(SerializationUtils.fromJsonString(params, Map.class));
		}
		// 列表过滤方案
		String filterSchemeId = cardMap.get(FILTERSCHEMA);
		if (StringUtils.isNotEmpty(filterSchemeId)) {
			lqp.setFilterSchemeId(filterSchemeId);
		}
		lqp.setAppId(appNum);
		// 根据表单id，获取主实体id，再根据主实体id获取到服务app
		String serviceAppId = FormMetadataCache.getFormConfig(entityNum).getAppId();
		ListServiceResult result;
		// Only SUM requests a summary over the single sum field; every other count type asks for a
		// plain row count.
		if (CardCountType.SUM.name().equals(cardCountType.name())) {
			String[] sumFields = new String[] { sumField };
			result = (ListServiceResult) DispatchServiceHelper.invokeBOSService(serviceAppId, "ListService",
					"getListSummaryResult", new Object[] { lqp, sumFields });
		} else {
			result = (ListServiceResult) DispatchServiceHelper.invokeBOSService(serviceAppId, "ListService",
					"getBillDataCount", new Object[] { lqp });
		}
		logger.debug("getBillCount result:" + SerializationUtils.toJsonString(result));
		String time = Instant.now().toEpochMilli() + "";
		// A result counts as successful only if it is non-null, reports success and carries data;
		// otherwise "0" with ERROR is returned, which is not cached.
		if (result != null && result.getSuccess() && result.getData() != null) {
			Object data = result.getData();
			String countStr;
			// A List payload goes through parseData; any other payload is shown via toString.
			if (data instanceof List) {
				countStr = parseData((List) data);
			} else {
				countStr = result.getData().toString();
			}
			return new CountRst(countStr, time, CountStatusEnum.SUCCESS.name());
		} else {
			return new CountRst("0", time, CountStatusEnum.ERROR.name());
		}
	}

	/**
	 * A null or empty list gives "0". Only the first element is read: a SummaryResult yields its
	 * precision-adjusted result value, anything else its toString, and an exception while reading
	 * falls back to "0".
	 */
	private String parseData(List list) {
		String countStr;
		if (list == null || list.size() == 0) {
			logger.debug("data is empty");
			countStr = "0";
		} else {
			Object data = list.get(0);
			try {
				if (data instanceof SummaryResult) {
					SummaryResult sumData = (SummaryResult) data;
					countStr = sumData.getNumberPrecision().getResult().toString();
				} else {
					logger.debug("BillCountCardUtils--parseData:" + SerializationUtils.toJsonString(data));
					countStr = data.toString();
				}
			} catch (Exception e) {
				logger.info("BillCountCardUtils--parseData error", e);
				countStr = "0";
			}
		}
		return countStr;
	}

	/**
	 * An entry missing either the value or the timestamp is treated as a miss, so the caller
	 * recomputes the count.
	 */
	private CountRst getCountRstFromCache(String key) {
		Map<String, String> rstCache = CacheUtil.getCardCountCacheVal(key);
		if (rstCache != null && rstCache.size() > 0) {
			String value = rstCache.get("value");
			String timeStamp = rstCache.get("timeStamp");
			if (StringUtils.isNotEmpty(value) && StringUtils.isNotEmpty(timeStamp)) {
				CountRst countRst = new CountRst();
				countRst.setStatus(CountStatusEnum.SUCCESS.name());
				countRst.setCount(value);
				countRst.setTimeStamp(timeStamp);
				return countRst;
			}
		}
		return null;
	}

	/**
	 * The key is built from the same card fields the query uses, plus the request's user ID, so
	 * each user and card configuration gets its own entry.
	 */
	private String getKey(Map<String, String> cardMap, CardCountType cardCountType) {
		String formNum = cardMap.get(ENTITYID);
		String appNum = cardMap.get("appnum");
		if (StringUtils.isEmpty(appNum)) {
			appNum = iFormView.getFormShowParameter().getAppId();
		}
		String menuId = cardMap.get("menuid");
		String filterSchemeId = cardMap.get(FILTERSCHEMA);
		String  sumField = cardMap.get("sumfield");
		// 生成缓存key
		return CacheUtil.getCardCountKey(RequestContext.get().getUserId(), appNum, menuId, formNum, filterSchemeId, sumField, cardCountType);
	}

	/**
	 * 是否还有列表过滤方案记录。
	 */
	public static boolean isHaveSchemeRecord(String schemeId) {
		// The scheme ID is bound as a VARCHAR parameter instead of being concatenated into the SQL
		// text.
		SqlParameter[] params = new SqlParameter[] {
				new SqlParameter(":FSCHEMEID", java.sql.Types.VARCHAR, schemeId) };
		final String sql = "SELECT COUNT(1) FROM T_BAS_FILTERSCHEME T1 WHERE T1.FSCHEMEID =?";
		// TRUE only when COUNT(1) is above zero, so a deleted scheme (count 0) yields FALSE.
		final ResultSetHandler<Boolean> action = rs -> {
				if (rs.next()) {
					int count = rs.getInt(1);
					if (count > 0) {
						return Boolean.TRUE;
					}
				}
				return Boolean.FALSE;
		};
		return (Boolean) DB.query(DBRoute.basedata, sql, params, action);
	}
}
