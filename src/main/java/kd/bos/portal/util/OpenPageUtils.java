/*
 * Opens portal applications and their menu pages inside a main portal view. The openApp and
 * openMenu entry points resolve app metadata, then check permissions, filter schemes and
 * license-gray notices. Depending on the case, they show a wizard or modal form, reactivate an app
 * tab that is already open, or open a new app tab and optionally a menu page inside it. Page ids
 * are built by joining an app or menu id (plus an optional "@" and scheme id) to the main page id,
 * which is how later calls find, reactivate or close the same views. The main page cache holds the
 * shared state: a count of opened app tabs and a per-app license-gray flag that openApp sets and
 * openMenuPage reads. showFormParameter and exeClass turn a menu's JSON parameter map into a
 * FormShowParameter by setting matching fields through reflection.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.AICommandParameter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.license.api.bean.LicenseGrayNotice;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.NewPortalService;
import kd.bos.login.utils.BeanUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.portal.model.BrandUpEnum;
import kd.bos.portal.plugin.trace.MenuTraceService;
import kd.bos.portal.plugin.yzj.enums.YzjAppEnum;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.service.factory.MenuModeFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.SdkPublic;

/**
 * 打开应用菜单的工具类
 */
@SdkPublic
public class  OpenPageUtils {

    /**
     * Key of the Tab control on the main page that hosts one page per opened app; openApp finds an
     * already open app by comparing each tab item's key with the app number, and openAppPage
     * targets this key.
     */
    public static final String TABAP = "tabap";
    /**
     * Name of the entry in a menu's parameter JSON that selects a filter scheme; when present,
     * openApp checks that the scheme exists and that the user may use it, and the id is appended
     * after "@" to menu page ids.
     */
    public static final String FILTER_SCHEME_ID = "filterSchemeId";
    /**
     * homepage打开多少个tab
     */
    public static final String HOMEPAGE_TABAP_COUNT = "homepage_tabap_count";

    /**
     * Map key for the display name that openApp settles on: an explicit or customised name, else
     * the locale name, else the app number.
     */
    public static final String APPNAME = "appname";

    /**
     * Map key for the app's home form number, which openAppPage uses as the form id of the app
     * tab.
     */
    public static final String APPMAINNUMBER = "appmainnumber";
    /**
     * Map key for the app image path, normalised by getAppImgUrl before it is passed to the app
     * page.
     */
    public static final String APPIMAGEURL = "appImageUrl";

    /**
     * Resource project passed to every ResManager.loadKDString call in this class, so message keys
     * resolve against it.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * Map key for the form to open for a menu; when it is blank for a page-type menu, openApp
     * falls back to the app home form.
     */
    public static final String FORMNUMBER = "formnumber";
    /**
     * Map key for the menu's parameter JSON string, parsed into a map both for scheme checks and
     * for building the show parameter.
     */
    public static final String PARAMETER = "parameter";
    /**
     * App number that gets special handling: it passes all-user permission checks directly and is
     * refreshed or kept on its own tab during activation.
     */
    public static final String WFTASK = "wftask";
    /**
     * Map key for the show-parameter class name (list, report, bill and so on) that decides which
     * default permission item is checked.
     */
    public static final String PARAMETERTYPE = "parametertype";
    public static final String APPID = "appid";

    /**
     * 时间格式
     */
    public static final String YYY_MM_DD_HH_MM_SS = "yyy-MM-dd hh:mm:ss";
    /**
     * 记录时间
     */
    public static final String TIME = "---time:";
    /**
     * 提醒消息的id(低代码检测)
     */
    public static final String MESSAGE_ID = "messageId";
    /**
     * 提醒消息类型(低代码检测)
     */
    public static final String TAB_TYPE = "tabType";
    /**
     * 打开页面标识(低代码检测)
     */
    public static final String OPEN_PAGE = "openPage";
    /**
     * 提醒消息绑定的单据(低代码检测)
     */
    public static final String BILL_FORM_ID = "billFormId";
    /**
     * Separator between menu id and filter scheme id in menu page marks, so menu "m1" with scheme
     * "s9" gives the mark "m1@s9".
     */
    private static final String SPLIT_STR = "@";

    private static Log logger = LogFactory.getLog(OpenPageUtils.class);
    /**
     * Cached pool named trace_user_menu on which traceMenu runs, so that menu tracing happens off
     * the request thread.
     */
    private static ThreadPool pool = ThreadPools.newCachedThreadPool("trace_user_menu", 0, 3);

    // 自定义参数
    private static final String CUSTOMPARAMETERS = "customparameters";

    /**
     * Entity read by isAllowAdminBizOperate; only its enabled record's isallowbizoperate flag is
     * loaded.
     */
    private static final String ENTITY_ADMINSCHEME = "perm_adminscheme";

    /**业务测是否允许管理员操作*/
    private static final String PROP_ISALLOWBIZOPERATE = "isallowbizoperate";
    /**
     * 构建提示消息
     * @return 提示消息
     */
    private static String getFormMsg() {
        // Message under key OpenPageUtils_0, shown by openMenu when the menu id, the app home
        // number or a page menu's form id is blank.
        return ResManager.loadKDString("\u83dc\u5355ID\u4e3a\u7a7a\uff0c\u8bf7\u524d\u5f80\u201c\u5f00\u53d1\u5e73\u53f0\u201d\u68c0\u67e5\u5e94\u7528\u83dc\u5355\u914d\u7f6e\u3002", "OpenPageUtils_0", BOS_PORTAL_PLUGIN);
    }
    /**
     * 查找应用主页面view
     * 应用可能在卡片查看更多页面被打开
     * @param myappView (自动)
     * @return
     */
    private static IFormView getMainPageView(IFormView myappView) {
        // The main view is tried first; if it is absent, the view registered under the root page
        // id of the show parameter is used. If neither exists a KDException is thrown, so callers
        // never receive null.
        IFormView mainPageView = myappView.getMainView();
        if(mainPageView == null) {
            // 取不到主视图时按根页面id获取
            String rootPageId = myappView.getFormShowParameter().getRootPageId();
            mainPageView = myappView.getView(rootPageId);
            if (mainPageView == null) {
                throw new KDException(new ErrorCode("mainView is null", "mainView is null"));
            }
        }
        return mainPageView;
    }

    /**
     * 管理员是否允许进入业务操作
     * @return
     */

    public static boolean isAllowAdminBizOperate() {
        // Defaults to false: when no enabled admin scheme is found, administrators are treated as
        // not allowed to do business operations.
        boolean result = false;
        DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle(ENTITY_ADMINSCHEME, PROP_ISALLOWBIZOPERATE
                , new QFilter[] { new QFilter("enable", "=", true) });
        if (enableScheme != null) {
            result = enableScheme.getBoolean(PROP_ISALLOWBIZOPERATE);
        }
        return result;
    }

    /**
     * 打开应用|降级页面
     *
     * @param appId 应用id
     * @param menuId 菜单Id
     * @param map 页面打开参数
     * @param myappView 菜单拷贝树所在视图
     * @see #openAppForCardCount(String, String, Map, IFormView)
     * @see #openAppAndPage(String, String, Map, IFormView)
     */
    public static void openApp(String appId, String menuId, Map<String, Object> map, IFormView myappView) {
        // A kdRedirect entry on the menu takes over the whole open; when it returns true, nothing
        // else runs here.
        boolean isRediret = rediretAppOrPage(appId, menuId, map, myappView);
        if (isRediret) { // 执行了应用自动跳转，或者停止执行
            return;
        }

        // openApp with five arguments catches its own exceptions after the tile-mode check, so
        // what reaches this catch comes from the menu-mode service path. Only the expired-gray
        // message is swallowed, because its notice has already been shown; everything else is
        // rethrown.
        try {
            openApp(appId, menuId, map, myappView, "");
        } catch (Exception e) {
            String message = e.getMessage();
            if ("LicenseGrayNotice EXPIRED".equals(message)) {
                logger.debug(message);
                return;
            }
            throw e;
        }
    }

    /**
     * 应用自动跳转
     * @param appId
     * @param menuId
     * @param map
     * @param myappView
     * @return true 已执行跳转或异常，false 正常执行
     */
    @SuppressWarnings("unchecked")
    private static boolean rediretAppOrPage(String appId, String menuId, Map<String, Object> map,
        IFormView myappView) {
        // Menu lookup failures are logged and treated as no menu, which means no redirect and a
        // normal open.
        AppMenuInfo menu = null;
        try {
            if (StringUtils.isNotEmpty(menuId)) {
                menu = AppMetadataCache.getAppMenuInfo(appId, menuId);
            }
        } catch (Exception e) {
            logger.info("checkAppMenuPermission", e);
        }

        if (menu != null) {
            // Expected shape of the menu params: {"kdRedirect":{"appId":...,"menuId":...}}. Empty
            // or missing params leave the method returning false.
            JSONObject params = JSONArray.parseObject(menu.getParams());
            if (params != null && params.size() > 0) {
                JSONObject paramRediret = params.getJSONObject("kdRedirect");
                if (paramRediret != null) {
                    String rediretAppId = paramRediret.getString("appId");
                    String rediretMenuId = paramRediret.getString("menuId");
                    // Only a non-blank target appId triggers a redirect; a kdRedirect without one
                    // falls through to the normal open.
                    if (StringUtils.isNotBlank(rediretAppId)) {
                        // 应用自动跳转
                        AppInfo app = AppMetadataCache.getAppInfo(rediretAppId);
                        // When the target app is unknown, a message is shown on the main page and
                        // true is returned so that the caller does not open the original menu
                        // either.
                        if (app == null) {
                            // 提示
                            getMainPageView(myappView)
                                .showMessage(ResManager.loadKDString("\u914d\u7f6e\u4e86\u8df3\u8f6c\u5e94\u7528\uff0c\u4f46\u5e94\u7528\u4fe1\u606f\u4e0d\u5b58\u5728\u3002", "OpenPageUtils_11",
                                    BOS_PORTAL_PLUGIN));
                            return true;
                        }

                        // The target app's name and home number overwrite the caller's values, so
                        // the redirected open uses the target's own metadata; the caller's map
                        // must be non-null here.
                        map.put(APPNAME, app.getName().getLocaleValue());
                        map.put(APPMAINNUMBER, app.getHomeNum());

                        // This calls the five-argument openApp directly, so a kdRedirect on the
                        // target menu is not followed again and redirects do not chain. Without a
                        // target menu, a null map makes openApp build a fresh one, and the locale
                        // name passed as selfAppName skips the custom-name lookup.
                        if (StringUtils.isNotBlank(rediretMenuId)) {
                            openApp(rediretAppId, rediretMenuId, map, myappView, "");
                            return true;
                        }
                        openApp(rediretAppId, null, null, myappView, app.getName().getLocaleValue());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 打开应用，并在应用中打开指定页面
     *
     * @param appId 应用id
     * @param pageId 第二个打开的页面id
     * @param map 参数map
     * @param myappView 菜单拷贝树所在视图
     * @see #openAppForCardCount(String, String, Map, IFormView)
     * @see #openApp(String, String, Map, IFormView)
     * @see #openAppForCardCount(String, String, Map, IFormView, String)
     */
    public static void openAppAndPage(String appId, String pageId, Map<String, Object> map, IFormView myappView) {
        // The page id is picked up after the app tab is created: openApp looks it up in the
        // session and re-shows it inside the new tab. The menu id is null, so no menu page is
        // opened and no redirect is checked; map must not be null.
        map.put("newWindosPageId", pageId);
        openApp(appId, null, map, myappView, "");
    }

    /**
     * 根据应用编码、主页编码和页面参数来打开相应应用|降级页面
     *
     * @param appNumber 应用编码
     * @param map 页面打开参数
     * @see #openAppForCardCount(String, String, Map, IFormView)
     * @see #openAppAndPage(String, String, Map, IFormView)
     * @see #openApp(String, String, Map, IFormView)
     */
    public static void openApp(String appNumber, String menuId, Map<String, Object> map, IFormView myappView, String selfAppName) {

        // Whenever the tile menu mode base parameter exists, with any value, the menu-mode service
        // replaces the entire flow below, including its error handling.
        if (MenuModeFactory.getBaseParam("tile_menu_mode_enable") != null){
            MenuModeFactory.createMenuModeService(myappView).openApp(appNumber, menuId, map, myappView, selfAppName);
            return;
        }

        // 0、根据应用编码来获取相关应用信息
        try {
            // An unknown app or a missing view ends the call silently, with no message.
            AppInfo app =  AppMetadataCache.getAppInfo(appNumber);

            if(app == null || myappView == null) {
                return;
            }

            // Activity messages are shown unless the view's showMessage custom parameter is
            // exactly "false".
            String showMessage = (String) myappView.getFormShowParameter().getCustomParam("showMessage");
            String appMainNumber = app.getHomeNum();
            final IFormView mainPageView = getMainPageView(myappView);
            final String mainPageId = mainPageView.getPageId();

            // 展示应用消息
            if (!"false".equals(showMessage)) {
                PortalMessageUtils.showActivityMessageAsync(mainPageId, appNumber);
            }

            // 1、先判断系统管理员标识
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // The admin flag is passed on to checkAppMenuPermission, where administrators of
            // all-user apps are blocked unless the admin scheme allows business operations.
            boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
            String appName = null;
            // 精细化配置打开业务后，应用名称也会跟着改变
            if (StringUtils.isBlank(selfAppName)) {
                selfAppName = getAppSelfName(myappView, appNumber);
            }
            if (StringUtils.isNotBlank(selfAppName)) {
                appName = selfAppName;
            } else {
                appName = app.getName().getLocaleValue();
            }
            // 应用名称为空时使用应用编码
            if (StringUtils.isBlank(appName)) {
                appName = app.getNumber();
            }

            // A null map gets view and home number, the keys openAppPage requires along with the
            // name set just below. A map supplied by the caller must already carry "view" and
            // appmainnumber, or openAppPage logs and opens nothing.
            if (map == null) {
                map = new HashMap<>();
                map.put("view", myappView);
                map.put("appmainnumber", appMainNumber);
            }
            map.put("appname", appName);
            map.put("appImageUrl", app.getImage());

            // The permission check may also add "permItem" to map, and later steps read it.
            PermResult permResult = checkAppMenuPermission(appNumber, appName, menuId, map, isSuperAdmin);
            // 显示无权限错误信息
            if (!permResult.isOk()) {
                // 个人中心的应用在无授权时去除
                if (StringUtils.isEmpty(menuId)) {
                    // For a fixed app opened from the personal centre, a failed permission check
                    // deletes the user's fixed-app record for this app instead of showing a
                    // message.
                    if (map.containsKey("openUserFixedApp")) {
                        DeleteServiceHelper.delete("bos_portal_userfixedapp",
                            new QFilter[] {new QFilter("user", "=", userId), new QFilter("bizapp", "=", appNumber)});
                        return;
                    } else {
                        myappView.showMessage(permResult.getMsg());
                    }
                    return;
                }

                myappView.showMessage(permResult.getMsg());
                return;
            }

            // 校验应用方案
            Object para = map.get(PARAMETER);
            // The scheme id checked here is parsed again later from the same parameter to build
            // the menu page mark, so both places must read the same key.
            if (StringUtils.isNotBlank(para)) {
                Map<String, Object> parameter = SerializationUtils.fromJsonString(para.toString(), Map.class);
                String filterSchemeId = null;
                if (parameter != null) {
                    filterSchemeId = (String) parameter.get("filterSchemeId");
                }
                if (StringUtils.isNotEmpty(filterSchemeId)) {
                    // 校验方案是否存在
                    if (!CardUtils.isHaveSchemeRecord(filterSchemeId)) {
                        myappView.showMessage(
                            ResManager.loadKDString("\u5f53\u524d\u65b9\u6848\u5df2\u7ecf\u88ab\u5220\u9664\u3002", "OpenPageUtils_4", BOS_PORTAL_PLUGIN));
                        return;
                    }
                    if (!isHaveSchemeAuth(filterSchemeId, userId)) {
                        myappView.showMessage(
                            ResManager.loadKDString("\u65e0\u5f53\u524d\u65b9\u6848\u6743\u9650\u3002", "OpenPageUtils_5", BOS_PORTAL_PLUGIN));
                        return;
                    }
                }
            }
            // The default "page" covers calls without a menu id and unknown menus; only page-type
            // menus can fall back to the home form or be treated as the app home.
            String menuType = "page";
            if (StringUtils.isNotEmpty(menuId)) {
                AppMenuInfo menu = (AppMenuInfo)AppMetadataCache.getAppMenuInfo(appNumber, menuId);
                if (menu != null) {
                    menuType = menu.getMenuType();
                }
            }

            boolean isAppHome = false;
            String formNumber = (String) map.get(FORMNUMBER);
            // isAppHome becomes true when no form is given or the form equals the home form; in
            // that case no separate menu page is opened below.
            if ("page".equals(menuType)) {
                if (StringUtils.isBlank(formNumber)) {
                    formNumber = appMainNumber;
                    isAppHome = true;
                } else {
                    if (formNumber.equals(appMainNumber))
                        isAppHome = true;
                }
            }

            // 固定应用
            Object isFixedApp = map.get("openUserFixedApp");
            // Fixed apps skip the license-gray check. A false result means a notice was shown
            // without expiry, and the flag stored for it lets openMenuPage skip a second check.
            // Any exception, including the expired case, is logged and ends the open.
            if (!"true".equals(isFixedApp)) {
                try {
                    boolean result = checkLicenseGray(myappView, app.getHomeNum(), app.getNumber(), app.getCloudNum());
                    if (!result) {
                        mainPageView.getPageCache().put("Portal_LicenseGrayNotice_" + app.getAppId(), "true");
                    }
                } catch (Exception e) {
                    logger.info("checkLicenseGray error", e);
                    return;
                }
            }

            //wizard类型应用直接打开,wizard无编码
            if("1".equals(app.getOpenType())) {
                if("devportal".equals(appNumber)||"devnew".equals(appNumber)) {//打开新的开发平台
                    myappView.openUrl("?formId="+formNumber);
                } else {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId(formNumber);
                    fsp.setAppId(appNumber);
                    fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                    myappView.showForm(fsp);
                }
                //modal类型应用直接打开,modal无编码
            } else if("2".equals(app.getOpenType())) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(formNumber);
                fsp.setAppId(appNumber);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                myappView.showForm(fsp);
            } else {
                // 2.2 判断是否已经创建 (判断某个应用是否已经打开)
                Tab tab = (Tab) mainPageView.getControl(TABAP);
                for (Object obj : tab.getItems()) {
                    Control ctrl = (Control) obj;
                    if (ctrl.getKey().equals(appNumber)) {
                        tab.activeTab(appNumber);
                        myappView.sendFormAction(mainPageView);
                        return;
                    }
                }

                // 2.3 判断是否有出现多于10个tab的情况，如果超过10个tab，不在打开，并且给出提示给用户
                String appPageId = appNumber + mainPageId;

                // A view that exists without a tab item (multi-window or desktop) is activated,
                // and then the requested menu page is reactivated or created.
                IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
                if (appPageView != null) {
                    // 多窗口,桌面
                    activatePage(appPageId, myappView, map);
                    // 来源于多级页面的打开按钮
                    if (null != menuId && !isAppHome) {
                        // The mark starts as the menu id and gets "@" plus the scheme id when the
                        // parameter names one, matching the id openMenuPage assigns.
                        String markId = menuId;

                        // 加方案后缀标识
                        Object parameterStr = map.get(PARAMETER);
                        if (StringUtils.isNotBlank(parameterStr)) {
                            Map<String, Object> parameter =
                                SerializationUtils.fromJsonString(parameterStr.toString(), Map.class);
                            String filterSchemeId = null;
                            if (parameter != null) {
                                filterSchemeId = (String)parameter.get("filterSchemeId");
                            }
                            if (StringUtils.isNotEmpty(filterSchemeId)) {
                                markId = menuId + SPLIT_STR + filterSchemeId;
                            }
                        }

                        // For example, "m1@s9" on "root123" gives "m1@s9root123". An existing view
                        // is activated; otherwise openMenuPage creates one.
                        String menuPageId = markId + mainPageId;
                        IFormView curView = mainPageView.getViewNoPlugin(menuPageId);
                        if (null != curView) {
                            activatePage(menuPageId, myappView, map);
                        } else {
                            openMenuPage(appNumber, menuId, map);
                        }
                    }
                } else {
                    IPageCache homepagePageCache = (IPageCache) mainPageView.getService(IPageCache.class);
                    String homepage_tabap_count = homepagePageCache.get(HOMEPAGE_TABAP_COUNT);
                    // The count starts at 3 when the cache has none and the limit is 13, so ten
                    // app tabs can be opened. After the tenth successful open the count is 13, and
                    // the eleventh open is refused with a message.
                    int count = homepage_tabap_count == null ? 3 : Integer.parseInt(homepage_tabap_count);
                    if (count >= 13) {
                        mainPageView.showMessage(ResManager.loadKDString("\u6700\u591a\u53ea\u80fd\u540c\u65f6\u6253\u5f0010\u4e2a\u5e94\u7528\u3002", "OpenPageUtils_3",
                            BOS_PORTAL_PLUGIN));
                        myappView.sendFormAction(mainPageView);
                        return;
                    }
                    // 2.4 打开应用，打开多级页面
                    openAppPage(appNumber, map);
                    // 多窗口打开
                    Object newWindowPageId = map.get("newWindosPageId");
                    if (null != newWindowPageId) {
                        appPageView = mainPageView.getViewNoPlugin(appPageId);
                        if(appPageView != null) {
                            // The new-window page must still be in the session; it gets the main
                            // page as root, the app page as parent, and 16 random digits appended
                            // to its id so it does not clash with its earlier instance.
                            IFormView formView = SessionManager.getCurrent().getView(newWindowPageId.toString());
                            if(formView != null) {
                                //多窗口的情况下 记住appId信息
                                FormShowParameter formShowParameter = formView.getFormShowParameter();
                                // 设置展示页面root和parent层次
                                formShowParameter.setRootPageId(mainPageId);
                                formShowParameter.setParentPageId(appPageId);
                                formShowParameter.setPageId(formShowParameter.getPageId() + kd.bos.util.StringUtils.randomNumber(16));
                                appPageView.showForm(formShowParameter);
                                myappView.sendFormAction(appPageView);
                            }
                        }
                    }
                    // 2.5 打开多级页面
                    else if(null != menuId && !isAppHome){
                        openMenuPage(appNumber, menuId, map);
                    }

                    // The tab count is raised only when the app view now exists, so an open that
                    // failed does not use up one of the ten slots.
                    appPageView =  mainPageView.getViewNoPlugin(appPageId);
                    if (appPageView != null) {
                        homepagePageCache.put(HOMEPAGE_TABAP_COUNT, (++count) + "");
                    }
                }
            }
            // 清除灰度提示标记
            mainPageView.getPageCache().remove("Portal_LicenseGrayNotice_" + app.getAppId());

            // 存放到缓存集合中
            MyCurrentAppUtil.putMyCurrentUseAppMenu(app.getId(), menuId);
        } catch (Exception e) {
            // Every exception inside this block, including an expired license thrown from
            // openMenuPage, is logged and shown as an error notification carrying its message
            // instead of propagating.
            logger.info("openApp error", e);
            myappView.showErrorNotification(String.format(ResManager.loadKDString("\u76ee\u6807\u9875\u9762\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u9875\u9762\u63d2\u4ef6\u6216\u670d\u52a1\uff0c\u8be6\u7ec6\u9519\u8bef\uff1a%s",
                "MenuModeServiceAbstract_0", BOS_PORTAL_PLUGIN), e.getMessage()));
        }

    }

    /**
     * 获取当前精细化配置打开业务后对应菜单的应用自定义名称
     * @param myappView
     * @param appNum
     * @return 应用名称
     */
    private static String getAppSelfName(IFormView myappView, String appNum) {
        // Returns the customised name for the app under the current configuration; a blank result
        // makes openApp fall back to the locale name.
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(myappView);
        String appName = portalUtil.getAppSelfName(appNum);
        return appName;
    }

    /**
     * 灰度过期校验
     *
     * @param view
     * @param formNum
     * @param appNum 应用编码
     * @param cloudNum 业务云编码
     * @return true 可用，false 提示信息
     */
    private static boolean checkLicenseGray(IFormView view, String formNum, String appNum, String cloudNum) {
        // Without a form number there is nothing to check, so the app counts as usable.
        if (org.apache.commons.lang3.StringUtils.isBlank(formNum)) {
            return true; // formNum 为空，无法校验
        }

        IFormView mainView = view.getMainView();
        //获取灰度授权过期提示消息
        LicenseGrayNotice notice = LicenseGrayServiceHelper.getExpiringGrayFeatureNotice(RequestContext.get().getCurrUserId(), formNum, appNum, cloudNum);
        LicenseGrayNotice.NoticeType noticeType = notice.getNoticeType();

        // 未过期 或者 过期
        if (noticeType == LicenseGrayNotice.NoticeType.UNEXPIRED || noticeType == LicenseGrayNotice.NoticeType.EXPIRED) {
            String message = notice.getNoticeMessage();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(message)) {
                mainView.showForm(PortalMessageUtils.createFormShowParameter(notice.getTitle(), message));
                view.sendFormAction(mainView);
            }
            if (noticeType == LicenseGrayNotice.NoticeType.EXPIRED) {
                throw new KDException(new ErrorCode("LicenseGrayNotice EXPIRED", "LicenseGrayNotice EXPIRED"));
            }
            return false;
        }
        return true; // 无需提示
    }

    /**
     * 检查应用是否被集团禁用
     *
     * @param appId
     * @return
     */
    private static boolean checkIsDisableApp(final String appId) {
        // A null set from the management service counts as no disabled apps.
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        return disabledAppIds != null && disabledAppIds.contains(appId);
    }

    /**
     * 如果是链接菜单，则执行打开链接
     * @param menu
     * @param curView 当前视图
     * @return true 已打开链接，否则 false
     */
    private static boolean openUrlWhenTypeIsUrl(AppMenuInfo menu, IFormView curView) {
        // Returns false without opening anything when the menu is null or its link is empty; in
        // the empty case a message is shown.
        if (null == menu)
            return false;

        String linkUrl = menu.getLinkUrl();
        if (StringUtils.isEmpty(linkUrl)) {
            curView.showMessage(ResManager.loadKDString("\u627e\u4e0d\u5230\u83dc\u5355\u9875\u9762\uff0c\u8bf7\u68c0\u67e5\u83dc\u5355\u914d\u7f6e\u3002", "OpenPageUtils_14", BOS_PORTAL_PLUGIN));
            return false;
        }

        FormShowParameter fsp = new FormShowParameter();
        final IFormView mainPageView = getMainPageView(curView);
        // The page id is the menu id plus the main page id, with no scheme or random suffix, so a
        // repeated link open reuses this id.
        String pageId = menu.getId() + mainPageView.getPageId();
        fsp.setCaption(menu.getName().getLocaleValue());
        fsp.setPageId(pageId);
        fsp.setCustomParam("linkUrl", linkUrl);
        // The link is handed to the bos_open_url form through the linkUrl custom parameter and
        // shown as a new tab in the app page's _submaintab_.
        fsp.setFormId("bos_open_url");
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.getOpenStyle().setTargetKey("_submaintab_");

        // The app page id uses the menu's app id. When the caller is the app page itself it shows
        // the form directly; otherwise it shows it through the app page and pushes that page's
        // actions.
        String appPageID = menu.getAppId() + mainPageView.getPageId();
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageID);
        if (curView.getPageId().equals(appPageView.getPageId())) {
            curView.showForm(fsp);
        } else {
            appPageView.showForm(fsp);
            curView.sendFormAction(appPageView);
        }
        return true;
    }
    /**
     * 控件被点击后执行的操作
     *
     * @param map 页面打开参数
     * @see #openApp(String, String, Map, IFormView)
     * @see #openAppAndPage(String, String, Map, IFormView)
     */
    public static void openAppForCardCount(String appNum, String menuId, Map<String, Object> map, IFormView view) {
        // Passes an empty name, so openApp looks up the customised app name itself.
        openAppForCardCount(appNum, menuId, map, view, "");
    }

    /**
     * 控件被点击后执行的操作
     *
     * @param selfAppName 自定义应用名称
     * @see #openApp(String, String, Map, IFormView)
     * @see #openAppAndPage(String, String, Map, IFormView)
     */
    public static void openAppForCardCount(String appNum, String menuId, Map<String, Object> map, IFormView view,
                                    String selfAppName) {
        // 这里做了一次菜单校验
        Map<String, Object> noPermMenuMap =
            (Map<String, Object>) view.getFormShowParameter().getCustomParam("noPermMenuMap");
        // noPermMenuMap is keyed by app id, with JSONArray values of menu ids. A listed menu gets
        // a tip and is not opened, and apps with no entry pass through.
        if (noPermMenuMap != null) {
            // 找到当前菜单节点的应用编码
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);

            Object noPermMenuIdsObj = noPermMenuMap.get(appInfo.getId());
            JSONArray noPermMenuIds = (JSONArray)noPermMenuIdsObj;
            if (null != noPermMenuIds) {
                if (noPermMenuIds.contains(menuId)) {
                    view.showTipNotification(
                        ResManager.loadKDString("\u60a8\u6ca1\u6709\u8bbf\u95ee\u6743\u9650\u3002", "OpenPageUtils_13", BOS_PORTAL_PLUGIN));
                    return;
                }
            }
        }
        // Goes straight to the five-argument openApp, so kdRedirect settings and the swallowing of
        // expired-gray exceptions do not apply on this path.
        openApp(appNum, menuId, map, view, selfAppName);
    }

    // 校验用户是否有方案权限（固定方案、本人方案或共享给本人的方案）
    public static boolean isHaveSchemeAuth(String schemeId, Long userId) {
        // The array order matches the three positional placeholders in the SQL: scheme id, then
        // the user id twice.
        final SqlParameter[] params = {
            new SqlParameter(":FSCHEMEID", java.sql.Types.VARCHAR, schemeId),
            new SqlParameter(":FUSERID", java.sql.Types.BIGINT, userId),
            new SqlParameter(":FBASEDATAID", java.sql.Types.BIGINT, userId)};

        // Counts rows where the scheme is fixed, owned by the user, or shared to the user. The
        // left joins keep unshared schemes, so they still match on the fixed or owner conditions.
        String sql = "SELECT COUNT(1) FROM T_BAS_FILTERSCHEME T1 "
            + "LEFT JOIN T_BAS_SHAREFILTERSCHEME T3 ON T1.FSCHEMEID = T3.FSCHEMEID "
            + "LEFT JOIN T_BAS_SCHEMESHAREUSERS T4 ON T3.FID = T4.FID "
            + "WHERE T1.FSCHEMEID = ? AND (T1.FISFIXED = '1' OR T1.FUSERID = ? OR T4.FBASEDATAID = ?)";

        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                // An empty result or a zero count yields false.
                if (rs.next() && rs.getInt(1) > 0) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        };
        // Runs against the basedata route; the handler always returns a non-null Boolean.
        Boolean isHaveSchemeAuth = (Boolean)DB.query(DBRoute.basedata, sql, params, action);
        return isHaveSchemeAuth;
    }

    /**
     * 校验是否有应用-菜单权限
     *
     * @param appId
     * @param menuId
     * @return
     */
    private static PermResult checkAppMenuPermission(String appId, String appName, String menuId,
                                                     Map<String, Object> map, boolean isSuperAdmin) {
        // Checks run in order: the app exists, it is not disabled by the group, the all-user app
        // shortcuts, the user's business-app permission, then the menu's form permission. The
        // first failure is returned.
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            return PermResult.fail(ResManager.loadKDString("\u83b7\u53d6\u5e94\u7528\u4fe1\u606f\u5931\u8d25\u3002", "GETAPPINFO_FAIL", BOS_PORTAL_PLUGIN));
        }

        // 是否是集团禁用的应用
        boolean isDisableApp = checkIsDisableApp(app.getId());
        if (isDisableApp) {
            return PermResult.fail(ResManager.loadKDString("\u5e94\u7528\u5df2\u7981\u7528\uff0c\u65e0\u6743\u8bbf\u95ee\u3002", "OpenPageUtils_12", BOS_PORTAL_PLUGIN));
        }

        String formNumber = (String)map.get(FORMNUMBER);

        // 全员应用
        boolean isAllUserApp = app.isAllUserApp();
        // For all-user apps, wftask passes at once, administrators are refused unless allowed, and
        // blacklisted apps are refused. The app then passes without further checks unless its id
        // maps to a list of entities containing formNumber: with list ["a","b"], form "c" passes,
        // while form "a" goes on to the checks below.
        if (isAllUserApp) {
            // 工作流任务应用直接放行
            if (appId.equals(WFTASK)) {
                return PermResult.ok();
            }
            if (isSuperAdmin && !isAllowAdminBizOperate()) {
                return PermResult.fail(
                    ResManager.loadKDString("\u7ba1\u7406\u5458\u4e0d\u5141\u8bb8\u505a\u4e1a\u52a1\u64cd\u4f5c\u3002", "ADMIN_CANNOT_DOBUSI", BOS_PORTAL_PLUGIN));
            }
            Set<String> appBlackSet = PermissionServiceHelper.getAppBlackSet(RequestContext.get().getCurrUserId());
            if (appBlackSet.contains(app.getId())) {
                return PermResult.fail(ResManager.loadKDString("\u5f53\u524d\u5e94\u7528\u5b58\u5728\u4e8e\u5168\u5458\u5e94\u7528\u9ed1\u540d\u5355\u4e2d\u3002", "CURAPP_IS_ALLUSERAPPBLACK",
                    BOS_PORTAL_PLUGIN));
            }
            //如果有的白名单有子级校验功能编码,会进行后续校验
            Map<String, List<String>> checkPermAllUserAppEntMap =
                PermissionServiceHelper.getCheckPermAllUserAppEntMap();
            List<String> entNums = checkPermAllUserAppEntMap.get(app.getId());
            if (entNums == null || !entNums.contains(formNumber)) {
                return PermResult.ok();
            }
        }
        long userId = RequestContext.get().getCurrUserId();
        // From here the permission result of the business-app check becomes the default, and it is
        // returned when no menu-level check applies.
        PermResult permResult =
            PermissionServiceHelper.checkUserBizApp(new CheckUserBizAppReq(userId, app.getId()));
        if (!permResult.isOk()) {
            return permResult;
        }

        // 校验菜单权限
        if (StringUtils.isNotBlank(menuId)) {
            boolean isNotSpecialMenu = true;
            AppMenuInfo menu = null;
            try {
                menu = (AppMenuInfo)AppMetadataCache.getAppMenuInfo(appId, menuId);
            } catch (Exception e) {
                logger.info("checkAppMenuPermission", e);
            }
            // 用于卡片操作跳转页面时的权限校验
            if (null != menu) {
                Object permItem = map.get("permItem");
                // A permission item already set by the caller is kept; otherwise the menu's own
                // item is written into the caller's map, where later reads see it.
                if (null == permItem) {
                    map.put("permItem", menu.getPermission());
                }
            }
            // Form-level checks need "view" in the map; the map that openApp builds itself always
            // has it.
            IFormView view = (IFormView) map.get("view");
            // menu 不为空，view 不为空，表示打开菜单
            if (menu != null && view != null) {
                // 链接不用校验
                if ("link".equals(menu.getMenuType())) {
                    return PermResult.ok();
                }
                Short menuSeq = menu.getSeq();
                // A menu sequence of -1 skips the form checks, so the app-level result is
                // returned.
                if (menuSeq.shortValue() == -1) {
                    isNotSpecialMenu = false;
                }
                if (isNotSpecialMenu) {
                    // 未绑定单据时提示并返回失败
                    if (null == formNumber) {
                        String openPageUtils_6 = ResManager.loadKDString(
                            "\u5f53\u524d\u83dc\u5355\u672a\u7ed1\u5b9a\u5355\u636e\uff0c\u8bf7\u524d\u5f80\u201c\u5f00\u53d1\u5e73\u53f0\u201d\u91cd\u65b0\u914d\u7f6e\u3002", "OpenPageUtils_6", BOS_PORTAL_PLUGIN);
                        view.showTipNotification(openPageUtils_6);
                        permResult = PermResult.fail(openPageUtils_6);
                    } else {
                        String parameterType = "";
                        if (map.get(PARAMETERTYPE) != null) {
                            parameterType = (String)map.get(PARAMETERTYPE);
                        }
                        Object permItemObj = map.get("permItem");
                        String permItem = null == permItemObj ? null : permItemObj.toString();

                        // 统计卡片只校验固定权限点
                        boolean isOnlyCheckView = false;
                        // Statistic card views check one fixed permission item, whatever permItem
                        // holds.
                        String formId = view.getFormShowParameter().getFormId();
                        if (formId.equals("bos_card_numstatisticcard")
                            || formId.equals("bos_card_sumstatisticcard")) {
                            isOnlyCheckView = true;
                        }

                        if (isOnlyCheckView) {
                            permResult = PermissionServiceHelper
                                .checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber,
                                    "47150e89000000ac"));
                        } else {
                            // 未配置权限点时按参数类型校验
                            if (StringUtils.isBlank(permItem)) {
                                if ("ListShowParameter".equalsIgnoreCase(parameterType)
                                    || "ReportShowParameter".equalsIgnoreCase(parameterType)
                                    || "FormShowParameter".equalsIgnoreCase(parameterType)) {
                                    permResult = PermissionServiceHelper
                                        .checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber,
                                            "47150e89000000ac"));
                                } else if ("BillShowParameter".equalsIgnoreCase(parameterType)
                                    || "BaseShowParameter".equalsIgnoreCase(parameterType)) {
                                    permResult = PermissionServiceHelper
                                        .checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber,
                                            "47156aff000000ac"));
                                } else {
                                    permResult = PermissionServiceHelper
                                        .checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber,
                                            "47150e89000000ac"));
                                }
                            } else {
                                // 动态菜单权限点校验
                                permResult = PermissionServiceHelper
                                    .checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber,
                                        permItem));
                            }
                        }
                    }
                }
            }
        }
        logger.debug("checkAppMenuPermission end..., permResult:{}", permResult);
        return permResult;
    }

    /**
     * 根据应用mainpageId和应用tabId来打开菜单
     *
     * @param appID 应用主页id
     * @param markID 打开应用tab页面的标识
     * @param map 页面打开参数
     * @see #openAppAndPage(String, String, Map, IFormView)
     * @see #openAppForCardCount(String, String, Map, IFormView)
     * @see #openApp(String, String, Map, IFormView)
     */
    @Deprecated
    public static void openAppTab(String appID, String markID,Map<String, Object> map,IFormView myappView) {
        // Converts the app id to its number and goes through the four-argument openApp, so markID
        // is used as a menu id and redirects apply.
        String appNum = AppMetadataCache.getAppNumberById(appID);
        openApp(appNum, markID, map, myappView);
    }

    /**
     * 打开应用菜单
     *
     * @param myappView
     * @param command 指令参数，菜单id取自其中的menuId
     * @see #openMenu(IFormView, String, String, Map)
     */
    public static void openMenu(IFormView myappView, AICommandParameter command) {
        // The menu id is taken from the command's menuId parameter; when it is blank, a tip is
        // shown and nothing opens.
        String menuItemId = (String)command.getParameter("menuId");
        if (StringUtils.isBlank(menuItemId)) {
            myappView.showTipNotification(getFormMsg());
            return;
        }

        // The app comes from the current view's show parameter. Its id is passed on as bizAppId,
        // which the overload converts back to a number.
        String appId = myappView.getFormShowParameter().getAppId();
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            myappView.showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u5bf9\u5e94\u7684\u83dc\u5355\u3002", "OpenPageUtils_7", BOS_PORTAL_PLUGIN));
            return;
        }

        openMenu(myappView, menuItemId, app.getId(), command.getPara());
    }

    /**
     * Opens with no custom parameters; openAppPage and openMenuPage then add nothing extra.
     */
    public static void openMenu(IFormView myappView, String menuItemId, String bizAppId) {
        openMenu(myappView, menuItemId, bizAppId, null);
    }

    /**
     * 打开应用菜单
     *
     * @param myappView
     * @param menuItemId 菜单id
     * @see #openMenu(IFormView, AICommandParameter)
     */
    public static void openMenu(IFormView myappView, String menuItemId, String bizAppId, Map<String, Object> customParameters) {
        // 应用
        if (StringUtils.isBlank(menuItemId)) {
            myappView.showTipNotification(getFormMsg());
            return;
        }

        // bizAppId is an app id; lookups need the number, so it is converted first.
        String appId = AppMetadataCache.getAppNumberById(bizAppId);
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            myappView.showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u5bf9\u5e94\u7684\u5e94\u7528\u3002", "OpenPageUtils_8", BOS_PORTAL_PLUGIN));
            return;
        }

        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuItemId);
        if (menu == null) {
            myappView.showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u5bf9\u5e94\u7684\u83dc\u5355\u3002", "OpenPageUtils_7", BOS_PORTAL_PLUGIN));
            return;
        }

        //通过appID查询出相应的应用和菜单数据
        String appHomeNum = app.getHomeNum(); //应用编码

        String menuFormId = menu.getFormId();

        // The home number is always required, and page menus also need a bound form; other menu
        // types, such as links, may have an empty form id.
        if (StringUtils.isBlank(appHomeNum) || ("page".equals(menu.getMenuType()) && StringUtils.isBlank(menuFormId))) {
            myappView.showTipNotification(getFormMsg());
            return;
        }

        String appName = app.getName().getLocaleValue();

        // The map carries every key that openApp, the permission check and openMenuPage read,
        // including the menu name used for usage collection.
        Map<String, Object> map = new HashMap<>();
        map.put("view", myappView);
        map.put(OpenPageUtils.APPNAME, appName);
        map.put(OpenPageUtils.APPMAINNUMBER, appHomeNum);
        map.put(OpenPageUtils.FORMNUMBER, menuFormId);
        map.put(OpenPageUtils.PARAMETERTYPE, menu.getParamType());
        map.put(OpenPageUtils.PARAMETER, menu.getParams());
        map.put("menuname", menu.getName().getLocaleValue());
        map.put("customparameters", customParameters);

        // Goes through the four-argument openApp, so kdRedirect and the swallowing of expired-gray
        // exceptions apply.
        openApp(app.getNumber(), menuItemId, map, myappView);
    }

    /**
     * 关闭已打开的中台菜单
     *
     * @param myappView
     * @param menuItemId menuId
     * @param appID appId
     */
    public static void closeMenu(IFormView myappView, String menuItemId, String appID) {
        // getMainPageView throws rather than returning null.
        final IFormView mainPageView = getMainPageView(myappView);
        if(mainPageView != null) {
            String appPageID = appID + mainPageView.getPageId();
            IFormView appPageView = mainPageView.getViewNoPlugin(appPageID);
            if (null != appPageView) {
                // Only finds a menu page whose id is exactly the menu id plus the main page id;
                // pages opened with a scheme mark or a random suffix carry other ids.
                String menuPageID = menuItemId + mainPageView.getPageId();
                IFormView menuView = myappView.getViewNoPlugin(menuPageID);
                if (null != menuView) {
                    menuView.close();
                    myappView.sendFormAction(menuView);
                }
            }
        }
    }

    /**
     * 打开具体的应用
     */
    @SuppressWarnings("unchecked")
    private static void openAppPage(String appID, Map<String, Object> map) {
        // 根据应用的唯一标识AppID来获取应用的母版或者主页面，打开应用
        if (map.get(APPNAME) == null || map.get(APPMAINNUMBER) == null || map.get("view") == null) {
            // Name, home number and view are all required; without them only a debug line is
            // written.
            logger.debug("OpenPageUtils----openAppPage----appmainnumber or view in map is null [105]");
            return;
        }
        // 应用的名称和编码
        IFormView view = (IFormView)map.get("view");
        final IFormView mainPageView = getMainPageView(view);
        String mainPageID = mainPageView.getPageId();
        String appName = map.get(APPNAME).toString();
        String appMainNumber = map.get(APPMAINNUMBER).toString();

        // The app page receives its id, name and normalised image path as custom parameters. The
        // caller's customparameters are added afterwards and override same-named keys.
        Map<String, Object> customMap = new HashMap<>();
        // 设置应用的id，用于多级页面来获取id
        customMap.put(OpenPageUtils.APPID, appID);
        customMap.put(OpenPageUtils.APPNAME, appName);
        // 设置应用图片路径
        if (StringUtils.isNotBlank(map.get(APPIMAGEURL))) {
            customMap.put(OpenPageUtils.APPIMAGEURL, getAppImgUrl(map.get(APPIMAGEURL).toString()));
        }

        Map<String, Object> params = (Map<String, Object>)map.get(CUSTOMPARAMETERS);
        if (params != null)
            customMap.putAll(params);

        // 拼接上应用的主页id，组成唯一一个多级页面view
        String appPageID = appID + mainPageID;
        FormShowParameter para = new FormShowParameter();
        para.setAppId(appID);
        para.setCustomParams(customMap);
        para.getOpenStyle().setTargetKey(TABAP);
        para.getOpenStyle().setShowType(ShowType.NewTabPage);
        para.setFormId(appMainNumber);
        para.setCaption(appName);
        para.setPageId(appPageID);
        para.setHasRight(true);
        para.setInvokeTimeout(300);
        // 推送打开应用时，不要设置为活动状态
        if ("true".equals(map.get("noSwitchFocus"))) {
            para.getOpenStyle().setNoSwitchFocus(true);
        }
        setBrandUpApp(view);
        // When the caller is the main page itself, the form is shown directly; otherwise it is
        // shown on the main page and that page's actions are pushed from the caller.
        if (mainPageView.getPageId().equals(view.getPageId())) {
            view.showForm(para);
        } else {
            mainPageView.showForm(para);
            view.sendFormAction(mainPageView);
        }

        // 记录用户打开该应用的信息
        String userId = RequestContext.get().getUserId();
        // The timestamp and user id are used only in the debug line.
        String time = new SimpleDateFormat(YYY_MM_DD_HH_MM_SS).format(new Date(System.currentTimeMillis()));
        String debugInfo = "the ending of click APP debug info is: ---userID:" + userId + TIME + time + "---appID:"
            + appID + "---appName:" + appName + "---appPageID:" + appPageID;
        logger.debug(debugInfo);
    }

    /**
     * 获取用户打开应用图片URL
     * 
     * @param url
     * @return
     */
    private static String getAppImgUrl(String url) {
        // An empty URL gives the default 48x48 icon; one leading slash is removed, so "/img/a.png"
        // becomes "img/a.png", while "/" alone is kept.
        if (StringUtils.isEmpty(url)) {
            return "icons/pc/entrance/default_48_48.png";
        } else {
            if (url.startsWith("/") && url.length() > 1) {
                return url.substring(1);
            } else {
                return url;
            }
        }
    }

    /**
     * On the calling view, sets isHideHomeTab to false when its appNumber custom parameter names a
     * brand-upgrade app.
     */
    private static void setBrandUpApp(IFormView view) {
        if (view != null) {
            String appNumber = (String) view.getFormShowParameter().getCustomParam("appNumber");
            if (kd.bos.util.StringUtils.isNotEmpty(appNumber) && BrandUpEnum.getAppNumbers(appNumber) != null) {
                // 品牌升级应用设置首页页签显示参数
                view.getFormShowParameter().setCustomParam("isHideHomeTab", false);
            }
        }
    }

    /**
     * 根据应用的唯一标识AppID和菜单名称来打开菜单
     */
    @SuppressWarnings("unchecked")
    private static void openMenuPage(String appID, String menuid, Map<String, Object> map) {
        // With a null map nothing can be resolved, so the call returns quietly.
        if (Objects.isNull(map)) {
            return;
        }

        IFormView view = (IFormView)map.get("view");
        final IFormView mainPageView = getMainPageView(view);

        // License gray is checked here only when openApp has not already recorded a shown notice.
        // An expired result throws out of this method, up to the catch in openApp.
        String data = mainPageView.getPageCache().get("Portal_LicenseGrayNotice_" + appID);
        if (!"true".equals(data)) {
            // 灰度授权不可用, 直接不可用
            AppInfo appInfo = (AppInfo)AppMetadataCache.getAppInfo(appID);
            checkLicenseGray(view, (String) map.get(OpenPageUtils.FORMNUMBER), appInfo.getNumber(), appInfo.getCloudNum());
        }

        if (appID != null && map.get("view") != null) {
            // A missing parameter type defaults to FormShowParameter.
            String parameterType = "";
            Object objParamType = map.get(PARAMETERTYPE);
            if (objParamType == null) {
                parameterType = "FormShowParameter";
            } else {
                parameterType = objParamType.toString();
            }
            Map<String, Object> parameter = new HashMap<>();
            // 设置打开多页面的参数信息
            Object parameterStr = map.get(PARAMETER);

            // A blank parameter leaves an empty map; a JSON parse that returns null leaves null,
            // which the later null checks handle.
            if (StringUtils.isNotBlank(parameterStr)) {
                parameter = SerializationUtils.fromJsonString(parameterStr.toString(), Map.class);
            }

            // 拼接上应用的主页id，组成唯一一个多页面view pageid
            String appPageID = appID + mainPageView.getPageId();
            // Without the app page there is nothing to host the menu, and showPageTips runs
            // instead.
            IFormView appPageView = mainPageView.getViewNoPlugin(appPageID);
            if (appPageView != null) {
                // When the caller is the app page, its own instance is used so the form is shown
                // directly, without pushing actions.
                if (appPageView.getPageId().equalsIgnoreCase(view.getPageId())) {
                    appPageView = view;
                }
                // 有方案时菜单页面标识附加方案id
                String filterSchemeId = null;
                if (parameter != null) {
                    filterSchemeId = (String)parameter.get("filterSchemeId");
                }
                String markId = null;
                if (StringUtils.isNotEmpty(filterSchemeId)) {
                    markId = menuid + SPLIT_STR + filterSchemeId;
                } else {
                    markId = menuid;
                }

                // For example "m1root123". If a view with that id already exists, "_" and 16
                // random digits are appended, so a second open becomes a new page instead of
                // replacing the first.
                String menuPageID = markId + mainPageView.getPageId();
                // 页面已存在时追加随机后缀
                boolean existView = mainPageView.existView(menuPageID);
                if (existView) {
                    menuPageID = menuPageID + "_" + kd.bos.login.utils.StringUtils.randomNumber(16);
                }

                // 菜单为链接，直接打开url
                AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfo(appID,menuid);
                // Link menus go to openUrlWhenTypeIsUrl, which builds its own page id from the
                // menu id alone.
                if (Objects.nonNull(appMenuInfo) && "link".equals(appMenuInfo.getMenuType()))  {
                    openUrlWhenTypeIsUrl(appMenuInfo, view);
                    return;
                }

                if (map.get(FORMNUMBER) == null) {
                    logger.debug("OpenPageUtils----openMenuPage----form number is null [144]");
                    return;
                }
                // 根据page的唯一标识id，获取动态加载的form的唯一标识
                String formNumber = map.get(FORMNUMBER).toString();

                // Builds the show parameter from the parsed map; the open type, modal flag and
                // reflected fields come from it.
                FormShowParameter fsp = showFormParameter(formNumber, parameterType, parameter, map);
                fsp.setHasRight(true);
                fsp.setAppId(appID);
                Map<String, Object> params = (Map<String, Object>)map.get(CUSTOMPARAMETERS);

                // The caller's customparameters replace all custom parameters, including the
                // parsed map that showFormParameter stored there.
                if (params != null)
                    fsp.setCustomParams(params);
                Map<String, Object> customMap = fsp.getCustomParams();

                if (customMap == null) {
                    customMap = new HashMap<>();
                }

                Boolean isAIVoiceRequest = (Boolean)customMap.get("isAIVoiceRequest");
                // AI voice requests open full screen through the open-style custom parameter,
                // keeping any entries already present.
                if (isAIVoiceRequest != null && isAIVoiceRequest) {
                    Map<String, String> openStyleCustParam = fsp.getOpenStyle().getCustParam() != null ? fsp.getOpenStyle().getCustParam() : new HashMap<>();
                    openStyleCustParam.put("isFullScreen", "true");
                    fsp.getOpenStyle().setCustParam(openStyleCustParam);
                }
                // A menu registered as Modal overrides the show type chosen from the parameters.
                if (appMenuInfo != null && "Modal".equals(appMenuInfo.getOpenType())) {
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                }

                // The app number is always put in the custom parameters, over any value the caller
                // supplied.
                customMap.put("appid", appID);

                fsp.setCustomParams(customMap);

                fsp.setPageId(menuPageID);
                // 关闭回调交给应用页面的首个插件
                List<IFormPlugin> pluginList =
                    ((FormViewPluginProxy)appPageView.getService(FormViewPluginProxy.class)).getPlugIns();
                // The close callback "close_menupage" goes to the app page's first plugin; an app
                // page without plugins gets no callback.
                if (null != pluginList && pluginList.size() > 0) {
                    fsp.setCloseCallBack(new CloseCallBack(pluginList.get(0), "close_menupage"));
                }
                // Same direct-or-forward choice as openAppPage: direct on the app page, otherwise
                // through the app page with an action push.
                if (view.getPageId().equals(appPageView.getPageId())) {
                    view.showForm(fsp);
                } else {
                    appPageView.showForm(fsp);
                    view.sendFormAction(appPageView);
                }

                // 记录菜单访问轨迹
                traceMenu(appID, menuid, formNumber);

                // 记录用户打开该菜单期间的信息
                String userId = RequestContext.get().getUserId();
                String time = new SimpleDateFormat(YYY_MM_DD_HH_MM_SS).format(new Date(System.currentTimeMillis()));
                String debugInfo = "the ending of click MENU debug info is: ---userID:" + userId + TIME + time
                    + "---menuID:" + menuid + "---menuPageID:" + menuPageID;
                logger.debug(debugInfo);

                // A usage record with the menu and the app page caption is handed to
                // CollectAppAndMenuUtil on another thread, carrying the request context.
                JSONObject menuInfo = new JSONObject();
                menuInfo.put("type", "menu");
                menuInfo.put("id", menuid);
                menuInfo.put("name", map.get("menuname"));
                menuInfo.put("appid", appID);
                menuInfo.put("appname", appPageView.getFormShowParameter().getCaption());
                CollectAppAndMenuUtil menuThread =
                    new CollectAppAndMenuUtil(RequestContext.get(), menuInfo);
                ThreadPools.executeOnceIncludeRequestContext("manageMenuInfo", menuThread);
            } else {
                showPageTips(view);
            }
        } else {
            logger.debug("OpenPageUtils----openMenuPage----appID or parameter in map is error [143]");
            return;
        }
    }

    private static void showPageTips(IFormView view) {
        List<Object> acts = view.getActionResult();
        // With no pending actions, a timeout tip is shown; otherwise the pending actions are
        // forwarded to the client under the view's page id as sendDynamicFormAction.
        if (acts == null || acts.isEmpty()) {
            view.showTipNotification(
                ResManager.loadKDString("\u7cfb\u7edf\u5df2\u8d85\u65f6\uff0c\u8bf7\u5237\u65b0\u91cd\u65b0\u767b\u5f55\u3002", "OpenPageUtils_9", BOS_PORTAL_PLUGIN));
        } else {
            Map<String, Object> arg = new HashMap<>(2);
            arg.put("pageId", view.getPageId());
            arg.put("actions", acts);
            ((IClientViewProxy)view.getService(IClientViewProxy.class)).addAction("sendDynamicFormAction", arg);
        }
    }

    private static void traceMenu(final String appID, final String menuid, final String formNumber) {
        // The request context is passed to the pool so the trace runs as the current user. The
        // trace service is looked up by bean name each time, and errors are only logged.
        pool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    AppInfo app = AppMetadataCache.getAppInfo(appID);
                    // Marks the trace as opened through a menu, with no extra fields.
                    MenuTraceService menuTraceService = (MenuTraceService) BeanUtils.getBean("kd.bos.ais.core.sync.AisMenuTraceServiceImpl");
                    menuTraceService.traceMenu(app.getCloudId(), appID, formNumber, menuid, true, null, null);
                } catch (Exception e) {
                    logger.info("traceMenu error", e);
                }
            }

        }, RequestContext.get());
    }

    /**
     * 激活应用|降级页面
     *
     * @param pageID
     * @param view
     */
    @SuppressWarnings("unchecked")
    private static void activatePage(String pageID, IFormView view, Map<String, Object> map) {
        List<String> yzjAppList = YzjAppEnum.getAllBosAppNum();
        Object  yzjAppIdObj = map.get("yzjAppId");
        String zyjAppId = "";
        // A yzjAppId in the map is compared with the enum's app numbers; an empty value matches
        // none.
        if(!ObjectUtils.isEmpty(yzjAppIdObj)){
            zyjAppId = (String) yzjAppIdObj;
        }
        // Used only in the debug line: "m1root123" gives "m1".
        String menuId = pageID.split("root")[0];
        IFormView childView = view.getViewNoPlugin(pageID);
        // wftask and yzj app pages are fetched with getView instead of getViewNoPlugin, and
        // updateView later refreshes them.
        if(childView != null && WFTASK.equals(childView.getFormShowParameter().getAppId())) {
            childView = view.getView(pageID);
        }
        if(yzjAppList.contains(zyjAppId)) {
            childView = view.getView(pageID);
        }

        if (childView != null) {
            //多窗口打开,子页面不再激活父页面
            if(!view.getPageId().equalsIgnoreCase(childView.getPageId())) {
                Map<String, Object> customparameters = (HashMap<String, Object>)map.get(CUSTOMPARAMETERS);
                //清除上次设置的参数
                childView.getFormShowParameter().getCustomParams().remove(MESSAGE_ID);
                childView.getFormShowParameter().getCustomParams().remove(TAB_TYPE);
                childView.getFormShowParameter().getCustomParams().remove(OPEN_PAGE);
                childView.getFormShowParameter().getCustomParams().remove(BILL_FORM_ID);
                //带过来的参数不为空时才进行添加,防止更新的数据被旧数据覆盖
                if(customparameters != null) {
                    if(customparameters.get(MESSAGE_ID) != null) {
                        childView.getFormShowParameter().setCustomParam(MESSAGE_ID, customparameters.get(MESSAGE_ID));
                    }
                    if(customparameters.get(TAB_TYPE) != null) {
                        childView.getFormShowParameter().setCustomParam(TAB_TYPE, customparameters.get(TAB_TYPE));
                    }
                    if(customparameters.get(OPEN_PAGE) != null) {
                        childView.getFormShowParameter().setCustomParam(OPEN_PAGE, customparameters.get(OPEN_PAGE));
                    }
                    if(customparameters.get(BILL_FORM_ID) != null) {
                        childView.getFormShowParameter().setCustomParam(BILL_FORM_ID, customparameters.get(BILL_FORM_ID));
                    }
                }
                // Activation order: grant rights, activate, select the app tab in the new portal,
                // refresh where needed, then push the child's actions from the caller.
                childView.getFormShowParameter().setHasRight(true);
                childView.activate();
                newPortalSelectAppTab(childView);
                if(WFTASK.equals(childView.getFormShowParameter().getAppId())) {
                    childView.updateView();
                }
                if(yzjAppList.contains(zyjAppId)) {
                    childView.updateView();
                }
                view.sendFormAction(childView);

                // 点击应用信息打印
                String userId = RequestContext.get().getUserId();
                String time = new SimpleDateFormat(YYY_MM_DD_HH_MM_SS).format(new Date(System.currentTimeMillis()));
                String debugInfo = "the ending of click APP debug info is: ---userID:" + userId + TIME + time
                    + "---menuId Or appId:" + menuId + "---PageID" + pageID;
                logger.debug(debugInfo);
            }
        } else {
            // A missing view is reported as a session timeout tip.
            view.showTipNotification(ResManager.loadKDString("\u7cfb\u7edf\u5df2\u8d85\u65f6\uff0c\u8bf7\u5237\u65b0\u91cd\u65b0\u767b\u5f55\u3002", "OpenPageUtils_10", BOS_PORTAL_PLUGIN));
        }
    }

    // 新门户下，非工作流任务应用切换到应用页签
    private static void newPortalSelectAppTab(IFormView formView) {
        RequestContext rc = RequestContext.get();
        // Only users whose personal setting is the new portal get the tab switch.
        boolean isNewPortal = NewPortalService.isPersonalSettingNewPortal(rc.getCurrUserId(), rc.getAccountId());

        if (!isNewPortal)
            return;

        // Non-wftask pages switch their _submaintab_ to the tab keyed "appmiantab"; pages without
        // that control are left alone.
        if(!WFTASK.equals(formView.getFormShowParameter().getAppId())) {
            Tab tab = (Tab)formView.getControl("_submaintab_");
            if (tab != null) {
                tab.activeTab("appmiantab");
            }
        }
    }

    /**
     * 根据规则生成相应的formshowparameter
     * 多级页面动态展现参数设置
     *
     * @param formNumber 表单编码
     * @param parameterType 参数的类别
     * @param parameter 打开参数
     * @param map 页面打开参数
     * @return formshowparameter对象表示
     */
    @SuppressWarnings("unchecked")
    private static FormShowParameter showFormParameter(String formNumber, String parameterType,
        Map<String, Object> parameter, Map<String, Object> map) {
        FormShowParameter sp;
        // The parameter type is matched case-insensitively. List parameters are tagged as "list"
        // and, when no billFormId is given, get the form number as billFormId if the form's entity
        // is a bill type.
        if (parameterType.equalsIgnoreCase("ListShowParameter") && Objects.nonNull(parameter)) {
            parameter.put("type", "list");
            String billFormId = (String)parameter.get("billFormId");
            if(billFormId == null) {
                String entityId = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
                // An entity type id of "empty" skips the entity lookup.
                if(!"empty".equalsIgnoreCase(entityId)) {
                    MainEntityType dt = (MainEntityType)EntityMetadataCache.getDataEntityType(entityId);
                    if (dt instanceof BillEntityType) {
                        parameter.put("billFormId", formNumber);
                    }
                }
            }

            sp = FormShowParameter.createFormShowParameter((Map<String, Object>)parameter);
        } else {
            // Non-list parameters default their formId to the menu's form number, keeping any
            // formId given in the JSON.
            if( Objects.nonNull(parameter) && parameter.get("formId")==null ){
                parameter.put("formId",formNumber);
            }

            sp = FormShowParameter.createFormShowParameter((Map<String, Object>)parameter);
        }

        // Copies the remaining map keys into same-named fields of the created parameter.
        setParameterValue(sp, parameter);

        if (Objects.isNull(parameter))
            return sp;

        // isModal "1" opens modally without a title and "0" opens as a new tab in _submaintab_.
        // Any other value falls back to the map's openType: "Modal" opens modally, and anything
        // else opens as a tab.
        String isModal = (String)parameter.get("isModal");
        if ("1".equals(isModal)) {
            sp.getOpenStyle().setShowType(ShowType.Modal);
            sp.setShowTitle(false);
        } else if ("0".equals(isModal)) {
            sp.getOpenStyle().setShowType(ShowType.NewTabPage);
            sp.getOpenStyle().setTargetKey("_submaintab_");
        } else {
            // 没有设置过isModal，用注册的打开方式
            Object openType = null;
            if(map!=null) {
                openType = map.get("openType");
            }
            String openTypeStr = null;
            if(openType!=null) {
                openTypeStr = openType.toString();
            }

            if ("Modal".equals(openTypeStr)) {
                sp.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                sp.getOpenStyle().setShowType(ShowType.NewTabPage);
                sp.getOpenStyle().setTargetKey("_submaintab_");
            }
        }

        // The whole parameter map becomes the custom parameters, so every key is also readable as
        // a custom parameter of the opened page.
        sp.setCustomParams(parameter);

        return sp;
    }

    /**
     * 为FormShowparameter赋值
     *
     * @param showParameter
     * @param params
     */
    private static void setParameterValue(FormShowParameter showParameter, Map<String, Object> params) {
        // Any exception, such as a failed number parse, is logged. Fields set before it keep their
        // values, and the rest stay unset.
        if (params != null) {
            @SuppressWarnings("rawtypes")
            Class clazz = showParameter.getClass();
            try {
                exeClass(showParameter, params, clazz);
            } catch (Exception e) {
                logger.error("setParameterValue error", e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void exeClass(FormShowParameter showParameter, Map<String, Object> params, Class<?> clazz)
        throws IllegalArgumentException, IllegalAccessException {
        // Walks from the concrete class up to Object, handling each class's own declared fields;
        // final fields are skipped because they cannot be assigned.
        if (clazz == Object.class)
            return;
        Field[] fields = clazz.getDeclaredFields();// 获取所有的属性，如果只是获取public的，就用调用getFields()方法
        fieldLoop: for (Field field : fields) {
            if (Modifier.isFinal(field.getModifiers()))
                continue;

            Iterator<Map.Entry<String, Object>> it;
            // Needed to write private fields of the show-parameter classes.
            field.setAccessible(true);

            String paramName = field.getName(); // 属性名字
            // The generic type name is matched by suffix, for example "int", "java.lang.String" or
            // "java.util.Map<java.lang.String, java.lang.Object>".
            String type = field.getGenericType().getTypeName();
            String pName;
            it = params.entrySet().iterator();

            // Every field scans all entries and compares names case-insensitively; the first
            // matching key decides the field, and the loop moves on to the next field.
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                pName = entry.getKey();

                // 针对status进行特殊处理，需要转为枚举
                if (pName.equalsIgnoreCase("status") && paramName.equalsIgnoreCase(pName)) {
                    // The status must be a number or a numeric string. It becomes an OperationStatus
                    // through forValue.
                    int paramValue = Integer.parseInt(String.valueOf(entry.getValue()));
                    field.set(showParameter, OperationStatus.forValue(paramValue));
                    continue fieldLoop;
                }

                // listFilterParameter特殊处理
                if (pName.equalsIgnoreCase("listFilterParameter") && paramName.equalsIgnoreCase(pName)) {
                    String paramValue = (String)params.get(pName);
                    ListFilterParameter filterParameter = new ListFilterParameter();
                    filterParameter.setQFilter(paramValue);
                    field.set(showParameter, filterParameter);
                    continue fieldLoop;
                }

                if (paramName.equalsIgnoreCase(pName)) {
                    String paramValue = "";

                    // A LinkedHashMap is read as a LocaleString in the current locale. A String is
                    // used as is, a Boolean or Number as its text. Any other value becomes "".
                    if (params.get(pName) instanceof LinkedHashMap) {
                        LinkedHashMap paramLinkedHashMap = (LinkedHashMap)params.get(pName);
                        LocaleString captionName = LocaleString.fromMap(paramLinkedHashMap);
                        String captionLocalName = captionName.getLocaleValue();
                        paramValue = captionLocalName;
                    } else if (params.get(pName) instanceof String) {
                        paramValue = (String)params.get(pName);
                    } else if (params.get(pName) instanceof Boolean || params.get(pName) instanceof Number) {
                        paramValue = String.valueOf(params.get(pName));
                    }

                    // Object and String fields receive the text. For numeric fields, a value of 5
                    // becomes "5" and then 5, while an unsupported value becomes "" and fails to
                    // parse; Boolean.parseBoolean("") gives false.
                    if (type.endsWith("Object")) {
                        field.set(showParameter, paramValue);
                        continue fieldLoop;
                    }
                    if (type.endsWith("String")) {
                        field.set(showParameter, paramValue);
                        continue fieldLoop;
                    }
                    if (type.endsWith("int") || type.endsWith("Integer")) {
                        field.set(showParameter, Integer.parseInt(paramValue));
                        continue fieldLoop;
                    }
                    if (type.endsWith("double") || type.endsWith("Double")) {
                        field.set(showParameter, Double.parseDouble(paramValue));
                        continue fieldLoop;
                    }
                    if (type.endsWith("boolean") || type.endsWith("Boolean")) {
                        field.set(showParameter, Boolean.parseBoolean(paramValue));
                        continue fieldLoop;
                    }
                    if (type.endsWith("float") || type.endsWith("Float")) {
                        field.set(showParameter, Float.parseFloat(paramValue));
                        continue fieldLoop;
                    }
                    if (type.endsWith("short") || type.endsWith("Short")) {
                        field.set(showParameter, Short.parseShort(paramValue));
                        continue fieldLoop;
                    }
                    if (type.endsWith("long") || type.endsWith("Long")) {
                        field.set(showParameter, Long.parseLong(paramValue));
                        continue fieldLoop;
                    }
                    if (type.endsWith("byte") || type.endsWith("Byte")) {
                        field.set(showParameter, Byte.parseByte(paramValue));
                        continue fieldLoop;
                    }
                    // Map fields are parsed from JSON text. Fields of any other type are left
                    // unchanged, though a matching key still ends their scan.
                    if (type.endsWith("Map<java.lang.String, java.lang.Object>")) {
                        field.set(showParameter, SerializationUtils.fromJsonString(paramValue, Map.class));
                    }
                    continue fieldLoop;
                }
            }
        }

        // The recursion runs subclass fields first; a field declared in both a subclass and its
        // superclass under the same name is set at both levels.
        Class<?> clazzs = clazz.getSuperclass();// 获取父类，如果需要递归查找所有属性，就要递归父类
        exeClass(showParameter, params, clazzs);
    }

    /**
     * Sends two client actions: activeVirtualTab on the homepagetabap control of formView with the
     * page and app id, then activeTab on the parent's _submaintab_.
     */
    public static void activeTab(String pageId, IFormView formView) {
        Map<String, String> tabMap = new HashMap<>();
        tabMap.put("pageId", pageId);
        tabMap.put("appId", formView.getFormShowParameter().getAppId());
        String method = "activeVirtualTab";
        List<Map<String, String>> argList = new ArrayList<>();
        argList.add(tabMap);
        Map<String, Object> realMap = new HashMap<>();
        realMap.put("args", argList);
        realMap.put("methodname", method);
        realMap.put("key", "homepagetabap");
        ((IClientViewProxy)formView.getService(IClientViewProxy.class)).addAction("InvokeControlMethod", realMap);
        // The parent is looked up again in the session by page id, so its actions can be pushed
        // from formView.
        IFormView parentFormView = SessionManager.getCurrent().getView(formView.getParentView().getPageId());
        method = "activeTab";
        List<String> styleList = new ArrayList<>();
        styleList.add(pageId);
        Map<String, Object> lastMap = new HashMap<>();
        lastMap.put("args", styleList);
        lastMap.put("methodname", method);
        lastMap.put("key", "_submaintab_");
        ((IClientViewProxy)parentFormView.getService(IClientViewProxy.class)).addAction("InvokeControlMethod", lastMap);
        formView.sendFormAction(parentFormView);
    }

}
