/*
 * Builds the list of portal applications the current user may see, grouped by cloud. The data is a
 * JSONArray of groups, where each group is a JSONArray holding a cloud object (marked by
 * "iscloud") followed by app objects. All apps are loaded, gray-release validity is marked, and
 * the array is trimmed in place by a chain of filters: app-group gray apps, purchased licenses,
 * disabled apps, permission and user type, then environment rules. Any group left holding only its
 * cloud is dropped. Runtime callers can first apply a user or tenant personal scheme, and results
 * are cached as JSON strings in the main view's page cache.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.portal.pluginnew.noCode.NoCodeAppUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class PortalUsableFuncUtil {
	/**
	 * Key of the per-user personal scheme setting read in getApps.
	 */
	private static final String USERCONFIGKEY = "appPersonalList";
	/**
	 * Key of the tenant-wide scheme setting, read in getApps under user id 0.
	 */
	private static final String TENANTCONFIGKEY = "tenantPersonalList";
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static Log logger = LogFactory.getLog(PortalUsableFuncUtil.class);
	/**
	 * Stays null with the logger-only constructor; then tip notifications are skipped and the
	 * page-cache helpers fall back through their catch blocks.
	 */
	private IFormView view = null;
	
	/**
	 * Leaves view null, so every cached method recomputes its result each call.
	 */
	public PortalUsableFuncUtil(Log logger) {
	}

	/**
	 * Delegates to the view constructor; all logging goes through the static logger field.
	 */
	public PortalUsableFuncUtil(Log logger, IFormView view) {
		this(view);
	}

	public PortalUsableFuncUtil(IFormView view) {
		this.view = view;
	}

	/**
	 * 查询所有上架的应用（包含灰度版应用）
	 * 
	 */
	public JSONArray getAllAppsInSystem() {
		// The helper returns groups of cloud plus apps; addGrayValid then edits this same array in
		// place.
		JSONArray allAppsInSystem = BizAppServiceHelp.getAllAppInfo();
		if (logDebugOut())
			logger.info("PortalUsableFuncUtil--allApps:"+getAppIdsFormJsonArray(allAppsInSystem).toString());
		addGrayValid(allAppsInSystem);
		return allAppsInSystem;
	}

	/**
	 * Marks gray validity: if a group's cloud has a gray entry with "valid", the value is put on
	 * the cloud and its apps are skipped; otherwise each app gets "grayValid" from the gray-app
	 * map keyed by its number. If either gray lookup throws, the array is left untouched.
	 */
	private void addGrayValid(JSONArray allApps) {
		Map<String, Map<String, String>> allGrayCloudInfo = new HashMap<String, Map<String, String>>();
		Map<String, Map<String, String>> allGrayAppInfo = new HashMap<String, Map<String, String>>();
		try {
			allGrayCloudInfo = LicenseGrayServiceHelper.getAllGrayCloudInfo();
			allGrayAppInfo = LicenseGrayServiceHelper.getAllGrayAppInfo();
		} catch (Exception e) {
			// 接口异常则不处理灰度
			logger.info("getGrayInfo error", e);
			return;
		}
		// An explicit iterator is used so empty groups can be removed while looping.
		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			// 云数组的第一个元素为云
			JSONObject cloudObj = (JSONObject) cloudAndApp.get(0);
			boolean isCloudGray = false;
			if (cloudObj != null) {// 云判断
				String cloudId = cloudObj.getString("id");
				Map<String, String> graCloudMap = allGrayCloudInfo.get(cloudId);
				if(graCloudMap != null) {
				String valid = graCloudMap.get("valid");
				if (valid != null) {
					isCloudGray = true;
					cloudObj.put("grayValid", valid);
					}
				}
			}
			// 云灰度则不需要应用灰度 直接跳过
			if (isCloudGray) {
				continue;
			}

			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					String number = cloudOrApp.getString("number");
					Map<String, String> grayAppMap = allGrayAppInfo.get(number);
					if(grayAppMap != null) {
					String valid = grayAppMap.get("valid");
					if (valid != null) {
						cloudOrApp.put("grayValid", valid);
						}
					}
				}
			}
			// 仅存在群和云 无应用的情况 则删除
			if (cloudAndApp.size() == 1) {
				iterAllApp.remove();
			}
		}
	}
	
	/**
	 * Flattens all groups, keeps entries without "iscloud" and collects their ids in order; used
	 * only for debug logging.
	 */
	private List<String> getAppIdsFormJsonArray(JSONArray allAppsInSystem) {
		return allAppsInSystem.stream()
				   .flatMap(x -> ((JSONArray) x).stream())
				   .filter(a -> ((JSONObject) a).getBoolean("iscloud") == null)
				   .map(a -> ((JSONObject) a).getString("id"))
				   .collect(Collectors.toList());
	}
	
	/**
	 * Debug logging is on when the custom parameter log_debug_out has any non-null value. If
	 * loading the parameter throws, it returns true, so logging is switched on.
	 */
	private boolean logDebugOut() {
		try {
			CustomParam customParam = new CustomParam();
			customParam.getSearchKeySet().add("log_debug_out");
			Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
			return (map != null) && map.get("log_debug_out") != null;
		} catch(Exception e) {
			logger.info("logDebugOut error", e);
			return true;
		}
	}

	/**
	 * 查询所有上架且有权限的应用
	 * 
	 */
	@Deprecated
	public JSONArray getAppsAfterFilters(JSONArray allApps, boolean runtime) {
		// Always applies the user scheme, whatever the caller wants.
		return getAppsFilters(allApps, runtime, AppSchemeType.USERSCHEME);
	}
	
	/**
	 * 查询所有上架且有权限的应用
	 * 
	 */
	public JSONArray getAppsFilters(boolean runtime, AppSchemeType appSchemeType) {
		// Loads all apps again on each call; the page cache is not used here.
		JSONArray allApps = getAllAppsInSystem();
		return getAppsFilters(runtime, appSchemeType, allApps);
	}
	
	/**
	 * 查询所有上架且有权限的应用
	 * 
	 */
	public JSONArray getAppsFilters(boolean runtime, AppSchemeType appSchemeType, JSONArray allApps) {
		Long userId = RequestContext.get().getCurrUserId();
		// The scheme step may return a different array, for example a stored JSON array, and the
		// permission filters then run on that array instead.
		if (runtime && appSchemeType != null) {
			// 处理个性化方案
			allApps = getApps(allApps, userId, appSchemeType);
		}
		allApps = getAppsAfterFilter(allApps, userId);
		return allApps;
	}
	
	/**
	 * 查询所有上架且有权限的应用
	 * 
	 */
	public JSONArray getAppsFilters(JSONArray allApps, boolean runtime, AppSchemeType appSchemeType) {
		return getAppsFilters(runtime, appSchemeType, allApps);
	}

	/**
	 * Mutates allApps and returns the same instance. Gray group apps are added first so that they
	 * also pass through the license, disabled, permission and other filters.
	 */
	public JSONArray getAppsAfterFilter(JSONArray allApps, Long userId) {
		// 添加灰度应用
		addAppGroups(allApps, userId);
		// 处理只显示购买应用
		filterLicenseBuyApps(allApps);
		// 过滤禁用应用
		filterByDisabledAppIds(allApps);
		// 应用权限
		filterPermApps(allApps, userId);
		// 其他过滤
		filterAppsOther(allApps);
		return allApps;
	}

	/**
	 * 应用权限过滤
	 * 
	 */
	private void filterPermApps(JSONArray allApps, Long userId) {
		// An empty user type becomes "", which gives an empty type list. Unless the user is an
		// admin, every app then fails the type check in isRemoveApp.
		String userTypeInContext = RequestContext.get().getUserType();
		if (kd.bos.util.StringUtils.isEmpty(userTypeInContext)) {
			if (view != null)
				view.showTipNotification(ResManager.loadKDString("查询用户类型失败", "PortalUsableFuncUtil_5", BOS_PORTAL_PLUGIN, new Object[0]));
			userTypeInContext = "";
		}
		// A null or empty permission list becomes an empty list, so only apps flagged alluserapp
		// "true" can pass the permission check.
		List<String> userBizApps = PermissionServiceHelper.getUserBizApps(userId);
		if (userBizApps == null || userBizApps.size() == 0) {
			if (view != null)
				view.showTipNotification(ResManager.loadKDString("查询用户有权限的应用失败，请稍后重试。", "PortalUsableFuncUtil_4", BOS_PORTAL_PLUGIN, new Object[0]));
			userBizApps = new ArrayList<>();
		}
		if (logDebugOut())
			logger.info("获取有权限的应用：" + userBizApps.toString());
		// Splitting "1,,3" gives ["1","","3"], and the filter keeps ["1","3"].
		String[] userType = userTypeInContext.split(",");
		List<String> userTypeList = Stream.of(userType).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		// 创建宇宙用户 专用
		Long cosmicUserId = new Long(10);
		// Admin users and user id 10 get type "1" added, so apps that include type "1" pass the
		// intersection test.
		if (PermissionServiceHelper.isAdminUser(userId) || userId.equals(cosmicUserId)) {
			userTypeList.add("1");
		}
		if (!CollectionUtils.isEmpty(userTypeList))
			logger.info("人员类型：" + userTypeList.toString());
		// User id 10 is treated as super admin no matter what isAdminUser(userId, "10") returns.
		boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
		if (userId.equals(cosmicUserId))
			isSuperAdmin = true;
		Set<String> appBlackSet = PermissionServiceHelper.getAppBlackSet(userId);
		if (appBlackSet != null && appBlackSet.size() > 0)
			logger.info("全员应用黑名单：" + appBlackSet.toString());
		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					boolean result = isRemoveApp(cloudOrApp, appBlackSet, userBizApps, userTypeList, isSuperAdmin);
					if (result)
						iterCloudAndApp.remove();
				}
			}
			//仅存在群和云 无应用的情况 则删除
			if (cloudAndApp.size() == 1) {
				iterAllApp.remove();
			}
		}
	}
	
	/**
	 * Checks run in this order: blacklist, missing usertype, super admin on an all-user app, a
	 * non-all-user app the user has no permission for, and finally the type intersection. The
	 * first check that matches decides the result.
	 */
	private boolean isRemoveApp(JSONObject appObject, Set<String> appBlackSet,
			List<String> userBizApps, List<String> userTypeList, boolean isSuperAdmin) {
		String appId = appObject.getString("id");
		if ((appBlackSet != null) && appBlackSet.contains(appId))// 黑名单
			return true;
		String userType = appObject.getString("usertype");
		if (userType == null) // 人员类型不存在（或者为空）
			return true;
		String allUserApp = appObject.getString("alluserapp");
		// A super admin loses apps marked alluserapp "true"; for other users those apps skip the
		// permission-list check.
		if (isSuperAdmin && Boolean.TRUE.toString().equals(allUserApp))
			return true;
		if (!Boolean.TRUE.toString().equals(allUserApp) && userBizApps != null && !userBizApps.contains(appId)) // 非全员应用且用户无该应用权限
			return true;
		// For example, app usertype "2,3" and user types ["1","3"] share "3", so disjoint is false
		// and the app is kept.
		List<String> appUserTypeList = new ArrayList<>(Arrays.asList(userType.split(",")));
		appUserTypeList.removeIf(StringUtils::isEmpty);
		// This edits the caller's list on every call; it is harmless because the list was already
		// stripped of empty entries.
		userTypeList.removeIf(StringUtils::isEmpty);
		return Collections.disjoint(appUserTypeList, userTypeList); // 人员类型无交集则移除
	}

	/**
	 * 添加应用群灰度应用
	 * 
	 */
	private void addAppGroups(JSONArray allApps, Long userId) {
		// Collects gray apps from each of the user's app groups, indexed by cloud id and then app
		// id, with later duplicates overwriting earlier ones. It then removes from that index any
		// app already present in allApps and appends the rest to the group of the matching cloud.
		// Apps whose cloud has no group in allApps are never added.
		List<String> appGroups = AppGroupUtils.getAppGroups(userId);
		Map<String, Map<String, JSONObject>> cloudAppMap = new HashMap<>(20);
		for (String appGroup : appGroups) {
			String cloudAppJsonStr = BizAppServiceHelp.getAppGroupAllAppInfo(appGroup);
			JSONArray cloudAppJson = JSONArray.parseArray(cloudAppJsonStr);
			for (Object appJson : cloudAppJson) {
				JSONObject jsob = (JSONObject) appJson;
				String id = jsob.getString("cloudid");
				Map<String, JSONObject> appMap = cloudAppMap.computeIfAbsent(id, k -> new HashMap<>(20));
				appMap.put(jsob.getString("id"), jsob);
			}
		}
		if(logDebugOut())
			logger.info("PortalUsableFuncUtil--allGrayApps: " + SerializationUtils.toJsonString(cloudAppMap));
		// Nothing to merge, so the array is returned unchanged.
		if (cloudAppMap.isEmpty())
			return;
		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			// Set from the cloud entry's id, but removal uses each app's own "cloudid", so the two
			// must match for duplicates to be skipped.
			String cloudId = "";
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") != null) {
					cloudId = cloudOrApp.getString("id");
				} else if (cloudOrApp.get("iscloud") == null) {
					String appId = cloudOrApp.getString("id");
					String cloudid = cloudOrApp.getString("cloudid");
					Map<String, JSONObject> appMap = cloudAppMap.get(cloudid);
					// This app's cloud has no gray apps, so there is nothing to deduplicate.
					if (appMap == null) continue;
					appMap.remove(appId);
				}
			}
			if (StringUtils.isNotBlank(cloudId)) {
				Map<String, JSONObject> cloudApp = cloudAppMap.get(cloudId);
				if (cloudApp != null)
					cloudAndApp.addAll(cloudApp.values());
			}
		}
	}

	/**
	 * 过滤已禁用的应用
	 * 
	 */
	private void filterByDisabledAppIds(JSONArray allApps) {
		// When no ids are disabled, the array is left as is and the debug log is skipped.
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		if (CollectionUtils.isEmpty(disabledAppIds))
			return;
		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					String appId = cloudOrApp.getString("id");
					if (disabledAppIds.contains(appId)) {
						iterCloudAndApp.remove();
					}
				}
			}
			//仅存在群和云 无应用的情况 则删除
			if (cloudAndApp.size() == 1) {
				iterAllApp.remove();
			}
		}
		if(logDebugOut()) {
			logger.info("PortalUsableFuncUtil--filterByDisabledAppIds:"+getAppIdsFormJsonArray(allApps).toString());
		}	
	}

	/**
	 * 用户有权限应用的id集合，包括灰度版管理应用
	 * 
	 */
	public Set<String> getUserHasPerAppIds() {
		// Returns null rather than an empty set when nothing is permitted; the returned set is the
		// map's key view.
		Map<String, String> appIdsWithCloud = getHasPerAppIdsWithCloud();
		if(appIdsWithCloud == null || appIdsWithCloud.size() == 0) return null;
		return appIdsWithCloud.keySet();
	}

	/**
	 * 用户有权限应用+来源云，key为id，value为cloudId，包括灰度版管理应用
	 */
	public Map<String, String> getHasPerAppIdsWithCloud() {
		// Reads through the page cache. When an app id appears twice, the cloud id of the later
		// entry wins.
		JSONArray allApps = getUserHasPerAppWithCache();
		if (allApps == null || allApps.size() == 0) return null;
		Map<String, String> appMaps = new HashMap<>(16);
		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray)iterAllApp.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					String id = cloudOrApp.getString("id");
					if (StringUtils.isNotBlank(id)) {
						String cloudId = cloudOrApp.getString("cloudid");
						appMaps.put(id, cloudId);
					}
				}
			}
		}
		return appMaps;
	}

	/**
	 * 用户有权限应用number编码，包括灰度版管理应用
	 */
	public Set<String> getUserHasPerAppNumbers(JSONArray allApps) {
		// Returns null for null or empty input; blank numbers are skipped.
		if(allApps == null || allApps.size() == 0) return null;
		Set<String> appsSets=new HashSet<>();
		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray)iterAllApp.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					String id = cloudOrApp.getString("number");
					if (StringUtils.isNotBlank(id)) {
						appsSets.add(id);
					}
				}
			}
		}
		return appsSets;
	}
	
	/**
	 * 用户有权限应用number编码，包括灰度版管理应用
	 */
	public Set<String> getUserHasPerAppNumbers() {
		// Uses the cached permitted list before extracting numbers.
		JSONArray allApps = getUserHasPerAppWithCache();
		if (allApps == null || allApps.size() == 0) return null;
		return getUserHasPerAppNumbers(allApps);
	}
	
	/**
	 * 用户有权限的应用，包括灰度管理
	 * 
	 */
	public JSONArray getUserHasPerApp() {
		// Applies the full filter chain without any scheme and without the page cache.
		JSONArray allApps = getAllAppsInSystem();
		Long userId = RequestContext.get().getCurrUserId();
		return getAppsAfterFilter(allApps,userId);
	}

	/**
	 * 获取过滤后的应用,方案矩阵
	 * 
	 */
	private JSONArray getApps(JSONArray allApps, Long userId, AppSchemeType appSchemeType) {
		// Precedence: a non-blank user setting is used only for USERSCHEME, then the tenant
		// setting is used for USERSCHEME or DEFAULTSCHEME, and otherwise the apps are sorted by
		// seq.
		PersonalSchemaTemplateUtil personalSchemaTemplateUtil = new PersonalSchemaTemplateUtil();
		String personalApps = UserConfigServiceHelper.getSetting(userId, USERCONFIGKEY);
		if (StringUtils.isNotBlank(personalApps)
				&& appSchemeType.getValue().equals(AppSchemeType.USERSCHEME.getValue())) {
			// Content without the XML header is taken as a stored JSON array and returned as is,
			// ignoring allApps.
			if (!personalApps.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
				// 老的方案是jsonArray，直接返回
				return JSONArray.parseArray(personalApps);
			}
			long start = System.currentTimeMillis();
			String log = ResManager.loadKDString("个性化方案耗时 :", "PortalUsableFuncUtil_2", BOS_PORTAL_PLUGIN,
					new Object[0]);
			JSONArray allPersonInfo = personalSchemaTemplateUtil
					.changePersonalSchemaInfoToJsonArray(allApps,personalApps);
			// Elapsed milliseconds are divided by 1000, so 250 ms is logged as 0.25 seconds.
			logger.debug(log + ((double) (System.currentTimeMillis() - start) / 1000) + "秒");
			return allPersonInfo;
		}
		// The tenant scheme is stored as a user setting under user id 0.
		String tenantApps = UserConfigServiceHelper.getSetting((long)0, TENANTCONFIGKEY);
		if (((appSchemeType.getValue().equals(AppSchemeType.USERSCHEME.getValue()))
				|| (appSchemeType.getValue().equals(AppSchemeType.DEFAULTSCHEME.getValue())))
				&& StringUtils.isNotBlank(tenantApps)) {
			long start = System.currentTimeMillis();
			String log = ResManager.loadKDString("默认方案个性化耗时 :", "PortalUsableFuncUtil_3", BOS_PORTAL_PLUGIN,
					new Object[0]);
			JSONArray allPersonInfo = personalSchemaTemplateUtil
					.changePersonalSchemaInfoToJsonArray(allApps,tenantApps);
			logger.debug(log+ ((double) (System.currentTimeMillis() - start) / 1000) + "秒");
			return allPersonInfo;
		}
		appSort(allApps);
		return allApps;
	}

	/**
	 * 应用排序
	 */
	public void appSort(JSONArray allApps) {
		if(allApps == null)
			return;
		allApps.forEach(appsArray -> ((JSONArray) appsArray).sort((obj1, obj2) -> {
			JSONObject o1 = (JSONObject) obj1;
			JSONObject o2 = (JSONObject) obj2;
			Boolean isCloud1 = o1.getBoolean("iscloud");
			if(isCloud1 != null && isCloud1) {
				return 1;
			}
			Boolean isCloud2 = o2.getBoolean("iscloud");
			if(isCloud2 != null && isCloud2) {
				return 1;
			}
			int a = o1.getInteger("seq").intValue();
			int b = o2.getInteger("seq").intValue();
			if (a > b) {// 正序排列
				return 1;
			} else if (a == b) {
				return 0;
			}
			return -1;
		}));
	}

	/**
	 * 获取过滤后的应用
	 */
	public JSONArray getFilterBySchemeApps(JSONArray allApps, Long userId, AppSchemeType appSchemeType) {
		// Public entry point to the scheme step; only the sort branch mutates allApps.
		return getApps(allApps, userId, appSchemeType);
	}

	/**
	 * 只显示购买的应用
	 */
	private void filterLicenseBuyApps(JSONArray allApps) {
		// If reading the parameter throws, the error is logged and the flag stays false, so no
		// license filtering takes place.
		boolean onlyShowBuyApp = false;
		try {
			SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
			Object only_show_buy_app = systemParamService.loadPublicParameterFromCache("only_show_buy_app");
			if (only_show_buy_app != null && Boolean.parseBoolean(only_show_buy_app.toString())) {
				onlyShowBuyApp = true;
			}
		} catch (Exception e) {
			String errMsg = ResManager.loadKDString("“只显示购买应用”参数获取异常，错误信息：", "PortalUsableFuncUtil_8", BOS_PORTAL_PLUGIN, new Object[0]);
			logger.info(errMsg, e);
		}
		if (onlyShowBuyApp) {
			Set<String> apps = LicenseServiceHelper.getAvailableApps();
			// An empty or null license set disables the filter instead of removing every app.
			if (apps == null || apps.size() == 0) {
				return;
			}
			logger.info("根据许可获取应用：" + apps.toString());
			Iterator iterAllApp = allApps.iterator();
			while (iterAllApp.hasNext()) {
				JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
				Iterator iterCloudAndApp = cloudAndApp.iterator();
				while (iterCloudAndApp.hasNext()) {
					JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
					if (cloudOrApp.get("iscloud") == null) {
						String isv = cloudOrApp.getString("isv");
						// Only apps whose isv equals this fixed value are checked against the
						// license set; apps from any other isv are always kept.
						if (!"kingdee".equals(isv))
							continue;
						String appId = cloudOrApp.getString("id");
						if (!apps.contains(appId))
							iterCloudAndApp.remove();
					}
				}
				//仅存在群和云 无应用的情况 则删除
				if (cloudAndApp.size() == 1) {
					iterAllApp.remove();
				}
			}
			if(logDebugOut()) {
				logger.info("PortalUsableFuncUtil--filterLicenseBuyApps:"+getAppIdsFormJsonArray(allApps).toString());
			}
		}
	}

	/**
	 * 1、非公有云环境不显示梯队应用（ladder）。
	 * 
	 * 2、OEM环境隐藏在线支持、基础设施、数据中心云，
	 * 以及团组织云管理（unit）、bal、建模工作（ais）、devgptas应用。
	 * 
	 * 3、非主租户且非管控中心不显示商家平台应用（ctsy）
	 */
	private void filterAppsOther(JSONArray allApps) {
		// The public-tenant type is parsed as a boolean, so only the text "true" (in any case)
		// counts as a public environment.
		String pubTenantType = LicenseServiceHelper.getPubTenantType();
		String env = ResManager.loadKDString("获取环境是公有云还是私有云:", "PortalUsableFuncUtil_6", BOS_PORTAL_PLUGIN,
				new Object[0]);
		boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
		logger.debug(env + pubTenantType + ", isoemEnv:"+oemEnv);
		boolean isPublicEnv = Boolean.parseBoolean(pubTenantType);
		boolean isMaster =TenantUtils.isMasterTenant();
		boolean isTenantSystem = TenantUtils.isTenantSystem();
		ILicenseService licenseService= ServiceFactory.getService(ILicenseService.class);
		int modelType=licenseService.getModeType();
		boolean isGalaxy = (modelType==2||modelType==4);
		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			if(oemEnv) {
				//OEM环境不显示基础设施、在线支持、数据中心云
				JSONObject cloudObj = (JSONObject) cloudAndApp.get(0);
				if (cloudObj != null) {
					String cloudId = cloudObj.getString("id");
					String cloudICC = "0B+E5YAC2OJF";
					String cloudEIP = "TODW24AWKSU";
					String cloudDATA = "18Y35CVM2EDB";
					if(cloudICC.equalsIgnoreCase(cloudId) || 
							cloudEIP.equalsIgnoreCase(cloudId) ||
							cloudDATA.equalsIgnoreCase(cloudId)) {
						iterAllApp.remove();
						continue;
					} 
				}
			}
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					String number = cloudOrApp.getString("number");
					//非公有云环境，不显示梯队应用
					if ((!isPublicEnv) && "ladder".equals(number)) {
						iterCloudAndApp.remove();
						continue;
					}
					//OEM环境
					if(oemEnv && ("unit".equals(number) || "bal".equals(number) || "ais".equals(number) || "devgptas".equals(number))) {
						iterCloudAndApp.remove();
						continue;
					}
					// 非主租户及非管控中心不显示商家平台应用
					if(!isMaster&&!isTenantSystem) {
						if("ctsy".equals(number)){
							logger.debug("ctsy remove");
							iterCloudAndApp.remove();
						}
					}
				}
			}
			// 仅存在群和云 无应用的情况 则删除
			if (cloudAndApp.size() == 1) {
				iterAllApp.remove();
			}
		}
		if(logDebugOut()) {
			logger.info("PortalUsableFuncUtil--filterAppsOther:"+getAppIdsFormJsonArray(allApps).toString());
		}	
	}

	/**
	 * No-code apps are appended as one extra group and do not go through any filter.
	 */
	public JSONArray getAllAppsInSystem(boolean includNoCodeApp) {
		JSONArray allApps = getAllAppsInSystem();
		if (includNoCodeApp)
			addNoCodeApps(allApps);
		return allApps;
	}

	/**
	 * The whole returned array is added as a single group element, not merged into existing
	 * groups.
	 */
	private void addNoCodeApps(JSONArray allApps) {
		if (allApps == null)
			return;
		JSONArray noCodeApps = NoCodeAppUtils.getNoCodeApps(RequestContext.get().getCurrUserId());
		if (noCodeApps != null) {
			allApps.add(noCodeApps);
		}
	}

	/**
	 * On a cache miss the permitted list is cached before the no-code group is added, so the
	 * cached JSON never holds that group.
	 */
	public JSONArray getUserHasPerAppIncludNoCode() {
		JSONArray userHasPerApp = getUserHasPerAppWithCache();
		addNoCodeApps(userHasPerApp);
		return userHasPerApp;
	}

	/**
	 * Page-cache keys; the values stored under them are JSON strings.
	 */
	private static final String FINAL_FILTER_APP = "finalFilterApp";
	private static final String HAS_PERM_APP = "hasPermApp";
	// key：number:value name
	private static final String SCHEME_APP_NUMANDNAME = "schemeAppNumAndName";

	/**
	 * An empty cached string counts as a miss. On a miss the full filter chain runs and its JSON
	 * is stored.
	 */
	public JSONArray getUserHasPerAppWithCache() {
		String userAppCacheData = getFromMainViewPageCache(HAS_PERM_APP);
		JSONArray userHasPerApp;
		if (StringUtils.isNotEmpty(userAppCacheData)) {
			userHasPerApp = JSONArray.parseArray(userAppCacheData);
		} else {
			JSONArray allApps = getAllAppsInSystem();
			userHasPerApp = getAppsAfterFilter(allApps, RequestContext.get().getCurrUserId());
			// 增加缓存（用户有权限应用）
			putMainViewPageCache(HAS_PERM_APP, userHasPerApp.toJSONString());
		}
		return userHasPerApp;
	}
	
	/**
	 * Builds the user's final app list: all apps pass through the user scheme, and the result is
	 * then cut down to the permitted apps by getFilterApps. Returns null when no app is listed in
	 * the system. The result is cached only when it is non-null.
	 */
	public JSONArray getFilterBySchemeAppsWithCache() {
		String myAppCache = getFromMainViewPageCache(FINAL_FILTER_APP);
		if (StringUtils.isNotEmpty(myAppCache)) {
			return JSONArray.parseArray(myAppCache);
		}
		JSONArray allApps = getAllAppsInSystem();
		if (allApps == null || allApps.size() == 0) {
			return null;
		}
		JSONArray hasPerApps = getUserHasPerAppWithCache();

		// 增加无码应用
		JSONArray noCodeApps = NoCodeAppUtils.getNoCodeApps(RequestContext.get().getCurrUserId());
		if (noCodeApps != null) {
			// The same no-code array instance is added to both lists, so it goes through the
			// scheme step and is also found among the permitted apps.
			allApps.add(noCodeApps);
			hasPerApps.add(noCodeApps);
		}

		JSONArray filterBySchemeApps = getApps(allApps, RequestContext.get().getCurrUserId(),
				AppSchemeType.USERSCHEME);
		JSONArray finalFilterApp = getFilterApps(filterBySchemeApps, hasPerApps);

		if (finalFilterApp != null) {
			// 防止空指针
			putMainViewPageCache(FINAL_FILTER_APP, finalFilterApp.toJSONString());
		}
		return finalFilterApp;
	}

	/**
	 * 获取应用编码和名称的map
	 */
	public Map<String, Object> getSchemeAppNumAndNameMap() {
		// Maps app number to its raw name value from the final list. Apps with a null number are
		// skipped. A null final list returns an empty map without caching it.
		String myAppMapCache = getFromMainViewPageCache(SCHEME_APP_NUMANDNAME);
		if (StringUtils.isNotEmpty(myAppMapCache)) {
			return (Map<String, Object>) SerializationUtils.fromJsonString(myAppMapCache, Map.class);
		}
		JSONArray schemeApps = getFilterBySchemeAppsWithCache();
		Map<String, Object> appMap = new HashMap<>(0);
		if (schemeApps == null) {
			return appMap;
		}
		Iterator iterAllApp = schemeApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					String number = cloudOrApp.getString("number");
					if (number == null) {
						continue;
					}
					Object name = cloudOrApp.get("name");
					appMap.put(number, name);
				}
			}
		}
		putMainViewPageCache(SCHEME_APP_NUMANDNAME, SerializationUtils.toJsonString(appMap));
		return appMap;
	}

	/**
	 * Serializes the stored name back to JSON and parses it as a LocaleString to get the value for
	 * the current locale. If parsing throws, the serialized JSON text is returned as is.
	 */
	public String getAppSelfName(String appNum) {
		Map<String, Object> schemeAppNumAndNameMap = getSchemeAppNumAndNameMap();
		Object name = schemeAppNumAndNameMap.get(appNum);
		if (name == null)
			return null;
		String localName = JSONArray.toJSONString(name);
		try {
			LocaleString localeString = (LocaleString) SerializationUtils.fromJsonString(localName, LocaleString.class);
			localName = localeString.getLocaleValue();
		} catch (Exception e) {
			// 本地化字符解析失败
		}
		return localName;
	}

	/**
	 * params filterBySchemeApps: 返回所有 hasPerApps:用户拥有的应用 returnApps:整合应用
	 * 
	 */
	private JSONArray getFilterApps(JSONArray filterBySchemeApps, JSONArray hasPerApps) {
		// With no scheme apps, the permitted list is returned directly; with no permitted apps,
		// the result is null.
		if (filterBySchemeApps == null || filterBySchemeApps.size() == 0) {
			return hasPerApps;
		}
		if (hasPerApps == null || hasPerApps.size() == 0) {
			return null;
		}
		// 所有用户有权限的应用
		Map<String, String> appsMap = new HashMap<String, String>();
		Iterator iterAllApp = hasPerApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					String id = cloudOrApp.getString("id");
					if (StringUtils.isNotBlank(id)) {
						String openType = cloudOrApp.getString("opentype");
						appsMap.put(id, openType);
					}
				}
			}
		}

		Iterator iterAllApp1 = filterBySchemeApps.iterator();
		while (iterAllApp1.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp1.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					String id = cloudOrApp.getString("id");
					if (StringUtils.isNotBlank(id) && (!appsMap.containsKey(id))) {
						iterCloudAndApp.remove();
					} else {
						String openType = cloudOrApp.getString("opentype");
						if (StringUtils.isEmpty(openType)) {
							cloudOrApp.put("opentype", appsMap.get(id));
						}
					}
				}
			}
			// Groups that have lost all of their apps are dropped, as in the other filters.
			if (cloudAndApp.size() == 1) {
				iterAllApp1.remove();
			}
		}
		return filterBySchemeApps;
	}

	/**
	 * Clears the final list and the name map but leaves the permitted-app entry, so the permitted
	 * list stays cached.
	 */
	public void removePageCache() {
		removeFromMainViewPageCache(FINAL_FILTER_APP);
		removeFromMainViewPageCache(SCHEME_APP_NUMANDNAME);
	}

	/**
	 * Any failure, including a null view, is treated as a cache miss.
	 */
	private String getFromMainViewPageCache(String key) {
		try {
			IPageCache pageCache = view.getMainView().getPageCache();
			return pageCache.get(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A failed write is only logged; the caller still returns its computed value.
	 */
	private void putMainViewPageCache(String key, String value) {
		try {
			IPageCache pageCache = view.getMainView().getPageCache();
			pageCache.put(key, value);
		} catch (Exception e) {
			logger.info("putMainViewPageCache fail", e);
		}
	}

	/**
	 * A failed removal is logged and otherwise ignored.
	 */
	private void removeFromMainViewPageCache(String key) {
		try {
			IPageCache pageCache = view.getMainView().getPageCache();
			pageCache.remove(key);
		} catch (Exception e) {
			logger.info("removeFromMainViewPageCache fail", e);
		}
	}
}
