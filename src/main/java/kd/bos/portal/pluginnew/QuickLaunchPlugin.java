/*
 * Renders a portal card of quick-launch tiles, each either an application menu or an external
 * link, from the card's stored config map, and lets the user add or remove tiles. refreshCard
 * reads the config, renumbers link entries, drops entries whose app is unavailable or whose menu
 * is hidden, and hands the rest to addLaunchToCard, which builds one flex panel per tile. The add
 * button opens a config dialog; closedCallBack diffs its result against the shown tiles, adds and
 * deletes tiles, then confirmSave decides which home-page scheme gets written, possibly via a
 * confirm box handled in confirmCallBack. All of these share page-cache state: nodeData maps a
 * tile index to its entry map, maxCount holds the last index used, and two id lists track the
 * shown tiles and the ones last added. The tile index joins the control keys iconapN, icon_delN,
 * dlabelN and dflexpanel_cardId_N to their nodeData entry.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.dto.QuickLaunchCardInfo;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalAppMetaDataUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 卡片插件：快速发起
 */
public class QuickLaunchPlugin extends GridCardPlugin {
	/**
	 * Resource project name passed to ResManager for every localized string in this plugin.
	 */
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	/**
	 * Key inside the card's config map whose value is a JSON object mapping each launch id to its
	 * entry map.
	 */
	public static final String CONFIG = "config";

	/**
	 * Prefix of ids generated for link-type entries, followed by a tile index or config position,
	 * e.g. netadress3.
	 */
	public static final String NETADRESS = "netadress";

	/**
	 * Page-cache key for the highest tile index handed out so far, stored as a decimal string;
	 * addLaunchToCard continues numbering from it.
	 */
	public static final String MAX_COUNT = "maxCount";

	public static final String CENTER = "center";

	/**
	 * Page-cache key for the JSON map from tile index string to entry map (launchType,
	 * cache_sel_menuId, cache_sel_appId, cache_linkUrl and so on); clicks and removals find their
	 * entry here.
	 */
	public static final String NODE_DATA = "nodeData";

	private static final String PX_14 = "14px";

	/**
	 * Tile panels are keyed dflexpanel_cardId_index; creatLaunchNode and removeQuickLaunchFromView
	 * must build the key the same way for deletion to hit the right panel.
	 */
	private static final String D_FLEX_PANEL = "dflexpanel";

	private static final String REGEX = "_";

	private static Log logger = LogFactory.getLog(QuickLaunchPlugin.class);

	/**
	 * Custom-parameter name under which the current config map is passed to the config dialog.
	 */
	public static final String HAS_SEL_MENUINFO = "hasSelMenuInfo";


	/**
	 * Page-cache key for the JSON list of launch ids already shown; addLaunchToCard skips any id
	 * already in it.
	 */
	public static final String CACHE_ADDEDMENU= "pageCache_addedMenu";

	//PageCache中存储最后添加的菜单
	public static final String CACHE_LASTADDMENU = "pageCache_lastAddMenu";

	/**
	 * Callback id of the three-way "current scheme / personal scheme / cancel" prompt raised by
	 * confirmSave.
	 */
	public static final String CONFIRMCALLBACK_DEFAULT_OR_CUSTOM = "confirmcallback_default_or_custom";

	/**
	 * Parent-page-cache key under which the system list of hidden menu ids is kept between cards.
	 */
	private static final String HIDEMENUS = "hideMenus";

	/**
	 * Bound to this page's cache in initialize; used to open qing menus and to fetch hidden menus
	 * per app.
	 */
	private PortalMenuService menuService;

	/**
	 * Replaces the inherited default-title fields with the localized quick-launch title, both as a
	 * plain value and as a map-entry string, and creates the menu service before any event uses
	 * it.
	 */
	@Override
	public void initialize() {
		super.initialize();
		lstrDefaultTitle = ResManager.getLocaleString("快速发起",
				"QuickLaunchPlugin_5",
				BOS_PORTAL_PLUGIN);
		TITLE_DEFAULT = lstrDefaultTitle.getLocaleValue();
		TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString(lstrDefaultTitle);
		menuService = new PortalMenuService(this.getPageCache());
	}

	/**
	 * 为快速发起相关控件注册按钮
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		// Design mode leaves tile icons without a control so they do not open anything; runtime
		// leaves delete icons without one. The remaining matching keys get a Button wrapper, and
		// vectorap gets no click listener, so it never reaches click.
		if (this.isDesignMode()) {
			//设计态不生成可跳转的快速发起节点
			if (key.startsWith("iconap")) {
				return;
			}
		} else {
			if (key.startsWith("icon_del")) {
				return;
			}
		}
		if (key.startsWith("iconap") || key.startsWith("icon_del")
				|| key.startsWith("addbtn") || key.equals("vectorap")) {
			Button button = new Button();
			button.setKey(key);
			button.setView(this.getView());
			if (!key.equals("vectorap")) {
				button.addClickListener(this);
			}
			e.setControl(button);
		}
	}

	/**
	 * Dispatches on the clicked control key: addbtn opens the config dialog, iconapN opens the
	 * tile's target, icon_delN removes that tile.
	 */
	@Override
	public void click(EventObject e) {
		super.click(e);
		String key = "";
		Object source = e.getSource();
		if (source instanceof Control) {// 如果触发来自控件
			key = ((Control) source).getKey();
		}
		if ("addbtn".equals(key)) {
			// The dialog only opens when the parent's current scheme may be edited; otherwise
			// CardUtils shows a tip.
			if (this.checkCanEdit()) {
				// 打开快速发起配置
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId("bos_quicklaunchconfig");
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setShowTitle(true);
				// 获取已经配置好的菜单ID
				Map<String, String> allConfigMap = getAllConfigMap();
				fsp.setCustomParam(HAS_SEL_MENUINFO, allConfigMap);


				//添加menuAppMap
				Object obj =  this.getPageCache().get(NODE_DATA);
				if (obj != null) {
					// Builds lower-cased menu id to app id for menu entries only, so the dialog
					// can preselect them; when two entries share an id the first app id is kept.
					Map<String, Map<String, String>> nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
					Map<String, String> menuMap = nodeData.values().stream()
							.filter(map -> "launchType_menu".equalsIgnoreCase(map.get("launchType")))
							.collect(Collectors.toMap(obj2 -> ((String) obj2.get("cache_sel_menuId")).toLowerCase(),
									obj2 -> obj2.get("cache_sel_appId"), (k1, k2) -> k1));
					fsp.setCustomParam("menuMap", SerializationUtils.toJsonString(menuMap));
				}
				fsp.setCloseCallBack(new CloseCallBack(this, "quickLaunchConfigCallBack"));
				this.getView().showForm(fsp);
			}
		} else if (key.startsWith("iconap")) {
			Map<String,Map<String,String>> nodeData = getNodeDatas();
			// The tile index is the key suffix, e.g. iconap7 gives "7", which matches the nodeData
			// key written by addLaunchToCard.
			String index = key.substring("iconap".length());
			Map<String, String> nodeInfo = nodeData.get(index);
			String launchType = nodeInfo.get("launchType");
			if (launchType.equals("launchType_link")) {
				String url = nodeInfo.get("cache_linkUrl");
				this.getView().openUrl(url);
			} else if (launchType.equals("launchType_menu")) {
				String appId = nodeInfo.get("cache_sel_appId");
				String menuId = nodeInfo.get("cache_sel_menuId");
				// A menu tile first looks for an exact id match among the app's qing menus; a hit
				// opens it through openApp with that menu's form and parameters, records the app
				// as current and returns.
				List<AppMenuInfo> qingMenus = menuService.getQingMenuArray(appId);
				if (qingMenus != null) {
					for (AppMenuInfo qingMenu : qingMenus) {
						if (menuId.equals(qingMenu.getId())) {
							Map<String,Object> map = new HashMap<>(16);
							map.put("view",getView());
							map.put("formnumber",qingMenu.getFormId());
							map.put("parameter",qingMenu.getParams());
							map.put("menuname",qingMenu.getName().getLocaleValue());
							map.put("parametertype",null);
							map.put("openType",null);
							map.put("permItem",null);
							AppInfo app = AppMetadataCache.getAppInfo(appId);
							map.put("appname",app.getName());
							map.put("appmainnumber",app.getHomeNum());
							OpenPageUtils.openApp(qingMenu.getAppId(),menuId, map ,getView());
							MyCurrentAppUtil.putMyCurrentAppCache(appId);
							return;
						}
					}
				}
				// Reached when the qing list is null or has no matching id: the menu is opened as
				// an ordinary app menu.
				OpenPageUtils.openMenu(this.getView(), menuId,appId);
				MyCurrentAppUtil.putMyCurrentAppCache(appId);
			}
		} else if (key.startsWith("icon_del")) {
			//删除事件
			removeQuickLaunchFromView(key,null);
		}
	}

	/**
	 * 检查方案是否可编辑
	 */
	private boolean checkCanEdit() {
		// Editability is checked against the scheme id cached on the parent main page, not on this
		// card.
		String curSchemeId = this.getParentPageCache().get("pgCache_currentScheme");
		return CardUtils.checkCanEditAndShowTip(this.getView(), curSchemeId, true);
	}

	private IFormView getCardParentView() {
		// The parent is fetched without plugins by the parent page id; saving and the grid refresh
		// on Cancel both act on it.
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
		return parentView;
	}



	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		MessageBoxResult result = e.getResult();

		IFormView parentView = getCardParentView();
		CardUtils cardUtils = new CardUtils(parentView, getParentPageCache(), parentView.getModel(), logger);
		String layout = CardUtils.getNewLayoutInMainpageCache(parentView);
		String curSchemeType = getParentPageCache().get("pgCache_currentSchemeType");
		String curSchemeId = getParentPageCache().get("pgCache_currentScheme");

		// Yes saves into the current system-default or group scheme by its type; No saves a
		// personal scheme when the current one allows customizing and asks the parent to refresh
		// its scheme list.
		if (CONFIRMCALLBACK_DEFAULT_OR_CUSTOM.equals(callBackId)) {
			switch(result) {
			case Yes:
				// 当前方案
				if (SchemeType.SysDefScheme.getValue().equals(curSchemeType)) {
					((CardUtils) cardUtils).saveMainPageInfo(SchemeType.SysDefScheme, layout, getAllCardConfigMap(),
							Long.parseLong(curSchemeId), null);
				}
				// 角色方案
				if (SchemeType.GroupScheme.getValue().equals(curSchemeType)) {
					((CardUtils) cardUtils).saveMainPageInfo(SchemeType.GroupScheme, layout, getAllCardConfigMap(),
							Long.parseLong(curSchemeId), null);
				}
				break;
			case No:
				if (CardUtils.checkCurSchemeCustomable(curSchemeId, this.getView())) {
					((CardUtils) cardUtils).saveMainPageInfo(SchemeType.UserScheme, layout,getAllCardConfigMap(), null, null);
					parentView.addClientCallBack("refreshSchemeList");
					this.getView().sendFormAction(parentView);
				}
				break;
			case Cancel:
				//将最后添加但未保存的菜单删掉
				Map<String, String> cardConfigMap = getAllConfigMap();
				Map<String, Object> cardsConfig = CardUtils.getDetailConfigMap(cardConfigMap);
				if (cardsConfig != null) {
					String menuStr =getPageCache().get(CACHE_LASTADDMENU);
					if (StringUtils.isNotBlank(menuStr)) {
						List<String> lastAddedMenus = (List<String>) SerializationUtils.fromJsonString(menuStr, List.class);
						if (lastAddedMenus != null) {
							for (String menuId : lastAddedMenus) {
								cardsConfig.remove(menuId);
							}
						}
					}
					getPageCache().remove(CACHE_LASTADDMENU);
					cardConfigMap.put(CONFIG, SerializationUtils.toJsonString(cardsConfig));
					updateAllConfigMap(cardConfigMap);
				}

				GridContainer container = (GridContainer) parentView.getControl("gridcontainerap");
				container.triggerContainer();
				this.getView().sendFormAction(parentView);
				break;
			default:
				break;
			}
		} else if ("confirmcallbackid_modify_custom".equals(callBackId)) {
			// Reply to the "replace personal scheme" prompt: Yes overwrites the personal scheme,
			// any other answer changes nothing.
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				saveScheme(SchemeType.UserScheme, null);
				parentView.addClientCallBack("refreshSchemeList");
				this.getView().sendFormAction(parentView);
			} else {
				return;
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("quickLaunchConfigCallBack".equals(actionId)) {
			// The return data is the list of entry maps chosen in the dialog; null means it was
			// closed without confirming, and nothing changes.
			List<Map<String, String>> retDatas = (List<Map<String, String>>) e.getReturnData();
			if (retDatas == null) {
				return;
			}
			Map<String, Map<String, String>> nodeData = this.getNodeDatas();
			//需要删除的菜单
			List<Map<String, String>> delMenuList = new ArrayList<>(0);
			List<Map<String, String>> newMenuList;
			// A result whose first entry is a link is treated as pure additions. Otherwise ids are
			// compared upper-cased: new entries are chosen ids not already in nodeData, deleted
			// entries are shown menu tiles whose id is no longer chosen, and link tiles are never
			// deleted here. Example: shown A and B, chosen B and C gives C added and A deleted; an
			// empty list deletes every menu tile.
			if (retDatas.isEmpty() || !"launchType_link"
					.equalsIgnoreCase(retDatas.get(0).get("launchType"))) {
				//收集已添加的菜单
				List<String> existMenus = nodeData.values().stream().map(map -> map.get("cache_sel_menuId")
						.toUpperCase()).collect(Collectors.toList());
				//新功能列表选中菜单不在已添加过的菜单列表
				newMenuList = retDatas.stream()
						.filter(map -> !existMenus.contains(map.get("cache_sel_menuId").toUpperCase()))
						.collect(Collectors.toList());
				List<String> appMenus = retDatas.stream()
						.filter(map -> "launchType_menu".equalsIgnoreCase(map.get("launchType")))
						.map(map -> map.get("cache_sel_menuId").toUpperCase()).collect(Collectors.toList());
				nodeData.forEach((key,value) -> {
					//将被删除的菜单提取出来
					if (!appMenus.contains(value.get("cache_sel_menuId").toUpperCase())
							&& !"launchType_link".equalsIgnoreCase(value.get("launchType").toUpperCase())) {
						delMenuList.add(value);
					}
				});
			} else {
				newMenuList = retDatas;
			}
			//新增
			if (!retDatas.isEmpty()) {
				addLaunchToCard(newMenuList,true);
			}

			//删除
			delLaunch(delMenuList);
			if (!this.isDesignMode()) {
				confirmSave();
			}
		}
	}

	/**
	 * 新增快速发起菜单入口
	 * @param cardInfos
	 */
	private void addLaunchToCard(List<Map<String, String>> cardInfos, boolean isAdd) {
		// isAdd is true for dialog additions, which are also written to the config, and false for
		// refreshCard, which only rebuilds tiles from config it already holds.
		if (CollectionUtils.isEmpty(cardInfos)) {
			return;
		}
		// Menus of all apps referenced by menu entries are loaded in one call and indexed by id,
		// restricted to the ids being shown.
		Set<String> appIds = cardInfos.stream()
				.filter(map -> "launchType_menu".equalsIgnoreCase(map.get("launchType")))
				.map(map -> map.get("cache_sel_appId")).collect(Collectors.toSet());
		//获取应用id对应的所有菜单
		Map<String, List<AppMenuInfo>> allMenuByAppIds = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(appIds);
		//需要拿到的menuId
		Set<String> menuIds = cardInfos.stream().map(item -> item.get("cache_sel_menuId")).collect(Collectors.toSet());
		if (!isAdd) {
			//这里考虑到有的是自定义菜单，所以id全部转为大写再取一下
			Set<String> menuIdUppers = cardInfos.stream().map(item ->
					item.get("cache_sel_menuId").toUpperCase()).collect(Collectors.toSet());
			menuIds.addAll(menuIdUppers);
		}
		//获取appMenuId为key的map
		Map<String, AppMenuInfo> menuIdAndInfoMap = allMenuByAppIds.values().stream().flatMap(Collection::stream)
				.filter(appMenuInfo -> menuIds.contains(appMenuInfo.getId()))
				.collect(Collectors.toMap(AppMenuInfo::getId, i -> i, (k1, k2) -> k1));
		// maxCount rises once per entry even when the entry is skipped or fails, so indices stay
		// unique but may have gaps; e.g. cached 3 with two entries gives tiles 4 and 5 and caches
		// 5.
		int maxCount = getMaxCount();
		Map<String, Map<String, String>> nodeData = this.getNodeDatas();
		List<String> quickMenuIdList = getQuickMenuIdList();
		boolean isDesignMode = this.isDesignMode();

		QuickLaunchCardInfo quickLaunchCardInfo;

		Map<String,String> newConfig = new LinkedHashMap<>(cardInfos.size());

		for (Map<String, String> itemMap : cardInfos) {
			// A failing entry, such as a menu that no longer exists, is logged and skipped, and it
			// is not put into nodeData.
			try {
				maxCount += 1;
				//2.1信息转化为快速发起菜单信息
				quickLaunchCardInfo = transToLaunchInfo(maxCount, itemMap,menuIdAndInfoMap);
				if (quickLaunchCardInfo == null) {
					continue;
				}
				String menuId = quickLaunchCardInfo.getId();
				// An id already shown is skipped and gets neither a panel nor a nodeData entry.
				if (quickMenuIdList.contains(menuId)) {
					continue;
				}
				quickMenuIdList.add(menuId);
				//2.2创建快速发起菜单
				creatLaunchNode(quickLaunchCardInfo, maxCount, isDesignMode);
				//2.3新config
				newConfig.put(menuId, SerializationUtils.toJsonString(itemMap));
			} catch (Exception ex) {
				logger.info("addLaunchToCard#error",ex);
				continue;
			}
			nodeData.put(Integer.toString(maxCount), itemMap);
		}
		//3.更新config
		if (isAdd) {
			addCardInfoConfig(newConfig);
		}
		//4.更新nodeData/maxCount/quickMenuIdList
		this.getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));
		this.getPageCache().put(MAX_COUNT, Integer.toString(maxCount));
		if (!CollectionUtils.isEmpty(quickMenuIdList)) {
			this.getPageCache().put(CACHE_ADDEDMENU,SerializationUtils.toJsonString(quickMenuIdList));
		}
	}

	/**
	 * 1.快速发起信息转化为快速发起菜单信息
	 * 2.按menuId取不到菜单时改用大写id，取到则把大写id更新回快速发起信息
	 * @param index 下标
	 * @param launchInfo 快速发起信息
	 * @param appMenuInfoMap 应用下的所有appMenu的map
	 * @return 快速发起菜单实体
	 */
	private QuickLaunchCardInfo transToLaunchInfo(int index, Map<String, String> launchInfo,
												  Map<String, AppMenuInfo> appMenuInfoMap) {
		// Returns null for a menu entry when no menus were found at all and for launch types other
		// than menu and link; the caller skips those silently. A single unknown menu throws
		// instead, and the caller logs it.
		QuickLaunchCardInfo cardInfo = null;
		String launchType = launchInfo.get("launchType");
		if("launchType_menu".equalsIgnoreCase(launchType)) {
			if (CollectionUtils.isEmpty(appMenuInfoMap)) {
				return null;
			}
			String menuId = launchInfo.get("cache_sel_menuId");
			AppMenuInfo appMenuInfo = appMenuInfoMap.get(menuId);
			//按原id获取不到时，尝试用大写id获取
			if (appMenuInfo == null) {
				String upperMenuId = menuId.toUpperCase();
				appMenuInfo = appMenuInfoMap.get(menuId.toUpperCase());
				//大写id能取到菜单时，将大写id更新回去
				if (appMenuInfo != null) {
					launchInfo.put("cache_sel_menuId", upperMenuId);
				}
			}
			if (appMenuInfo == null) {
				throw new KDException(new ErrorCode("GET_APPMENUINFO_ERROR","GET_APPMENUINFO_ERROR"));
			}
			String menuName = appMenuInfo.getName().getLocaleValue();
			String iconUrl = appMenuInfo.getShortcutIcon();
			String desc = appMenuInfo.getDescription() == null ? "" : appMenuInfo.getDescription().getLocaleValue();
			cardInfo = new QuickLaunchCardInfo(menuId, menuName, desc, iconUrl);
			cardInfo.setIndex(launchInfo.get("index"));
		} else if ("launchType_link".equalsIgnoreCase(launchType)) {
			// The link title is stored as a localized value and resolved by changeLaunch; a blank
			// id gets netadress plus the tile index, e.g. index 5 gives netadress5, and is written
			// back so the config key and nodeData agree.
			String title = changeLaunch(launchInfo.get("cache_linkTitle"));
			String iconUrl = launchInfo.get("cache_linkIcon");
			String menuId = launchInfo.get("cache_sel_menuId");
			if (StringUtils.isBlank(menuId)) {
				menuId = NETADRESS + index;
			}
			launchInfo.put("cache_sel_menuId", menuId);
			cardInfo = new QuickLaunchCardInfo(menuId, title, "", iconUrl);
			cardInfo.setIndex(launchInfo.get("index"));
		}
		return cardInfo;
	}

	/**
	 * 更新config
	 * @param newConfig
	 */
	private void addCardInfoConfig(Map<String, String> newConfig) {
		// Nothing is recorded when no tile was created, so an earlier undo record survives.
		if (CollectionUtils.isEmpty(newConfig)) {
			return;
		}
		// The added ids are remembered so a Cancel in confirmCallBack can take them out again.
		this.getPageCache().put(CACHE_LASTADDMENU, SerializationUtils.toJsonString(newConfig.keySet()));

		//2.获取cardInfo
		Map<String, String> cardInfo = this.getAllConfigMap();
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		if (configMap == null) {
			configMap = new LinkedHashMap<>(0);
		}
		// New entries are merged into the stored config; an id already present is overwritten by
		// its new entry.
		configMap.putAll(newConfig);
		String config = SerializationUtils.toJsonString(configMap);
		cardInfo.put(CONFIG, config);
		this.updateAllConfigMap(cardInfo);
	}


	/**
	 * 保存数据
	 */
	private void confirmSave() {
		// Persists the changed card configuration, choosing the scheme from the parent's current
		// scheme type and the user's rights.
		String curSchemeType = this.getParentPageCache().get("pgCache_currentSchemeType");
		// 如果既不是系统默认方案也不是角色方案，就直接保存个性化方案
		if(!SchemeType.SysDefScheme.getValue().equals(curSchemeType) && !SchemeType.GroupScheme.getValue().equals(curSchemeType)) {
			saveScheme(SchemeType.UserScheme, null);
		} else {
			String curSchemeId = this.getParentPageCache().get("pgCache_currentScheme");
			Long schemeId = null;
			if (curSchemeId != null) {
				schemeId = Long.parseLong(curSchemeId);
			}
			Long userId = RequestContext.get().getCurrUserId();
			boolean hasModifyPerm = CardUtils.checkHasModifySchemeRight(userId);
			boolean isOwner = CardUtils.checkCurSchemeOwner(userId, schemeId);
			boolean isEdit = CardUtils.checkCurSchemeIsEdit(schemeId);
			// Owners, users with modify right on an editable scheme, and outside admins on a group
			// scheme choose between the current and the personal scheme.
			if (isOwner || (hasModifyPerm && isEdit) || (SchemeType.GroupScheme.getValue().equals(curSchemeType)
					&& CardUtils.isOutAdmin())) {
				Map<Integer, String> btnNameMaps = new HashMap<>(16);
				btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前方案", "QuickLaunchPlugin_0", BOS_PORTAL_PLUGIN));
				btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("个性化方案", "QuickLaunchPlugin_1", BOS_PORTAL_PLUGIN));
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "QuickLaunchPlugin_2", BOS_PORTAL_PLUGIN));
				MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
				String msg = ResManager.loadKDString("保存当前方案还是另存为个性化方案？", "QuickLaunchPlugin_3", BOS_PORTAL_PLUGIN);
				this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,
						new ConfirmCallBackListener(CONFIRMCALLBACK_DEFAULT_OR_CUSTOM, this), btnNameMaps);
			} else {
				// Without modify right on an editable scheme the user must confirm replacing the
				// personal scheme; with modify right on a non-editable one the current scheme is
				// saved directly; anyone else only sees a tip and nothing is saved.
				if (!hasModifyPerm && isEdit) {
					Map<Integer, String> btnNameMaps = new HashMap<>(2);
					btnNameMaps.put(MessageBoxResult.Yes.getValue(),
							ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN));
					btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
							ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN));
					MessageBoxOptions options = MessageBoxOptions.OKCancel;
					String msg = ResManager.loadKDString("保存方案将替换已有的个性方案，是否确认保存？", "GridContainerPlugin_13",
							BOS_PORTAL_PLUGIN);
					this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,
							new ConfirmCallBackListener("confirmcallbackid_modify_custom", this), btnNameMaps);
				} else if (hasModifyPerm) {
					saveScheme(SchemeType.getSchemeType(curSchemeType), schemeId);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("无首页方案权限，无法调整布局。",
							"GridContainerPlugin_28", BOS_PORTAL_PLUGIN));
				}
			}
		}
	}

	/**
	 * 保存方案信息
	 * @param schemeType 方案类型
	 * @param curSchemeId 方案id
	 */
	private void saveScheme(SchemeType schemeType, Long curSchemeId) {
		// Saves the parent main page's layout together with the config of every card through
		// CardUtils on the parent view; callers pass a null id for the personal scheme.
		IFormView parentView = getCardParentView();
		CardUtils cardUtils = new CardUtils(parentView, getParentPageCache(), parentView.getModel(), logger);
		String layout = CardUtils.getNewLayoutInMainpageCache(parentView);
		cardUtils.saveMainPageInfo(schemeType, layout, getAllCardConfigMap(), curSchemeId, null);
	}

	/**
	 * 创建一个快速发起节点
	 *
	 * @param cardInfo
	 */
	private void creatLaunchNode(QuickLaunchCardInfo cardInfo, int maxCount, boolean isDesignMode) {
		// Builds one tile as a 100px-wide column flex panel holding an optional delete icon, a
		// 48px icon and a wrapped centered label, and appends it to cardpanel.
		String nodeName = cardInfo.getName();
		String iconUrl = cardInfo.getIconUrl();
		String desc = cardInfo.getDescription();
		//应用ID
		String appId = this.getView().getFormShowParameter().getAppId();

		FlexPanelAp flexAp = new FlexPanelAp();
		// 添加flexpanel
		String flexKey = D_FLEX_PANEL + REGEX + getCardId() + REGEX + maxCount;
		flexAp.setKey(flexKey);
		flexAp.setDirection("column");
		flexAp.setAlignItems("center");

		flexAp.setGrow(0);
		flexAp.setJustifyContent("center");
		flexAp.setAlignItems("center");
		flexAp.setShrink(0);
		flexAp.setWidth(new LocaleString("100px"));
		flexAp.setOverflow("hidden");

		Style style = new Style();
		Margin margin = new Margin();


		margin.setRight("12px");
		margin.setLeft("12px");
		margin.setBottom("12px");
		if (StringUtils.isNotBlank(appId)) {
			margin.setTop(PX_14);
		}
		style.setMargin(margin);
		flexAp.setStyle(style);

		// 添加图标
		IconAp icon = new IconAp();
		// The icon and label keys carry the tile index, which onGetControl and click rely on to
		// reach the nodeData entry.
		icon.setKey("iconap" + maxCount);
		icon.setName(new LocaleString(desc));

		// A blank icon URL falls back to a default image, which is also written back into
		// cardInfo.
		if (StringUtils.isBlank(iconUrl)) {
			icon.setImageKey("/icons/pc/entrance/default_48_48.png");
			cardInfo.setIconUrl("/icons/pc/entrance/default_48_48.png");
		} else {
			icon.setImageKey(iconUrl);
		}

		icon.setHeight(new LocaleString("48px"));
		icon.setWidth(new LocaleString("48px"));
		icon.setRadius("6px");
		icon.setImageZoom(true);
		style = new Style();
		margin = new Margin();
		margin.setBottom("3px");
		style.setMargin(margin);
		icon.setStyle(style);

		// The delete icon exists only in design mode; its negative bottom margin, left offset and
		// z-index 1 place it over the tile icon.
		if (isDesignMode) {
			IconAp icondel = new IconAp();
			icondel.setKey("icon_del" + maxCount);
			icondel.setName(new LocaleString(ResManager.loadKDString("删除", "QuickLaunchPlugin_4", BOS_PORTAL_PLUGIN)));
			icondel.setImageKey("/icons/pc/other/deleteicon_normal.png");
			icondel.setHeight(new LocaleString("19px"));
			icondel.setWidth(new LocaleString("19px"));
			icondel.setZIndex(1);
			style = new Style();
			margin = new Margin();
			margin.setBottom("-10px");
			margin.setLeft("42px");
			style.setMargin(margin);
			icondel.setStyle(style);

			flexAp.getItems().add(icondel);
		}

		// 添加显示名称
		LabelAp label = new LabelAp();
		label.setKey("dlabel" + maxCount);
		label.setName(new LocaleString(nodeName));
		label.setWidth(new LocaleString("100px"));
		label.setTextAlign("center");
		label.setAutoTextWrap(true);
		label.setLineHeight("15px");
		style = new Style();
		margin = new Margin();
		margin.setBottom("3px");
		style.setMargin(margin);
		label.setStyle(style);

		flexAp.getItems().add(icon);
		flexAp.getItems().add(label);

		Container c = (Container) this.getView().getControl("cardpanel");
		List<Map<String, Object>> list = new ArrayList<>(10);
		list.add(flexAp.createControl());
		// Index -1 appends the panel after the existing tiles.
		c.insertControls(-1, list);
		//文字大小
		Map<String, Object> map = new HashMap<>(1);
		map.put("fs", "var(--kd-cq-font-size)");
		this.getView().updateControlMetadata("dlabel" + maxCount, map);
	}

	/**
	 * Resolves a localized title: a JSON string or a map is looked up by the current language
	 * code, then by GLang, and null is returned when neither exists; an OrmLocaleValue gives its
	 * locale value. A string that fails to parse is logged and returned unchanged, and any other
	 * type gives null.
	 */
	private String changeLaunch(Object o) {
		if (o instanceof String) {
			String s = (String)o;
			try {
				Map cast = JSONUtils.cast(s, Map.class);
				Object def = cast.get(Lang.get().toString());
				if (null == def) {
					def = cast.get("GLang");
				}
				s = def == null ? null : def.toString();
			} catch (IOException e) {
				logger.info(e.getMessage());
			}
			return s;
		} else if (o instanceof OrmLocaleValue) {
			return ((OrmLocaleValue)o).getLocaleValue();
		} else if (o instanceof Map) {
			Map map = (Map)o;
			Object def = map.get(Lang.get().toString());
			if (null == def) {
				def = map.get("GLang");
			}
			return def == null ? null : def.toString();
		}
		return null;
	}

	/**
	 * Deletes tiles by id; ids are upper-cased first, and removeQuickLaunchFromView matches them
	 * without regard to case.
	 */
	private void delLaunch(List<Map<String, String>> launchInfos) {
		if (CollectionUtils.isEmpty(launchInfos)) {
			return;
		}
		//去除被删除的menuId
		Set<String> delMenuIdSet = launchInfos.stream().map(map -> map.get("cache_sel_menuId").toUpperCase())
				.collect(Collectors.toSet());
		//qingMenus中去除被删除的菜单
		try {
			// This page's cached qing menus are filtered by exact id against the upper-cased set,
			// so only upper-case qing ids are dropped; a failure is logged and the tiles are still
			// removed.
			List<AppMenuInfo> qingMenus = JSONObject.parseArray(getPageCache().get("qingmenus_" + this.getView().getPageId()), AppMenuInfo.class);
			List<AppMenuInfo> qingMenusFilter = new ArrayList<>(10);
			if (this.getPageCache() != null && qingMenus != null) {
				for (AppMenuInfo appMenuInfo : qingMenus) {
					if (!delMenuIdSet.contains(appMenuInfo.getId())) {
						qingMenusFilter.add(appMenuInfo);
					}
				}
				JSONArray qingPublishMenus = JSONArray.parseArray(JSONUtils.toString(qingMenusFilter));
				this.getPageCache().put("qingmenus_" + this.getView().getPageId(), qingPublishMenus.toJSONString());
			}
		} catch (Exception e) {
			logger.info("delQingMenusCache error",e);
		}
		delMenuIdSet.forEach(id -> removeQuickLaunchFromView(null, id));
	}


	/**
	 * Rebuilds the tiles from the card's config whenever the card refreshes.
	 */
	@Override
	protected void refreshCard(Map<String, String> cardInfo) {
		super.refreshCard(cardInfo);
		//设置添加按钮的样式
		boolean isDesignMode = this.isDesignMode();
		// The add button style is applied even when the card has no config yet.
		setAddbtnStyle(isDesignMode);
		//1.判空
		if (cardInfo == null || cardInfo.size() == 0) {
			return;
		}
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		if (CollectionUtils.isEmpty(configMap)) {
			return;
		}
		//重新编号链接类型的快速发起入口
		configMap = resetMenuIdConfig(configMap);

		//2.构造数据
		this.getView().sendFormAction(this.getView());
		//1--> 获取涉及的所有应用id
		Set<String> appIds = configMap.values().stream().map(cardInfoObj -> {
			Map<String, String> cardInfoMap = (Map<String, String>) cardInfoObj;
			String cardAppId = cardInfoMap.get("cache_sel_appId");
			if (cardAppId == null){
				return "";
			}
			return cardAppId;
		}).collect(Collectors.toSet());
		//去除空的无意义节点，某些快速发起的菜单可能没有应用id
		appIds.remove("");
		//1.4 应用过滤
		Set<String> filterAppIds = filterApp(appIds);
		Map<String, Set<String>> hideMenuIdsByBizAppIds = menuService.getHideMenuIdsByBizAppIds(RequestContext.get().getCurrUserId(), filterAppIds);
		List<String> hideMenus = getHideMenu();
		List<Map<String,String>> itemMapList = new ArrayList<>(configMap.size());
		for (Object cardInfoObj : configMap.values()) {
			Map<String, String> cardInfoMap = (Map<String, String>) cardInfoObj;
			String cardAppId = cardInfoMap.get("cache_sel_appId");
			// An entry whose app was filtered out is skipped; an entry with no app id is kept.
			if (cardAppId != null && !filterAppIds.contains(cardAppId)) {
				continue;
			}
			String curMenuId = cardInfoMap.get("cache_sel_menuId");
			String curMenuIdUpper = cardInfoMap.get("cache_sel_menuId").toUpperCase();
			// The global hidden list is checked with the stored id and with its upper-cased form.
			boolean isHide = hideMenus != null && (hideMenus.contains(curMenuId) || hideMenus.contains(curMenuIdUpper));
			if (isHide) {
				continue;
			}

			//被应用管理删除了(如果应用管理获取的结果为空，就不用这里的规则了，例如自定义表单菜单)
			if(hideMenuIdsByBizAppIds != null){
				Set<String> extHideMenuIds = hideMenuIdsByBizAppIds.get(cardAppId);
				isHide = extHideMenuIds != null && (extHideMenuIds.contains(curMenuId) || extHideMenuIds.contains(curMenuIdUpper));
				if (isHide) {
					continue;
				}
			}
			itemMapList.add(cardInfoMap);
		}
		// false: tiles are rebuilt without writing anything back to the config.
		addLaunchToCard(itemMapList,false);
	}

	private List<String> getHideMenu() {
		// The hidden-menu list is loaded once and cached on the parent page for the other cards;
		// any failure gives an empty list, so nothing is hidden.
		String hideMenuStr = getParentPageCache().get(HIDEMENUS);
		try {
			List<String> hideMenus;
			if (hideMenuStr != null) {
				hideMenus = SerializationUtils.fromJsonString(hideMenuStr, List.class);
			} else {
				//缓存不存在，则获取设置信息
				hideMenus = CardUtils.getHideMenus();
				//设置对应的缓存
				getParentPageCache().put(HIDEMENUS, SerializationUtils.toJsonString(hideMenus));
			}
			return hideMenus;
		}catch (Exception e) {
			logger.info("获取系统参数隐藏菜单异常", e);
			return new ArrayList<>(0);
		}
	}

	/**
	 * 应用过滤
	 */
	private Set<String> filterApp(Set<String> appIds) {
		// Keeps the app ids that are not disabled and are visible to the current user's types; an
		// empty or null set is returned as given.
		long userId = RequestContext.get().getCurrUserId();
		//如果应用id为空，直接返回原集合
		if (CollectionUtils.isEmpty(appIds)) {
			return appIds;
		}
		// 用户类型
		String userTypeInContext = RequestContext.get().getUserType();
		List<String> userTypeList = new ArrayList<>(10);
		if (StringUtils.isBlank(userTypeInContext)) {
			logger.debug(ResManager.loadKDString("查询用户类型失败", "PortalUsableFuncUtil_5", BOS_PORTAL_PLUGIN, new Object[0]));
		} else {
			// The context user type is comma-separated, e.g. "2,,3" gives ["2","3"]; admins and
			// user id 10 also get type "1".
			String[] userType = userTypeInContext.split(",");
			userTypeList.addAll(Stream.of(userType).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
		}
		if (PermissionServiceHelper.isAdminUser(userId) || Long.valueOf(userId).equals(10L)) {
			userTypeList.add("1");
		}
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		Map<String, AppInfo> allIdAppInfo = PortalAppMetaDataUtils.getAppIdInfo(appIds);
		return appIds.stream()
				//过滤掉被禁用的应用
				.filter(appId -> !disabledAppIds.contains(appId))
				//过滤掉该用户类型不可见的应用
				.filter(appId -> checkApp(allIdAppInfo.get(appId), userTypeList))
				.collect(Collectors.toSet());
	}

	/**
	 * 应用可见性校验
	 */
	private boolean checkApp(AppInfo appInfo, List<String> userTypeList) {
		// An app passes only if it exists, is visible, has deploy status "2" and shares at least
		// one user type with the user. Example: app types "1,2" and user ["2"] pass; an app with
		// no types never passes; an exception makes the app pass.
		try {
			//如果应用信息为空，说明应用已经被删除，直接返回False
			if (appInfo == null) {
				return false;
			}
			//获取应用发版信息
			boolean visible = appInfo.isVisible();
			String status = appInfo.getDeployStatus();
			if (!visible || !"2".equals(status)) {
				return false;
			}
			//存储应用所对应的类型
			String appUserTypeStr = appInfo.getUserType();
			List<String> appUserTypeList = new ArrayList<>(10);
			if (appUserTypeStr != null) {
				String[] appUserType = appUserTypeStr.split(",");
				appUserTypeList = Stream.of(appUserType).filter(StringUtils::isNotBlank).collect(Collectors.toList());
			}
			if (!Collections.disjoint(appUserTypeList, userTypeList)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.info("checkApp error", e);
		}
		//校验出现异常时默认可见
		return true;
	}


	/**
	 * 设置添加按钮的样式
	 * @param isDesignMode
	 */
	private void setAddbtnStyle(boolean isDesignMode) {
		// Sets the add button panel's top margin: design mode uses 23px with an app id and 9px
		// without, runtime uses 14px with an app id and leaves it unchanged without. The update
		// goes to flexpanelap10 as {"s":{"m":{"t":margin}}}.
		String appId = this.getView().getFormShowParameter().getAppId();
		String marginTop = null;
		if (isDesignMode) {
			if (StringUtils.isNotBlank(appId)) {
				marginTop = "23px";
			} else {
				marginTop = "9px";
			}
		} else {
			if (StringUtils.isNotBlank(appId)) {
				marginTop = PX_14;
			}
		}
		if (marginTop != null) {
			Map<String,Object> styleMap = new HashMap<>(0);
			Map<String, Object> marginMap = new HashMap<>(0);
			Map<String, Object> objMap = new HashMap<>(0);
			objMap.put("t", marginTop);
			marginMap.put("m", objMap);
			styleMap.put("s", marginMap);
			this.getView().updateControlMetadata("flexpanelap10", styleMap);
		}
	}

	/**
	 * 删除 快速发起节点
	 * @param key 删除图标的控件key
	 * @param menuId 快速发起菜单id
	 */
	private void removeQuickLaunchFromView(String key, String menuId) {
		// Callable with the delete icon key from click or with a menu id from delLaunch; the key
		// suffix gives the index directly.
		String index = StringUtils.EMPTY;
		if (StringUtils.isNotBlank(key)) {
			index = key.substring("icon_del".length());
		}
		//1.移除数据
		//获取cardInfo
		Map<String, String> cardInfo = this.getAllConfigMap();
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		if (configMap == null) {
			return;
		}
		Map<String, Map<String, String>> nodeData = this.getNodeDatas();
		//找出对应的节点
		if (StringUtils.isNotBlank(menuId)) {
			for (Map.Entry<String, Map<String, String>> entry : nodeData.entrySet()) {
				String cacheSelMenuId = entry.getValue().get("cache_sel_menuId");
				if (cacheSelMenuId != null && cacheSelMenuId.equalsIgnoreCase(menuId)) {
					index = entry.getKey();
					break;
				}
			}
		}
		//4.1 更新缓存nodeData
		Map<String, String> nodeInfo = nodeData.remove(index);
		if (nodeInfo == null) {
			return;
		}
		String key1 = nodeInfo.get("cache_sel_menuId");
		//3.1 更新config
		configMap.keySet().removeIf(k -> StringUtils.equalsIgnoreCase(k, key1));
		String config = SerializationUtils.toJsonString(configMap);
		cardInfo.put(CONFIG, config);
		this.updateAllConfigMap(cardInfo);
		//2.移除视图
		Container c = (Container) this.getView().getControl("cardpanel");
		String cardId = this.getCardId();
		String deleteKey = D_FLEX_PANEL + REGEX + cardId + REGEX + index;
		c.deleteControls(new String[]{deleteKey});
		//4.2 更新缓存nodeData
		this.getPageCache().put("nodeData", SerializationUtils.toJsonString(nodeData));
		//4.3 更新缓存 pageCache_addedMenu
		String jsonStr = this.getPageCache().get(CACHE_ADDEDMENU);
		if (StringUtils.isBlank(jsonStr)) {
			return;
		}
		List<String> menuIdList = SerializationUtils.fromJsonString(jsonStr, List.class);

		// The shown-id list drops the id ignoring case, so the id can be added again later.
		menuIdList.removeIf(id -> StringUtils.equalsIgnoreCase(id, key1));
		this.getPageCache().put(CACHE_ADDEDMENU, SerializationUtils.toJsonString(menuIdList));
	}


	/**
	 * 重新设置快速发起配置的菜单信息
	 * @param configMap 原配置数据
	 * @return 新配置数据
	 */
	private Map<String, Object> resetMenuIdConfig(Map<String, Object> configMap) {
		//找出configMap中有哪些是链接类型的快速发起入口
		List<Map.Entry<String, Object>> linkTypeLaunchs = configMap.entrySet().stream().filter(entry -> {
			// Only entries whose key starts with netadress count as links.
			return entry.getKey().startsWith(NETADRESS);
		}).collect(Collectors.toList());

		// When any link exists, every entry is numbered by its config position from 1, and link
		// ids become netadress plus that position; e.g. keys [M1, netadress7, netadress9] become
		// [M1, netadress2, netadress3] with nodeData keys 1, 2, 3. The renumbered config is then
		// saved to the card.
		if (!CollectionUtils.isEmpty(linkTypeLaunchs)) {
			boolean hasLinkTypeLaunch = false;
			Map<String, Object> newConfigMap = new LinkedHashMap<>(configMap.size());
			Map<String, Map<String, String>> nodeData = new HashMap<>(configMap.size());
			int maxCount = 1;
			for (Map.Entry<String, Object> entry : configMap.entrySet()) {
				String menuId = entry.getKey();
				Map<String, String> obj = (Map<String, String>) entry.getValue();

				//如果是链接类型的快速发起入口
				if (menuId.startsWith(NETADRESS)) {
					hasLinkTypeLaunch = true;
					menuId = NETADRESS + maxCount;
					obj.put("cache_sel_menuId", menuId);
				}
				newConfigMap.put(menuId, obj);
				nodeData.put(Integer.toString(maxCount), obj);
				maxCount++;
			}
			//更新缓存
			this.getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));

			if (hasLinkTypeLaunch) {
				//获取cardInfo
				Map<String, String> cardInfo = getAllConfigMap();
				String config = SerializationUtils.toJsonString(newConfigMap);
				cardInfo.put(CONFIG, config);
				this.updateAllConfigMap(cardInfo);
				return newConfigMap;
			}
		}
		return configMap;
	}

	/**
	 * A missing value gives 0, so the first tile created gets index 1.
	 */
	private int getMaxCount() {
		int maxCount = 0;
		Object obj = this.getPageCache().get(MAX_COUNT);
		if (obj != null) {
			maxCount = Integer.parseInt((String) obj);
		}
		return maxCount;
	}

	/**
	 * 获取缓存中数据
	 *
	 * @return
	 */
	private Map<String, Map<String, String>> getNodeDatas() {
		// Returns a fresh map deserialized from the cache, or an empty one; changes only persist
		// when a caller writes it back under NODE_DATA.
		Object obj = this.getPageCache().get(NODE_DATA);
		if (obj != null) {
			return SerializationUtils.fromJsonString((String)obj, Map.class);
		}
		return new HashMap<>(0);
	}

	/**
	 * 获取已经添加过的菜单列表
	 * @return
	 */
	private List<String> getQuickMenuIdList() {
		// A blank cache value gives a new empty list that can be added to.
		String jsonStr = this.getPageCache().get(CACHE_ADDEDMENU);
		List<String> menuIdList;
		if (StringUtils.isBlank(jsonStr)) {
			menuIdList = new ArrayList<>(8);
		} else {
			menuIdList = SerializationUtils.fromJsonString(jsonStr, List.class);
		}
		return menuIdList;
	}
}
