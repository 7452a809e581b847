/*
 * Backs a portal home page's grid of cards: it picks a layout scheme for the current user, opens
 * each card's form inside the grid, and lets the user enter a design mode to add, remove and save
 * cards. The current scheme id and type, the edited layout, the card-id-to-config map, the
 * card-id-to-page-id map and the pending deletions all live in the page cache under string keys,
 * so every handler reads and writes shared cache state. Float-menu and grid clicks arrive in
 * itemClick, dialog answers in confirmCallBack, and child-form results in closedCallBack. Most
 * save paths end in editEnd, which applies pending deletions, persists through CardUtils and
 * reopens the cards. refreshGridContainer fills the config cache before a client callback makes
 * showAllCardForm read it.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.model.CardInfo;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.service.PortalSchemeService;
import kd.bos.portal.service.dto.CardResult;
import kd.bos.portal.service.factory.PortalSchemeServiceFactory;
import kd.bos.portal.util.PortalLogUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 模块: 门户管理组件<br>
 * 功能: gridcontainer的主入口
 *
 */
public class GridContainerAbstract extends AbstractFormPlugin implements TabSelectListener, ClickListener, ItemClickListener {

    /**
     * Key used both for the layout in click parameter maps and for the layout being edited in the
     * page cache; a layout is a JSON array of items carrying x, y, w, h and i, where i is the card
     * id.
     */
    public static final String LAYOUT = "layout";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String APPMIANTAB = "appmiantab";
    private static final String TABPAGEAP = "tabpageap";
    private static final String GLAXY_MODE = "2";
    private static Log logger = LogFactory.getLog(GridContainerAbstract.class);
    /**
     * Close-callback action id shared by the add-card chooser and by the modal config forms opened
     * through setShowType, so closedCallBack treats a result from either one as new card configs.
     */
    public static final String CALLBACK_SHOWNEWCARDTYPEFORM = "CallBack_showAddCardForm";
    /**
     * Close-callback action id of the scheme switch list; closedCallBack expects a selected-row
     * collection under it.
     */
    public static final String CALLBACK_GETSCHEME = "CallBack_getScheme";

    public static final String CACHE_CARDCONFIG = "cache_cardConfig";  // 新修改JSON Object：key 是 卡片的ID  value 是  JSON Object( 卡片配置)
    /**
     * Page-cache key of a JSON object mapping each card id to that card's config serialized as a
     * JSON string; it is written only through setAllCardConfigCache and read through
     * getAllCardConfigMap.
     */
    public static final String CACHE_ALLCARDCONFIG = "cache_allCardConfig";
    /**
     * Page-cache key of the card-id to page-id map; page ids of forms opened for cards are merged
     * in here, and editEnd removes the entries of deleted cards.
     */
    public static final String CACHE_CARDID_PAGEID_MAP = "cache_CardId_PageId_Map";
    /**
     * Page-cache key of the JSON list of card ids marked for deletion in design mode; the cards
     * leave the config map only when editEnd runs, and editCancel or reset empties the list.
     */
    public static final String CACHE_TEMPDEL = "cache_TempDel";
    public static final String CACHE_GRID_LAYOUT = "cache_grid_layout";
    public static final String FORM_NEWCARDTYPE = "bos_card_addnew";
    public static final String BTN_ADDCARD = "addCard";
    public static final String BTN_EDITEND = "editEnd";
    public static final String BTN_EDITCANCEL = "editCancel";
    public static final String BTN_DELETECARD = "deleteCard";
    public static final String CTRL_GRIDCONTAINER = "gridcontainerap";
    public static final String FLOATMENU_DESIGNMODE = "adjustlayout";
    public static final String FLOATMENU_RESET = "reset";
    public static final String FLOATMENU_SAVE_AS = "saveas";
    public static final String FLOATMENU_SWITCH = "switch";
    public static final String FLOATMENU_PANEL = "floatmenu";
    public static final String FLOATMENU_REFRESH = "refresh";
    public static final String FLOATMENU_SETDEFAULT = "setdefault";

    /**
     * Callback ids of confirm dialogs; confirmCallBack switches on them to decide which save,
     * reset or delete to run.
     */
    public static final String CONFIRMCALLBACKID_RESET = "confirm_reset";
    public static final String CONFIRMCALLBACKID_SET_DEFAULT = "confirm_setDefault";
    public static final String CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM = "confirm_modifyOrNewCustom";
    public static final String CONFIRMCALLBACKID_MODIFY_CUSTOM = "confirmcallbackid_modify_custom";
    public static final String CONFIRMCALLBACKID_MODIFY_SYS = "confirmcallbackid_modify_sys";
    public static final String CONFIRMCALLBACKID_DELETE_USER = "confirmcallbackid_delete_user";

    public static final String CONFIRMCALLBACKID_DISABLE_ALLSYS = "confirmcallbackid_disable_allsys";
    public static final String CONFIRMCALLBACKID_DISABLE_ALLCUSTOM = "confirmcallbackid_disable_allcustom";


    /**
     * Page-cache key holding the scheme id chosen in deleteSchemeBefore until the user confirms
     * and deleteScheme reads it back.
     */
    private static final String DELETE_USER_SCHEME_ID = "delete_userSchemeId";

    /**
     * Page-cache key recording, as "true" or "false", whether the view is the main page;
     * getCurUserSuitableScheme writes it on every scheme lookup.
     */
    public static final String PGCACHE_ISMAINPAGE = "IS_MainPage_Type";
    public static final String PGCACHE_ISCUSTOM_MAINPAGE = "pgCache_IsCustomMainPage";

    /**
     * Fixed order in which getUserAvailSchemesGroup emits scheme groups: system default, then
     * user, then group schemes.
     */
    private static List<String> schemeTypes = Arrays.asList(
            SchemeType.SysDefScheme.getValue() ,SchemeType.UserScheme.getValue() ,SchemeType.GroupScheme.getValue());

    private PortalSchemeService portalSchemeService = PortalSchemeServiceFactory.createPortalSchemeService();

    private PortalMenuService menuService;

    @Override
    public void initialize() {
        // Built here instead of at declaration because it takes this plugin's page cache;
        // getUserNoPermMenuByAppIds depends on it being set before any card is shown.
        this.menuService = new PortalMenuService(getPageCache());
    }

    /**
     * Resolves the outermost host view: the main view when there is one, otherwise the parent of
     * the root page's view, or the root view itself when it has no parent; only a host whose form
     * id is home_page yields true.
     */
    private boolean isNewPortal() {
        //判断是否门户框架页：嵌套home_page的为新门户
        IFormView mainView = getView().getMainView();
        if(mainView == null){
            String rootPageId = getView().getFormShowParameter().getRootPageId();
            IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
            mainView = rootView.getParentView();
            if(mainView == null){
                mainView = rootView;
            }
        }
        String formId = mainView.getFormShowParameter().getFormId();
        return "home_page".equals(formId);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Only the two named tab keys trigger a redraw: the client grid's refresh method is
        // invoked with an empty argument map, and any other tab key is ignored.
        String tabKey = event.getTabKey();
        if (APPMIANTAB.equals(tabKey) || TABPAGEAP.equals(tabKey)) {
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            Map<String, Object> dataMap = new HashMap<>(0);
            proxy.invokeControlMethod("gridcontainerap", "refresh", dataMap);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // The layout and current scheme were cached before the dialog opened; without both a
        // scheme type and id none of the answers can be applied, so the event is only logged.
        String layout = getPageCache().get("pgCache_grid_layout");
        String curSchemeType = getPageCache().get("pgCache_currentSchemeType");
        String curSchemeId = getPageCache().get("pgCache_currentScheme");
        if(curSchemeType == null || curSchemeId == null){
            logger.info("confirmCallBack curSchemeType or curSchemeId is null");
            return;
        }
        MessageBoxResult result = e.getResult();
        // Answering No on the save-current-or-personal dialog saves the layout as a new user
        // scheme with a null id, but only when the current scheme is customizable; any other No
        // answer falls through and does nothing.
        if(result.equals(MessageBoxResult.No) && CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM.equals(callBackId)){
            if(CardUtils.checkCurSchemeCustomable(curSchemeId, getView())){
                editEnd(SchemeType.UserScheme, layout, null);
            }
            return;
        }
        // Yes answers map each callback id to a save: the current-or-personal dialog writes into
        // the current scheme by its own type and id, set-default and modify-sys save as a system
        // scheme, modify-custom as a user scheme, and the disable variants first disable existing
        // schemes of that type. Cancel answers and unknown ids do nothing.
        if(result.equals(MessageBoxResult.Yes)){
            switch (callBackId){
                case CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM:
                    editEnd(SchemeType.getSchemeType(curSchemeType), layout, Long.valueOf(curSchemeId));
                    break;
                case CONFIRMCALLBACKID_RESET:
                    reset();
                    break;
                case CONFIRMCALLBACKID_SET_DEFAULT:
                    editEnd(SchemeType.SysDefScheme, layout, null);
                    break;
                case CONFIRMCALLBACKID_MODIFY_CUSTOM:
                    editEnd(SchemeType.UserScheme, layout, null);
                    break;
                case CONFIRMCALLBACKID_MODIFY_SYS:
                    editEnd(SchemeType.SysDefScheme, layout, null);
                    break;
                case CONFIRMCALLBACKID_DELETE_USER:
                    deleteScheme();
                    break;
                case CONFIRMCALLBACKID_DISABLE_ALLSYS:
                    saveAsSchemeWithDisable(SchemeType.SysDefScheme, layout);
                    break;
                case CONFIRMCALLBACKID_DISABLE_ALLCUSTOM:
                    saveAsSchemeWithDisable(SchemeType.UserScheme, layout);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reached after the many-schemes confirm in saveAsScheme; the user's existing schemes of this
     * type are disabled only when there are two or more, then the layout is saved as a new scheme
     * of that type.
     */
    private void saveAsSchemeWithDisable(SchemeType schemeType, String layout) {
        List<DynamicObject> schemeDatas = getCurrentUserScheme(schemeType);
        if(schemeDatas.size() > 1) {
            disableScheme(schemeDatas);
        }
        editEnd(schemeType, layout, null);
    }

    /**
     * Same check as checkCanEditAndShowTip but without a tip, for callers outside this class.
     */
    public boolean checkCanEdit() {
        String curSchemeId = getPageCache().get("pgCache_currentScheme");
        return CardUtils.checkCurSchemeCustomable(curSchemeId, getView());
    }

    private boolean checkCanEditAndShowTip(boolean showTip) {
        String curSchemeId = getPageCache().get("pgCache_currentScheme");
        return CardUtils.checkCanEditAndShowTip(getView(), curSchemeId,showTip);
    }

    private void showSchemeSwitchList() {
        // Opens the portal_scheme list as a single-select F7, restricted by the same range filters
        // used for the scheme menu, with the current scheme preselected; the pick comes back to
        // closedCallBack under CALLBACK_GETSCHEME.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("portal_scheme", false);
        List<QFilter> rangeFilterList = getCurrentUserSchemeFilters();
        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
        lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_GETSCHEME));
        lsp.setCustomParam("schemeSwitchF7", "true");
        String curSchemeId = getPageCache().get("pgCache_currentScheme");
        if (StringUtils.isNotEmpty(curSchemeId)) {
            lsp.setSelectedRow(Long.valueOf(curSchemeId));
        }
        getView().showForm(lsp);
    }
    /**
     * Sets float-menu visibility for view mode (true) or design mode (false). Reset is shown only
     * while a user scheme is current. Save-as stays hidden whenever the argument is true, because
     * the right is only checked in design mode, where it needs the modify-scheme right or
     * group-admin status; switch, refresh and set-default are always shown.
     */
    public void showItemControl(Boolean isShowChangeDesignItem){
        this.getView().setVisible(isShowChangeDesignItem, FLOATMENU_DESIGNMODE);// 进入设计态
        String schemeType = getPageCache().get("pgCache_currentSchemeType");
        if(SchemeType.UserScheme.getValue().equals(schemeType)) {
            this.getView().setVisible(Boolean.TRUE, FLOATMENU_RESET);// 重置
        }else {
            this.getView().setVisible(Boolean.FALSE, FLOATMENU_RESET);// 重置
        }
        Long userId = RequestContext.get().getCurrUserId();
        boolean hasRight = false;
        if(!isShowChangeDesignItem){
            hasRight = CardUtils.checkHasModifySchemeRight(userId);
            //集团管理员拥有该权限
            if(CardUtils.isOutAdmin()){
                hasRight = true;
            }
        }
        this.getView().setVisible(hasRight, FLOATMENU_SAVE_AS);// 方案另存
        this.getView().setVisible(Boolean.TRUE, FLOATMENU_SWITCH);// 方案切换
        this.getView().setVisible(Boolean.TRUE, FLOATMENU_REFRESH);// 刷新
        this.getView().setVisible(Boolean.TRUE, FLOATMENU_SETDEFAULT);// 设为默认
    }

    /**
     * Used when no scheme could be found for the user: only the design-mode entry stays visible,
     * since switching, refreshing or saving has nothing to act on.
     */
    public void showItemOnlyModify(){
        this.getView().setVisible(Boolean.TRUE, FLOATMENU_DESIGNMODE);// 进入设计态
        this.getView().setVisible(Boolean.FALSE, FLOATMENU_RESET);// 重置
        this.getView().setVisible(Boolean.FALSE, FLOATMENU_SAVE_AS);// 方案另存
        this.getView().setVisible(Boolean.FALSE, FLOATMENU_SWITCH);// 方案切换
        this.getView().setVisible(Boolean.FALSE, FLOATMENU_REFRESH);// 刷新
        this.getView().setVisible(Boolean.FALSE, FLOATMENU_SETDEFAULT);// 设为默认
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        Map<String, Object> paramMap = evt.getParamsMap();
        switch (key) {
            case FLOATMENU_DESIGNMODE:
                changeToDesignMode();
                break;
            case BTN_ADDCARD:
                // The client's current layout is cached so showNewAddCardForm can place new cards
                // into free space of that layout when the chooser returns.
                if(paramMap.get(LAYOUT) != null){
                    getPageCache().put(LAYOUT, paramMap.get(LAYOUT).toString());
                }
                showNewCardTypeForm(null);
                break;
            case BTN_EDITEND:
                String layout = (String) paramMap.get(LAYOUT);
                // The value is unboxed directly, so the client must always send isSetDefault along
                // with the editEnd event.
                boolean isSetDefault = (Boolean) paramMap.get("isSetDefault");
                doFinish(layout, isSetDefault);
                break;
            case BTN_EDITCANCEL:
                editCancel();
                break;
            case BTN_DELETECARD:
                // Deletion only marks the card; it stays in the config map until editEnd saves,
                // and editCancel forgets the mark.
                String cardId = (String) paramMap.get("cardId");
                deleteCard(cardId);
                break;
            case FLOATMENU_RESET:
                getView().showConfirm(ResManager.loadKDString("当前布局将重置为默认布局，确定重置？", "GridContainerPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACKID_RESET , this));
                break;
            case FLOATMENU_SAVE_AS:
                // Opens the save-as form modally without a close callback, so nothing in this
                // class reacts when it closes.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("pc_main_scheme_saveas");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
                break;
            case FLOATMENU_SWITCH:
                showSchemeSwitchList();
                break;
            case FLOATMENU_REFRESH:
                clickFreshGridContainer();
                break;
            case FLOATMENU_SETDEFAULT:
                setDefaultMainpage();
                break;
            case "trigger":
                trigger();
                break;
            case "edit":
                toDesignMode();
                break;
            case "switchScheme":
                // The switchScheme, setDefaultScheme, saveAsSchemeType, deleteScheme and save
                // events take their scheme id or layout as strings from the client.
                switchScheme((String)paramMap.get("schemeId"));
                break;
            case "setDefaultScheme":
                setDefaultScheme((String)paramMap.get("schemeId"));
                break;
            case "saveAsSchemeType":
                String schemeLayout = (String) paramMap.get("layout");
                String type = (String)paramMap.get("type");
                saveAsSchemeType(type, schemeLayout);
                break;
            case "deleteScheme":
                deleteSchemeBefore((String)paramMap.get("schemeId"));
                break;
            case "save":
                saveCurrentScheme((String)paramMap.get("layout"));
                break;
        }
    }

    private void setDefaultMainpage() {
        // 设为默认时取当前布局方案
        String schemeId =(String) getPageCache().get("pgCache_currentScheme");
        setDefaultScheme(schemeId);
    }

    private void reset() {
        // Deletes the user's own user scheme for this page kind (main page or not). On success it
        // clears pending deletions and the cached current scheme, so refreshGridContainer resolves
        // a scheme from scratch; if the user has no user scheme nothing changes.
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject schemeObj = CardUtils.loadScheme(SchemeType.UserScheme, userId, "id",
            CardUtils.isMainPage(this.getView()), this.getView());
        if (schemeObj != null) {
            boolean result = doDeleteScheme(schemeObj.getLong("id"));
            if (result) {
                updateTempDelIds(new ArrayList<>());
                getPageCache().remove("pgCache_currentScheme");
                getPageCache().remove("pgCache_currentSchemeType");
                refreshGridContainer();
            }
        }
    }
    private boolean doDeleteScheme(Long schemeId) {
        // Card configs linked to the scheme are deleted before the scheme row, in one required
        // transaction; any exception marks it for rollback, shows the message and returns false,
        // while a scheme id that no longer exists still returns true.
        try (TXHandle txHandle = TX.required()) {
            try {
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme");
                if (schemeObj != null) {
                    DeleteServiceHelper.delete("bos_mainpagecardconfig",
                        new QFilter[] { new QFilter("mainpagelayout", "=", schemeObj.get("id")) });
                    DeleteServiceHelper.delete("portal_scheme",
                        new QFilter[] { new QFilter("id", "=", schemeObj.get("id")) });
                    String schemeName = schemeObj.getString("name");
                    // Writes an operation log entry for the deletion with the scheme name as the
                    // message argument.
                    PortalLogUtils.addLog("portal_scheme", "2deb950100005dac", "delete",
                            new MultiLangEnumBridge("删除", "PortalSchemeGroupTreeListPlugin_11",
                                    BOS_PORTAL_PLUGIN),
                            new MultiLangEnumBridge("%s删除成功。", "GridContainerAbstract_0",
                                    BOS_PORTAL_PLUGIN),
                            schemeName);
                }
                return true;
            } catch (Exception e) {
                txHandle.markRollback();
                logger.info("deleteScheme fail", e);
                this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("用户的布局信息删除失败：%s", "GridContainerPlugin_1", BOS_PORTAL_PLUGIN)
                        , e.getMessage()));
                return false;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Each control may be absent from the form using this plugin, so every listener is added
        // only after a null check.
        super.registerListener(e);
        Tab apptabs = this.getView().getControl("_submaintab_");
        if (apptabs != null) {
            apptabs.addTabSelectListener(this);
        }
        Tab tab = getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        FloatMenu floatMenu = getControl(FLOATMENU_PANEL);
        if(floatMenu != null){
            floatMenu.addItemClickListener(this);
        }
        GridContainer gc = getControl(CTRL_GRIDCONTAINER);
        if(gc != null){
            gc.addItemClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Initial load: the grid is filled from the resolved scheme first, then the new-portal
        // scheme menu is built from the cache state that fill leaves behind.
        this.refreshGridContainer();
        initNewPortalScheme();
    }

    /**
     * Opens the add-card chooser modally; a non-empty cardTypeIndex is passed under
     * event_rtn_addcard, the same key closedCallBack looks for in the chooser's return data to
     * reopen it.
     */
    public void showNewCardTypeForm(String cardTypeIndex) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_NEWCARDTYPE);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_SHOWNEWCARDTYPEFORM));
        if(StringUtils.isNotEmpty(cardTypeIndex)){
            fsp.setCustomParam("event_rtn_addcard",cardTypeIndex);
        }
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object retDataObj = e.getReturnData();
        // A null return value is ignored for both action ids.
        if (retDataObj == null) {
            return;
        }
        List<Map<String, Object>> list;
        String actionId = e.getActionId();
        if (actionId.equals(CALLBACK_SHOWNEWCARDTYPEFORM)) {
            list = new ArrayList<>(20);
            // A map carrying event_rtn_addcard reopens the chooser with that index instead of
            // adding cards; any other map is one card config and a list is several. Return data of
            // any other kind leaves the list empty, so no card is added.
            if (retDataObj instanceof Map) {
                Object rtnCardIndex = ((Map) retDataObj).get("event_rtn_addcard");
                if(rtnCardIndex != null){
                    String cardTypeIndex = (String)rtnCardIndex;
                    showNewCardTypeForm(cardTypeIndex);
                    return;
                }
                list.add((Map<String, Object>) retDataObj);
            } else if (retDataObj instanceof List) {
                list = (List<Map<String, Object>>) retDataObj;
            }
            showNewAddCardForm(list);
        }else if(actionId.equals(CALLBACK_GETSCHEME) && retDataObj instanceof ListSelectedRowCollection){
            Long schemeId = Long.parseLong(((ListSelectedRowCollection)retDataObj).getPrimaryKeyValues()[0].toString());
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId,"portal_scheme");
            this.refreshGridContainer(schemeObj);
        }
    }

    /**
     * Custom cards open the form named by their cardformnum entry; every other card type opens the
     * form whose id equals the card type itself.
     */
    private void setFormId(FormShowParameter fsp,Map<String, Object> pReturnMap){
        String cardType = (String)pReturnMap.get("cardType");
        if(cardType.equals("bos_card_custom")){
            String formNum = (String)pReturnMap.get("cardformnum");
            fsp.setFormId(formNum);
        }else{
            fsp.setFormId(cardType);
        }
    }
    /**
     * Builds one card's form parameter. When setShowType yields a card id the config is recorded
     * in the config cache, a placement is appended to the cached layout, and the grid item and
     * page id are collected for the caller. Config card types get no id and are only added to
     * fspList, so they open as modal dialogs.
     */
    private void showNewAddCardForm(List<FormShowParameter> fspList,Map<String, Object> pReturnMap,List<Map<String, Object>> cardInfoMaps,Map<String,String> newCardIdPageIdMap) {

        String cardType = (String)pReturnMap.get("cardType");
        if (StringUtils.isEmpty(cardType)) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        setFormId(fsp,pReturnMap);
        String cardId = setShowType(fsp, cardType, null, true);
        setCustomParam(fsp, cardType);
        if(StringUtils.isNotEmpty(cardId)){
            Map<String, String> allCardConfigMap = getAllCardConfigMap();
            allCardConfigMap.put(cardId, SerializationUtils.toJsonString(pReturnMap));
            setAllCardConfigCache(allCardConfigMap);
            HashMap<String, Object> config = new HashMap<>(16);
            if (getPageCache().get(LAYOUT) != null) {
                String layout = getPageCache().get(LAYOUT);
                int cols = getGridCols();
                // Asks CardUtils for a free 4-wide, 1-high slot within the grid's column count;
                // the item is appended to the cached layout so the next card of the same batch is
                // placed against it.
                config = CardUtils.getLayoutForNewCard(layout, 4, 1, cols);
                JSONArray jsonArr = JSONArray.parseArray(layout);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("w", config.get("w"));
                jsonObj.put("h", config.get("h"));
                jsonObj.put("x", config.get("x"));
                jsonObj.put("y", config.get("y"));
                jsonObj.put("i", cardId);
                jsonObj.put("moved", Boolean.FALSE);
                jsonObj.put("static", Boolean.FALSE);
                jsonArr.add(jsonObj);
                String newLayout = jsonArr.toJSONString();
                getPageCache().put(LAYOUT, newLayout);
            }
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("formId", "");
            dataMap.put("cardId", cardId);
            dataMap.put("config", config);
            cardInfoMaps.add(dataMap);
            newCardIdPageIdMap.put(cardId, fsp.getPageId());
        }
        fspList.add(fsp);
    }
    /**
     * The column count is cached per form id; on a miss it is read from the form's client metadata
     * and defaults to 12 when the grid item is not found or loading throws, then cached so
     * metadata is loaded once per page and form.
     */
    private int getGridCols() {
        String defaultGridCols = "12";
        String formId = this.getView().getFormShowParameter().getFormId();
        String cols = getPageCache().get(formId + "_gridcontainerap_cols");
        if (StringUtils.isEmpty(cols)) {
            try {
                MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
                String meta = metadataService.loadClientFormMeta(formId);
                Map<String, Object> data = getGridRuntimeMeta(CTRL_GRIDCONTAINER,
                        SerializationUtils.fromJsonString(meta, Map.class));
                if (data != null) {
                    cols = data.get("cols").toString();
                } else {
                    cols = defaultGridCols;
                }
            } catch (Exception e) {
                logger.info("getGridCols error", e);
                cols = defaultGridCols;
            }
            getPageCache().put(formId + "_gridcontainerap_cols", cols);
        }
        return Integer.parseInt(cols);
    }

    /**
     * Depth-first search through nested items lists for the first item whose id equals gridId and
     * that has a cols entry; returns that item map, or null when meta is null or nothing matches.
     */
    private Map<String, Object> getGridRuntimeMeta(String gridId, Map<String, Object> meta) {
        Map<String, Object> metadata;
        if (meta != null) {
            if (meta.containsKey("items") && (meta.get("items") instanceof List)) {
                List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("items");
                if (items != null && !items.isEmpty()) {
                    for (Map<String, Object> item : items) {
                        if (item.containsKey("id") && item.containsKey("cols")
                            && Objects.equals(gridId, item.get("id"))) {
                            return item;
                        }
                        metadata = getGridRuntimeMeta(gridId, item);
                        if (metadata != null) {
                            return metadata;
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * All configs are processed first; then the page-id map is saved and the grid receives all new
     * items in one addCards call, and only after that are the forms shown, in the order of the
     * returned list.
     */
    private void showNewAddCardForm(List<Map<String, Object>> pListReturnMap) {
        List<FormShowParameter> fspList = new ArrayList<>();
        List<Map<String, Object>> cardInfoMaps = new ArrayList<>();
        Map<String,String> newCardIdPageIdMap = new HashMap<>(16);
        for (Map<String, Object> map : pListReturnMap) {
            showNewAddCardForm(fspList,map,cardInfoMaps,newCardIdPageIdMap);
        }
        updateCardPageMap(newCardIdPageIdMap);
        GridContainer gc = getView().getControl(CTRL_GRIDCONTAINER);
        gc.addCards(cardInfoMaps);
        for (FormShowParameter fsp : fspList) {
            getView().showForm(fsp);
        }
    }

    /**
     *  所有卡片显示之前调用此接口，目的是为了保持参数的统一
     *  如果 配置面板有弹出需求，一律采用 closeCallBack
     */
    private String setShowType(FormShowParameter fsp,String cardType,String pNewCardIndex, boolean ifDesignMode){
        Map<String, String> custParam = fsp.getOpenStyle().getCustParam();
        if (custParam == null){
            custParam = new HashMap<>(16);
            fsp.getOpenStyle().setCustParam(custParam);
        }
        String strNewCardIndex = pNewCardIndex;
        switch (cardType) {
            case "bos_card_billstatsconfig":
            case "bos_card_workflowconfig":
            case "bos_card_qingconfig":
            case "bos_card_custom_config":
            case "bos_card_yzjconifg":
            case "bos_card_usercenterconfig":
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), CALLBACK_SHOWNEWCARDTYPEFORM));
                break;
            case "bos_card_custom":
            case "bos_card_quicklaunch":
            case "bos_card_billstats":
            case "bos_card_billstats_list":
            case "bos_card_workflow":
            case "bos_card_msgcenter":
            case "bos_card_qing":
            case "bos_card_yzj_subscribe":
            case "bos_card_usercenter":
                fsp.getOpenStyle().setShowType(ShowType.InContainer);
                if (strNewCardIndex == null) {
                    strNewCardIndex = getNewCardIndex();
                }
                fsp.getOpenStyle().setTargetKey(CTRL_GRIDCONTAINER);
                fsp.getOpenStyle().getCustParam().put("cardId", strNewCardIndex);
                String strIfDesignMode = ifDesignMode ? "1" : "0";
                fsp.getOpenStyle().getCustParam().put("ifDesignMode", strIfDesignMode);
                break;
            default:
                break;
        }
        return strNewCardIndex;
    }

    private void setCustomParam(FormShowParameter fsp, String cardType) {
        // Reads the host form's isFreshClick flag set by clickFreshGridContainer; a missing or
        // non-true value counts as false.
        Object isFreshClick = getView().getFormShowParameter().getCustomParam("isFreshClick");
        boolean isFreshClickFlag = false;
        if(isFreshClick != null && Boolean.parseBoolean(isFreshClick.toString())){
            isFreshClickFlag = true;
        }
        switch (cardType) {
            case "bos_card_quicklaunch":
                // Quick-launch cards are told not to refresh; bill-stat cards receive the refresh
                // flag as a boolean custom parameter; other types get nothing extra.
                fsp.getOpenStyle().getCustParam().put("cardRefresh", "false");
                break;
            case "bos_card_billstats":
            case "bos_card_billstats_list":
                fsp.setCustomParam("isFreshClick", isFreshClickFlag);
                break;
            default:
                break;
        }
    }

    /**
     * 展示所有的卡片
     */
    public void showAllCardForm(Map<String, String> allCardConfigMap, boolean ifDesignMode) {
        Map<String, String> newCardPageMap = new HashMap<>(16);
        //隐藏的卡片不显示
        String hideCardIdStr = getPageCache().get("pgCache_hideCardIds");
        Set<String> hideCardIds = null;
        if(StringUtils.isNotEmpty(hideCardIdStr)){
            hideCardIds = SerializationUtils.fromJsonString(hideCardIdStr, Set.class);
        }
        // Permission lookup is done once for all cards instead of per card; the result may be null
        // when no bill-stat card is present.
        Map<String, Set<String>> noPermMenuMap = this.getUserNoPermMenuByAppIds(allCardConfigMap);  // 一次取 卡片的权限
        for (Map.Entry<String, String> entry : allCardConfigMap.entrySet()) {
            String cardId = entry.getKey();
            if(CollectionUtils.isNotEmpty(hideCardIds) && hideCardIds.contains(cardId)){
                continue;
            }
            String strConfigMap = entry.getValue();
            Map<String, Object> configMap = SerializationUtils.fromJsonString(strConfigMap, Map.class);
            String cardType = (String) configMap.get("cardType");
            if (StringUtils.isEmpty(cardType)) {
                continue;
            }
            FormShowParameter fsp = new FormShowParameter();
            // Sends each card form to the client as part of this response.
            fsp.setSendToClient(true);
            setFormId(fsp,configMap);
            setShowType(fsp, cardType, cardId, ifDesignMode);
            setCustomParam(fsp,cardType);
            if("bos_card_billstats".equals(cardType) || "bos_card_billstats_list".equals(cardType)){
                //报表 & 报表列表单独处理
                fsp.setCustomParam("noPermMenuMap", noPermMenuMap);
            }
            try {
                this.getView().showForm(fsp);
            }catch (Exception e){
                logger.info("显示表单出现异常！",e);
            }
            newCardPageMap.put(cardId, fsp.getPageId());
        }
        updateCardPageMap(newCardPageMap);
    }

    /**
     * @param allCardConfigMap 非空
     * 根据查询到的卡片配置信息中的 appnum,查询无权限的菜单
     * @return 无权限菜单Map
     */
    private Map<String, Set<String>> getUserNoPermMenuByAppIds(Map<String, String> allCardConfigMap){
        Set<String> appNums = new HashSet<>(10);
        allCardConfigMap.values().forEach(cardInfo -> {
            Map<String, String> cardConfigMap = SerializationUtils.fromJsonString(cardInfo, Map.class);
            if ("bos_card_billstats".equals(cardConfigMap.get("cardType"))) {
                //报表卡片
                String appNum = cardConfigMap.get("appnum");
                appNums.add(appNum);
            }else if ("bos_card_billstats_list".equals(cardConfigMap.get("cardType"))) {
                //报表列表卡片
                Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardConfigMap);
                if (configMap == null) {
                    // Returning inside the lambda only skips this card when its detail config is
                    // missing; the other cards are still scanned.
                    return;
                }
                //先获取不同卡片的appnum
                Set<String> cardAppNums = configMap.values().stream().map(cardInfoObj -> {
                    Map<String, String> cardInfoMap = (Map<String, String>) cardInfoObj;
                    return cardInfoMap.get("appnum");
                }).collect(Collectors.toSet());
                appNums.addAll(cardAppNums);
            }
        });
        long userId = RequestContext.get().getCurrUserId();
        if(appNums.isEmpty()) {
            return null;
        }
        Set<String> appIds = appNums.stream()
                .map(BizAppServiceHelp::getAppIdByAppNumber)
                .collect(Collectors.toSet());
        return menuService.getNoPermMenuByAppIds(userId, appIds);
    }

    /**
     * Resets the client grid to the given layout; a missing grid control is ignored.
     */
    public void resetGridContainerLayout(String layout){
        GridContainer gc = getView().getControl(CTRL_GRIDCONTAINER);
        if(gc != null){
            gc.reset(layout);
        }
    }

    /**
     * Resolution order: the scheme already cached as current; else the configured default for this
     * page type, app and entity; else the user's own scheme for the current mode; else a group
     * scheme; else a system scheme for the mode, and in GLAXY_MODE a system scheme with ismultiorg
     * "1" as last resort. Returns null when none is found. The default-scheme branch applies no
     * mode filter.
     */
    private DynamicObject getCurUserSuitableScheme(Long userId){
        String selFields = "id,layout,schemetype,ismultiorg";
        boolean isMainPage = CardUtils.isMainPage(getView());
        getPageCache().put(PGCACHE_ISMAINPAGE, Boolean.toString(isMainPage));
        String strSchemeId = getPageCache().get("pgCache_currentScheme");
        if(StringUtils.isNotEmpty(strSchemeId)){
            DynamicObject curScheme = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(strSchemeId), "portal_scheme", selFields);
            if(curScheme != null){
                return curScheme;
            }
        }
        String bizAppId = CardUtils.getAppIdFromView(getView());
        String entityId = getView().getEntityId();
        String pageType = CardUtils.getPageType(getView());
        Long defaultSchemeId = CardUtils.getDefaultSchemeId(pageType,bizAppId,entityId,getView());
        if(defaultSchemeId != null){
            return BusinessDataServiceHelper.loadSingleFromCache(defaultSchemeId, "portal_scheme", selFields);
        }else {
            String modeType = CardUtils.convertModeType();
            List<QFilter> modeTypeFilter = Collections.singletonList(new QFilter("ismultiorg", "=", modeType));
            DynamicObject schemeObj = CardUtils.loadScheme(SchemeType.UserScheme, userId, selFields,modeTypeFilter, isMainPage,this.getView());
            if(schemeObj != null){
                return schemeObj;
            }
            Long schemeId = CardUtils.getGroupSchemeId(userId, this.getView());
            if(schemeId != null) {
                return BusinessDataServiceHelper.loadSingleFromCache(schemeId, "portal_scheme", selFields);
            }
            schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme,userId,selFields,modeTypeFilter, isMainPage,this.getView());
            if (schemeObj == null && GLAXY_MODE.equals(modeType)){
                //ccs下使用单组织的方案作为兜底
                List<QFilter> ccsFilter = Collections.singletonList(new QFilter("ismultiorg", "=", "1"));
                schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, ccsFilter, isMainPage, this.getView());
            }
            return schemeObj;
        }
    }
    /**
     * 点击刷新按钮，优先读取当前使用额方案
     */
    public void clickFreshGridContainer() {
        this.getView().getFormShowParameter().setCustomParam("isFreshClick", true);
        String curSchemeId = getPageCache().get("pgCache_currentScheme");
        if (StringUtils.isNotEmpty(curSchemeId)) {
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle("portal_scheme",new QFilter[]{new QFilter("id","=",Long.parseLong(curSchemeId))});
            if(schemeObj != null){
                boolean enable = schemeObj.getBoolean("enable");
                if(enable){
                    refreshGridContainer(schemeObj);
                    return;
                }else {
                   this.getView().showTipNotification(ResManager.loadKDString("读取的首页方案已被禁用，将自动跳转其他方案。", "GridContainerPlugin_25",
                            GridContainerAbstract.BOS_PORTAL_PLUGIN));
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("读取的首页方案已被删除，将自动跳转其他方案。", "GridContainerPlugin_24",
                        GridContainerAbstract.BOS_PORTAL_PLUGIN));
            }
        }
        refreshGridContainer();
        initNewPortalScheme();
    }

    /**
     * Makes schemeObj the current scheme and renders it. A null scheme is recorded as id "0" with
     * an empty type. An empty layout resets the grid to empty and stops before card configs or
     * hidden ids are touched.
     */
    public void refreshGridContainer(DynamicObject schemeObj) {
        String layout = null;
        Long schemeId = 0L;
        String schemeType = "";
        if (schemeObj != null){
            layout = schemeObj.getString("layout");
            schemeId = schemeObj.getLong("id");
            schemeType = schemeObj.getString("schemetype");
        }
        getPageCache().put("pgCache_currentScheme",String.valueOf(schemeId));
        getPageCache().put("pgCache_currentSchemeType",schemeType);
        this.showItemControl(Boolean.TRUE);
        // 如果读取到的方案布局为空，则布局重置为空
        if (StringUtils.isEmpty(layout)) {
            resetGridContainerLayout("");
            return ;
        }
        // 获取首页的显示的所有首页卡片信息
        DynamicObject[] arrDObj = CardUtils.loadAllMainPageCardConfig(schemeId);
        layout = CardUtils.replaceBackSlach(layout);
        Map<String, CardResult> cardResults = null;
        // A failure in the permission lookup is only logged; cardResults stays null and every card
        // is shown.
        try {
            //根据用户，获取卡片结果
            cardResults = this.portalSchemeService.getPermFilterCardInfo(arrDObj);
        } catch (Exception e) {
            logger.info("getPermFilterCardInfo", e);
        }
         //先移除以前的数据
        getPageCache().remove("pgCache_hideCardIds");
        getPageCache().remove("pgCache_permFilterCardInfo");
        if (cardResults != null && cardResults.size() > 0) {
            //获取隐藏的卡片ids
            Set<String> hideCardIds = this.portalSchemeService.getHideCardIds(cardResults);
            if(CollectionUtils.isNotEmpty(hideCardIds)){
                //将无权限的卡片删除
                layout = this.portalSchemeService.hideCards(layout, hideCardIds);
                //将隐藏的卡片ids存入缓存
                getPageCache().put("pgCache_hideCardIds", SerializationUtils.toJsonString(hideCardIds));
            }
            //卡片查询结果存到缓存中
            getPageCache().put("pgCache_permFilterCardInfo", SerializationUtils.serializeToBase64(cardResults));
        }
        resetGridContainerLayout(layout);
        getPageCache().put("pgCache_grid_layout", layout);
        // 初始化缓存
        Map<String, String> allCardConfig = new HashMap<>(16);
        // Each card row's config is parsed as JSON; on failure convertToPureJson is tried, and a
        // card whose config still cannot be parsed is left out of the config map.
        for (DynamicObject cardObj : arrDObj) {
            String cardId = cardObj.getString("cardid");
            String configStr = cardObj.getString("config");
            Map<String, String> configMap;
            try {
                configMap = SerializationUtils.fromJsonString(configStr, Map.class);
            }catch (Exception e){
                logger.info("configStr serialize fail:"+ configStr,e);
                try {
                    configStr = CardUtils.convertToPureJson(configStr);
                    configMap = SerializationUtils.fromJsonString(configStr,Map.class);
                }catch (Exception ex){
                    logger.info("卡片配置存在问题，导致加载为空：",ex);
                    continue;
                }
            }
            // 卡片配置中多语言合并
            String mapEntryStr = "";
            String cardTitleInCfgStr = configMap.get("cardtitle");
            if(StringUtils.isNotEmpty(cardTitleInCfgStr) && !"[]".equals(cardTitleInCfgStr)) {
                mapEntryStr = "["+"zh_CN="+cardTitleInCfgStr + "]";
            }else {
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue) cardObj.get("cardtitle");
                mapEntryStr = CardUtils.getMapEntryStrFromOrmLocaleValue(ormLocaleValue);
            }
            configMap.put("cardtitle", mapEntryStr);
            configStr = SerializationUtils.toJsonString(configMap);
            allCardConfig.put(cardId, configStr);
        }
        setAllCardConfigCache(allCardConfig);
        // Cards are not opened in this request: the client callback makes clientCallBack call
        // showAllCardForm on the next round trip, reading the config map cached just above.
        getView().addClientCallBack("showAllCardForm");
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if("showAllCardForm".equals(e.getName())){
            Map<String, String> allCardConfig = getAllCardConfigMap();
            this.showAllCardForm(allCardConfig, false);
        }else if("refreshSchemeList".equals(e.getName())){
            this.initNewPortalScheme();
        }
    }

    /**
     * With no scheme the grid is reset to a null layout and only the design entry is shown. If
     * that branch throws, the exception is logged and the null scheme continues into
     * refreshGridContainer, which records id "0" and resets the layout to empty.
     */
    public void refreshGridContainer() {
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject schemeObj = getCurUserSuitableScheme(userId);
        // 无数据，则设置为空
        try {
            if (schemeObj == null) {
                this.resetGridContainerLayout(null);
                this.showItemOnlyModify();
                return;
            }
        }catch (Exception exception){
            logger.info("没有首页方案，重置为空失败，原因：",exception.getMessage());
        }
        refreshGridContainer(schemeObj);
    }

    private void setAllCardConfigCache(Map<String, String> allCardConfigMap) {
        String jsonStr = SerializationUtils.toJsonString(allCardConfigMap);
        getPageCache().put(CACHE_ALLCARDCONFIG, jsonStr);
    }

    /**
     * New card ids come from the bos_mainpagecardconfig id generator, one id per call.
     */
    private String getNewCardIndex() {
        long lNewCardId = ORM.create().genLongId("bos_mainpagecardconfig");
        return String.valueOf(lNewCardId);
    }

    /**
     * 从pageCache中取出cardId-config map, 没有则返回新建的map
     * @return 返回从缓存中取值的map
     */
    public Map<String, String> getAllCardConfigMap() {
        // The map is rebuilt from JSON on each call, so changes to it only reach the cache through
        // setAllCardConfigCache. When the key is empty an empty map is written first, so later
        // reads find an empty JSON object.
        String cacheStr = getPageCache().get(CACHE_ALLCARDCONFIG);
        Map<String, String> allCardConfigMap;
        if(StringUtils.isNotEmpty(cacheStr)){
            allCardConfigMap = SerializationUtils.fromJsonString(cacheStr, Map.class);
        }else{
            allCardConfigMap = new HashMap<>(16);
            setAllCardConfigCache(allCardConfigMap);
        }
        return allCardConfigMap;
    }
    /**
     * 当点击某个卡片右上角额删除时，往 TempDelete List 加入CardId
     */
    public void deleteCard(String cardId) {
        // 取出临时删除缓存中所有卡片ID
        List<String> tempDelIds = getTempDelIds();
        tempDelIds.add(cardId);
        updateTempDelIds(tempDelIds);
    }

    /**
     * 从 pagecache中取出 tempDelIds
     * @return 取出的tempdelIds
     */
    public List<String> getTempDelIds(){
        List<String> result;
        String tempDelStr = getPageCache().get(CACHE_TEMPDEL);
        if(StringUtils.isEmpty(tempDelStr)){
            result = new ArrayList<>(0);
            getPageCache().put(CACHE_TEMPDEL, SerializationUtils.toJsonString(result));
        }else{
            result = SerializationUtils.fromJsonString(tempDelStr, List.class);
        }
        return result;
    }

    /**
     * 更新 pagecache 中的 tempDelIds
     * @param tempDelIds 需要更新的tempdelIds
     */
    public void  updateTempDelIds(List<String> tempDelIds){
        getPageCache().put(CACHE_TEMPDEL, SerializationUtils.toJsonString(tempDelIds));
    }

    /**
     * 获取 cardId- PageId map
     * @return cardId- PageId map
     */
    public Map<String, String> getCardPageMap(){
        Map<String, String> result;
        String cardPageMapStr = getPageCache().get(CACHE_CARDID_PAGEID_MAP);
        if(StringUtils.isEmpty(cardPageMapStr)){
            result = new HashMap<>(16);
            getPageCache().put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(result));
        }else{
            result = SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
        }
        return result;
    }

    /** 设置  cardId- PageId map
     *  @param pCardPageMap 需要更新的map
     */
    public void setCardPageMap(Map<String, String> pCardPageMap){
        getPageCache().put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(pCardPageMap));
    }

    /** 更新 cardID-pageID map
     * @param pMainFormView 需要更新的mainView
     * @param cardId cardID
     * @param pageId pageId
     */
    public static void updateCardIdPageIdMap(IFormView pMainFormView, String cardId, String pageId){
        IPageCache pageCache = pMainFormView.getService(IPageCache.class);
        String cardPageMapStr = pageCache.get(CACHE_CARDID_PAGEID_MAP);
        Map<String, String> cardPageMap;
        if(StringUtils.isEmpty(cardPageMapStr)){
            cardPageMap = new HashMap<>(16);
            pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(cardPageMap));
        }else{
            cardPageMap = SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
        }
        cardPageMap.put(cardId, pageId);
        pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(cardPageMap));
    }

    /**
     * 更新 cardID-pageID map
     *
     * @param cardId cardID
     * @param pageId pageId
     */
    public void updateCardPageMap(String cardId, String pageId) {
        Map<String, String> cardPageMap = getCardPageMap();
        cardPageMap.put(cardId, pageId);
        setCardPageMap(cardPageMap);
    }

    /**
     * 更新 cardID-pageID map
     *
     * @param newCardIdPageIdMap 新的cardIdPageIdMap
     */
    public void updateCardPageMap(Map<String, String> newCardIdPageIdMap) {
        Map<String, String> cardPageMap = getCardPageMap();
        cardPageMap.putAll(newCardIdPageIdMap);
        setCardPageMap(cardPageMap);
    }

    // 切换到设计态
    public void changeToDesignMode() {
        boolean success = toDesignMode();
        if(!success){
            return;
        }
        showGuide();
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);
        GridContainer gridContainer = this.getView().getControl(CTRL_GRIDCONTAINER);
        gridContainer.setIsDefaultVisible(false);
        if(hasPerm) {
            String curSchemeType = getPageCache().get("pgCache_currentSchemeType");
            if (!SchemeType.SysDefScheme.getValue().equals(curSchemeType)) {
                gridContainer.setIsDefaultVisible(true);
            }
        }
    }

    /**
     * Shows the guide picture only the first time the user enters design mode on this kind of
     * page. The user's bos_user_isfirstlogin row, created when missing, keeps separate flags for
     * the main page and app pages, and the flag is saved as true before the picture is sent.
     * Chinese and traditional-Chinese sessions get one image, every other language the English
     * one.
     */
    private void showGuide() {
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject dObj = BusinessDataServiceHelper.loadSingle("bos_user_isfirstlogin",
                "id,mainpage,appmainpage", new QFilter[]{new QFilter("user", "=", userId)});
        boolean isMainPage = CardUtils.isMainPage(getView());
        String fieldName = isMainPage ? "mainpage" : "appmainpage";
        if(dObj == null){
            dObj = BusinessDataServiceHelper.newDynamicObject("bos_user_isfirstlogin");
            dObj.set("user", userId);
            dObj.set("isfirstlogin",true);
        }
        if(dObj.get(fieldName) == null || !dObj.getBoolean(fieldName)){
            dObj.set(fieldName,Boolean.TRUE);
            SaveServiceHelper.save(dObj.getDataEntityType(),new Object[]{dObj});
            String[] urls = new String[1];
            urls[0] = "/private/card_guide_GIF.png";
            Lang lang = RequestContext.get().getLang();
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                urls[0] = "/images/pc/other/card_guide_English-GIF.png-600×500.gif";
            }
            HashMap<String, Object> jo = new HashMap<>(16);
            jo.put("showToolbar",Boolean.FALSE);
            jo.put("canOperate",Boolean.FALSE);
            jo.put("urls",urls);
            jo.put("activeIndex",0);
            jo.put("isStaticImage",Boolean.TRUE);
            IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
            proxy.addAction("showPictureView", jo);
        }
    }

    /**
     * Reloads the scheme and the new-portal menu, the same pair of steps clickFreshGridContainer
     * ends with.
     */
    public void trigger() {
        refreshGridContainer();
        initNewPortalScheme();
    }

    /**
     * Pending deletions leave both the config map and the card-page map, and the pending list is
     * emptied before saving, so they are gone from the cache even when the save fails. Callers
     * pass the current scheme id when the user chose to save into it and null on save-as paths.
     * Example: pending ["101"] with configs for 101 and 102 saves only 102 and passes 101's config
     * on to doOtherThing.
     */
    public void editEnd(SchemeType schemeType, String layout, Long modifyCurSchemeId) {
        Map<String, String> allCardConfigMap =  getAllCardConfigMap();
        Map<String, String> deletedCardConfigMap = new HashMap<>(16);
        List<String> tempDelIds = getTempDelIds();
        Map<String, String> cardPageMap = getCardPageMap();
        for (String tempDelId : tempDelIds) {
            String cardConfig = allCardConfigMap.remove(tempDelId);
            deletedCardConfigMap.put(tempDelId, cardConfig);
            cardPageMap.remove(tempDelId);
        }
        setAllCardConfigCache(allCardConfigMap);
        setCardPageMap(cardPageMap);

        // 清空临时删除记录
        updateTempDelIds(new ArrayList<>());
        CardUtils cardUtils = new CardUtils(getView(), getPageCache(), this.getModel(), logger);
        boolean result = cardUtils.saveMainPageInfo(schemeType, layout,
                allCardConfigMap,modifyCurSchemeId,null);
        if(result) {
            // 此处必须展示所有的卡片，因为需要Cache 所有卡片的pageID
            showAllCardForm(allCardConfigMap, false);
            GridContainer gridContainer = this.getView().getControl(CTRL_GRIDCONTAINER);
            gridContainer.setDesignMode(false);
            showItemControl(Boolean.TRUE);
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("保存成功。", "GridContainerPlugin_11", BOS_PORTAL_PLUGIN));
            doOtherThing(deletedCardConfigMap);
        }

        initNewPortalScheme();
    }

    private void doFinish(String layout, boolean isSetDefault) {
        // The layout is cached here because the dialog answer arrives later in confirmCallBack,
        // which reads it from the cache.
        getPageCache().put("pgCache_grid_layout", layout);
        if(isSetDefault) {
            getView().showConfirm(ResManager.loadKDString("确认将当前方案设为全局方案吗？", "GridContainerPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRMCALLBACKID_SET_DEFAULT, this));
        }else {
            String curSchemeType = getPageCache().get("pgCache_currentSchemeType");
            String curSchemeId = getPageCache().get("pgCache_currentScheme");
            Long schemeId = null;
            if(curSchemeId != null){
                schemeId = Long.parseLong(curSchemeId);
            }
            // System and group schemes need a permission decision; user schemes, or no cached type
            // at all, are saved straight into the cached current id.
            if(isSysOrGroupShemeType(curSchemeType)) {
                Long userId = RequestContext.get().getCurrUserId();
                boolean hasModifyPerm = CardUtils.checkHasModifySchemeRight(userId);
                boolean isOwner = CardUtils.checkCurSchemeOwner(userId, schemeId);
                boolean isEdit = CardUtils.checkCurSchemeIsEdit(schemeId);
                // Owners, holders of the modify right on an editable scheme, and group admins on a
                // group scheme choose between saving into the current scheme (Yes) or a new
                // personal scheme (No).
                if (isOwner || ((hasModifyPerm && isEdit)
                    || (SchemeType.GroupScheme.getValue().equals(curSchemeType) && CardUtils.isOutAdmin()))) {
                    Map<Integer,String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前方案", "GridContainerPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("个性方案", "GridContainerPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
                    String msg = ResManager.loadKDString("保存当前方案还是另存为个性化方案？", "GridContainerPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]);
                    this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,
                            new ConfirmCallBackListener(CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM, this), btnNameMaps);
                }else if(!hasModifyPerm && isEdit){
                    List<DynamicObject> schemeDatas = getCurrentUserScheme(SchemeType.UserScheme);
                    if(CollectionUtils.isEmpty(schemeDatas)){
                        editEnd(SchemeType.UserScheme, layout, null);
                    }else {
                        Map<Integer, String> btnNameMaps = new HashMap<>(16);
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                                ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                                ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
                        MessageBoxOptions options = MessageBoxOptions.OKCancel;
                        String msg = ResManager.loadKDString("保存方案将替换已有的个性方案，是否确认保存？", "GridContainerPlugin_13", BOS_PORTAL_PLUGIN, new Object[0]);
                        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,
                                new ConfirmCallBackListener(CONFIRMCALLBACKID_MODIFY_CUSTOM, this), btnNameMaps);
                    }
                }else if(hasModifyPerm){
                    editEnd(SchemeType.getSchemeType(curSchemeType), layout, schemeId);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("无首页方案权限，无法调整布局。", "GridContainerPlugin_28", BOS_PORTAL_PLUGIN, new Object[0]));
                }
            }else{
                editEnd(SchemeType.UserScheme, layout, schemeId);
            }
        }
    }

    private boolean isSysOrGroupShemeType(String curSchemeType) {
        return SchemeType.SysDefScheme.getValue().equals(curSchemeType)
                || SchemeType.GroupScheme.getValue().equals(curSchemeType);
    }

    /**
     * 处理需要做的事
     * @param deletedCardConfigMap 删除的卡片
     */
    private void doOtherThing(Map<String, String> deletedCardConfigMap) {
        doQingThing(deletedCardConfigMap);
    }

    /**
     * 单独处理删除的轻分析卡片
     * @param deletedCardConfigMap 删除的卡片
     */
    private void doQingThing(Map<String, String> deletedCardConfigMap) {
        Map<String,String> deletedQingCardConfig = new HashMap<>(16);
        for (Iterator<Map.Entry<String, String>> it = deletedCardConfigMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String cardConfigJson = entry.getValue();
            if(cardConfigJson == null){
                continue;
            }
            Map<String, String> oneCardConfigMap = SerializationUtils.fromJsonString(cardConfigJson, Map.class);
            String cardType = oneCardConfigMap.get("cardType");
            if ("bos_card_qing".equals(cardType)) {
                deletedQingCardConfig.put(entry.getKey(), cardConfigJson);
            }
        }
        if(deletedQingCardConfig.size()>0) {
            DispatchServiceHelper.invokeBOSService("qing", "QingService", "removeCardFromHomepage",
                    new Object[]{deletedQingCardConfig});
        }
    }

    /**
     * Discards pending deletions and reloads the scheme from storage, which also replaces any
     * unsaved layout the client shows.
     */
    public void editCancel() {
        // 清空之前标识删除的记录
        updateTempDelIds(new ArrayList<>());
        this.showItemControl(Boolean.TRUE);
        refreshGridContainer();
    }

    /** 外界调用往首页添加卡片
     * @param cardType 卡片类型
     * @param cardInfoList 卡片信息
     * @param view 待添加卡片的formView
     */
    @Deprecated
    public void dynamicAddCards(String cardType, List<CardInfo> cardInfoList, IFormView view){
        boolean isNull = StringUtils.isEmpty(cardType) || cardInfoList == null || cardInfoList.isEmpty() || view == null;
        if(isNull){
            return;
        }
        List<String> typeList = new ArrayList<>();
        typeList.add("bos_card_quicklaunch");
        typeList.add("bos_card_billstats");
        typeList.add("bos_card_billstats_list");
        typeList.add("bos_card_yzj_subscribe");
        typeList.add("bos_card_workflow");
        typeList.add("bos_card_qing");
        typeList.add("bos_card_custom");
        typeList.add("bos_card_usercenter");
        if(!typeList.contains(cardType)){
            return;
        }
        IFormView mainView = view.getMainView();
        if(mainView == null){
            view.showMessage(ResManager.loadKDString("当前页面下无法获取到首页的FormView，设计器中预览表单会出现此情况，请前往菜单访问当前表单。",
                            "GridContainerPlugin_8", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
        }
        IPageCache mainPageCache = mainView.getService(IPageCache.class);
        CardUtils cardUtils = new CardUtils(mainView, mainPageCache, mainView.getModel(), logger);
        // Saves the host's in-cache state before editing the stored layout, so cards placed on the
        // host but not yet saved are included.
        String layoutStr = CardUtils.getNewLayoutInMainpageCache(mainView);
        cardUtils.saveMainPageInfo(SchemeType.UserScheme,layoutStr,SerializationUtils.fromJsonString(mainPageCache.get(CACHE_ALLCARDCONFIG), Map.class),null,null);
        Long userId = RequestContext.get().getCurrUserId();
        String curSchemeId = mainPageCache.get("pgCache_currentScheme");
        // The host cache must hold a current scheme id; when that scheme is gone the user's own
        // user scheme is loaded instead and must exist.
        DynamicObject layoutObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(curSchemeId), "portal_scheme");
        if(layoutObj == null) {
            layoutObj = BusinessDataServiceHelper.loadSingle("portal_scheme",
                "layout,user,pagetype,schemetype,modifier,modifytime",
                new QFilter[]{new QFilter("creator", "=", userId),
                    new QFilter("schemetype", "=", SchemeType.UserScheme)});
        }
        StringBuilder layout = new StringBuilder(layoutObj.getString(LAYOUT));
        List<Long> cardIdList = addCardsToLayout(layout,cardInfoList);
        layoutObj.set(LAYOUT,layout.toString());
        layoutObj.set("user",userId);
        layoutObj.set("pagetype","main");
        layoutObj.set("isedit", Boolean.TRUE);
        layoutObj.set("modifier",userId);
        layoutObj.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(layoutObj.getDataEntityType(),new Object[]{layoutObj});
        DynamicObject[] cardsConfig = new DynamicObject[cardInfoList.size()];
        for(CardInfo cardInfo : cardInfoList){
            String configStr = SerializationUtils.toJsonString(cardInfo.getConfig());
            DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
            // Card ids are matched to cards by list position, in the order addCardsToLayout
            // returned them.
            newDObj.set("cardid", cardIdList.get(cardInfoList.indexOf(cardInfo)));
            newDObj.set("user",userId);
            newDObj.set("cardtype",cardType);
            newDObj.set("config",configStr);
            newDObj.set("mainpagelayout",layoutObj.getLong("id"));
            cardsConfig[cardInfoList.indexOf(cardInfo)] = newDObj;
        }
        SaveServiceHelper.save(cardsConfig);
        GridContainer grid = mainView.getControl(CTRL_GRIDCONTAINER);
        grid.triggerContainer();
        //更新
        view.sendFormAction(mainView);
    }

    /**
     * Reserves one id per card in a single call, then places cards one by one, each against a
     * layout that already holds the cards placed before it, so cards of one batch do not land on
     * the same slot. The builder's content is replaced with the final layout, and ids come back in
     * list order: for two cards with ids a and b the layout gains items with i = a, then i = b.
     */
    private List<Long> addCardsToLayout(StringBuilder layout, List<CardInfo> cardInfoList) {
        String layoutStr = layout.toString();
        List<Long> cardIdList = new ArrayList<>(cardInfoList.size());
        long[] newCardIds = ORM.create().genLongIds("bos_mainpagecardconfig", cardInfoList.size());
        int i = 0;
        for(CardInfo cardInfo : cardInfoList){
            List<Map<String,Object>> cardList = SerializationUtils.fromJsonString(layoutStr, List.class);
            int w = cardInfo.getW();
            int h = cardInfo.getH();
            HashMap<String, Object> cardConfig = CardUtils.getLayoutForNewCard(layoutStr, w, h);
            Map<String, Object> newCard = new HashMap<>(16);
            newCard.put("x", cardConfig.get("x"));
            newCard.put("y", cardConfig.get("y"));
            newCard.put("w", cardConfig.get("w"));
            newCard.put("h", cardConfig.get("h"));
            long newCardId = newCardIds[i];
            newCard.put("i", String.valueOf(newCardId));
            newCard.put("moved", Boolean.FALSE);
            newCard.put("static", Boolean.FALSE);
            cardList.add(newCard);

            cardIdList.add(newCardId);
            //更新layout，供下一张卡片计算位置
            layoutStr = SerializationUtils.toJsonString(cardList);
            i++;
        }
        layout.replace(0,layout.length(),layoutStr);
        return cardIdList;
    }
    /**
     * Runs only for the new portal: hides the float menu panel, sends the grid a nested s, p, r
     * metadata value of "0px", and pushes scheme info plus edit and switch visibility to the
     * client. getPortalSchemeInfo must run before hideSchemeSwitch because it caches the scheme
     * count that hideSchemeSwitch reads. Any exception is logged and swallowed, so callers carry
     * on.
     */
    private void initNewPortalScheme(){
        try {
            if (!isNewPortal()) {
				return;
			}
            //新门户特性化
            this.getView().setVisible(false, FLOATMENU_PANEL, "floatmenupanelap");
            Map<String, Object> r = new HashMap<>(16);
            r.put("r", "0px");
            Map<String, Object> p = new HashMap<>(16);
            p.put("p", r);
            Map<String, Object> s = new HashMap<>(16);
            s.put("s", p);

            getView().updateControlMetadata(CTRL_GRIDCONTAINER, s);
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty(CTRL_GRIDCONTAINER, "portalScheme", getPortalSchemeInfo(false));
            proxy.setFieldProperty(CTRL_GRIDCONTAINER, "hideSchemeEdit", !checkCanEditAndShowTip(false));
            proxy.setFieldProperty(CTRL_GRIDCONTAINER, "hideSchemeSwitch", hideSchemeSwitch());
        }catch (Exception e){
            logger.info("initNewPortalScheme error",e);
        }
    }

    /**
     * Builds the scheme menu data sent to the client: grouped schemes, default and selected ids,
     * whether saving is allowed, whether editing is allowed and, only when it is, the save-as
     * target types; otherwise saveSTList is null.
     */
    private Map<String,Object> getPortalSchemeInfo(boolean showTip){
        Map<String,Object> schemeMap = new HashMap<>(16);
        String currentSchemeId = getPageCache().get("pgCache_currentScheme");
        schemeMap.put("schemeGroup", getUserAvailSchemesGroup());
        // The id is appended to an empty string, so a missing default becomes the text "null"
        // rather than a null value.
        schemeMap.put("defaultSchemeId", this.getDefaultScheme() + "");
        schemeMap.put("selectedSchemeId", currentSchemeId);
        schemeMap.put("canSave", canSave());
        boolean editable = checkCanEditAndShowTip(showTip);
        schemeMap.put("editable", editable);
        List<Map<String, String>> saveList = null;
        if(editable){
            saveList = getSaveList();
        }
        schemeMap.put("saveSTList", saveList);

        return schemeMap;
    }

    /**
     * True when the user has the modify-scheme right or no current scheme is cached; otherwise
     * only the owner of the current scheme may save.
     */
    private boolean canSave(){
        Long useId = RequestContext.get().getCurrUserId();
        boolean hasPerm = CardUtils.checkHasModifySchemeRight(useId);
        if(!hasPerm){
            String curSchemeId =  getPageCache().get("pgCache_currentScheme");
            if(curSchemeId != null) {
                return CardUtils.checkCurSchemeOwner(useId, Long.valueOf(curSchemeId));
            }
        }
        return true;
    }

    /**
     * 获取当前用户可用方案
     * @return 可用方案
     */
    private List<Map<String,Object>> getUserAvailSchemesGroup(){
        List<QFilter> filters = getCurrentUserSchemeFilters();
        DynamicObjectCollection schemeList = QueryServiceHelper.query("portal_scheme",
                "id, number, name, schemetype, ispreset, creator", filters.toArray(new QFilter[0]));
        if(schemeList == null){
            return null;
        }
        getPageCache().put("schemeSize", schemeList.size() + "");
        Map<Integer, List<DynamicObject>> schemeDataGroup = schemeList.stream()
                .collect(Collectors.groupingBy(data -> data.getInt("schemetype")));
        List<Map<String,Object>> schemeGroupList = new ArrayList<>();
        //根据方案类型排序
        for (String schemeType : schemeTypes) {
            Integer type = Integer.parseInt(schemeType);
            List<DynamicObject> schemes = schemeDataGroup.get(type);
            if(CollectionUtils.isEmpty(schemes)){
                continue;
            }
            Map<String, Object> schemeGroup = new HashMap<>(16);
            schemeGroup.put("type", type);
            schemeGroup.put("name", SchemeType.getSchemeType(type + "").getName());
            List<Map<String,Object>> schemeDataList = new ArrayList<>(schemes.size());
            for (DynamicObject dy : schemes) {
                Map<String,Object> schemeDataMap = new HashMap<>(16);
                schemeDataMap.put("name", dy.getString("name"));
                schemeDataMap.put("id",  dy.getString("id"));
                schemeDataMap.put("canDelete", SchemeType.getSchemeType(type + "") == SchemeType.UserScheme ? true : false);
                schemeDataMap.put("canSetAsDefault", true);
                schemeDataList.add(schemeDataMap);
            }
            schemeGroup.put("items", schemeDataList);
            schemeGroupList.add(schemeGroup);
        }
        return schemeGroupList;
    }

    // 获取默认方案ID
    private Long getDefaultScheme(){
        String bizAppId = CardUtils.getAppIdFromView(getView());
        String entityId = getView().getEntityId();
        String pageType = CardUtils.getPageType(getView());
        Long defaultSchemeId = CardUtils.getDefaultSchemeId(pageType,bizAppId,entityId,getView());
        return defaultSchemeId;
    }

    /**
     * 另存方案集合
     * @return 另存方案集合结果
     */
    private List<Map<String, String>> getSaveList(){
        List<Map<String, String>> saveList =  new ArrayList<>();
        //权限区分
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);

        String currentSchemeType = getPageCache().get("pgCache_currentSchemeType");
        if (CardUtils.isOutAdmin()) {
            //集团方案
            saveList.add(buildSaveMap(SchemeType.GroupScheme.getValue(), SchemeType.GroupScheme.getName()));
        }else{
            boolean editable = false;
            boolean isOwner = false;
            String currentSchemeId = getPageCache().get("pgCache_currentScheme");
            if (currentSchemeId != null) {
                Long schemeId = Long.valueOf(currentSchemeId);
                //编辑权限
                editable = CardUtils.checkCurSchemeIsEdit(schemeId);
                //拥有者
                isOwner = CardUtils.checkCurSchemeOwner(userId, schemeId);
            }
            if (hasPerm) {
                //首页方案维护者
                //系统方案
                if(SchemeType.SysDefScheme.getValue().equals(currentSchemeType)){
                    saveList.add(buildSaveMap(SchemeType.GroupScheme.getValue(), SchemeType.GroupScheme.getName()));
                }else if(SchemeType.UserScheme.getValue().equals(currentSchemeType)
                        || SchemeType.GroupScheme.getValue().equals(currentSchemeType)){
                    saveList.add(buildSaveMap(SchemeType.SysDefScheme.getValue(), SchemeType.SysDefScheme.getName()));
                    saveList.add(buildSaveMap(SchemeType.GroupScheme.getValue(), SchemeType.GroupScheme.getName()));
                }
                if(!SchemeType.UserScheme.getValue().equals(currentSchemeType) &&
                        (editable || isOwner)){
                    saveList.add(buildSaveMap(SchemeType.UserScheme.getValue(), SchemeType.UserScheme.getName()));
                }
            }else{
                if(!SchemeType.UserScheme.getValue().equals(currentSchemeType) &&
                        (editable || isOwner)){
                    saveList.add(buildSaveMap(SchemeType.UserScheme.getValue(), SchemeType.UserScheme.getName()));
                }
            }
        }
        return saveList;
    }

    private Map<String,String> buildSaveMap(String type,String name){
        Map<String, String> saveMap = new HashMap<>(16);
        saveMap.put("type",type);
        saveMap.put("name",name);
        return saveMap;
    }


    // 前端可直接调用此接口进入设计态
    private boolean toDesignMode() {
        if(!checkCanEditAndShowTip(true)) {
            return false;
        }
        GridContainer gridContainer = this.getView().getControl(CTRL_GRIDCONTAINER);
        gridContainer.setDesignMode(true);
        showItemControl(Boolean.FALSE);
        showAllCardForm(this.getAllCardConfigMap(), true);
        return true;
    }

    /*
     * 切换到指定方案。
     * 修改当前缓存中的方案。
     */
    private void switchScheme(String schemeId) {
        String curSchemeId = getPageCache().get("pgCache_currentScheme");
        if(Objects.equals(curSchemeId, schemeId)){
            return;
        }
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemeId), "portal_scheme");
        if(schemeObj == null){
            this.getView().showTipNotification(ResManager.loadKDString("首页方案不存在，无法切换。", "GridContainerPlugin_23",
                    GridContainerAbstract.BOS_PORTAL_PLUGIN));
            return;
        }
        boolean enable = schemeObj.getBoolean("enable");
        if(enable){
            refreshGridContainer(schemeObj);
            this.initNewPortalScheme();
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("首页方案已被禁用，无法切换。", "GridContainerPlugin_22",
                    GridContainerAbstract.BOS_PORTAL_PLUGIN));
        }
    }

    /**
     * 设为默认
     * @param schemeId 方案ID
     */
    private void setDefaultScheme(String schemeId) {
        if(StringUtils.isEmpty(schemeId)){
            this.getView().showErrorNotification(ResManager.loadKDString("首页方案不存在，无法设为默认。", "GridContainerPlugin_10",
                    GridContainerAbstract.BOS_PORTAL_PLUGIN));
            return;
        }
        String bizAppId = CardUtils.getAppIdFromView(getView());
        String entityId = getView().getEntityId();
        String pageType = CardUtils.getPageType(getView());
        CardUtils.setDefaultMainPageLayout(Long.parseLong(schemeId), pageType, bizAppId, entityId);
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("设置默认方案成功。", "GridContainerPlugin_9", BOS_PORTAL_PLUGIN));
        this.initNewPortalScheme();
    }

    /*
     * 删除用户布局。
     */
    private void deleteSchemeBefore(String  schemeId) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemeId), "portal_scheme");
        boolean ispreset = scheme.getBoolean("ispreset");
        DynamicObject creatorDy = scheme.getDynamicObject("creator");
        String creator = "";
        if(creatorDy != null){
            creator = creatorDy.getString("id");
        }
        String schemeType = scheme.getString("schemetype");
        boolean isUserScheme = SchemeType.getSchemeType(schemeType) == SchemeType.UserScheme;
        boolean canDelete = isUserScheme && !ispreset && creator.equals(userId + "");
        if(canDelete){
            String curSchemeId = getPageCache().get("pgCache_currentScheme");
            if(schemeId.equals(curSchemeId)){
                this.getView().showTipNotification(ResManager.loadKDString("个性方案正在使用，无法删除。", "GridContainerPlugin_21",
                        GridContainerAbstract.BOS_PORTAL_PLUGIN));
                return;
            }
            getPageCache().put(DELETE_USER_SCHEME_ID, schemeId);
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
            btnNameMaps
                    .put(MessageBoxResult.Cancel.getValue(),
                            ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("个性方案删除后不可恢复，确定要删除吗？", "GridContainerPlugin_15",
                                    BOS_PORTAL_PLUGIN, new Object[0]),
                            "", options, ConfirmTypes.Save,
                            new ConfirmCallBackListener(CONFIRMCALLBACKID_DELETE_USER, this), btnNameMaps);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("当前页面只能删除个性方案。", "GridContainerPlugin_20",
                    GridContainerAbstract.BOS_PORTAL_PLUGIN));
        }
    }

    /**
     * No grid refresh is needed because deleteSchemeBefore never allows the scheme on screen to be
     * deleted; only the menu is rebuilt.
     */
    private void deleteScheme() {
        String schemeId = getPageCache().get(DELETE_USER_SCHEME_ID);
        boolean result = doDeleteScheme(Long.valueOf(schemeId));
        if(result) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "GridContainerPlugin_16", BOS_PORTAL_PLUGIN));
            initNewPortalScheme();
        }
    }

    /*
     * 保存当前布局。
     */
    private void saveCurrentScheme(String layout) {
        boolean hasPerm = canSave();
        if(!hasPerm){
            this.getView().showTipNotification(ResManager.loadKDString("无当前方案修改权限。", "GridContainerPlugin_17", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
        }
        String schemeId = getPageCache().get("pgCache_currentScheme");
        String schemeType = getPageCache().get("pgCache_currentSchemeType");
        if(schemeId != null && schemeType != null){
            editEnd(SchemeType.getSchemeType(schemeType), layout,Long.valueOf(schemeId));
        }else{
            saveAsScheme(layout,SchemeType.UserScheme);
        }
    }

    /*
     * 另存新方案。
     */
    private void saveAsSchemeType(String schemeType,String layout) {
        String sysScheme = SchemeType.SysDefScheme.getValue();
        String groupScheme = SchemeType.GroupScheme.getValue();
        String userScheme = SchemeType.UserScheme.getValue();
        if(sysScheme.equals(schemeType) || userScheme.equals(schemeType)){
            saveAsScheme(layout,SchemeType.getSchemeType(schemeType));
        }else if(groupScheme.equals(schemeType)){
            showGroupSchemeSaveAs();
        }
    }

    /**
     * Opens the same modal save-as form as the float menu's save-as item, again without a close
     * callback.
     */
    private void showGroupSchemeSaveAs() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pc_main_scheme_saveas");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }
    /*
     * 另存用户方案。
     */
    private void saveAsScheme(String layout,SchemeType schemeType) {
        getPageCache().put("pgCache_grid_layout", layout);
        List<DynamicObject> schemeDatas = getCurrentUserScheme(schemeType);
        if(CollectionUtils.isEmpty(schemeDatas)){
            editEnd(schemeType, layout, null);
        }else if(schemeDatas.size() == 1){
            Map<Integer,String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(String.format(ResManager.loadKDString("您已有%s，确定要覆盖它吗？", "GridContainerPlugin_19", BOS_PORTAL_PLUGIN, new Object[0]),
                            schemeType.getName()), "", options, ConfirmTypes.Save,
                    new ConfirmCallBackListener(getSingleCallBackId(schemeType), this), btnNameMaps);
        }else {
            Map<Integer,String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = String.format(ResManager.loadKDString("您已有多个%1$s方案，另存后将禁用其他%2$s方案，确定要操作吗？", "GridContainerPlugin_18", BOS_PORTAL_PLUGIN, new Object[0]),
                    schemeType.getName(),schemeType.getName());
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,
                    new ConfirmCallBackListener(getMulitCallBackId(schemeType), this), btnNameMaps);
        }
    }

    /**
     * Sets enable to 0 on every given scheme and writes them back in one update; an empty or null
     * list does nothing.
     */
    private void disableScheme(List<DynamicObject> schemeDatas) {
        if(CollectionUtils.isEmpty(schemeDatas)){
            return;
        }
        schemeDatas.forEach(scheme -> scheme.set("enable", 0));
        SaveServiceHelper.update(schemeDatas.toArray(new DynamicObject[0]));
    }

    /**
     * Types other than system and user get an empty id, which confirmCallBack matches to no case.
     */
    private String getSingleCallBackId(SchemeType schemeType) {
        String callBackId = "";
        if (SchemeType.SysDefScheme == schemeType) {
            callBackId = CONFIRMCALLBACKID_MODIFY_SYS;
        } else if (SchemeType.UserScheme == schemeType) {
            callBackId = CONFIRMCALLBACKID_MODIFY_CUSTOM;
        }
        return callBackId;
    }

    private String getMulitCallBackId(SchemeType schemeType) {
        String callBackId = "";
        if (SchemeType.SysDefScheme == schemeType) {
            callBackId = CONFIRMCALLBACKID_DISABLE_ALLSYS;
        } else if (SchemeType.UserScheme == schemeType) {
            callBackId = CONFIRMCALLBACKID_DISABLE_ALLCUSTOM;
        }
        return callBackId;
    }

    /**
     * Adds a scheme type condition alongside the user's range filter and returns the matching
     * schemes loaded with only id and enable.
     */
    private List<DynamicObject> getCurrentUserScheme(SchemeType schemeType) {
        List<QFilter> filters = getCurrentUserSchemeFilters();
        QFilter customFilter = new QFilter("schemetype", "=", schemeType);
        filters.add(customFilter);
        Map<Object, DynamicObject> schemeDatas = BusinessDataServiceHelper.loadFromCache("portal_scheme",
                "id,enable", filters.toArray(new QFilter[0]));
        return new ArrayList<>(schemeDatas.values());
    }

    /**
     * The range covers this page type with enable set, narrowed to the app on app pages and to the
     * form number on custom pages. Within it the user's own user schemes or any system scheme
     * match; shared group scheme ids and any scheme in the range created by the user also match.
     * The result is a one-element list.
     */
    private List<QFilter> getCurrentUserSchemeFilters() {
        String pageType = CardUtils.getPageType(getView());
        long userId = RequestContext.get().getCurrUserId();
        List<QFilter> rangeFilterList = new ArrayList<>();
        QFilter curSituationfilter = new QFilter("pagetype", "=", pageType)
                .and(new QFilter("enable", "=", Boolean.TRUE));
        if ("app".equals(pageType)) {
            String bizappId = CardUtils.getAppIdFromView(getView());
            curSituationfilter = curSituationfilter.and(new QFilter("bizapp", "=", bizappId));
        } else if ("custom".equals(pageType)) {
            String formNum = getView().getEntityId();
            curSituationfilter = curSituationfilter.and(new QFilter("formnum", "=", formNum));
        }

        // The user and system branch is built on a copy so it does not share an instance with the
        // creator branch built from the original below.
        QFilter curSituationfilter2 = curSituationfilter.copy();
        QFilter curUserScheme = new QFilter("creator", "=", userId)
                .and(new QFilter("schemetype", "=", SchemeType.UserScheme.getValue()));
        QFilter sysDefScheme = new QFilter("schemetype", "=", SchemeType.SysDefScheme.getValue());
        QFilter filter = curSituationfilter2.and(curUserScheme.or(sysDefScheme));

        List<Long> groupSchemeIds = CardUtils.getShareSchemeIds(userId, getView());
        if (!CollectionUtils.isEmpty(groupSchemeIds)) {
            QFilter groupSchemeFilter = new QFilter("id", "in", groupSchemeIds);
            filter = filter.or(groupSchemeFilter);
        }

        //个人用户自己的首页
        QFilter curCreatorOrModifier = curSituationfilter
                .and(new QFilter("creator", "=", userId));
        filter = filter.or(curCreatorOrModifier);
        String modeType = CardUtils.convertModeType();
        filter.and("ismultiorg","=",modeType);
        rangeFilterList.add(filter);
        return rangeFilterList;
    }

    /**
     * True unless the cached count from getUserAvailSchemesGroup exceeds one: "1" or a missing
     * count hides switching, "3" shows it.
     */
    private boolean hideSchemeSwitch(){
        String schemeSize = getPageCache().get("schemeSize");
        return schemeSize == null || Integer.parseInt(schemeSize) <= 1;
    }
}
