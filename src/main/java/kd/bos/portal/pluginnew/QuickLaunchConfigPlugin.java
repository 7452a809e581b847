/*
 * Drives a selection dialog for quick-launch entries: either application menu items or one
 * external link, chosen through a list box that switches tabs. On the menu tab, a tree of recent,
 * favorite and cloud/app nodes is built at load. Clicking a node rebuilds the right-hand container
 * with generated title labels and card panels, and each card carries a clickable vector that
 * toggles its selection. State lives in the page cache between requests: the selection map, each
 * card's font and app id, lowercase-to-original menu ids, the generated control keys, the tree
 * JSON and any active menu-search result. A menu-name search rebuilds the tree from filtered
 * clouds and apps and clicks the first app, and the OK button returns either the selection or the
 * validated link to the parent as a list of maps before closing.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Icon;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.portal.constant.MenuTypeEnum;
import kd.bos.portal.dto.QuickLaunchCardInfo;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.service.TreeService;
import kd.bos.portal.service.bo.PortalMenuInfo;
import kd.bos.portal.service.impl.TreeServiceImpl;
import kd.bos.portal.util.LeftTreeSearchUtil;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 快速入口配置插件
 */
public class QuickLaunchConfigPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ListboxClickListener, SearchEnterListener, TabSelectListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call here, so translated texts
     * resolve from the same bundle.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * Keys of the per-menu info maps built by getMenusToMap and read by refreshMenuCardPanel,
     * getMenuInfoMap and the card builders.
     */
    public static final String PARENT_ID = "parentId";
    public static final String MENU_ID = "menuId";
    public static final String FORM_ID = "formId";
    /**
     * Shared width for each outer card panel and each group title label, so titles line up with
     * the card row beneath them.
     */
    public static final String PX = "600px";
    public static final String CENTER = "center";
    /**
     * Page-cache key of the big object holding the raw app/cloud JSONArray from initCloudAppTree;
     * initFilterAppTree filters that array instead of fetching apps again.
     */
    private static final String APP_OR_CLOUD_JSON_INFO = "app_or_cloud_cache";
    /**
     * Page-cache key for the JSON of app key to matched menus, written by clickSearchList, read by
     * getMenuFromSearch and removed by refreshTree, so card panels show only search hits while a
     * search is active.
     */
    private static final String HAS_FILTER_MENUS_CACHE = "has_Filter_Menus_cache";
    private static Log log = LogFactory.getLog(QuickLaunchConfigPlugin.class);
    public static final String SUFFIX_MENU = "|menu";
    /**
     * 菜单前缀
     */
    public static final String MENU_PREFIX = "menu#";

    /**
     * 应用前缀
     */
    public static final String APP_PREFIX = "app#";

    /**
     * 云前缀
     */
    public static final String CLOUD_PREFIX = "cloud#";
    /**
     * Prefixes for keys of generated controls, each followed by the lowercased menu id; click and
     * onGetControl recognise the vector and icon keys by their prefix.
     */
    public static final String ICON_PREFIX = "iconap";
    public static final String PANEL_PREFIX = "panelap";
    public static final String LABEL_PREFIX = "labelap";
    public static final String CARD_PREFIX = "cardap";
    public static final String VECTOR_PREFIX = "vectorap";
    /**
     * Container that receives the generated titles and card panels; deleteControl empties it
     * before each rebuild.
     */
    public static final String PANEL_CONTAINER = "flexpanel_menucards";
    public static final String COUNT_LABEL = "label_count";
    /**
     * 默认图片。
     */
    public static final String DEFAULT_ICONURL = "/icons/pc/entrance/default_48_48.png";
    /**
     * The two font classes act as the checkbox state of a card; the current one is also cached
     * under the vector's key, and menuPanelClick reads it to decide which way to toggle.
     */
    public static final String UNSELECT_FONT = "kdfont kdfont-fuxuankuangweixuanzhong_yuan";
    public static final String SELECTED_FONT = "kdfont kdfont-fuxuankuangxuanzhong_yuan";
    public static final String CLOUD_APP_TREE = "tree_cloudappmenu";
    /**
     * Page-cache key for the JSON map of lowercased menu id to app id for every selected card; its
     * size is what the count label shows.
     */
    public static final String SELECTED_NODE = "cache_selectedNode";
    private static final String MENU_SEARCH_AP = "menusearchap";
    /**
     * Built in initialize around the page cache, so it must exist before any tree click or search
     * needs menus.
     */
    private PortalMenuService menuService;
    private TreeService treeService = new TreeServiceImpl();

    @Override
    public void initialize() {
        super.initialize();
        // The item ids appfunc and link are what listboxClick maps to the two tab pages.
        Listbox listbox = this.getControl("listboxap");
        List<ListboxItem> listboxItems = new ArrayList<>();
        ListboxItem listboxItem = new ListboxItem("appfunc", ResManager.loadKDString("应用功能", "QuickLaunchConfigPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
        listboxItems.add(listboxItem);
        listboxItem = new ListboxItem("link", ResManager.loadKDString("外部链接", "QuickLaunchConfigPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
        listboxItems.add(listboxItem);
        listbox.addItems(listboxItems);
        // menuService is created here, before afterCreateNewData or any event handler uses it.
        menuService = new PortalMenuService(this.getPageCache());
        // Hidden at start; initFilterAppTree shows it only when a menu search matches nothing.
        this.getView().setVisible(false, "flexpanelap8");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 按钮及菜单、外部链接图标选择
        addClickListeners("btnok", "btncancel", "icon_menu", "icon_link");
        // 云应用菜单树
        TreeView treeCloudAppMenu = this.getView().getControl(CLOUD_APP_TREE);
        treeCloudAppMenu.addTreeNodeClickListener(this);
        // 功能列表
        Listbox listbox = this.getControl("listboxap");
        listbox.addListboxClickListener(this);
        // 树搜索
        Search searchTreeNode = this.getControl("treenodesearch");
        searchTreeNode.addEnterListener(this);
        Search menuSearch = this.getControl(MENU_SEARCH_AP);
        // Both search boxes share one listener; search tells them apart by control key.
        menuSearch.addEnterListener(this);
        // tab
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent may pass earlier selections as a JSON map; it is cached as is, so those menus
        // render checked and btnOkClick returns them even if their cards are never shown again.
        String menuStr = (String)(this.getView().getFormShowParameter().getCustomParam("menuMap"));
        if (StringUtils.isNotBlank(menuStr)) {
            Map<String, String> cacheMenuMap = SerializationUtils.fromJsonString(menuStr, Map.class);
            // 缓存
            this.getPageCache().put(SELECTED_NODE, menuStr);
            // 已选数量
            Label count = this.getControl(COUNT_LABEL);
            // Count shows the number of entries in the passed map, e.g. a map with three ids gives
            // 3.
            count.setText(String.valueOf(cacheMenuMap.size()));
            this.getView().updateView(COUNT_LABEL);
        }
        // Runs after the selection is cached, because clicking the first node builds cards that
        // check that selection.
        initCloudAppTree();
    }

    /**
     * Builds the menu tree from the apps the user may use and caches both the raw app JSON and the
     * tree JSON. With no apps it shows a tip and returns, leaving the tree and both caches empty.
     * The two fixed nodes use fixed ids that isCurrentMenuOrMyCollect and getNodeDatas compare
     * against, and the app tree from treeService is grafted after them. Finally
     * treeService.clickCurrentAppNode receives the root and this plugin as the listener for the
     * node it clicks.
     */
    private void initCloudAppTree() {
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(log, this.getView());
        JSONArray resultApps = portalUtil.getUserHasPerAppWithCache();
        if (resultApps == null || resultApps.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有获取到应用。", "QuickLaunchConfigPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
        }

        TreeView tree = this.getView().getControl(CLOUD_APP_TREE);

        // 最近使用，我的收藏，云应用
        TreeNode rootNode = new TreeNode();

        TreeNode currentUseMenu = new TreeNode("", "currentusemenu", ResManager.loadKDString("最近使用", "PortalSetCommonFuncPlugin_10", BOS_PORTAL_PLUGIN, new Object[0]));
        rootNode.addChild(currentUseMenu);

        TreeNode myCollectMenu = new TreeNode("", "mycollectmenu", ResManager.loadKDString("我的收藏", "PortalSetCommonFuncPlugin_11", BOS_PORTAL_PLUGIN, new Object[0]));
        rootNode.addChild(myCollectMenu);

        //云应用菜单
        TreeNode cloudNode = treeService.buildTree((resultApps));
        // Only the children of the built cloud root are moved in, so clouds sit beside the two
        // fixed nodes at the top level.
        rootNode.addChildren(cloudNode.getChildren());

        tree.addNodes(rootNode.getChildren());

        // The serialized root includes the fixed nodes; tree search and refreshTree later read
        // this JSON to know the current top-level node ids.
        String json = SerializationUtils.toJsonString(rootNode);
        this.getPageCache().putBigObject(APP_OR_CLOUD_JSON_INFO, resultApps.toJSONString());
        this.getPageCache().putBigObject("nodes", json);

        treeService.clickCurrentAppNode(this.getView(), CLOUD_APP_TREE, rootNode, this);
    }

    /**
     * Receives the picture chosen in the selector form opened by showImageSelForm; the action id
     * says which icon it was for. A null return, such as a dialog closed without choosing, changes
     * nothing. A blank value is still applied to the menu icon, while for the link icon it is
     * ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Map<String, Object> map = (Map<String, Object>)e.getReturnData();
        if (map == null) {
            return;
        }

        String iconKey = (String)(map.get("value"));
        if ("callback_menu".equals(actionId)) {
            Icon iconMenu = this.getControl("icon_menu");
            iconMenu.setIconKey(iconKey);
            this.getPageCache().put("cache_menuicon", iconKey);
        } else if ("callback_link".equals(actionId)) {
            if (StringUtils.isBlank(iconKey)) {
                return;
            }
            Icon iconLink = this.getControl("icon_link");
            iconLink.setIconKey(iconKey);
            // btnOkClick reads this cached key to return the link icon, since the Icon control
            // value is not read back.
            this.getPageCache().put("cache_linkIcon", iconKey);
        }
    }

    /**
     * Generated card vectors are checked by prefix before the switch, because their keys vary per
     * menu; keys outside the switch get no handling here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = null;
        Object source = evt.getSource();
        if (source instanceof Control) {
            key = ((Control)source).getKey();
        }

        if (key == null) {
            return;
        }

        if (key.startsWith(VECTOR_PREFIX)) {
            menuPanelClick(key);
            return;
        }

        switch (key) {
            case "btnok":
                btnOkClick();
                break;
            case "icon_menu":
                showImageSelForm("callback_menu");
                break;
            case "icon_link":
                showImageSelForm("callback_link");
                break;
        }
    }

    /**
     * Returns to the parent according to the active tab and closes the dialog. For the app tab,
     * each selection entry becomes one map with the app id, the original-case menu id and
     * launchType_menu. For the link tab, the URL and title are validated first and a single link
     * map is returned; any failed check shows a tip and keeps the dialog open. Any other tab
     * returns an empty list.
     */
    private void btnOkClick() {
        Tab tab = this.getControl("tabap");
        String curTabId = tab.getCurrentTab();
        List<Map<String, Object>> returnData = new ArrayList<>();
        if ("tabpage_appfunc".equals(curTabId)) {
            String selStr = this.getPageCache().get(SELECTED_NODE);
            if(StringUtils.isBlank(selStr)){
                // With no selection cached, the method returns without closing the dialog.
                return;
            }
            Map<String, String> selMap = SerializationUtils.fromJsonString(selStr, Map.class);
            for (Map.Entry<String, String> entry : selMap.entrySet()) {
                Map<String, Object> returnMap = new HashMap<>();
                // 菜单id和应用id
                String menuId = this.getPageCache().get(entry.getKey());
                if(StringUtils.isBlank(menuId)){
                    menuId = entry.getKey();
                }
                String appId = entry.getValue();
                returnMap.put("cache_sel_appId", appId);
                returnMap.put("cache_sel_menuId", menuId);
                returnMap.put("launchType", "launchType_menu");
                returnData.add(returnMap);
            }
        } else if ("tabpage_link".equals(curTabId)) {
            String url = (String)(this.getModel().getValue("url"));
            if (StringUtils.isBlank(url)) {
                this.getView().showTipNotification(ResManager.loadKDString("“网址”不能为空。", "QuickLaunchConfigPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
            if (!url.contains(".")) {
                this.getView().showTipNotification(ResManager.loadKDString("“网址”不合法，请重新输入。", "QuickLaunchConfigPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                this.getView().showTipNotification("“网址”必须以http://或  https:// 开头。");
                return;
            }
            // 国际化的标题
            Object value = (Object)this.getModel().getValue("title");
            Object textValue = value;
            // A multilingual title arrives as an OrmLocaleValue; only its value for the current
            // locale is tested for null, but the whole value is serialized below.
            if (value instanceof OrmLocaleValue) {
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue)value;
                textValue = ormLocaleValue.getLocaleValue();
            }

            if (textValue == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“标题”不能为空。", "QuickLaunchConfigPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }

            String s = null;
            try {
                // 序列化成json
                s = JSONUtils.toString(value);
            } catch (IOException e) {
                // A serialization failure is only logged, so cache_linkTitle is then null in the
                // returned map.
                log.info("JSONUtils toString error", e);
            }

            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("launchType", "launchType_link");
            returnMap.put("cache_linkUrl", url);
            returnMap.put("cache_linkTitle", s);
            returnMap.put("cache_linkIcon", this.getPageCache().get("cache_linkIcon"));
            returnData.add(returnMap);
        }

        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Toggles one card's selection from its vector key (prefix plus lowercased menu id). A blank
     * or unselected cached font means select: the icon switches to the checked font and the card's
     * app id is read from the menupanel_ cache. Otherwise the card is unselected and its id is
     * removed from the map. Example: map {a:app1}, clicking vectorapb with menupanel_b -> app2
     * gives {a:app1, b:app2} and the count becomes 2. The updated map is written back to the
     * selection cache.
     */
    private void menuPanelClick(String key) {
        Vector vectorIcon = (Vector)this.getView().getControl(key);
        String vectorUrl = this.getPageCache().get(key);
        String selStr = this.getPageCache().get(SELECTED_NODE);

        // 已选择的menuid:应用Id
        Map<String, String> selMap = new HashMap<>();
        if(StringUtils.isNotBlank(selStr)) {
            try {
                // A cached string that fails to parse is logged, and the map stays empty.
                selMap = SerializationUtils.fromJsonString(selStr, Map.class);
            }catch (Exception e){
                log.info("selStr Serialize error", e);
            }
        }

        Label countLabel = this.getControl(COUNT_LABEL);
        if (StringUtils.isBlank(vectorUrl) || UNSELECT_FONT.equals(vectorUrl)) {
            vectorIcon.setFontClass(SELECTED_FONT);
            this.getPageCache().put(key, SELECTED_FONT);
            String lowerMenuId = key.substring(VECTOR_PREFIX.length());
            String appId = this.getPageCache().get(getMenuPanelIdKey(lowerMenuId));
            // Without a cached app id for the card, the method returns after changing only the
            // font, so neither the map nor the count changes.
            if (appId == null) {
                return;
            }
            selMap.put(lowerMenuId, appId);
            countLabel.setText(String.valueOf(selMap.size()));
            this.getView().updateView(COUNT_LABEL);
        } else {
            vectorIcon.setFontClass(UNSELECT_FONT);
            this.getPageCache().put(key, UNSELECT_FONT);
            selMap.remove(key.substring(VECTOR_PREFIX.length()));
            countLabel.setText(String.valueOf(selMap.size()));
            this.getView().updateView(COUNT_LABEL);
        }
        // 更新缓存
        this.getPageCache().put(SELECTED_NODE, SerializationUtils.toJsonString(selMap));
    }

    /**
     * 获取当前用户有权限的菜单-格式:key为id，值为菜单的消息
     *
     * @param appID
     * @return
     */
    private Map<String, Map<String, String>> getMenuInfoMap(String appID, Map<String, List<String>> menuRelationMap) {
        List<AppMenuInfo> menus = menuService.getHasPermMenuByAppId(RequestContext.get().getCurrUserId(), appID, true);
        Map<String, Map<String, String>> menuInfos = getMenusToMap(menus, menuRelationMap);

        // 如果列表页，表单，连接为空，并且也没有子菜单，移除该项
        Set<String> needDel = new HashSet<>();
        for (Map.Entry<String, Map<String, String>> entry : menuInfos.entrySet()) {
            String key = entry.getKey();
            Map<String, String> menuInfo = entry.getValue();
            String formId = menuInfo.get(FORM_ID);
            String linkUrl = menuInfo.get("linkUrl");
            List<String> children = menuRelationMap.get(entry.getKey());
            if (StringUtils.isBlank(formId) && StringUtils.isBlank(linkUrl)) {
                if (children == null || children.isEmpty()) {
                    needDel.add(key);
                }
            }
        }
        if (needDel.isEmpty()) {
            return menuInfos;
        }
        for (String id : needDel) {
            menuInfos.remove(id);
        }

        return menuInfos;
    }

    /**
     * get menus for portal cache
     * 获取所有菜单，每个父菜单下面的所有子菜单
     * 同时组装菜单详细信息，后续可能会被过滤
     * @param menus
     * @return
     */
    private Map<String, Map<String, String>> getMenusToMap(List<AppMenuInfo> menus, Map<String, List<String>> menuRelationMap) {
        if (menus == null) {
            return new HashMap<>(0);
        }

        Map<String, Map<String, String>> menuInfos = new HashMap<>(menus.size());

        if (menuRelationMap == null) {
            menuRelationMap = new HashMap<>(0);
        }
        Map<String, String> map = new HashMap<>(menus.size());//lower-menuId  menuId
        for (AppMenuInfo menu : menus) {

            String menuId = menu.getId();
            map.put(menuId.toLowerCase(), menuId);
            if (menuId.endsWith("#hpce")) {
                continue;
            }
            Map<String, String> menuInfo = new HashMap<>(6);
            String parentId = menu.getParentId();
            menuInfo.put(MENU_ID, menuId);
            menuInfo.put(PARENT_ID, parentId);
            menuInfo.put("text", menu.getName().getLocaleValue());
            menuInfo.put(FORM_ID, menu.getFormId());
            menuInfo.put("linkUrl", menu.getLinkUrl());
            // Stored as text, with 0 when unset, because refreshMenuCardPanel sorts by parsing it
            // as a short.
            menuInfo.put("seq", menu.getSeq() == null ? "0" : menu.getSeq().toString());
            menuInfo.put("icon", menu.getShortcutIcon());
            menuInfo.put("menuType", menu.getMenuType());

            menuInfos.put(menuId, menuInfo);
            menuRelationMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(menuId);
        }

        if (map.size() > 0) {
            this.getPageCache().put(map);
        }

        return menuInfos;
    }

    /**
     * Rebuilds AppMenuInfo objects from the maps restored from the search cache. The seq value is
     * read as an Integer and narrowed to short, and the locale maps become LocaleString. A null
     * list gives null, which makes getMenuFromSearch report no search result.
     */
    private List<AppMenuInfo> mapCastToAppInfo(List<Map<String, Object>> menuInfoMaps) {
        if (null == menuInfoMaps) {
            return null;
        }
        List<AppMenuInfo> appMenuInfos = new ArrayList<>(menuInfoMaps.size());
        for (Map<String, Object> menuInfoMap : menuInfoMaps) {
            AppMenuInfo appMenuInfo = new AppMenuInfo();
            appMenuInfo.setAppId((String)menuInfoMap.get("appId"));
            appMenuInfo.setId((String)menuInfoMap.get("id"));
            Integer seq = (Integer)menuInfoMap.get("seq");
            if (null != seq) {
                appMenuInfo.setSeq(seq.shortValue());
            }
            appMenuInfo.setFormId((String)menuInfoMap.get("formId"));
            appMenuInfo.setEntityNumber((String)menuInfoMap.get("entityNumber"));
            appMenuInfo.setParamType((String)menuInfoMap.get("paramType"));
            appMenuInfo.setParentId((String)menuInfoMap.get("parentId"));
            appMenuInfo.setShortcutIcon((String)menuInfoMap.get("shortcutIcon"));
            LocaleString name = this.stringCastToLocalString((Map<String, String>)menuInfoMap.get("name"));
            appMenuInfo.setName(name);
            LocaleString formName = this.stringCastToLocalString((Map<String, String>)menuInfoMap.get("formName"));
            appMenuInfo.setFormName(formName);
            LocaleString description = this.stringCastToLocalString((Map<String, String>)menuInfoMap.get("description"));
            appMenuInfo.setDescription(description);
            appMenuInfo.setNaviVector((String)menuInfoMap.get("naviVector"));
            appMenuInfo.setData((String)menuInfoMap.get("data"));
            appMenuInfo.setMenuType((String)menuInfoMap.get("menuType"));
            appMenuInfos.add(appMenuInfo);
        }
        return appMenuInfos;
    }

    /**
     * Copies each language-to-text entry into a new LocaleString; a null map gives null rather
     * than an empty string.
     */
    private LocaleString stringCastToLocalString(Map<String, String> name) {
        if (null != name) {
            LocaleString iLocaleString = new LocaleString();
            for (Map.Entry<String, String> entry : name.entrySet()) {
                iLocaleString.setItem(entry.getKey(), (String)entry.getValue());
            }
            return iLocaleString;
        }
        return null;
    }

    /**
     * 获取QING的嵌套应用
     *
     * @param appID
     * @return
     */
    @Deprecated
    public List<AppMenuInfo> getQingMenuArray(String appID) {
        // Passes straight through to menuService with the app id.
        return menuService.getQingMenuArray(appID);
    }

    /**
     * 左侧树节点点击事件
     */
    public void treeNodeClick(TreeNodeEvent e) {
        TreeView srcTreeView = (TreeView)e.getSource();
        Map<String, Object> focusNodeMap = srcTreeView.getTreeState().getFocusNode();
        String treeKey = srcTreeView.getKey();
        String nodeId = (String)focusNodeMap.get("id");
        if (CLOUD_APP_TREE.equals(treeKey)) {
            String parentId = (String)(focusNodeMap.get("parentid"));
            // 点最近使用、我的收藏、云、应用
            if (StringUtils.isBlank(parentId)) {
                if (this.isCurrentMenuOrMyCollect(nodeId)) {
                    refreshMenuCardPanel(nodeId);
                } else {
                    srcTreeView.expand(nodeId);// 云 应用
                }
            } else {//点应用菜单
                if (nodeId.startsWith(MENU_PREFIX)) {// 子级别菜单
                    refreshMenuCardPanel(nodeId);
                } else {
                    // 个人配置应用
                    refreshMenuCardPanel(nodeId);
                }
            }
        }

    }

    /**
     * 当前使用菜单或我的收藏
     *
     * @param key id
     * @return
     */
    private boolean isCurrentMenuOrMyCollect(String key) {
        // The two fixed ids match the nodes created in initCloudAppTree and tested in
        // getNodeDatas.
        return "currentusemenu".equals(key) || "mycollectmenu".equals(key);
    }


    /**
     * 刷新右侧卡片列表
     *
     * @param nodeId
     */
    private void refreshMenuCardPanel(String nodeId) {
        List<String> controlKey = new ArrayList<>();

        Container c = this.getControl(PANEL_CONTAINER);
        deleteControl(c);
        // 获取已选菜单id:应用Id
        String selStr = this.getPageCache().get(SELECTED_NODE);
        Map<String, String> selMap = new HashMap<>();
        if(StringUtils.isNotBlank(selStr)) {
            selMap = SerializationUtils.fromJsonString(selStr, Map.class);
        }

        if (isCurrentMenuOrMyCollect(nodeId)) {
            // 最近使用或者我的收藏
            String flexKey = PANEL_PREFIX + nodeId;
            List<QuickLaunchCardInfo> cardInfos = getNodeDatas(nodeId);
            // Cards are marked checked when their lowercased id is among the selection keys.
            Map<String, Object> quickPanel = createQuickPanel(cardInfos, selMap.keySet(), flexKey);

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(quickPanel);
            c.addControls(list);
            controlKey.add(flexKey);
        } else { // 个人配置应用,获取子节点
            Map<String, List<String>> menuRelationMap = new HashMap<>();
            Map<String, Map<String, String>> menuInfoMap = getMenuInfoMap(nodeId, menuRelationMap);
            List<Map<String, String>> firstMenu = new ArrayList<>();
            //获取父菜单
            for (Map.Entry<String, Map<String, String>> entry : menuInfoMap.entrySet()) {
                Map<String, String> value = entry.getValue();
                String parentId = value.get(PARENT_ID);
                if (nodeId.equals(parentId)) {
                    firstMenu.add(value);
                }
            }
            // With no first-level menus the method returns before caching controlKey, leaving only
            // the earlier deletion in effect.
            if (firstMenu.isEmpty()) {
                return;
            }
            firstMenu.sort((map1, map2) -> Short.parseShort(map1.get("seq")) - Short.parseShort(map2.get("seq")));
            // 搜索
            Map<String, Map<String, String>> menuFromSearch = getMenuFromSearch(nodeId, menuInfoMap, menuRelationMap);
            if (menuFromSearch != null && menuFromSearch.size() > 0) {
                menuInfoMap = menuFromSearch;
            }
            for (Map<String, String> menu : firstMenu) {
                String id = menu.get(MENU_ID);
                String text = menu.get("text");

                List<Map<String, Object>> list = new ArrayList<>();

                // 二级级菜单名称标题label
                LabelAp labelTitle = getLabelAp(controlKey, id, text);

                String panelKey = PANEL_PREFIX + id.toLowerCase();
                List<Map<String, String>> curAndSubMenus = getCurAndSubMenus(id, menuInfoMap, menuRelationMap);
                if (curAndSubMenus == null || curAndSubMenus.isEmpty()) {
                    continue;
                }
                // 三级菜单数据列表
                List<QuickLaunchCardInfo> cardInfos = curAndSubMenus.stream().map((Function<Map<String, String>, QuickLaunchCardInfo>)menuMap -> new QuickLaunchCardInfo(menuMap.get(MENU_ID), menuMap.get("text"), "", menuMap.get("icon"), nodeId)).collect(Collectors.toList());
                // 三级应用菜单卡片
                Map<String, Object> quickPanel = createQuickPanel(cardInfos, selMap.keySet(), panelKey);
                controlKey.add(panelKey);

                list.add(labelTitle.createControl());
                list.add(quickPanel);
                c.addControls(list);
            }
        }
        this.getPageCache().put("controlKey", SerializationUtils.toJsonString(controlKey));
    }

    /**
     * 搜索菜单过滤处理
     *
     * @param appID
     * @param menuInfoMap
     * @param menuRelationMap
     * @return
     */
    private Map<String, Map<String, String>> getMenuFromSearch(String appID, Map<String, Map<String, String>> menuInfoMap, Map<String, List<String>> menuRelationMap) {
        String s = this.getPageCache().get(HAS_FILTER_MENUS_CACHE);
        List<AppMenuInfo> menus = null;
        if (StringUtils.isNotBlank(s)) {
            Map<String, List<Map<String, Object>>> menusMap = SerializationUtils.fromJsonString(s, Map.class);
            List<Map<String, Object>> menuInfoMaps = menusMap.get(appID);
            if (menuInfoMaps == null) {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appID);
                menuInfoMaps = menusMap.get(appInfo.getNumber());
            }
            menus = mapCastToAppInfo(menuInfoMaps);
        }
        if (menus == null) {
            return null;
        }
        Map<String, Map<String, String>> menusToMap = getMenusToMap(menus, null);
        Set<String> parentIds = new TreeSet<>();
        // 递归获取所有父节点
        for (String key : menusToMap.keySet()) {
            getParentMenuId(key, parentIds, menuRelationMap);
        }
        for (String parentId : parentIds) {
            if (!parentId.equals(appID)) {
                menusToMap.put(parentId, menuInfoMap.get(parentId));
            }
        }
        return menusToMap;
    }

    /**
     * 递归获取所有父节点
     *
     * @param key
     * @param parentIds
     * @param menuRelationMap
     */
    private void getParentMenuId(String key, Set parentIds, Map<String, List<String>> menuRelationMap) {
        boolean hasParent = false;
        for (Map.Entry<String, List<String>> entry : menuRelationMap.entrySet()) {
            List<String> value = entry.getValue();
            if (value.stream().filter(v -> key.equals(v)).findFirst().isPresent()) {
                parentIds.add(entry.getKey());
                hasParent = true;
                getParentMenuId(entry.getKey(), parentIds, menuRelationMap);
            }
        }
        if (!hasParent) {
            return;
        }
    }

    /**
     * 获取三级菜单数据源列表
     *
     * @param nodeId
     * @return
     */
    private List<QuickLaunchCardInfo> getNodeDatas(String nodeId) {
        long userId = RequestContext.get().getCurrUserId();
        PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(this.getView());
        Set<String> userHasPerAppIds = portalUsableFuncUtil.getUserHasPerAppIds();
        if ("currentusemenu".equals(nodeId)) {
            List<PortalMenuInfo> currentUseMenuDatas = menuService.getCurrentUseMenus(userId, new ArrayList<>(userHasPerAppIds));
            return currentUseMenuDatas.stream().map(menu -> new QuickLaunchCardInfo(menu.getMenuId(), menu.getName(), "", menu.getIcon(), menu.getAppId())).collect(Collectors.toList());

        } else if ("mycollectmenu".equals(nodeId)) {
            List<PortalMenuInfo> currentUseMenuDatas = menuService.getFavoriteMenus(userId, new ArrayList<>(userHasPerAppIds));
            return currentUseMenuDatas.stream().map(menu -> new QuickLaunchCardInfo(menu.getMenuId(), menu.getName(), "", menu.getIcon(), menu.getAppId())).collect(Collectors.toList());
        } else {
            // 对应应用的节点
            return new ArrayList<>();
        }
    }

    /**
     * 组装三级菜单卡片面板
     *
     * @param cardInfos
     * @param flexKey
     */
    private Map<String, Object> createQuickPanel(List<QuickLaunchCardInfo> cardInfos, Set<String> selMenus, String flexKey) {
        FlexPanelAp outerPanel = new FlexPanelAp();
        outerPanel.setKey(flexKey);
        // 水平
        outerPanel.setDirection("row");
        outerPanel.setGrow(0);
        outerPanel.setShrink(0);
        outerPanel.setWidth(new LocaleString(PX));
        outerPanel.setOverflow("auto");
        Style style = outerPanel.getStyle();
        if (style == null) {
            style = new Style();
        }
        Padding padding = new Padding();
        padding.setTop("15px");
        style.setPadding(padding);
        outerPanel.setStyle(style);

        String name = null;
        String iconUrl = null;
        // 创建展开面板和内部控件
        for (QuickLaunchCardInfo cardInfo : cardInfos) {
            String menuId = cardInfo.getId();
            if (StringUtils.isBlank(menuId)) {
                continue;
            }
            String lowerMenuId = menuId.toLowerCase();

            FlexPanelAp itemPanel = new FlexPanelAp();
            itemPanel.setKey("panelap_item_" + lowerMenuId);
            itemPanel.setDirection("row");
            itemPanel.setAlignItems(CENTER);
            itemPanel.setGrow(0);
            itemPanel.setJustifyContent(CENTER);
            itemPanel.setAlignItems(CENTER);
            itemPanel.setShrink(0);
            itemPanel.setOverflow("hidden");
            itemPanel.setWidth(new LocaleString("100px"));
            style = itemPanel.getStyle();
            if (style == null) {
                style = new Style();
            }

            padding = new Padding();
            padding.setLeft("5px");
            padding.setTop("5px");
            padding.setBottom("5px");
            style.setPadding(padding);
            itemPanel.setStyle(style);
            name = cardInfo.getName();
            iconUrl = cardInfo.getIconUrl();

            // 卡片面板处理
            IconAp icon = new IconAp();
            icon.setKey(ICON_PREFIX + lowerMenuId);
            icon.setName(new LocaleString(name));
            if (StringUtils.isBlank(iconUrl)) {
                icon.setImageKey(DEFAULT_ICONURL);
            } else {
                icon.setImageKey(iconUrl);
            }
            icon.setHeight(new LocaleString("48px"));
            icon.setWidth(new LocaleString("48px"));
            icon.setRadius("6px");

            // 设置图片距离下方margin-bottom为3px，为选择框留出间岁
            style = new Style();
            Margin margin = new Margin();
            margin.setBottom("3px");
            style.setMargin(margin);
            icon.setStyle(style);

            // 菜单选择向量，点击时调用menuPanelClick
            VectorAp selector = new VectorAp();
            selector.setKey(VECTOR_PREFIX + lowerMenuId);
            selector.setName(new LocaleString());

            // Only checked cards have their font cached; an unchecked card has no entry, which
            // menuPanelClick treats the same as the unselected font.
            if (selMenus.contains(lowerMenuId)) {
                selector.setfontClass(SELECTED_FONT);
                this.getPageCache().put(selector.getKey(), SELECTED_FONT);
            } else {
                selector.setfontClass(UNSELECT_FONT);
            }
            selector.setFontSize(13);
            selector.setForeColor("#007fff");
            style = selector.getStyle();
            if (style == null) {
                style = new Style();
            }
            // 偏移样式
            Margin selectorMargin = new Margin();
            selectorMargin.setTop("-45px");
            selectorMargin.setLeft("2px");
            style.setMargin(selectorMargin);
            selector.setStyle(style);
            selector.setAlignSelf(CENTER);

            // 菜单名称
            LabelAp labelMenu = new LabelAp();
            labelMenu.setKey(LABEL_PREFIX + lowerMenuId);
            labelMenu.setName(new LocaleString(name));
            // 卡片
            labelMenu.setWidth(new LocaleString("90px"));
            labelMenu.setTextAlign(CENTER);
            labelMenu.setAutoTextWrap(true);
            labelMenu.setShrink(0);
            labelMenu.setLineHeight("15px");
            style = labelMenu.getStyle();
            if (style == null) {
                style = new Style();
            }
            // 偏移样式
            Margin labelMargin = new Margin();
            labelMargin.setLeft("-15px");
            labelMargin.setTop("5px");
            style.setMargin(labelMargin);
            labelMenu.setStyle(style);

            // 增加到卡片面板，每个卡片表示一个菜单
            itemPanel.getItems().add(icon);
            itemPanel.getItems().add(selector);
            itemPanel.getItems().add(labelMenu);
            // 增加到卡片列表
            outerPanel.getItems().add(itemPanel);
            // 缓存每个菜单标签所在的应用Id,menupanel_id:appId
            this.getPageCache().put(getMenuPanelIdKey(lowerMenuId), cardInfo.getAppId());
            // 增加id匹配
            this.getPageCache().put(lowerMenuId, cardInfo.getId());
        }
        // Items are added to the panel in card order, so the cards appear in the order of
        // cardInfos.
        return outerPanel.createControl();
    }

    /**
     * Cache key for a card's app id, e.g. menupanel_abc for lowercased id abc.
     */
    private String getMenuPanelIdKey(String menuId) {
        return "menupanel_" + menuId;
    }

    /**
     * Collects a menu and all its descendants depth-first in pre-order: the menu itself if
     * menuConfigValid accepts it, then each child in relation order. An id missing from
     * menuInfoMap ends that branch with an empty list, which is how search filtering prunes
     * children that did not match. Example: B a page with a form id, child C a link with a URL,
     * child D without a form id: the list gets B and C, then whatever D's valid descendants
     * contribute.
     */
    private List<Map<String, String>> getCurAndSubMenus(String id, Map<String, Map<String, String>> menuInfoMap, Map<String, List<String>> menuRelationMap) {
        List<Map<String, String>> menuItems = new ArrayList<>();
        Map<String, String> menuInfo = menuInfoMap.get(id);
        if (menuInfo == null || menuInfo.isEmpty()) {
            return menuItems;
        }
        if (menuConfigValid(menuInfo)) {
            menuItems.add(menuInfo);
        }
        List<String> subMenus = menuRelationMap.get(id);
        if (subMenus == null || subMenus.isEmpty()) {
            return menuItems;
        }
        for (String subMenuId : subMenus) {
            List<Map<String, String>> subMenuInfos = getCurAndSubMenus(subMenuId, menuInfoMap, menuRelationMap);
            menuItems.addAll(subMenuInfos);
        }
        return menuItems;
    }

    /**
     * 配置是否有效，表单配置有效，或者，外部链接，网址不能为空
     * @param menuInfo
     * @return
     */
    private boolean menuConfigValid(Map<String, String> menuInfo) {
        String menuType = menuInfo.get("menuType");
        return MenuTypeEnum.PAGE.getCode().equals(menuType) && StringUtils.isNotBlank(menuInfo.get("formId"))
                || MenuTypeEnum.LINK.getCode().equals(menuType)  && StringUtils.isNotBlank(menuInfo.get("linkUrl"));
    }

    /**
     * Generated card keys are not in the form's metadata, so controls are supplied here by prefix.
     * A vector key gets a Vector that routes clicks to click and then menuPanelClick. An icon key
     * gets a Vector keyed by the matching vector key, so clicking the image toggles the same
     * selection as clicking the checkbox.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith(VECTOR_PREFIX)) {
            Vector vector = new Vector();
            vector.setKey(key);
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        } else if (key.startsWith(ICON_PREFIX)) {
            Vector vector = new Vector();
            vector.setKey(VECTOR_PREFIX + key.substring(ICON_PREFIX.length()));
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        }
    }

    /**
     * Opens the picture selector modally; callBackId comes back as the action id in closedCallBack
     * and says which icon to set.
     */
    private void showImageSelForm(String callBackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_pictureselector");
        parameter.setCloseCallBack(new CloseCallBack(this, callBackId));
        this.getView().showForm(parameter);
    }

    /**
     * Maps the two list box items added in initialize to their tab pages; other item ids do
     * nothing.
     */
    @Override
    public void listboxClick(ListboxEvent e) {
        String itemId = e.getItemId();
        switch (itemId) {
            case "appfunc":
                showTab("tabpage_appfunc");
                break;
            case "link":
                showTab("tabpage_link");
                break;
        }
    }

    private void showTab(String key) {
        Tab tab = this.getControl("tabap");
        tab.activeTab(key);
    }

    /**
     * 树节点搜索
     * 应用菜单名称过滤
     * @param e
     */
    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search)e.getSource();
        if (org.apache.commons.lang.StringUtils.equals("treenodesearch", search.getKey())) {
            String searchText = e.getText();
            String json = this.getPageCache().getBigObject("nodes");
            TreeNode rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
            LeftTreeSearchUtil.searchNodeByTextInTree(CLOUD_APP_TREE, rootNode, searchText, this.getView());
        }
        if (MENU_SEARCH_AP.equals(search.getKey())) {// 应用功能
            String searchText = e.getText();
            if (StringUtils.isNotBlank(searchText)) {
                try {
                    PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(log, this.getView());
                    Set<String> userHasPerAppIds = portalUsableFuncUtil.getUserHasPerAppIds();
                    // Fetches permitted menus for all usable apps in one call, keyed per app, and
                    // filterSearchMenus narrows them to name matches.
                    Map<String, List<AppMenuInfo>> allHasPermAppMenus = menuService.getHasPermMenuByAppId(RequestContext.get().getCurrUserId(), userHasPerAppIds, true);
                    Map<String, List<AppMenuInfo>> hasFilterMenus = filterSearchMenus(searchText, allHasPermAppMenus);
                    initFilterAppTree(hasFilterMenus, searchText);
                    return;
                } catch (Exception ex) {
                    log.error(ex);
                }
            }
            refreshTree();
        }
    }

    /**
     * 树刷新
     */
    private void refreshTree() {
        Container c = this.getControl(PANEL_CONTAINER);
        deleteControl(c);
        this.getPageCache().remove(HAS_FILTER_MENUS_CACHE);
        TreeView tree = this.getView().getControl(CLOUD_APP_TREE);
        String json = this.getPageCache().getBigObject("nodes");
        TreeNode rootNode1 = SerializationUtils.fromJsonString(json, TreeNode.class);
        List<String> childrenIdList = rootNode1.getChildren().stream().map(v -> v.getId()).collect(Collectors.toList());
        tree.deleteNodes(childrenIdList);
        initCloudAppTree();
    }

    /**
     * 获取搜索到的所有数据（包括应用功能和应用，不含菜单）
     * @param hasFilterMenus
     * @param searchText
     */
    private void initFilterAppTree(Map<String, List<AppMenuInfo>> hasFilterMenus, String searchText) {
        String appOrCloudCache = this.getPageCache().getBigObject(APP_OR_CLOUD_JSON_INFO);
        JSONArray jsonCloud = JSONObject.parseObject(appOrCloudCache, JSONArray.class);
        JSONArray filterData = new JSONArray();
        JSONArray filterDataMenu = new JSONArray();
        for (Object o : jsonCloud) {
            if (ObjectUtils.isEmpty(o)) {
                continue;
            }
            this.filterByText(o, filterData, searchText);
            this.filterByMenu(o, filterDataMenu, hasFilterMenus);
        }

        //去重，合并两个数据源
        JSONArray totalArr = collectData(filterData, filterDataMenu);
        if (totalArr == null || totalArr.size() < 1) {
            this.getView().setVisible(true, "flexpanelap8");
            refreshTree();
            return;
        }
        this.getView().setVisible(false, "flexpanelap8");
        //搜索后，构建树
        TreeView tree = this.getView().getControl(CLOUD_APP_TREE);
        String json = this.getPageCache().getBigObject("nodes");
        TreeNode rootNode1 = SerializationUtils.fromJsonString(json, TreeNode.class);
        List<String> childrenIdList = rootNode1.getChildren().stream().map(v -> v.getId()).collect(Collectors.toList());
        tree.deleteNodes(childrenIdList);

        TreeNode cloudNode = treeService.buildTree(totalArr);
        TreeNode rootNode = new TreeNode();
        rootNode.addChildren(cloudNode.getChildren());
        tree.addNodes(rootNode.getChildren());
        this.getPageCache().putBigObject("nodes", SerializationUtils.toJsonString(rootNode));
        //获取含有菜单的应用，构建菜单树
        clickSearchList(rootNode.getChildren(), hasFilterMenus, tree);
    }

    /**
     * 获取所有数据
     * @param filterData
     * @param filterDataMenu
     * @return
     */
    private JSONArray collectData(JSONArray filterData, JSONArray filterDataMenu) {
        List<JSONObject> all = new ArrayList<>(8);
        JSONArray jsonArray = new JSONArray();
        this.addData(filterData, all);
        this.addData(filterDataMenu, all);
        // 数据手动去重，后续自定义合并
        List<JSONObject> distinctData = all.stream()
                .collect(Collectors.toMap(
                        (JSONObject o) -> o.get("id"),
                        Function.identity(),
                        (JSONObject p1, JSONObject p2) -> p1
                )).values()
                .stream()
                .collect(Collectors.toList());

        // 合并重复数据，以及父子关系
        // 按应用或者cloudid分组
        Map<Object, List<JSONObject>> sortedData = distinctData.stream().collect(Collectors.groupingBy((o) -> {
            boolean cloud = this.booleanValue(o, "iscloud");
            return cloud ? o.get("id") : o.get("cloudid");
        }));
        // 自定义排序，父级cloud在最前面
        for (Map.Entry<Object, List<JSONObject>> entry : sortedData.entrySet()) {
            List<JSONObject> value = entry.getValue();
            List<JSONObject> sortedValue = new ArrayList<>(value.size());
            // 父级
            List<JSONObject> iscloud = value.stream().filter(v -> this.booleanValue(v, "iscloud")).collect(Collectors.toList());
            // 子级
            List<JSONObject> isApp = value.stream().filter(v -> null == v.get("iscloud") || !this.booleanValue(v, "iscloud")).collect(Collectors.toList());
            // The head is the first object whose iscloud is true. isApp takes every object
            // whose iscloud is absent or false.
            if (!iscloud.isEmpty()) {
                JSONObject cloud = iscloud.get(0);
                sortedValue.add(cloud);
                sortedValue.addAll(isApp);
                // Round-tripping through a JSON string yields a fresh JSONArray of the group's
                // objects for the result.
                String s = JSONArray.toJSONString(sortedValue);
                JSONArray objects = JSONArray.parseArray(s);
                jsonArray.add(objects);
            }
        }

        return jsonArray;

    }

    /**
     * 获取所有数据
     * @param filterData
     * @param all
     */
    private void addData(JSONArray filterData, List<JSONObject> all) {
        for (Object filterDatum : filterData) {
            JSONArray cloud = (JSONArray)filterDatum;
            for (Object o : cloud) {
                JSONObject app = (JSONObject)o;
                all.add(app);
            }
        }
    }

    /**
     * 名称搜索后，选中包含应用菜单的树节点以及加载右侧菜单
     * @param children 树顶级节点
     * @param hasFilterMenus
     * @param tree
     */
    private void clickSearchList(List<TreeNode> children, Map<String, List<AppMenuInfo>> hasFilterMenus, TreeView tree) {
        if (children != null && children.size() > 0) {
            this.getPageCache().put(HAS_FILTER_MENUS_CACHE, SerializationUtils.toJsonString(hasFilterMenus));
            TreeNode cloudNode = children.get(0);
            List<TreeNode> appNodeList = cloudNode.getChildren();
            TreeNode node = appNodeList.get(0);
            tree.focusNode(node);
            tree.treeNodeClick(cloudNode.getId(), node.getId());
        }
    }

    /**
     * 菜单搜索过滤
     * @param o
     * @param filterData
     * @param hasFilterMenus
     */
    private void filterByMenu(Object o, JSONArray filterData, Map<String, List<AppMenuInfo>> hasFilterMenus) {
        JSONArray cloudAndApp = (JSONArray)o;
        JSONArray data = new JSONArray();
        boolean addFlag = false;
        Set<String> appIds = hasFilterMenus.keySet();
        for (Object filterDatum : cloudAndApp) {
            if (ObjectUtils.isEmpty(filterDatum)) {
                continue;
            }
            JSONObject jsonObject = (JSONObject)filterDatum;
            boolean isCloud = this.booleanValue(jsonObject, "iscloud");
            String id = (String)jsonObject.get("id");
            if (id != null && appIds.contains(id)) {
                data.add(jsonObject);
                addFlag = true;
            }

            if (isCloud && !addFlag) {
                data.add(jsonObject);
            }
        }
        if (data.size() > 0 && addFlag) {
            filterData.add(data);
        }
    }

    /**
     * 根据应用功能和应用名称过滤（包括子菜单）
     * @param o
     * @param filterData
     * @param searchText
     */
    private void filterByText(Object o, JSONArray filterData, String searchText) {
        JSONArray cloudAndApp = (JSONArray)o;
        // 是否应用
        boolean hasApp = false;
        // 是否搜索到应用功能和应用
        boolean addFlag = false;
        JSONArray data = new JSONArray();
        for (Object filterDatum : cloudAndApp) {
            if (ObjectUtils.isEmpty(filterDatum)) {
                continue;
            }
            JSONObject jsonObject = (JSONObject)filterDatum;
            Object name = jsonObject.get("name");
            boolean isCloud = this.booleanValue(jsonObject, "iscloud");
            if (null == name) {
                continue;
            }
            JSONObject langName = (JSONObject)name;
            Object o1 = langName.get(RequestContext.get().getLang().name());
            if (null != o1 && ((String)o1).contains(searchText)) {
                if (!isCloud) {
                    hasApp = true;
                }
                addFlag = true;
                data.add(jsonObject);
            }

            if (isCloud && !addFlag) {
                data.add(jsonObject);
            }
        }

        if (data.size() > 0 && addFlag) {
            if (hasApp) {
                filterData.add(data);
            } else {
                filterData.add(cloudAndApp);
            }
        }
    }

    /**
     * json转bool
     * @param jsonObject
     * @param name
     * @return
     */
    private boolean booleanValue(JSONObject jsonObject, String name) {
        Object o = jsonObject.get(name);
        if (o instanceof Boolean) {
            return (Boolean)o;
        } else if (o instanceof String) {
            return Boolean.parseBoolean((String)o);
        }
        return false;
    }

    /**
     * 过滤搜索应用菜单
     * @param searchText
     * @param allHasPermAppMenus
     * @return
     */
    private Map<String, List<AppMenuInfo>> filterSearchMenus(String searchText, Map<String, List<AppMenuInfo>> allHasPermAppMenus) {
        Map<String, List<AppMenuInfo>> hasFilterMenus = new HashMap<>(32);
        for (Map.Entry<String, List<AppMenuInfo>> entry : allHasPermAppMenus.entrySet()) {
            List<AppMenuInfo> value = entry.getValue();
            //标题过滤
            List<AppMenuInfo> collect = value.stream().filter(Objects::nonNull).filter(v -> !StringUtils.isBlank(v.getFormId())).filter(v -> {
                LocaleString name = v.getName();
                if (!ObjectUtils.isEmpty(name)) {
                    String localeValue = name.getLocaleValue();
                    return localeValue != null && localeValue.contains(searchText);
                }
                return false;
            }).collect(Collectors.toList());
            if (collect.size() < 1) {
                continue;
            }
            List<AppMenuInfo> data = getAppMenuInfosFromParent(value, collect, entry.getKey());
            // 剔除没有表单的父级
            List<AppMenuInfo> appMenuInfos = data.stream().filter(v -> !StringUtils.isBlank(v.getFormId())).collect(Collectors.toList());
            if(appMenuInfos != null && appMenuInfos.size() > 0){
                hasFilterMenus.put(entry.getKey(), appMenuInfos);
            }
        }
        return hasFilterMenus;
    }

    /**
     * 按应用搜索应用菜单后，同时返回父菜单
     * @param value
     * @param collect
     * @param key 应用
     * @return
     */
    private List<AppMenuInfo> getAppMenuInfosFromParent(List<AppMenuInfo> value, List<AppMenuInfo> collect, String key) {
        List<AppMenuInfo> data = new ArrayList<>(collect.size());
        try {
            for (AppMenuInfo appMenuInfo : collect) {
                if (key.equals(appMenuInfo.getParentId())) {
                    data.add(appMenuInfo);
                    continue;
                }
                removeDataNoParent(appMenuInfo, value, data);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return data;
    }

    /**
     * 如果没有父级，也需要返回父级
     * @param appMenuInfo
     * @param allData
     * @param data
     */
    private void removeDataNoParent(AppMenuInfo appMenuInfo, List<AppMenuInfo> allData, List<AppMenuInfo> data) {
        String parentId = appMenuInfo.getParentId();
        if(parentId == null){
            return;
        }
        Optional<AppMenuInfo> menuInfo = allData.stream().filter(Objects::nonNull).filter(v -> parentId.equals(v.getId())).findFirst();
        if (menuInfo.isPresent()) {
            AppMenuInfo appMenuInfo1 = menuInfo.get();
            data.add(appMenuInfo);
            data.add(appMenuInfo1);
            removeDataNoParent(appMenuInfo1, allData, data);
        }
    }

    /**
     * 删除控件，刷新列表
     * @param c
     */
    private void deleteControl(Container c) {
        String controlKeyJsonStr = this.getPageCache().get("controlKey");
        if (!StringUtils.isBlank(controlKeyJsonStr)) {
            List<String> controlKey = SerializationUtils.fromJsonStringToList(controlKeyJsonStr, String.class);
            for (String key : controlKey) {
                c.deleteControls(new String[] {key});
            }
            this.getView().updateView(PANEL_CONTAINER);
            controlKey.clear();
        }
    }

    /**
     * 获取应用菜单标题
     * @param controlKey
     * @param id
     * @param text
     * @return
     */
    private LabelAp getLabelAp(List<String> controlKey, String id, String text) {
        LabelAp labelTitle = new LabelAp();
        labelTitle.setKey(id.toLowerCase());
        controlKey.add(id.toLowerCase());
        labelTitle.setName(new LocaleString(text));
        labelTitle.setFontSize(18);
        labelTitle.setHeight(new LocaleString("30px"));
        labelTitle.setWidth(new LocaleString(PX));
        labelTitle.setShrink(0);
        Style style = labelTitle.getStyle();
        if (style == null) {
            style = new Style();
        }
        Margin margin = new Margin();
        margin.setTop("20px");
        margin.setLeft("20px");
        style.setMargin(margin);
        labelTitle.setStyle(style);
        return labelTitle;
    }

    /**
     * The menu search box is shown only on the app function tab, since its results feed the app
     * tree and card panels.
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        if ("tabpage_link".equals(tabKey)) {
            this.getView().setVisible(false, MENU_SEARCH_AP);
        }
        if ("tabpage_appfunc".equals(tabKey)) {
            this.getView().setVisible(true, MENU_SEARCH_AP);
        }
    }
}
