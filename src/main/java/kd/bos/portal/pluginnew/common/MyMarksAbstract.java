/*
 * Shared base for the "frequent / favorite menus" plugins of both portals. Subclasses report the
 * portal type and supply the permitted apps, the settings form id and the refresh step. initialize
 * builds the menu service on this page's cache, and it must run before afterCreateNewData, which
 * uses it. After new data is created, and again after the settings form closes, the permitted app
 * ids and the marked menu ids are stored as JSON in the page cache. A click on the old portal's
 * add button or label opens the modal settings form with that JSON as its custom params.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.util.OpenPageUtils;
import kd.svc.control.AppNavigationMenu;
import kd.svc.control.events.AppNavigationMenuListener;

/**
 * 我的常用、我的收藏菜单的公共处理：新门户在应用导航菜单控件中展示，旧门户在菜单面板中展示。
 * 子类给出有权限的应用、设置常用（收藏）的表单，以及新建数据后的刷新。
 */
public abstract class MyMarksAbstract extends AbstractFormPlugin implements AppNavigationMenuListener {

    protected static Log logger = LogFactory.getLog(MyMarksAbstract.class);

    /**
     * 设置常用（收藏）界面的数据：有权限的应用id、已收藏的菜单
     */
    private static final String PAGECACHE_MARKEAPPMENU_FINAL = "pagecache_markeAppMenu_final";
    /**
     * Action id that ties the settings form's closing back to closedCallBack.
     */
    private static final String CLOSECALLBACK_SETCOMMON = "closecallback_setcommon";
    /**
     * Navigation menu control that exists only on the new portal, so it is fetched only when
     * isNewPortal is true.
     */
    private static final String APPNAVIGATIONMENUAP = "appnavigationmenuap";
    /**
     * Both this button and the label below open the same settings form on the old portal.
     */
    private static final String BTN_ADD = "panel_addbutton";
    private static final String LABEL_SETPOPULAR = "label_setpopular";

    protected PortalMenuService menuService;

    /**
     * 是否新版门户
     */
    public abstract boolean isNewPortal();

    /**
     * 当前用户有权限的应用（云、应用的分组数组）
     */
    public abstract JSONArray getHasPerApps();

    /**
     * 设置常用（收藏）的表单标识
     */
    public abstract String getSetMarksFormId();

    /**
     * 新建数据后刷新菜单
     */
    public abstract void afterCreateNewDataDo();

    @Override
    public void initialize() {
        // Created on each initialize and bound to this form's page cache.
        menuService = new PortalMenuService(this.getPageCache());
    }

    @Override
    public void registerListener(EventObject e) {
        if (this.isNewPortal()) {
            AppNavigationMenu appNavigationMenu = getControl(APPNAVIGATIONMENUAP);
            appNavigationMenu.addAppNavigationMenuListener(this);
        } else {
            this.addClickListeners(BTN_ADD, LABEL_SETPOPULAR);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Caches first, so the data is current before the subclass redraws the menus.
        cacheMarkedAppMenus();
        afterCreateNewDataDo();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Assumes every click source here is a Control, which holds for the two keys registered on
        // the old portal.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_ADD.equals(key) || LABEL_SETPOPULAR.equals(key)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(getSetMarksFormId());
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_SETCOMMON));
            // Null when afterCreateNewData has not run on this page; the form then opens without
            // appIds or menuIds.
            String jsonStr = getPageCache().get(PAGECACHE_MARKEAPPMENU_FINAL);
            if (jsonStr != null) {
                // The map holds the two lists appIds and menuIds, which become custom params under
                // those keys.
                Map<String, Object> appMenuMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
                param.setCustomParams(appMenuMap);
            }
            getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // 设置常用（收藏）后刷新：新门户重新加载菜单数据，旧门户的常用功能控件随页面刷新
        if (CLOSECALLBACK_SETCOMMON.equals(evt.getActionId())) {
            // Re-caches, since the settings form may have changed which menus are marked.
            cacheMarkedAppMenus();
            if (isNewPortal()) {
                afterCreateNewDataDo();
            } else {
                getView().updateView();
            }
        }
    }

    /**
     * 缓存设置常用（收藏）界面需要的数据：有权限的应用id及已收藏菜单（按收藏顺序）
     */
    private void cacheMarkedAppMenus() {
        // Walks the grouped app array. Each group is a JSONArray of entries, in which cloud
        // headers carry iscloud and apps do not. For example,
        // [[{id:"c1",iscloud:true},{id:"a1"},{id:"a2"}]] yields ["a1","a2"]. Entries without an id
        // are skipped. Any other shape fails on the casts.
        List<String> appIds = new ArrayList<>();
        JSONArray apps = getHasPerApps();
        if (apps != null) {
            for (Object cloudAndApp : apps) {
                for (Object cloudOrApp : (JSONArray) cloudAndApp) {
                    JSONObject app = (JSONObject) cloudOrApp;
                    if (app.get("iscloud") == null && app.getString("id") != null) {
                        appIds.add(app.getString("id"));
                    }
                }
            }
        }
        List<String> menuIds = new ArrayList<>();
        // The ids keep the order in which the service returns the marked menus for the current
        // user.
        for (DynamicObject markedMenu : menuService.getMarkedAppMenusFromDB(RequestContext.get().getCurrUserId())) {
            menuIds.add(markedMenu.getString("menu"));
        }
        // Sized for its two keys.
        Map<String, Object> appMenuMap = new HashMap<>(2);
        appMenuMap.put("appIds", appIds);
        appMenuMap.put("menuIds", menuIds);
        getPageCache().put(PAGECACHE_MARKEAPPMENU_FINAL, SerializationUtils.toJsonString(appMenuMap));
    }

    /**
     * 打开应用菜单
     *
     * @param menuId 菜单id
     * @param appId  应用id
     */
    protected void gotoMenu(String menuId, String appId) {
        OpenPageUtils.openMenu(this.getView(), menuId, appId);
    }

    /**
     * 关闭新门户的应用导航侧滑
     */
    protected void closeSlide() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(2);
        // Targets the slide of the new portal's my-app form and hides it.
        map.put("formId", "bos_portal_myapp_new");
        map.put("show", Boolean.FALSE);
        proxy.addAction("showSlideBill", map);
    }

    /**
     * 通知前端当前用户没有可用的应用
     */
    protected void sendNoAppAction() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(2);
        map.put("hasApp", Boolean.FALSE);
        // The tip is localized through ResManager under this resource id and the portal plugin
        // project.
        map.put("tips", ResManager.loadKDString("当前用户没有可用的应用。", "MyMarksAbstract_1", "bos-portal-plugin"));
        proxy.addAction("noPermApp", map);
    }
}
