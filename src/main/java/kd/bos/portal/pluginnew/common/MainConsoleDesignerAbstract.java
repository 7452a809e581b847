/*
 * Base form plugin for the portal main console that prepares the page when it opens and then
 * decides what to open inside it. When new data is created, it adapts images and AI panels to the
 * user's language and stores the scheme id and a runtime status in the page cache. It then calls
 * the subclass cache hook, and may push assistant availability to a custom control or activate a
 * custom home tab. After data binding, it opens a requested app page, the app home, or an app or
 * menu named by the first extension plugin, in that order of priority. preOpenForm cancels any
 * form whose appNumber fails the permission check, and subclasses supply the three abstract hooks.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.widget.events.WidgetContainerDesignerListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.MainPortalMenuInfoExtService;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.SystemParamConfigUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Subclasses decide how home-page caching and custom home tabs work; this class only orchestrates
 * the open sequence.
 */
public abstract class MainConsoleDesignerAbstract extends AbstractFormPlugin implements WidgetContainerDesignerListener {

    /**
     * Shared by all subclasses; failures from hooks and services are logged here at info level
     * instead of being rethrown.
     */
    protected static Log logger = LogFactory.getLog(MainConsoleDesignerAbstract.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        Lang lang = RequestContext.get().getLang();
        // Any language other than simplified or traditional Chinese gets the English image and
        // English AI label, and the Chinese AI flex is hidden.
        if (Lang.zh_CN != lang && Lang.zh_TW != lang) {
            Image image = (Image) this.getControl("cosmicimage");
            image.setUrl("/images/pc/other/gpt_cosmic_en_273_72.png");
            getView().setVisible(false, new String[]{"aiflex_cn"});
            getView().setVisible(true, new String[]{"ailabelap_en"});
        }
        //初始化引用的方案
        String schemeId = (String) getView().getFormShowParameter().getCustomParam("schemeId");
        // The key is written only when the caller passed a schemeId; otherwise it stays absent.
        if (schemeId != null) {
            getPageCache().put("switchschemeid", schemeId);
        }
        //保存当前页面的操作状态。。runtime代表首页运行态。。
        getPageCache().put("operationstatus", "runtime");
        
        // Any exception below is logged and swallowed, so the page still opens.
        try {
            //首页缓存失效
            invalidHomePage();
            // 是否通过prm打开自定义页面。
            String isOpenPage = (String) getView().getFormShowParameter().getCustomParam("isOpenPage");
            // 查看是否prm打开了应用。如果是prm打开的直接跳过。
            String appNumber = (String) getView().getFormShowParameter().getCustomParam("appNumber");
            // && binds tighter than ||, so this returns when isOpenPage parses true
            // (case-insensitive, "TRUE" counts) or whenever appNumber is non-empty; afterBindData
            // handles those cases instead.
            if (StringUtils.isNotEmpty(isOpenPage) && Boolean.parseBoolean(isOpenPage) || StringUtils.isNotEmpty(appNumber)) {
                return;
            }
            // Assistant availability is sent to the client only when the system GPT home switch is
            // on.
            if(SystemParamConfigUtils.getGPTHomeSwitch()){
                //首页的可用info发给客户端
                sendXiaoKAvailableInfoToClient();
            }
            //如果激活了个性化首页，则本首页显示也跳过。否则后续逻辑执行。
            if(activeCustomHomePage()){return;}

        } catch (Exception ex) {
            logger.info(ex.getMessage(), ex);
        }
    }

    /**
     * Returns true only after activating a tab whose key equals the subclass id; for example, id
     * "home2" with tab keys "home1" and "home2" activates "home2", while no match leaves the
     * default tab and returns false.
     */
    private boolean activeCustomHomePage() {
        String tabKey = getCustomHomePageId();
        Tab tab = this.getView().getControl("tabap");

        // The blank, null and empty checks run before the stream, so a missing tab control or
        // empty item list just yields false.
        if(StringUtils.isNotBlank(tabKey) && tab != null && !CollectionUtils.isEmpty(tab.getItems())&& tab.getItems().stream().anyMatch(a -> a.getKey().equals(tabKey))){
            tab.activeTab(tabKey);
            return true;
        }

        return false;
    }

    /**
     * The client always gets a value: false unless the remote call succeeds.
     */
    private void sendXiaoKAvailableInfoToClient() {
        //小K是否可用（存在小k同学、小k同学的角色及权限）
        Object isShowMessageTab = false;
        try {
            // The service result is passed to the client unchanged, whatever its type.
            isShowMessageTab = DispatchServiceHelper.invokeBizService("ai", "cbp", "CbpService", "isLittleKInit", new Object[]{RequestContext.get().getAccountId(),RequestContext.get().getTenantId()});
            logger.info("MainConsoleDesignerAbstract afterCreateNewData isShowMessageTab = {}",isShowMessageTab);
        } catch (Throwable e) {
            logger.info("MainConsoleDesignerAbstract sendXiaoKAvailableInfoToClient e",e);
        }
        CustomControl ctr = (CustomControl) this.getControl("customcontrolap");
        Map<String, Object> showMessageMap = new HashMap<String, Object>();
        showMessageMap.put("isShowMessageTab", isShowMessageTab);
        // The custom control receives a single-entry map under the key isShowMessageTab.
        ctr.setData(showMessageMap);
    }

    /**
     * Checked in order: explicit app page, then configured app home, then the extension plugin's
     * app or menu; the first match opens and the rest are skipped.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 如果是应用，则判断应用首页配置
        String appNumber = (String)this.getView().getFormShowParameter().getCustomParam("appNumber");
        // 是否通过prm打开自定义页面。
        String isOpenPage = (String) this.getView().getFormShowParameter().getCustomParam("isOpenPage");
        // 通过prm打开自定应用页面。
        String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
        // May show a tip and return null when the app exists without a configured home page.
        Map<String, Object> appParameter = getAppInfo(appNumber);
        // All five conditions must hold: open-page flag true, both ids present and the app
        // resolved.
        if(StringUtils.isNotEmpty(isOpenPage) && Boolean.parseBoolean(isOpenPage) && StringUtils.isNotEmpty(appNumber) && StringUtils.isNotEmpty(pageId) && appParameter != null){
            // The page opens only if a view with this pageId exists in the current session;
            // otherwise nothing is opened.
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            if (formView == null) {
                return;
            }
            OpenPageUtils.openAppAndPage(appNumber,pageId, appParameter, this.getView());
            return;
        }
        //直接根据应用配置信息，打开应用首页； 如果配置了首页，则应用首页优先
        if (appParameter != null) {
            // 直接打开应用首页
            OpenPageUtils.openApp(appNumber, null, appParameter, this.getView());
            return;
        }
        // 应用首页未配置，获取配置信息
        Map<String, String> appInfo = this.getMenuInfoExt();
        // Only an extension result that names an appNumber leads to anything being opened.
        if (!appInfo.isEmpty() && StringUtils.isNotEmpty(appInfo.get("appNumber"))) {
            appParameter = this.getAppInfo(appInfo.get("appNumber"));
            // 打开应用菜单
            if (appInfo.isEmpty() || !StringUtils.isNotEmpty(appInfo.get("menuId"))) {
                OpenPageUtils.openApp(appInfo.get("appNumber"), null, appParameter, this.getView());
                return;
            }
            // 打开菜单
            openMenu(appInfo, appParameter);
        }
    }

    /**
     * Returns null for a blank number, an unknown app, or an app without a home id; otherwise it
     * returns the view, localized app name and home number.
     */
    private Map<String, Object> getAppInfo(String appNumber) {
        if (StringUtils.isBlank(appNumber)) {
            return null;
        }
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        if (app == null) {
            return null;
        }
        // 应用首页
        String homeId = app.getHomeId();
        // 检查应用是否配置应用首页
        if (StringUtils.isBlank(homeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("未配置应用首页，请配置后重试。",
                    "MainConsoleDesignerPlugin_0", "bos-portal-plugin", new Object[0]), 3000);
            return null;
        }
        Map<String, Object> appParameter = new HashMap<>();
        appParameter.put("view", this.getView());
        appParameter.put("appname", app.getName().getLocaleValue());
        appParameter.put("appmainnumber", app.getHomeNum());
        return appParameter;
    }

    /**
     * Menu details go in first and the app map is merged last, so its "view" entry overrides.
     */
    private void openMenu(Map<String, String> appInfo,  Map<String, Object> appParameter) {
        String menuId = appInfo.get("menuId");
        String appNumber = appInfo.get("appNumber");
        // An unknown menu id silently opens nothing.
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appNumber, menuId);
        if (menu == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("view", this.getView());
        map.put("formnumber", menu.getFormId());
        map.put("parametertype", menu.getParamType());
        // The menu's params string is parsed as a JSON object with fastjson.
        map.put("parameter", JSONArray.parseObject(menu.getParams()));
        map.put("menuname", menu.getName());
        map.put("openType", menu.getOpenType());
        map.put("permItem", menu.getPermission());
        map.putAll(appParameter);
        OpenPageUtils.openApp(appNumber, menuId, map, this.getView());
    }

    private Map<String, String> getMenuInfoExt() {
        // 获取应用首页配置信息
        try {
            // Only the first registered plugin for this extension point is consulted.
            PluginProxy<MainPortalMenuInfoExtService> pluginProxy = PluginProxy.create(null, MainPortalMenuInfoExtService.class, "BOS_SVC_MAIN_PORTAL_MENU", null);
            List<MainPortalMenuInfoExtService> plugins = pluginProxy.getPlugins();
            if (plugins != null && plugins.size() > 0) {
                MainPortalMenuInfoExtService menuInfoExtService = plugins.get(0);
                return menuInfoExtService.mainPortalMenuInfo();
            }
        } catch (Exception e) {
            // 第三方扩展异常无需关注。
            logger.info("MainConsoleDesignerAbstract===>", e);
        }
        // Reached when no plugin exists or one threw; afterBindData then opens nothing from this
        // path.
        return Collections.emptyMap();
    }

    /**
     * 打开应用前判断是否有应用权限
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        // The source is the show parameter of the form about to open.
        FormShowParameter param = (FormShowParameter) e.getSource();
        String appNumber = (String)param.getCustomParam("appNumber");
        // Forms opened without an appNumber skip the permission check.
        if(appNumber==null){
            return;
        }
        boolean checkAppPermission = DevportalUtil.checkAppPermission(appNumber);
        if(!checkAppPermission){
            e.setCancelMessage(ResManager.loadKDString("请联系管理员对该应用授权。",
                    "MainConsoleDesignerPlugin_1", "bos-portal-plugin", new Object[0]));
            // Cancelling stops the form from opening and shows the message above.
            e.setCancel(true);
        }
    }

    /**
     * Implemented by subclasses to report which portal variant they serve.
     */
    public abstract boolean isNewPortal();

    /**
     * Called first inside afterCreateNewData's try, so its exceptions are only logged.
     */
    public abstract void invalidHomePage();

    /**
     * Key of the tab to activate on open; a blank value means no custom home tab.
     */
    public abstract String getCustomHomePageId();

}
