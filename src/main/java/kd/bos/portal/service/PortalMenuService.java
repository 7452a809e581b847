/*
 * Serves a portal's per-user menu data: favourite menus stored in portal_usermarkedmenu, recently
 * used menus and apps stored in bos_portal_current_menu and bos_portal_current_app, the filtered
 * menu tree of one app, and keyword search over apps and menus. The read paths load stored records
 * and resolve them against app metadata from PortalAppMetaDataUtils. They then drop menus hidden
 * for the user and tag each result with gray validity through addMenuGrayValid. Hidden-menu maps
 * merge MenuFilterBuilder results with IPortalAppMenuFacade implementations from PortalMenuFacade
 * and from plugins registered under BOS_SVC_PORTAL_MENU_PERM. The optional IPageCache is used only
 * to cache the Qing menu list of an app.
 */
package kd.bos.portal.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.portal.facade.PortalMenuFacade;
import kd.bos.portal.pluginnew.noCode.NoCodeAppUtils;
import kd.bos.portal.service.bo.MenuFilterBuilder;
import kd.bos.portal.service.bo.PortalMenuInfo;
import kd.bos.portal.util.PortalAppMetaDataUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.DisCardUtil;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.commons.lang3.StringUtils;

public class PortalMenuService {
	private static Log logger = LogFactory.getLog(PortalMenuService.class);
	/**
	 * Null when the no-argument constructor is used; getQingMenuArray then skips the cache and
	 * calls the Qing menu utility every time.
	 */
	private IPageCache pageCache;
	/**
	 * Supplies the built-in IPortalAppMenuFacade list that getHideMenuIdsByBizAppIds extends with
	 * extension plugins before asking each one for hidden menus.
	 */
	private PortalMenuFacade portalMenuFacade = new PortalMenuFacade();

	public PortalMenuService(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	public PortalMenuService() {
	}
	
	/**
	 * 	获取用户标记菜单
	 * @param userId
	 * @return
	 */
	private List<String> getUserMarkedMenus(Long userId) {
		// Reuses the normalised, markedseq-sorted records, so the returned menu ids keep favourite
		// display order; no records yields an immutable empty list.
		DynamicObjectCollection userMarkedMenus = getUserMarkedAppMenus(userId);
		if (userMarkedMenus.size() == 0) {
			return Collections.emptyList();
		}
		return userMarkedMenus.stream().map(userMarkedMenuInfo -> userMarkedMenuInfo.getString("menu"))
				.collect(Collectors.toList());
	}
	
	/**
	 * 获取 标记菜单
	 * @param userId
	 * @return
	 */
	private DynamicObjectCollection getUserMarkedAppMenus(Long userId){
		// Records come back in createtime, id order, which decides how unsequenced records are
		// numbered below.
		DynamicObjectCollection userMarkedMenus = getMarkedAppMenusFromDB(userId);
		if (CollectionUtils.isEmpty(userMarkedMenus)) {
			return new DynamicObjectCollection();
		}
		// Records whose markedseq reads as "0" have no position yet and are numbered after the
		// ordered ones in load order. For example, three ordered records and two unordered ones
		// give the unordered ones 4 and 5. The new numbers are set only in memory and are never
		// saved by this method.
		DynamicObjectCollection userMarkedMenuSortList = new DynamicObjectCollection();
		//根据是否为markedSeq为0分组
		Map<Boolean, List<DynamicObject>> collect = userMarkedMenus.stream().collect(Collectors.groupingBy(v->"0".equals(v.getString("markedseq"))));
		//获取 markedSeq 不为 0 的数据集
		List<DynamicObject> hasOrderData = collect.get(false);
		//获取 markedSeq 为 0 的数据集
		List<DynamicObject> noPerData = collect.get(true);
		// groupingBy creates no entry for an empty group, so each list may be null; the branches
		// cover every combination that a non-empty input can produce.
		if (null!=hasOrderData && null!=noPerData) {
			int start = hasOrderData.size();
			for (int i = 0; i < noPerData.size(); i++) {
				DynamicObject dynamicObject = noPerData.get(i);
				dynamicObject.set("markedseq",i+start+1);
			}
			// Appending after renumbering puts the unordered records behind every ordered one once
			// the sort runs.
			hasOrderData.addAll(noPerData);
			userMarkedMenuSortList.addAll(sortedData(hasOrderData));
			return userMarkedMenuSortList;
		}else if (null!=hasOrderData && null==noPerData){
			userMarkedMenuSortList.addAll(sortedData(hasOrderData));
			return userMarkedMenuSortList;
		}else if (null==hasOrderData && null!=noPerData){
			for (int i = 0; i < noPerData.size(); i++) {
				DynamicObject dynamicObject = noPerData.get(i);
				dynamicObject.set("markedseq",i+1);
			}
			userMarkedMenuSortList.addAll(sortedData(noPerData));
		}
		return userMarkedMenuSortList;
	}
	
	private List<DynamicObject> sortedData(List<DynamicObject> userMarkedMenus){
		// Stream sorting is stable for ordered streams, so records with equal markedseq keep their
		// createtime, id order.
		List<DynamicObject> dynamicObjects = userMarkedMenus.stream().sorted(Comparator.comparing(v -> v.getInt("markedseq"))).collect(Collectors.toList());
		return dynamicObjects;
	}
	
	/**
	 * 	从DB中 获取用户标记菜单
	 * @param userId
	 * @return
	 */
	public DynamicObjectCollection getMarkedAppMenusFromDB(Long userId) {
		// Loads every marked-menu record of the user, with bizapp, menu and markedseq, oldest
		// first. Callers rely on this order and on getting an empty, mutable collection when
		// nothing is found.
		QFilter userFilter = new QFilter("user", "=", userId);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("portal_usermarkedmenu", "bizapp, menu, markedseq",
				new QFilter[] { userFilter }, "createtime asc,id asc");
		DynamicObjectCollection userMarkedMenus = new DynamicObjectCollection();
		if (dynamicObjects.length > 0) {
			userMarkedMenus.addAll(Arrays.asList(dynamicObjects));
		}
		return userMarkedMenus;
	}

	/**
	 * 获取标记菜单数据
	 *
	 * @param userId
	 * @param hasPermAppIds
	 * @return
	 */
	public List<Map<String, Object>> getFavoriteDatas(Long userId, List<String> hasPermAppIds) {
		List<PortalMenuInfo> favoriteMenus = getFavoriteMenus(userId, hasPermAppIds);
		// 作为页面数据
		String menuJsonStr = SerializationUtils.toJsonString(favoriteMenus);
		return SerializationUtils.fromJsonStringToList(menuJsonStr, Map.class);
	}

	/**
	 * 获取标记菜单
	 *
	 * @param userId
	 * @param hasPermAppIds
	 * @return
	 */
	public List<PortalMenuInfo> getFavoriteMenus(Long userId, List<String> hasPermAppIds) {
		List<PortalMenuInfo> favoriteMenus = new ArrayList<>();
		// Without permitted apps the final filter would drop everything, so the stored records are
		// not read at all.
		if (CollectionUtils.isEmpty(hasPermAppIds))
			return favoriteMenus;
		DynamicObjectCollection markedMenus = getUserMarkedAppMenus(userId);
		if (markedMenus.size() == 0) {
			return favoriteMenus;
		}
		// bizapp holds the app number and menu holds the menu id; the numbers drive the metadata
		// lookups and the ids select menus from them.
		Set<String> appNums = markedMenus.stream().map(userMarkedMenuInfo -> userMarkedMenuInfo.getString("bizapp"))
				.collect(Collectors.toSet());
		List<String> menuIds = markedMenus.stream().map(userMarkedMenuInfo -> userMarkedMenuInfo.getString("menu"))
				.collect(Collectors.toList());
		//获取AppNumInfo
		Map<String, AppInfo> appNumInfo = PortalAppMetaDataUtils.getAppNumInfo(appNums);
		//获取所有菜单集合
		Map<String, List<AppMenuInfo>> allMenuByAppIds = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appNums);
		// Flattens every menu of the marked apps and keeps the marked ones, keyed by id; if an id
		// occurs twice, the first occurrence wins.
		Map<String, AppMenuInfo> menuIdAndInfoMap = allMenuByAppIds.values().stream().flatMap(Collection::stream)
				.filter(appMenuInfo -> menuIds.contains(appMenuInfo.getId()))
				.collect(Collectors.toMap(AppMenuInfo::getId, i -> i, (k1, k2) -> k1));
		List<String> errorMenuIdList = new ArrayList<>(0);
		for (DynamicObject markMenu : markedMenus) {
			String appNum = markMenu.getString("bizapp");
			String menuId = markMenu.getString("menu");
			if (StringUtils.isBlank(appNum) || StringUtils.isBlank(menuId))
				continue;
			try {
				AppInfo appInfo = appNumInfo.get(appNum);
				AppMenuInfo menuInfo = menuIdAndInfoMap.get(menuId);
				// A marked menu that no longer exists in the app metadata is skipped but not
				// deleted.
				if (menuInfo == null) {
					continue;
				}
				PortalMenuInfo portalMenuInfo = new PortalMenuInfo(menuId, menuId, menuInfo.getName().getLocaleValue(),
						menuInfo.getShortcutIcon(), appInfo.getId(), appInfo.getCloudId());
				portalMenuInfo.setIndex(markMenu.getInt("markedseq"));
				favoriteMenus.add(portalMenuInfo);
			} catch (Exception e) {
				logger.info("getAppMenuInfo error", e);
				errorMenuIdList.add(menuId);
			}
		}
		if (!errorMenuIdList.isEmpty()) {
			logger.debug(String.format("entityName:%s, userId:%s, menuId:%s", "portal_usermarkedmenu", userId,
					String.join(",", errorMenuIdList)));
			// Removing stale records keeps them from failing on every later call.
			deleteMarkMenus(userId, errorMenuIdList);
		}
		// The hide map is keyed by app id rather than app number, so ids are collected from the
		// resolved AppInfo values.
		Set<String> appIds = appNumInfo.values().stream().map(appInfo1 -> appInfo1.getId())
				.collect(Collectors.toSet());
		Map<String, Set<String>> userNoPermMenus = getHideMenuByAppIdsWithoutPerm(userId, appIds);
		// Keeps menus whose app is permitted and whose id is not in that app's hidden set; apps
		// missing from the hide map hide nothing.
		favoriteMenus = favoriteMenus.stream()
				.filter(portalMenuInfo1 -> hasPermAppIds.contains(portalMenuInfo1.getAppId())).filter(portalMenuInfo1 -> {
					String appId = portalMenuInfo1.getAppId();
					String menuId1 = portalMenuInfo1.getMenuId();
					Set<String> noPermMenus = userNoPermMenus.get(appId);
					return noPermMenus == null || !noPermMenus.contains(menuId1);
				}).collect(Collectors.toList());
		// Sets grayValid on the surviving entries in place; the list order stays the markedseq
		// order.
		addMenuGrayValid(favoriteMenus);
		return favoriteMenus;
	}

	/**
	 * 添加菜单的灰度情况
	 * 
	 * @param portalMenuInfos
	 */
	private void addMenuGrayValid(List<PortalMenuInfo> portalMenuInfos) {
		// The gray service is keyed by app number, so app ids are turned into numbers and the
		// inverse map gets each entry's number back.
		Set<String> appIds = portalMenuInfos.stream().map(PortalMenuInfo::getAppId).collect(Collectors.toSet());
		Map<String, String> appNumAndIdMap = PortalAppMetaDataUtils.getAppNumAndIdMap(appIds);

		final Map<String, String> appIdAndNumMap = appNumAndIdMap.entrySet().stream()
				.collect(Collectors.toMap(Entry::getValue, Entry::getKey));

		Map<String, Map<String, Map<String, String>>> grayMenuIdAppMap = new HashMap<>();
		// 查询应用下的灰度菜单
		try {
			// A failing gray lookup is logged and treated like no gray data, which leaves
			// grayValid unset on every entry.
			grayMenuIdAppMap = LicenseGrayServiceHelper
					.getGrayMenuIdByPublishAppNumbers(new ArrayList<>(appNumAndIdMap.keySet()));
		} catch (Exception e) {
			logger.info("getGrayObjectInfoByAppNumbers error", e);
		}

		if (grayMenuIdAppMap == null || grayMenuIdAppMap.isEmpty()) {
			return;
		}

		for (PortalMenuInfo portalMenuInfo : portalMenuInfos) {
			String appId = portalMenuInfo.getAppId();
			String appNum = appIdAndNumMap.get(appId);
			// Menus of apps without gray data, or without an entry of their own, keep their
			// current grayValid.
			Map<String, Map<String, String>> grayMenuIdMap = grayMenuIdAppMap.get(appNum);
			if (grayMenuIdMap == null) {
				continue;
			}
			String menuId = portalMenuInfo.getMenuId();
			Map<String, String> grayMap = grayMenuIdMap.get(menuId);
			if (grayMap == null) {
				continue;
			}
			// The "valid" value is copied through as a string without interpretation.
			String valid = grayMap.get("valid");
			portalMenuInfo.setGrayValid(valid);
		}
	}

	/**
	 * Returns the marked menu ids of one bizapp value in no particular order; getFilterMenuData
	 * uses them only to set favourite flags.
	 */
	private List<String> getUserMarkedMenusByApp(Long userId, String appNum) {
		QFilter userFilter = new QFilter("user", "=", userId);
		QFilter appFilter = new QFilter("bizapp", "=", appNum);
		DynamicObject[] userMarkedMenus = BusinessDataServiceHelper.load("portal_usermarkedmenu", "menu",
				new QFilter[] { userFilter, appFilter });

		if (userMarkedMenus == null || userMarkedMenus.length == 0) {
			return Collections.emptyList();
		}

		return Stream.of(userMarkedMenus).map(userMarkedMenuInfo -> userMarkedMenuInfo.getString("menu"))
				.collect(Collectors.toList());
	}

	/**
	 * 添加菜单标记
	 * 
	 * @param userId
	 * @param menuId
	 * @param appId
	 */
	public void addMarkMenu(Long userId, String menuId, String appId) {
		// A menu already marked under any app is ignored, so each menu id has at most one record
		// per user.
		List<String> markMenus = getUserMarkedMenus(userId);
		if (markMenus.contains(menuId))
			return;
		String appNum = AppMetadataCache.getAppNumberById(appId);
		// An app id unknown to AppMetadataCache yields a blank number and nothing is saved.
		if (StringUtils.isBlank(appNum))
			return;
		// markedseq is not set here; getUserMarkedAppMenus numbers records whose markedseq reads
		// as "0" after the ordered ones, in createtime order.
		DynamicObject objForSave = BusinessDataServiceHelper.newDynamicObject("portal_usermarkedmenu");
		objForSave.set("user", userId);
		objForSave.set("bizapp", appNum);
		objForSave.set("menu", menuId);
		objForSave.set("createtime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[] { objForSave });
	}

	/**
	 * 删除菜单标记
	 *
	 * @param userId
	 * @param menuId
	 */
	public void deleteMarkMenu(Long userId, String menuId) {
		// A null id would match nothing in the filter below, so the method returns early.
		if (menuId == null) {
			return;
		}
		DynamicObjectCollection markedAppMenusFromDB = getMarkedAppMenusFromDB(userId);
		List<DynamicObject> updateData = new ArrayList<>(markedAppMenusFromDB.size()/2);
		Optional<DynamicObject> first = markedAppMenusFromDB.stream().filter(v -> menuId.equals(v.getString("menu")))
				.findFirst();
		// Later favourites move up one place so the sequence stays contiguous: with positions 1,
		// 2, 3 and 4, removing 2 turns 3 into 2 and 4 into 3.
		if (first.isPresent()) {
			DynamicObject deleteData = first.get();
			int anInt = deleteData.getInt("markedseq");
			// An unsequenced favourite takes no position, so the other records keep their
			// markedseq.
			if (anInt == 0) {
				// 不处理
			} else {
				for (DynamicObject dynamicObject : markedAppMenusFromDB) {
					if (dynamicObject.getInt("markedseq") > anInt) {
						dynamicObject.set("markedseq", dynamicObject.getInt("markedseq") - 1);
						updateData.add(dynamicObject);
					}
				}
			}
		}
		if (!updateData.isEmpty()) {
			// The shifted records are saved before the delete, which removes every record of this
			// user and menu id.
			SaveServiceHelper.update(updateData.toArray(new DynamicObject[0]));
		}
		//删除数据
		DeleteServiceHelper.delete("portal_usermarkedmenu",
				new QFilter[] { new QFilter("user", "=", userId), new QFilter("menu", "=", menuId), });
	}

	/**
	 * Bulk removal used for stale favourites; unlike deleteMarkMenu it does not renumber the
	 * remaining markedseq values.
	 */
	public void deleteMarkMenus(Long userId, List<String> menuIds) {
		DeleteServiceHelper.delete("portal_usermarkedmenu",
				new QFilter[] { new QFilter("user", "=", userId), new QFilter("menu", "in", menuIds), });
	}

	/**
	 * 获取应用菜单
	 *
	 * @param userId
	 * @param appId
	 * @return
	 */
	public List<Map<String, Object>> getFilterMenuData(Long userId, String appId) {
		// An empty cloud id always takes the permission-filtered path of getFilterAppMenuInfos.
		return getFilterMenuData(userId, appId, "");
	}

	/**
	 * 获取应用菜单
	 *
	 * @param userId
	 * @param appId
	 * @return
	 */
	public List<Map<String, Object>> getFilterMenuData(Long userId, String appId, String cloudId) {
		// Returns null, not an empty list, when the app has no permitted menus left or its AppInfo
		// cannot be loaded; otherwise returns a tree of maps.
		List<AppMenuInfo> menusInfos = getFilterAppMenuInfos(userId, appId, cloudId);
		if (menusInfos == null)
			return null;

		AppInfo appInfo;
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
		} catch (Exception e) {
			logger.info("getFilterMenuData getAppInfo error", e);
			return null;
		}
		// Favourite flags come from this app's marked records only.
		List<String> markMenuIds = getUserMarkedMenusByApp(userId, appInfo.getAppId());
		List<PortalMenuInfo> menuDatas = new ArrayList<>(10);
		for (AppMenuInfo menusInfo : menusInfos) {
			String menuId = menusInfo.getId();
			PortalMenuInfo portalMenuInfo = new PortalMenuInfo(menuId, menuId, menusInfo.getName().getLocaleValue(),
					menusInfo.getShortcutIcon(), appInfo.getId(), appInfo.getCloudId());
			portalMenuInfo.setFavorite(markMenuIds.contains(menuId));
			portalMenuInfo.setParentId(menusInfo.getParentId());
			menuDatas.add(portalMenuInfo);
		}

		addMenuGrayValid(menuDatas);

		// Groups menus under their parent id; groupingBy needs a non-null parent id on every menu.
		Map<String, List<PortalMenuInfo>> menuMap = menuDatas.stream()
				.collect(Collectors.groupingBy(PortalMenuInfo::getParentId));
		List<Map<String, Object>> resultData = new ArrayList<>(10);
		// Top-level menus have the app id as their parent, so recursion starts from the app id and
		// fills resultData in place.
		recursiveMenu(appInfo, appId, menuMap, resultData);
		return resultData;
	}

	private List<AppMenuInfo> getFilterAppMenuInfos(Long userId, String appId, String cloudId) {
		// For this one cloud id, menus skip the usual hide and permission maps. A menu is kept
		// only when the current request user's no-code permission items for its entity include
		// VIEW.
		if (StringUtils.isNotBlank(cloudId)
				&& "2HGKCE94QELW".equals(cloudId)) {
			List<AppMenuInfo> menusInfo = AppMetadataCache.getAppMenusInfoByAppId(appId);
			List<AppMenuInfo> results = new ArrayList<>(menusInfo.size());
			for (AppMenuInfo appMenuInfo : menusInfo) {
				// 只有查看权限的才显示菜单
				if (NoCodePermissionServiceHelper.getPermItems(RequestContext.get().getCurrUserId(),
						appMenuInfo.getEntityNumber()).contains(PermItemEnum.VIEW.getId())) {
					results.add(appMenuInfo);
				}
			}
			return results;
		}
		// Every other cloud goes through the merged no-permission filtering, with Qing menus
		// included.
		return getHasPermMenuByAppId(userId, appId, true);
	}

	public List<AppMenuInfo> getQingMenuArray(String appId) {
		if (StringUtils.isBlank(appId))
			return null;

		try {
			// The cache key uses the AppInfo primary id, not the app id passed in.
			AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
			String appPkId = appInfo.getId();
			String result = "";
			if (pageCache != null) {
				result = pageCache.get(getQingMenuPageCacheKey(appPkId));
			}
			List<AppMenuInfo> qingMenus;
			// On a cache miss the Qing utility is loaded by name and called reflectively, so this
			// class compiles without it. Any failure, including a missing class, is logged and
			// yields null.
			if (StringUtils.isBlank(result)) {
				Class qingAppMenuUtil = Class.forName("kd.bos.qing.plugin.appmenu.PublishedAppMenuUtil");
				qingMenus = (List<AppMenuInfo>) MethodUtils.invokeStaticMethod(qingAppMenuUtil,
						"getPublishedAppQingMenuList", appPkId);
				// The result is cached as JSON and parsed back into AppMenuInfo objects on later
				// hits within the same page cache.
				result = JSONUtils.toString(qingMenus);
				logger.debug("getQingMenuArray--getAppQingMenu：" + result);
				if (this.pageCache != null) {
					pageCache.put(getQingMenuPageCacheKey(appPkId), result);
				}
			} else {
				qingMenus = JSONObject.parseArray(result, AppMenuInfo.class);
			}
			return qingMenus;
		} catch (Exception e) {
			logger.info("getQingMenuArray--error", e);
		}
		return null;
	}

	private String getQingMenuPageCacheKey(String appId) {
		// One cache entry per app primary id.
		return "qingmenus_" + appId;
	}

	/**
	 * Builds a two-level tree. Each top-level menu becomes an entry in resultData, and its
	 * children list collects the leaf menus of its whole subtree. Intermediate menus are not
	 * emitted, so deeper levels flatten. For example, app A with M1 under A, M2 under M1 and M3
	 * under M2 gives M1 with children [M3]. Returns the leaves of the last processed subtree, or
	 * null when parentId has no children.
	 */
	private List<Map<String, Object>> recursiveMenu(AppInfo appInfo, String parentId,
			Map<String, List<PortalMenuInfo>> menuMap, List<Map<String, Object>> resultData) {
		List<PortalMenuInfo> menuList = menuMap.get(parentId);
		if (CollectionUtils.isEmpty(menuList))
			return null;

		// Stays true only if every menu at this level is top-level and has no children; nested
		// calls clear it on their first menu.
		boolean isOnlyFirstLevelMenu = true;
		List<Map<String, Object>> secondMenuItems = new ArrayList<>();
		for (PortalMenuInfo menuInfo : menuList) {
			if (menuInfo == null) {
				continue;
			}
			String appId = menuInfo.getAppId();
			String menuId = menuInfo.getId();
			String menuName = menuInfo.getName();

			if (appId.equals(parentId)) {
				// Each top-level menu gets a fresh children list. Nested calls keep one list for
				// all siblings, so every leaf below the level is collected into it.
				secondMenuItems = new ArrayList<>();
				Map<String, Object> menuData = new HashMap<>();
				menuData.put("appId", appId);
				menuData.put("cloudId", menuInfo.getCloudId());
				menuData.put("menuId", menuId);
				menuData.put("name", menuName);
				menuData.put("children", secondMenuItems);
				menuData.put("isFavorite", menuInfo.isFavorite());
				menuData.put("grayValid", menuInfo.getGrayValid());
				resultData.add(menuData);
			}

			List<Map<String, Object>> childList = recursiveMenu(appInfo, menuId, menuMap, resultData);
			// A menu with no children is added as a leaf; a top-level menu without children
			// therefore lists itself as its only child.
			if (CollectionUtils.isEmpty(childList)) {
				Map<String, Object> menuData = new HashMap<>();
				menuData.put("appId", appId);
				menuData.put("cloudId", menuInfo.getCloudId());
				menuData.put("menuId", menuId);
				menuData.put("name", menuName);
				menuData.put("isFavorite", menuInfo.isFavorite());
				menuData.put("grayValid", menuInfo.getGrayValid());
				secondMenuItems.add(menuData);
			} else {
				secondMenuItems.addAll(childList);
			}

			// True when a top-level entry has no real children, meaning its list is empty or holds
			// only the menu itself.
			boolean isFirstLevelMenu = secondMenuItems.size() == 0
					|| (secondMenuItems.size() == 1 && secondMenuItems.get(0).get("menuId").equals(menuId));

			if (isOnlyFirstLevelMenu && (!appId.equals(parentId) || !isFirstLevelMenu)) {
				isOnlyFirstLevelMenu = false;
			}
		}

		if (isOnlyFirstLevelMenu) {
			// When no top-level menu has children, the separate entries are folded into a single
			// app node. For example, M1 and M2 without children become one app entry with children
			// [M1, M2].
			transFirstLevelMenuData(resultData, appInfo);
		}
		return secondMenuItems;
	}

	/**
	 * Collects the self-children of every entry and replaces resultData with one node for the app,
	 * named with the app's locale name.
	 */
	private void transFirstLevelMenuData(List<Map<String, Object>> resultData, AppInfo appInfo) {
		List<Map<String, Object>> menuItems = new ArrayList<>();
		resultData.forEach(menuData -> {
			menuItems.addAll((List<Map<String, Object>>) menuData.get("children"));
		});

		Map<String, Object> menuData = new HashMap<>();
		menuData.put("appId", appInfo.getId());
		menuData.put("cloudId", appInfo.getCloudId());
		menuData.put("name", appInfo.getName().getLocaleValue());
		menuData.put("children", menuItems);
		resultData.clear();
		resultData.add(menuData);
	}

	@Deprecated
	public boolean menuFilter(AppMenuInfo menuInfo, MenuFilterBuilder builder, String appId) {
		String formId = menuInfo.getFormId();
		String menuId = menuInfo.getId();
		String parentId = menuInfo.getParentId();
		// 黑名单过滤
		List<String> blackMenuIds = builder.getBlackMenuIds(appId);
		boolean hideMenu = false;
		if (blackMenuIds != null) {
			hideMenu = blackMenuIds.contains(menuId) || blackMenuIds.contains(parentId);
		}
		List<String> hideMenuIdList = builder.getHideMenuIds();
		if (!hideMenu && hideMenuIdList != null) {
			hideMenu = hideMenuIdList.contains(menuId) || hideMenuIdList.contains(parentId);
		}
		List<String> noPermMenuIds = builder.getNoPermMenuIds(appId);
		if (!hideMenu && noPermMenuIds != null && noPermMenuIds.size() > 0) {
			hideMenu = noPermMenuIds.contains(menuId);
		}

		if (hideMenu) {
			return false;
		}

		boolean isHideHelpMenu = builder.isHideHelpMenu();
		if (isHideHelpMenu && "bas_appstarted".equals(formId)) {
			return false;
		}
		if ("gated_launch_user".equals(formId)) {
			// 管理员才显示
			if (!builder.isAdmin()) {
				return false;
			}
			// 非灰度客户不显示
			if (!builder.isGray()) {
				return false;
			}
		}

		return true;
	}

	public Map<String, Object> getSearchResult(String content, Map<String, String> appNumAndIdMap) {
		Map<String, Object> resultData = new HashMap<>();
		// Blank input or no permission map returns an empty map without keyword, data or
		// totalCount.
		if (StringUtils.isBlank(content) || appNumAndIdMap == null) {
			return resultData;
		}
		content = content.trim();

		// 应用菜单列表
		Map<String, Object> dataMap = new HashMap<>();
		resultData.put("keyword", content);
		// The search service returns a map whose "apps" and "menus" lists are filtered here for
		// permission.
		Map jsonObject = (Map) BizAppServiceHelp.searchAppAndMenu(content);
		List<Map> appList = (List<Map>) jsonObject.get("apps");
		List<Map> menuList = (List<Map>) jsonObject.get("menus");

		// Without any raw hit the result carries an empty data map and no totalCount.
		if (CollectionUtils.isEmpty(appList) && CollectionUtils.isEmpty(menuList)) {
			resultData.put("data", dataMap);
			return resultData;
		}
		Set<String> hasPermAppNums = appNumAndIdMap.keySet();

		// 应用列表，后台增加权限过滤，精准匹配放到数组前面
		List<Map> appReusltList = getFilterAppList(content, appList, hasPermAppNums);
		// 应用菜单列表
		List<Map<String, Object>> menuChilds = getFilterMenuList(content, menuList,appNumAndIdMap);
		int menuSize = menuChilds.size();
		if (menuSize > 0) {
			dataMap.put("menuItemList", menuChilds);
		}
		int appSize = appReusltList.size();
		if (appSize > 0) {
			dataMap.put("appItemList", appReusltList);
		}
		// Counts the entries kept after permission filtering and the 100-item caps, so the total
		// is at most 200.
		long count = appSize + menuSize;
		resultData.put("data", dataMap);
		resultData.put("totalCount", count);
		return resultData;
	}

	/**
	 * 应用列表，后台增加权限过滤，精准匹配放到数组前面
	 * 
	 * @param content
	 * @param appList
	 * @param hasPermAppNums
	 * @return
	 */
	private List<Map> getFilterAppList(String content, List<Map> appList, Set<String> hasPermAppNums) {
		// An app is kept when its number is permitted or its id is one of the current user's
		// no-code app ids. Results are reshaped, and exact name matches are placed first in their
		// original order.
		List<Map> appReusltList = new LinkedList<>();
		if (CollectionUtils.isNotEmpty(appList)) {
			Set<String> noCodeIds = NoCodeAppUtils.getNoCodeIds(RequestContext.get().getCurrUserId());
			appList = appList.stream().filter(appDataMap -> {
				Object number = appDataMap.get("number");
				Object id = appDataMap.get("id");
				if (hasPermAppNums.contains(number)) {
					return true;
				}
				return noCodeIds.contains(id);
			}).map(appDataMap -> {
				Map<String, Object> map = new HashMap<>();
				map.put("appId", appDataMap.get("id"));
				map.put("appName", appDataMap.get("name"));
				map.put("cloudId", appDataMap.get("cloudId"));
				map.put("cloudName", appDataMap.get("cloudName"));
				return map;
			}).collect(Collectors.toList());
			appReusltList.addAll(appList.stream().filter(appDataMap -> content.equals(appDataMap.get("appName")))
					.collect(Collectors.toList()));
			appReusltList.addAll(appList.stream().filter(appDataMap -> !content.equals(appDataMap.get("appName")))
					.collect(Collectors.toList()));

			// 限制100条
			if (appReusltList.size() > 100) {
				// Trims the list to 100 entries.
				appReusltList = appReusltList.subList(0, 100);
			}
		}
		return appReusltList;
	}

	/**
	 * 	应用菜单列表，菜单查询增加权限过滤处理，精准匹配放到数组前面
	 * @param content
	 * @param menuList
	 * @return
	 */
	private List<Map<String, Object>> getFilterMenuList(String content, List<Map> menuList,Map<String, String> appNumAndIdMap) {
		List<Map<String, Object>> menuChilds = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(menuList)) {
			logger.debug("getSearchResult--menu--size:" + menuList.size());
			Long userId = RequestContext.get().getCurrUserId();

			// 精准匹配放到数组前面
			Map<String, List<Map>> exactMenuAppIdGroup = menuList.stream()
					.filter(menuDataMap -> content.equals(menuDataMap.get("name")))
					.collect(Collectors.groupingBy(menu -> (String) menu.get("appId")));
			// 非精准匹配放到数组后面
			Map<String, List<Map>> menuAppIdGroup = menuList.stream().filter(menuDataMap -> {
				Object name = menuDataMap.get("name");
				return name != null && StringUtils.isNotBlank(name.toString()) && !content.equals(name);
			}).collect(Collectors.groupingBy(menu -> (String) menu.get("appId")));
			
			// Both groups pass through the no-code menu filter before the permission check.
			exactMenuAppIdGroup=NoCodeAppUtils.filterMenu(exactMenuAppIdGroup);
			menuAppIdGroup=NoCodeAppUtils.filterMenu(menuAppIdGroup);

			Set<String> searchAppNums = new HashSet<>();
			searchAppNums.addAll(exactMenuAppIdGroup.keySet());
			searchAppNums.addAll(menuAppIdGroup.keySet());
			Set<String> appIds = searchAppNums.stream().map(appNumAndIdMap::get).collect(Collectors.toSet());
			Set<String> hasPermAppNums = appNumAndIdMap.keySet();
			// Permitted menu ids are computed once, without Qing menus, for the apps of both
			// groups.
			Map<String, Set<String>> userHasPermMenus = getUserHasPermMenuIds(userId, appIds);
			// 精准匹配放到数组前面
			filterPermAppInfo(exactMenuAppIdGroup, hasPermAppNums, menuChilds, appNumAndIdMap, userHasPermMenus);
			filterPermAppInfo(menuAppIdGroup, hasPermAppNums, menuChilds, appNumAndIdMap, userHasPermMenus);
		}
		return menuChilds;
	}

	public Map<String, Set<String>> getUserHasPermMenuIds(Long userId, Set<String> appIds) {
		// Maps app id to the ids of menus that remain after hide and permission filtering; apps
		// with nothing left are absent.
		Map<String, Set<String>> userHasPermMenuIds = new HashMap<>(0);
		Map<String, List<AppMenuInfo>> hasPermMenuByAppId = getHasPermMenuByAppId(userId, appIds, false);
		if (hasPermMenuByAppId != null && hasPermMenuByAppId.size() > 0) {
			hasPermMenuByAppId.forEach((appId, appMenuInfo) -> {// 菜单
				Set<String> menuIds = appMenuInfo.stream().map(AppMenuInfo::getId).collect(Collectors.toSet());
				userHasPermMenuIds.put(appId, menuIds);
			});
		}
		return userHasPermMenuIds;
	}

	/**
	 * 	菜单查询增加权限过滤处理
	 * @param menuAppIdGroup
	 * @param hasPermAppNums
	 * @param menuChilds
	 * @param appNumAndIdMap
	 * @param userHasPermMenus
	 */
	private void filterPermAppInfo(Map<String, List<Map>> menuAppIdGroup, Set<String> hasPermAppNums,
			List<Map<String, Object>> menuChilds, Map<String, String> appNumAndIdMap,
			Map<String, Set<String>> userHasPermMenus) {
		// 有权限的应用下的菜单
		logger.debug("MainPagePlugin--menugroup--size:" + menuAppIdGroup.size());
		// Within forEach, return skips only the current element. Once 100 entries exist, iteration
		// continues but nothing more is added.
		menuAppIdGroup.forEach((appNum, menuMap) -> {
			// 限制100条
			if (menuChilds.size() >= 100) {
				return;
			}
			if (hasPermAppNums.contains(appNum)) {
				String appId = appNumAndIdMap.get(appNum);
				// Menus of an app with no permitted-menu entry are all dropped, because a null set
				// fails the check below.
				Set<String> hasPermMenus = userHasPermMenus.get(appId);
				menuMap.forEach(map -> {
					if (menuChilds.size() >= 100) {
						return;
					}
					Object menuId = map.get("id");
					if (menuId != null
							&& hasPermMenus != null && hasPermMenus.contains(menuId.toString())) {
						Map<String, Object> menuChildMap = new HashMap<>();
						menuChildMap.put("menuId", menuId);
						menuChildMap.put("menuName", map.get("name"));
						menuChildMap.put("appId", appId);
						menuChildMap.put("appName", map.get("appName"));
						menuChilds.add(menuChildMap);
					}
				});
			}
		});
	}

	/**
	 * 添加最近使用的应用菜单
	 * 
	 * @param appId
	 * @param menuId
	 */
	public void addCurrentUseAppMenu(String appId, String menuId) {
		// Records the current user's use of a menu; blank ids are ignored.
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(menuId)) {
			return;
		}
		Long userId = RequestContext.get().getCurrUserId();
		DynamicObject currentMenuObj = getCurrentMenuOne(userId, appId, menuId);
		// A repeated use only refreshes modifytime, which moves the menu to the front of the
		// recent list.
		if (currentMenuObj != null) {
			currentMenuObj.set("modifytime", new Date());
		} else {
			currentMenuObj = BusinessDataServiceHelper.newDynamicObject("bos_portal_current_menu");
			currentMenuObj.set("user", userId);
			currentMenuObj.set("appid", appId);
			currentMenuObj.set("menuid", menuId);
			// Cleanup runs before the new record is saved, so the count does not yet include it.
			clearCurrentUseMenuOverNum(userId);
		}
		try {
			// Save failures are swallowed, so recording recent use never breaks the caller.
			SaveServiceHelper.save(new DynamicObject[] { currentMenuObj });
		} catch (Exception e) {
			DisCardUtil.discard();
		}
	}

	private DynamicObject getCurrentMenuOne(Long userId, String appId, String menuId) {
		QFilter userFilter = new QFilter("user", "=", userId);
		String seletPros = "appid,menuid,modifytime";
		QFilter appFilter = new QFilter("appid", "=", appId);
		QFilter menuFilter = new QFilter("menuid", "=", menuId);
		return BusinessDataServiceHelper.loadSingle("bos_portal_current_menu", seletPros,
				new QFilter[] { userFilter, appFilter, menuFilter });
	}

	private void clearCurrentUseMenuOverNum(Long userId) {
		int count = getCurrentMenuCount(userId);
		// When more than 100 records exist, only the 12 most recent by modifytime are kept. For
		// example, 101 records lose 89, and the following save leaves 13.
		if (count > 100) {
			DynamicObjectCollection dynamicObjects = getTopCurrentMenuByModifyTimeDesc(userId, 12);
			List<Long> ids = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("id"))
					.collect(Collectors.toList());
			QFilter idFilter = new QFilter("id", "not in", ids);
			QFilter userFilter = new QFilter("user", "=", userId);
			try {
				DeleteServiceHelper.delete("bos_portal_current_menu", new QFilter[] { userFilter, idFilter });
			} catch (Exception e) {
				DisCardUtil.discard();
			}
		}
	}

	private int getCurrentMenuCount(Long userId) {
		int count = 0;
		// Counts the user's rows directly in the table; the user id is formatted into the SQL
		// text.
		String sql = String.format("select count(*) from t_bas_portal_current_menu where fuserid = %s", userId);
		try (DataSet dataSet = DB.queryDataSet("query_currentmenu", DBRoute.base, sql);) {
			// Keeps the value of the last row; no row leaves the count at 0.
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				count = row.getInteger(0);
			}
		}
		return count;
	}

	private DynamicObjectCollection getTopCurrentMenuByModifyTimeDesc(Long userId, Integer top) {
		QFilter userFilter = new QFilter("user", "=", userId);
		String seletPros = "id,appid,menuid,modifytime";
		String orderBys = "modifytime desc";
		// Returns at most top rows, most recently modified first.
		return QueryServiceHelper.query("bos_portal_current_menu", seletPros, new QFilter[] { userFilter }, orderBys,
				top);
	}

	private List<Map<String, String>> getCurrentUseMenu(Long userId) {
		// The recent list shows the 12 most recently used menus, matching the number kept by the
		// cleanup.
		DynamicObjectCollection dynamicObjects = getTopCurrentMenuByModifyTimeDesc(userId, 12);
		List<Map<String, String>> currentMenuDatas = dynamicObjects.stream().map(dynamicObject -> {
			Map<String, String> map = new HashMap<>();
			map.put("appId", dynamicObject.getString("appid"));
			map.put("menuId", dynamicObject.getString("menuid"));
			return map;
		}).collect(Collectors.toList());
		return currentMenuDatas;
	}

	/**
	 * 最近使用菜单
	 * @param userId
	 * @param hasPermAppIds
	 * @return
	 */
	public List<Map<String, Object>> getCurrentUseMenuData(Long userId, List<String> hasPermAppIds) {
		List<PortalMenuInfo> currentUseMenus = getCurrentUseMenus(userId, hasPermAppIds);
		String menuJsonStr = SerializationUtils.toJsonString(currentUseMenus);
		return SerializationUtils.fromJsonStringToList(menuJsonStr, Map.class);
	}

	public List<PortalMenuInfo> getCurrentUseMenus(Long userId, List<String> hasPermAppIds) {
		List<PortalMenuInfo> portalMenuInfos = new ArrayList<>();
		// Without permitted apps the filter below would drop everything, so nothing is queried.
		if (CollectionUtils.isEmpty(hasPermAppIds))
			return portalMenuInfos;

		List<Map<String, String>> currentUseMenus = getCurrentUseMenu(userId);
		if (CollectionUtils.isEmpty(currentUseMenus)) {
			return portalMenuInfos;
		}

		Set<String> appIds = currentUseMenus.stream().map(map -> map.get("appId")).collect(Collectors.toSet());
		Set<String> menuIds = currentUseMenus.stream().map(map -> map.get("menuId")).collect(Collectors.toSet());
		List<String> markedMenus = getUserMarkedMenus(userId);
		Map<String, List<AppMenuInfo>> allMenuByAppIds = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appIds);
		// Flattens the menus of the recent apps, keyed by id; the first occurrence wins for
		// duplicate ids.
		Map<String, AppMenuInfo> menuIdAndInfoMap = allMenuByAppIds.values().stream().flatMap(Collection::stream)
				.filter(appMenuInfo -> menuIds.contains(appMenuInfo.getId()))
				.collect(Collectors.toMap(AppMenuInfo::getId, i -> i, (k1, k2) -> k1));

		currentUseMenus.forEach(menuMap -> {
			String menuId = menuMap.get("menuId");
			String appId = menuMap.get("appId");
			if (StringUtils.isBlank(appId) || StringUtils.isBlank(menuId)) {
				return;
			}
			try {
				AppMenuInfo menuInfo = menuIdAndInfoMap.get(menuId);
				// Menus that no longer exist are skipped. Unlike favourites, failing entries are
				// only logged and their records are not deleted.
				if (menuInfo == null) {
					return;
				}
				PortalMenuInfo portalMenuInfo = new PortalMenuInfo(menuId, menuId,
						menuInfo.getName().getLocaleValue(), menuInfo.getShortcutIcon(), appId, null);
				portalMenuInfo.setFavorite(markedMenus.contains(menuId));
				portalMenuInfos.add(portalMenuInfo);
			} catch (Exception e) {
				logger.info("getAppMenuInfo error", e);
			}
		});

		Map<String, Set<String>> userNoPermMenus = getHideMenuByAppIdsWithoutPerm(userId, appIds);
		// Same permission and hidden-menu filter as for favourites; the output keeps recency
		// order.
		List<PortalMenuInfo> filterResult = portalMenuInfos.stream()
				.filter(portalMenuInfo -> hasPermAppIds.contains(portalMenuInfo.getAppId())).filter(portalMenuInfo -> {
					String appId = portalMenuInfo.getAppId();
					String menuId = portalMenuInfo.getMenuId();
					Set<String> noPermMenus = userNoPermMenus.get(appId);
					return noPermMenus == null || !noPermMenus.contains(menuId);
				}).collect(Collectors.toList());
		addMenuGrayValid(filterResult);
		return filterResult;
	}

	public void addCurrentUseApp(String appId) {
		Long userId = RequestContext.get().getCurrUserId();
		QFilter userFilter = new QFilter("user", "=", userId);
		DynamicObject currentAppObj = BusinessDataServiceHelper.loadSingle("bos_portal_current_app", "currentapp",
				new QFilter[] { userFilter });
		if (currentAppObj == null) {
			currentAppObj = BusinessDataServiceHelper.newDynamicObject("bos_portal_current_app");
			currentAppObj.set("user", userId);
		}
		// currentapp holds up to 7 app ids separated by semicolons, most recent first.
		String currentAppStr = currentAppObj.getString("currentapp");
		String result = addApp(currentAppStr, appId);
		// null from addApp means the app is already first, so the save is skipped.
		if (result == null) {
			return;
		}
		currentAppObj.set("currentapp", result);
		try {
			SaveServiceHelper.save(new DynamicObject[] { currentAppObj });
		} catch (Exception e) {
			DisCardUtil.discard();
		}
	}

	/**
	 * Moves appId to the front and drops any earlier copy, so "a;b;c" with b gives "b;a;c".
	 * Returns null when appId is already first.
	 */
	private String addApp(String currentAppStr, String appId) {
		List<String> myCurrentAppList = new ArrayList<>();
		if (StringUtils.isNotBlank(currentAppStr)) {
			String[] currentAppArr = currentAppStr.split(";");
			if (currentAppArr.length > 0 && currentAppArr[0].equals(appId)) {
				return null;
			}
			myCurrentAppList = Stream.of(currentAppArr).collect(Collectors.toList());
			myCurrentAppList.remove(appId);
			// 放到最前面
			myCurrentAppList.add(0, appId);
		} else {
			myCurrentAppList.add(0, appId);
		}
		// At most 7 entries are kept; an eighth distinct app pushes out the oldest.
		if (myCurrentAppList.size() > 7) {
			myCurrentAppList = myCurrentAppList.subList(0, 7);
		}
		String result = String.join(";", myCurrentAppList);
		return result;
	}

	public List<AppMenuInfo> getHasPermMenuByAppId(Long userId, String appId, boolean includeQingMenu) {
		Set<String> appIds = new HashSet<>();
		appIds.add(appId);
		Map<String, List<AppMenuInfo>> hasPermMenuByAppId = getHasPermMenuByAppId(userId, appIds, includeQingMenu);
		// Returns null when the app is absent from the result, for example when filtering left it
		// no menus.
		return hasPermMenuByAppId.get(appId);
	}

	public Map<String, List<AppMenuInfo>> getHasPermMenuByAppId(Long userId, Set<String> appIds,
			boolean includeQingMenu) {
		// Loads all menus per app id, then subtracts the merged no-permission and hidden sets.
		// Parents of Qing menus are exempt so their containers stay visible.
		Map<String, String> appNumAndIdMap = PortalAppMetaDataUtils.getAppNumAndIdMap(appIds);
		// 应用id -> 所有菜单
		Map<String, List<AppMenuInfo>> menuByAppIds = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appIds,
				appNumAndIdMap, includeQingMenu);
		Map<String, Set<String>> noPermMenuByAppIds = getNoPermMenuByAppIds(userId, appIds);
		Set<String> qingMenuParentId = null;
		if (includeQingMenu) {
			Map<String, List<AppMenuInfo>> qingMenuByAppIds = PortalAppMetaDataUtils
					.getQingMenuByAppIds(new ArrayList<>(appIds));
			qingMenuParentId = getQingMenuParentId(menuByAppIds, appNumAndIdMap, qingMenuByAppIds);
		}
		// Without Qing menus the exemption set is empty, so the filter applies to every menu.
		if (qingMenuParentId == null) {
			qingMenuParentId = new HashSet<>();
		}
		// 有权限的菜单
		Map<String, List<AppMenuInfo>> hasPermAppMenus = getHasPermMenus(menuByAppIds, noPermMenuByAppIds,
				qingMenuParentId);
		return hasPermAppMenus;
	}

	/**
	 * 取得轻分析菜单的父菜单id，这些菜单不做权限过滤
	 * 
	 * @param menuByAppIds
	 * @param appNumAndIdMap
	 * @param qingMenuByAppIds
	 * @return
	 */
	private Set<String> getQingMenuParentId(Map<String, List<AppMenuInfo>> menuByAppIds,
			Map<String, String> appNumAndIdMap, Map<String, List<AppMenuInfo>> qingMenuByAppIds) {
		// Collects parent ids of Qing menus that do not sit directly under the app, plus the
		// parents of those ids among the regular menus. Errors are logged and the ids gathered so
		// far are returned.
		Set<String> qingMenuParentId = new HashSet<>();
		try {
			for (Entry<String, List<AppMenuInfo>> entry : qingMenuByAppIds.entrySet()) {
				String appNumber = entry.getKey();
				String id = appNumAndIdMap.get(appNumber);
				List<AppMenuInfo> qingMenuArray = entry.getValue();
				// 这里取得轻分析菜单树上的二级菜单id
				Set<String> secondMenuIds = qingMenuArray.stream()
						.filter(qing -> !entry.getKey().equals(qing.getParentId())).map(AppMenuInfo::getParentId)
						.collect(Collectors.toSet());
				qingMenuParentId.addAll(secondMenuIds);
				if (!secondMenuIds.isEmpty()) {
					List<AppMenuInfo> appMenuInfos = menuByAppIds.get(id);
					// 取得二级菜单的父菜单id
					Set<String> firstMenuIds = appMenuInfos.stream()
							.filter(menu -> secondMenuIds.contains(menu.getId())).map(AppMenuInfo::getParentId)
							.collect(Collectors.toSet());
					qingMenuParentId.addAll(firstMenuIds);
				}
			}
		} catch (Exception e) {
			logger.info("getQingMenuParentId error", e);
		}

		return qingMenuParentId;
	}

	private static Map<String, List<AppMenuInfo>> getHasPermMenus(Map<String, List<AppMenuInfo>> allAppMenus,
			Map<String, Set<String>> noPermMenuByAppIds, Set<String> qingMenuParentId) {
		// Apps without a hidden set keep their full list as is. Otherwise null entries and hidden
		// menus are removed, except exempt Qing parents, and apps left empty are omitted.
		Map<String, List<AppMenuInfo>> hasPermAppMenus = new HashMap<>(allAppMenus.size());
		for (Entry<String, List<AppMenuInfo>> entry : allAppMenus.entrySet()) {
			Set<String> noPermMenus = noPermMenuByAppIds.get(entry.getKey());
			if (noPermMenus == null || noPermMenus.size() <= 0) {
				hasPermAppMenus.put(entry.getKey(), entry.getValue());
				continue;
			}
			List<AppMenuInfo> value = entry.getValue();
			List<AppMenuInfo> collect = value.stream().filter(Objects::nonNull)
					.filter(v -> !noPermMenus.contains(v.getId()) || qingMenuParentId.contains(v.getId()))
					.collect(Collectors.toList());
			if (collect != null && collect.size() > 0) {
				hasPermAppMenus.put(entry.getKey(), collect);
			}
		}
		return hasPermAppMenus;
	}

	private Map<String, Set<String>> getAllMenuIdByAppIds(Set<String> appIds, boolean includeQingMenu) {
		Map<String, Set<String>> result = new HashMap<>(appIds.size());
		// Menu ids per app, with Qing menus included; a null metadata result gives an empty map.
		Map<String, List<AppMenuInfo>> allMenuByAppIds = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appIds,
				includeQingMenu);
		if (allMenuByAppIds == null) {
			return result;
		}
		allMenuByAppIds.forEach((k, v) -> {
			Set<String> menuIds = v.stream().map(AppMenuInfo::getId).collect(Collectors.toSet());
			result.put(k, menuIds);
		});
		return result;
	}

	public Map<String, Set<String>> getHideMenuByAppIdsWithoutPerm(Long userId, Set<String> appIds) {
		// Merges the blacklist, hide list, help and gray-hidden menus, app-level hidden menus and
		// facade results without the permission list. merge adds later sets into the first set
		// stored for a key, so that set object is extended in place.
		MenuFilterBuilder builder = new MenuFilterBuilder(userId);
		Map<String, Set<String>> blackMenuIds = builder.getBlackMenuIdsByAppIds(appIds);
		Map<String, Set<String>> hideMenuMap = builder.getHideMenuMap();
		Map<String, Set<String>> hideHelpMenuAndGrayMenu = builder.getHideHelpMenuAndGrayMenu(appIds);
		Map<String, Set<String>> bizAppHideMenuIdsByAppIds = builder.getBizAppHideMenuIdsByAppIds(appIds);
		Map<String, Set<String>> hideMenuIdsByBizAppIds = getHideMenuIdsByBizAppIds(userId, appIds);

		Map<String, Set<String>> resultMap = new HashMap<>();
		Stream.of(blackMenuIds, hideMenuMap, hideHelpMenuAndGrayMenu, bizAppHideMenuIdsByAppIds, hideMenuIdsByBizAppIds)
				.filter(Objects::nonNull).forEach(map -> {
					map.forEach((k, v) -> {
						resultMap.merge(k, v, (v1, v2) -> {
							v1.addAll(v2);
							return v1;
						});
					});
				});
		return resultMap;
	}

	public Map<String, Set<String>> getNoPermMenuByAppIds(Long userId, Set<String> appIds) {
		// Same merge as getHideMenuByAppIdsWithoutPerm, with the builder's no-permission ids as
		// the first source.
		MenuFilterBuilder builder = new MenuFilterBuilder(userId);
		Map<String, Set<String>> noPermMenuIds = builder.getNoPermMenuIdsByAppIds(appIds);
		Map<String, Set<String>> blackMenuIds = builder.getBlackMenuIdsByAppIds(appIds);
		Map<String, Set<String>> hideMenuMap = builder.getHideMenuMap();
		Map<String, Set<String>> hideHelpMenuAndGrayMenu = builder.getHideHelpMenuAndGrayMenu(appIds);
		Map<String, Set<String>> bizAppHideMenuIdsByAppIds = builder.getBizAppHideMenuIdsByAppIds(appIds);
		Map<String, Set<String>> hideMenuIdsByBizAppIds = getHideMenuIdsByBizAppIds(userId, appIds);

		Map<String, Set<String>> resultMap = new HashMap<>();
		Stream.of(noPermMenuIds, blackMenuIds, hideMenuMap, hideHelpMenuAndGrayMenu, bizAppHideMenuIdsByAppIds,
				hideMenuIdsByBizAppIds).filter(Objects::nonNull).forEach(map -> {
					map.forEach((k, v) -> {
						resultMap.merge(k, v, (v1, v2) -> {
							v1.addAll(v2);
							return v1;
						});
					});
				});
		return resultMap;
	}

	public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Set<String> appIds) {
		Map<String, Set<String>> resultMap = new HashMap<>();
		//获取应用的所有菜单id
		Map<String, Set<String>> allMenuByAppIds = getAllMenuIdByAppIds(appIds, true);
		List<IPortalAppMenuFacade> facadeImpl = portalMenuFacade.getFacadeImpl();
		//获取扩展插件
		List<IPortalAppMenuFacade> plugins = getPortalAppMenuExtService();
		if (plugins != null && !plugins.isEmpty()) {
			// Plugins are appended to the list returned by the facade, so they run after the
			// built-in implementations.
			facadeImpl.addAll(plugins);
		}
		facadeImpl.forEach(plugin -> {
			if (plugin != null) {
				Map<String, Set<String>> data = null;
				try {
					// Each facade gets a new outer map, while the id sets are shared with the
					// others. An exception from one facade is logged and leaves the others
					// unaffected.
					data = plugin.getHideMenuIdsByBizAppIds(userId, new HashMap<>(allMenuByAppIds));
				} catch (Exception e) {
					logger.info("getHideMenuIdsByBizAppIds error", e);
				}
				logger.debug(String.format("plugin:%s, result:%s", plugin.getClass().getName(),
						JSONArray.toJSONString(data)));
				if (data != null && data.size() > 0) {
					// Facade results merge per app key into one set, so a menu hidden by any
					// facade stays hidden.
					data.forEach((k, v) -> {
						resultMap.merge(k, v, (v1, v2) -> {
							v1.addAll(v2);
							return v1;
						});
					});
				}
			}
		});
		return resultMap;
	}

	private List<IPortalAppMenuFacade> getPortalAppMenuExtService() {
		List<IPortalAppMenuFacade> plugins = null;
		try {
			// Looks up the extension plugins for BOS_SVC_PORTAL_MENU_PERM; any failure is logged
			// and returns null, which the caller treats as no plugins.
			PluginProxy<IPortalAppMenuFacade> pluginProxy = PluginProxy.create(null, IPortalAppMenuFacade.class,
					"BOS_SVC_PORTAL_MENU_PERM", null);
			plugins = pluginProxy.getPlugins();
		} catch (Exception e) {
			logger.info("getPortalSchemePermService error", e);
		}
		return plugins;
	}

}
