/*
 * Collects, for one user, the menu ids the portal should hide: product black-listed menus, menus
 * the user has no permission for, menus hidden for particular apps, the help menu and the
 * gray-release user menu. The single-app getters load their data lazily and cache it in this
 * instance's fields and maps. The batch methods take a set of app ids, return one id set per app
 * and do not use those caches. getHideHelpMenuAndGrayMenu relies on the cached isAdmin, isGray and
 * isHideHelpMenu, so each check is fetched once and then reused, except a failed gray check, which
 * is tried again.
 */
package kd.bos.portal.service.bo;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.util.PortalAppMetaDataUtils;
import kd.bos.portal.util.TenantUtils;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;

public class MenuFilterBuilder {
	
	private static Log logger = LogFactory.getLog(MenuFilterBuilder.class);
	private Long userId;
	/**
	 * Boxed Booleans use null to mean "not loaded yet", so the lazy getters can tell an unloaded
	 * value apart from a loaded false.
	 */
	private Boolean isAdmin;
	private List<String> hideMenuIds;
	/**
	 * Keyed by app id, and filled on first request for each app.
	 */
	private Map<String,List<String>> blackMenuIdMap = new HashMap<>();
	private Map<String,List<String>> noPermMenuIdMap = new HashMap<>();
	private Boolean isGray;
	private Boolean hideHelpMenu;
	
	public MenuFilterBuilder(Long userId) {
		this.userId = userId;
	}

	public Long getUserId() {
		return userId;
	}

	public boolean isAdmin(){
		if(isAdmin == null){
			isAdmin = PermissionServiceHelper.isAdminUser(userId);
		}
		return isAdmin;
	}
	
	public List<String> getHideMenuIds(){
		if(hideMenuIds == null){
			hideMenuIds = CardUtils.getHideMenus();
		}
		return hideMenuIds;
	}
	
	public List<String> getBlackMenuIds(String appId){
		List<String> blackMenuIds = blackMenuIdMap.get(appId);
		// The test is containsKey, not a null check, so an app whose lookup returned null is
		// cached as loaded and is not queried again.
		if(!blackMenuIdMap.containsKey(appId)){
			blackMenuIds = CardUtils.getProductBlackMenus(appId);
			blackMenuIdMap.put(appId, blackMenuIds);
		}
		return blackMenuIds;
	}
	
	public List<String> getNoPermMenuIds(String appId){
		List<String> noPermMenuIds = noPermMenuIdMap.get(appId);
		if(!noPermMenuIdMap.containsKey(appId)){
			noPermMenuIds = PermissionServiceHelper.getAllNoPermMenuIdsByAppId(userId, appId);
			noPermMenuIdMap.put(appId, noPermMenuIds);
		}
		return noPermMenuIds;
	}
	
	public boolean isGray() {
		if (isGray == null) {
			try {
				isGray = LoginMCService.create().getGrayEnvironmentInfo();
			} catch (Exception e) {
				logger.info("check grayEnv error", e);
				// The failure is not cached: isGray stays null, so the next call asks the service
				// again, and this call reports false.
				return false;
			}
		}
		return isGray;
	}
	
	public boolean isHideHelpMenu() {
		if (hideHelpMenu == null) {
			Object showHelpMenu = BaseAppParameterServiceHelper.getParameterFromCache("knowledge_search");
			// The help menu is hidden only when the parameter exists and does not parse as true. A
			// missing parameter keeps it visible; "false" hides it; "TRUE" shows it.
			hideHelpMenu = showHelpMenu != null && !Boolean.parseBoolean(showHelpMenu.toString());
		}
		return hideHelpMenu;
	}

	/**
	 * Static and stateless. A known app can be matched by either of its two identifiers, and its
	 * fixed ids are returned only when that app's environment condition holds. Otherwise the
	 * result is an empty list, never null.
	 */
	public static List<String> getBizAppHideMenuIds(String appId) {
		List<String> hideMenuIds = new ArrayList<>();
		if ("18XR3MJ0W0ET".equals(appId) || "cts".equals(appId)) {// 数据同步
			// Boolean.parseBoolean returns false for an unset property, so the menu is hidden
			// unless the property is set to "true".
			boolean enableLayoutScheme = Boolean.parseBoolean(System.getProperty("layoutscheme.on"));
			if (!enableLayoutScheme) {
				hideMenuIds.add("1072471504165288960");// 数据模型升级
				return hideMenuIds;
			}
		} else if ("18XSXYEL8//U".equals(appId) || "sys".equals(appId)) {// 系统管理
			boolean isNewTenant = InitailVersionServiceHelper.isInitailVersion(6);
			if (isNewTenant) {
				hideMenuIds.add("1736897837687394304");// 业务日志（新）
				return hideMenuIds;
			}
		} else if ("0YOU37+ILDX8".equals(appId) || "integ".equals(appId)) {// 集成平台
			boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
			if(oemEnv){
				hideMenuIds.add("1715289043987748864");// BOS集成平台
				return hideMenuIds;
			}
		} else if("3J+CLX26ZXMO".equals(appId) || "ctsy".equals(appId)){//测试中心
			boolean isMaster = TenantUtils.isMasterTenant();
			if(!isMaster){
				hideMenuIds.add("1768955468132137984");//测试中心-AI测试助手
				hideMenuIds.add("1766577314382006272");//测试中心-自动化管理
				hideMenuIds.add("1778410935900235776");//测试中心-报告管理
				hideMenuIds.add("1931857980592685056");//report-测试执行报告
				hideMenuIds.add("1970954523043070976");//report-测试相关指标
				return hideMenuIds;
			}
		}
		return hideMenuIds;
	}
	
	public Map<String, Set<String>> getBlackMenuIdsByAppIds(Set<String> appIds) {
		Map<String, Set<String>> blackMenuIdSetMap = new HashMap<>();
		if(CollectionUtils.isEmpty(appIds)){
			return blackMenuIdSetMap;
		}
		// A single app skips the metadata and product-setting round trip and reads its black list
		// directly.
		if(appIds.size() == 1){
			String appId = new ArrayList<>(appIds).get(0);
			List<String> productBlackMenus = CardUtils.getProductBlackMenus(appId);
			blackMenuIdSetMap.put(appId, new HashSet<>(productBlackMenus));
			return blackMenuIdSetMap;
		}
		try {
			// Maps app id to cloud id for the requested apps found in the metadata cache;
			// requested ids that are not in the cache are dropped here.
			Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
			Map<String,String> appAndCloudIdMap = new HashMap<>();
			for(AppInfo appInfo : allAppInfo.values()){
				if(appIds.contains(appInfo.getId())){
					appAndCloudIdMap.put(appInfo.getId(), appInfo.getCloudId());
				}
			}
			ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
			Map<String, List<String>> blackMenuAndApp = service.getBlackMenuAndApp(appAndCloudIdMap);
			if(CollectionUtils.isEmpty(blackMenuAndApp)){
				return blackMenuIdSetMap;
			}
			// The result holds two lists. "blackAppIds" names apps that are black-listed as a
			// whole, and all of their menus are hidden. "blackMenus" is applied to every other
			// requested app.
			List<String> blackAppIds = blackMenuAndApp.get("blackAppIds");
			List<String> blackMenus = blackMenuAndApp.get("blackMenus");
			Map<String, List<AppMenuInfo>> allMenuByAppIds = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(new HashSet(blackAppIds), false);
			appIds.forEach(appId->{
				if(blackAppIds.contains(appId)){
					List<AppMenuInfo> appMenuInfoList = allMenuByAppIds.get(appId);
					if(!CollectionUtils.isEmpty(appMenuInfoList)){
						Set<String> menuIds = appMenuInfoList.stream().map(AppMenuInfo::getId).collect(Collectors.toSet());
                        blackMenuIdSetMap.put(appId, menuIds);
					}
				}else if(blackMenus != null) {
                    // Each app receives its own HashSet copy of the shared list, so the sets can
                    // be changed independently.
                    blackMenuIdSetMap.put(appId, new HashSet<>(blackMenus));
				}
			});
		}catch (Exception e){
		    logger.info("getBlackMenuAndApp error",e);
		}
		return blackMenuIdSetMap;
	}
	
	public Map<String, Set<String>> getNoPermMenuIdsByAppIds(Set<String> appIds) {
		Map<String, Set<String>> noPermMenus = PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIds);
		logger.debug("getNoPermMenuIdsByAppIds result:" + JSONArray.toJSONString(noPermMenus));
		return noPermMenus;
	}

	public Map<String, Set<String>> getBizAppHideMenuIdsByAppIds(Set<String> appIds) {
        Map<String, Set<String>> hideMenuMap = new HashMap<>();
        // Apps with an empty hide list get no entry, so a missing key means nothing extra to hide.
        appIds.forEach(appId->{
            List<String> bizAppHideMenuIds = getBizAppHideMenuIds(appId);
            if(!CollectionUtils.isEmpty(bizAppHideMenuIds)){
                hideMenuMap.put(appId, new HashSet<>(bizAppHideMenuIds));
            }
        });
		return hideMenuMap;
	}
	
	public Map<String, Set<String>> getHideHelpMenuAndGrayMenu(Set<String> appIds){
		 Map<String, List<AppMenuInfo>> allAppMenus = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appIds, false);
		 Map<String, Set<String>> hideHelpMenuAndGrayMenuMap = new HashMap<>();
		 // Each app is filtered on its own. If one app throws, the error is logged and that app
		 // gets no entry, while the other apps are still processed.
		 allAppMenus.keySet().forEach(appId->{
			try{
				List<AppMenuInfo> menusInfos = allAppMenus.get(appId);
				Set<String> hideHelpMenuAndGrayMenu = menusInfos.stream().filter((menuInfo)->{
					String formId = menuInfo.getFormId();
					// Menus opening bas_appstarted are hidden whenever the help-menu switch is
					// off, whatever the user's role.
					if (isHideHelpMenu() && "bas_appstarted".equals(formId)) {
						return true;
					}
					// The gray-launch user menu stays visible only to an admin in a gray
					// environment. isAdmin is tested first, so non-admins never trigger the
					// gray-environment lookup.
					if ("gated_launch_user".equals(formId)) {
						if (!isAdmin()) {
							return true;
						}
						if (!isGray()) {
							return true;
						}
					}
					return false;
				}).map(AppMenuInfo::getId).collect(Collectors.toSet());
				hideHelpMenuAndGrayMenuMap.put(appId, hideHelpMenuAndGrayMenu);
			}catch(Exception e){
				logger.info("getHideHelpMenuAndGrayMenu error",e);
			}
		});
        return hideHelpMenuAndGrayMenuMap;
	}

	public Map<String,Set<String>> getHideMenuMap(){
		Map<String, Set<String>> hideMenuMap = new HashMap<>();
		// Both apps share this one Set instance, so changing one entry's set also changes the
		// other's.
		Set<String> data = new HashSet<>(CardUtils.getHideMenus());
		hideMenuMap.put("83bfebc8000037ac", data);//开发门户
		hideMenuMap.put("18XSXYEL8//U", data);//系统管理
		return hideMenuMap;
	}
	
}
