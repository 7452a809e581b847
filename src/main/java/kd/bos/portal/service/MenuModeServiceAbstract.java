/*
 * Opens a portal application, or one of its menus, for the current user. openApp builds an
 * OpenPageContext from the request map and runs the app/menu permission check and the list filter
 * scheme check. It then queues the app's activity message and hands control to the subclass's
 * openAppMenuProcess, which can use the protected helpers showAppWithOpenType and doOpenMenu. Page
 * ids are the app number, or the menu id (plus "@" and a filter scheme id), followed by the main
 * page id, so a page that is already open is found and reactivated instead of opened again. A
 * license gray notice shown when an app opens is recorded in the main view's page cache, so its
 * menus skip the same check.
 */
package kd.bos.portal.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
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
import kd.bos.portal.service.bo.OpenPageContext;
import kd.bos.portal.util.CollectAppAndMenuUtil;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalMessageUtils;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply four things: the target key for tab pages, the way a built menu parameter is
 * shown, the work done after the checks pass, and a limit on how many pages may be open. All page
 * building and permission logic here is shared.
 */
public abstract class MenuModeServiceAbstract {
    private static Log logger = LogFactory.getLog(MenuModeServiceAbstract.class);
    private static final String TABAP = "tabap";
    private static final String FILTER_SCHEME_ID = "filterSchemeId";
    private static final String APPNAME = "appname";
    private static final String APPMAINNUMBER = "appmainnumber";
    private static final String APPIMAGEURL = "appImageUrl";
    private static final String FORMNUMBER = "formnumber";
    private static final String PARAMETER = "parameter";
    private static final String WFTASK = "wftask";
    private static final String PARAMETERTYPE = "parametertype";
    private static final String APPID = "appid";
    /**
     * Date pattern used only for the timestamp written into the debug log lines.
     */
    private static final String YYY_MM_DD_HH_MM_SS = "yyy-MM-dd hh:mm:ss";
    private static final String TIME = "---time:";
    private static final String MESSAGE_ID = "messageId";
    private static final String TAB_TYPE = "tabType";
    private static final String OPEN_PAGE = "openPage";
    private static final String BILL_FORM_ID = "billFormId";
    /**
     * Separator placed between the menu id and the filter scheme id when building a menu page id,
     * so the same menu opened with two schemes gets two pages.
     */
    private static final String SPLIT_STR = "@";
    /**
     * Compared with AppInfo.getOpenType to open an app in a new window. showFormParameter also
     * compares it with the "isModal" parameter, where "1" gives a modal page without a title.
     */
    private static final String NEW_WINDOW = "1";
    /**
     * AppInfo open type that opens the app's form as a modal dialog; any other value opens a tab.
     */
    private static final String MODAL = "2";
    private static final String CUSTOMPARAMETERS = "customparameters";
    /**
     * Key in the main view's page cache that holds a running count of app tabs. doOpenApp
     * increments it after each new app page opens.
     */
    protected static final String HOMEPAGE_TABAP_COUNT = "homepage_tabap_count";
    protected static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * One pool shared by all instances, used only by traceMenu so that menu tracing runs off the
     * request thread.
     */
    private static ThreadPool pool = ThreadPools.newCachedThreadPool("trace_user_menu_1", 0, 3);

    /**
     * Target key given to tab pages opened from menus, both for link menus and for parameters
     * built by showFormParameter.
     */
    protected abstract String getShowFormTargetKey();

    /**
     * Receives a fully built parameter that already has its page id and app id set. Called from
     * openMenuPage and openUrlWhenTypeIsUrl.
     */
    protected abstract void showMenuPage(OpenPageContext openPageContext, FormShowParameter showParameter);

    /**
     * Called by openApp only after both checks pass and the activity message is queued. Any
     * exception it throws is caught and reported by openApp.
     */
    protected abstract void openAppMenuProcess(OpenPageContext openPageContext);

    /**
     * Returning false stops the open with nothing shown. isOpenApp is true when called from
     * doOpenApp and false when called from doOpenMenu.
     */
    protected abstract boolean limitOpenPageNumber(OpenPageContext openPageContext, boolean isOpenApp);

    /**
     * Entry point for an app or menu click. Each check shows its own message before returning
     * false, so a failed check simply ends the call here. Once the subclass process completes, the
     * menu id (possibly null) is stored as the app's current menu.
     */
    public void openApp(String appId, String menuId, Map<String, Object> map, IFormView myappView, String selfAppName) {
        try {
            // The context wraps the request map and the clicked view; the helpers read the app,
            // menu, form number and main view from it.
            OpenPageContext openPageContext = new OpenPageContext(appId, menuId, map, myappView, selfAppName);
            boolean result = checkPermission(openPageContext);
            if (!result) {
                return;
            }
            result = checkListFilterSchemePerm(openPageContext);
            if (!result) {
                return;
            }
            // The message is queued before the page opens. It is skipped when the current view
            // carries showMessage "false".
            showAppFeatureMsg(openPageContext);
            openAppMenuProcess(openPageContext);
            AppInfo app = openPageContext.getAppInfo();
            // Reached only when openAppMenuProcess throws nothing, so a failed or expired open
            // does not change the recorded current menu.
            MyCurrentAppUtil.putMyCurrentUseAppMenu(app.getId(), menuId);

        } catch (Exception e) {
            String message = e.getMessage();
            // This string is the code given to the exception thrown by checkLicenseGray for an
            // expired notice. That notice has already been shown, so the exception is only logged
            // and no error toast is added.
            if ("LicenseGrayNotice EXPIRED".equals(message)) {
                logger.info(message);
            } else {
                logger.info("openApp error", e);
                myappView.showErrorNotification(
                    String.format(ResManager.loadKDString("目标页面异常，请检查页面插件或服务，详细错误：%s", "MenuModeServiceAbstract_0", BOS_PORTAL_PLUGIN), e.getMessage()));
            }
        }
    }



    /**
     * Turns the PermResult into a boolean. On denial the user normally sees the result's message.
     */
    private boolean checkPermission(OpenPageContext openPageContext) {
        Long userId = RequestContext.get().getCurrUserId();
        PermResult permResult = checkAppMenuPermission(openPageContext);
        Map<String, Object> map = openPageContext.getParameter();
        if (!permResult.isOk()) {

            // When the open came from the user's fixed app list, a denial deletes that user's
            // fixed-app record for this app number instead of showing a message. A pinned app the
            // user can no longer open therefore disappears from the list.
            if (map.containsKey("openUserFixedApp")) {
                DeleteServiceHelper.delete("bos_portal_userfixedapp",
                    new QFilter[] {new QFilter("user", "=", userId), new QFilter("bizapp", "=", openPageContext.getAppNumber())});
            } else {
                openPageContext.getCurrentView().showMessage(permResult.getMsg());
            }
            return false;
        }

        return true;
    }

    /**
     * Checks run in this order: disabled app, the all-user app shortcut, the user's business app
     * permission, and then form permission for the menu. The first failure is returned.
     */
    private PermResult checkAppMenuPermission(OpenPageContext openPageContext) {
        AppInfo app = openPageContext.getAppInfo();
        Map<String, Object> map = openPageContext.getParameter();
        String menuId = openPageContext.getMenuId();
        String appNumber = openPageContext.getAppNumber();


        Long userId = RequestContext.get().getCurrUserId();
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        // A disabled app fails for everyone, administrators included, before any other check.
        boolean isDisableApp = checkIsDisableApp(app.getId());
        if (isDisableApp) {
            return PermResult.fail(
                ResManager.loadKDString("应用已禁用，无权访问。", "OpenPageUtils_12", BOS_PORTAL_PLUGIN));
        }
        String formNumber = (String) map.get(FORMNUMBER);
        boolean isAllUserApp = app.isAllUserApp();
        // All-user apps skip the per-user app check unless the app is listed in the entity map
        // with this exact form number. Example: if app A maps to [f1], opening f2 returns ok here,
        // while opening f1 falls through to the full checks below.
        if (isAllUserApp) {
            // The to-do app always opens for all users and skips even the admin and blacklist
            // checks.
            if (appNumber.equals("wftask")) {// 特殊处理待办打开权限
                return PermResult.ok();
            }
            // An administrator is refused business apps unless OpenPageUtils allows admin business
            // operations.
            if (isSuperAdmin && !OpenPageUtils.isAllowAdminBizOperate()) {
                return PermResult.fail(
                    ResManager.loadKDString("管理员不允许做业务操作。", "ADMIN_CANNOT_DOBUSI", BOS_PORTAL_PLUGIN));
            }
            // 只判断应用黑名单
            Set<String> appBlackSet = PermissionServiceHelper.getAppBlackSet(RequestContext.get().getCurrUserId());
            if (appBlackSet.contains(app.getId())) {
                return PermResult.fail(ResManager.loadKDString("当前应用存在于全员应用黑名单中。", "CURAPP_IS_ALLUSERAPPBLACK", BOS_PORTAL_PLUGIN));
            }
            Map<String, List<String>> checkPermAllUserAppEntMap = PermissionServiceHelper.getCheckPermAllUserAppEntMap();
            List<String> entNums = checkPermAllUserAppEntMap.get(app.getId());
            // No entity list for the app means nothing in it needs a per-form check.
            if (entNums == null) {
                return PermResult.ok();
            } else {
                if (!entNums.contains(formNumber)) {
                    return PermResult.ok();
                }
            }
        }

        // Per-user app permission; a failure here ends the check whether or not a menu was given.
        PermResult permResult = PermissionServiceHelper.checkUserBizApp(new CheckUserBizAppReq(userId, app.getId()));
        if (!permResult.isOk()) {
            return permResult;
        }

        // Form permission is checked only when a menu id is given. Without one, the app-level
        // result from the line above is returned.
        if (StringUtils.isNotBlank(menuId)) {
            boolean isNotSpecialMenu = true;
            AppMenuInfo menu = null;
            // A lookup failure is only logged and leaves menu null. The form number alone can
            // still drive the check.
            try {
                menu = AppMetadataCache.getAppMenuInfo(appNumber, menuId);
            } catch (Exception e) {
                logger.info("getAppMenuInfo error", e);
            }
            IFormView view = (IFormView) map.get("view");
            // With no view in the map, or with neither menu metadata nor a form number, the
            // app-level result stands.
            if (view == null || (menu == null && formNumber == null)) {
                logger.info("checkAppMenuPermission end..., permResult:{}", permResult);
                return permResult;
            }
            // Link menus open a URL rather than a form, so no form permission applies.
            if (menu != null && "link".equals(menu.getMenuType())) {
                return PermResult.ok();
            }
            // 排序号为-1的菜单为特殊菜单，不做单据权限校验
            if (menu != null && menu.getSeq().shortValue() == -1) {
                // A menu with sequence -1 skips the form permission check and keeps the app-level
                // result.
                isNotSpecialMenu = false;
            }
            if (isNotSpecialMenu) {
                if (formNumber != null) {
                    String parameterType = "";
                    if (map.get(PARAMETERTYPE) != null) {
                        parameterType = (String) map.get(PARAMETERTYPE);
                    }
                    String permItem = map.get("permItem") == null ? null : map.get("permItem").toString();
                    boolean isOnlyCheckView = false;
                    String formId = view.getFormShowParameter().getFormId();
                    // Opening from either statistic card form uses the view-type permission item,
                    // whatever parameter type or permItem was sent.
                    if ("bos_card_numstatisticcard".equals(formId) || "bos_card_sumstatisticcard".equals(formId)) {
                        isOnlyCheckView = true;
                    }
                    if (isOnlyCheckView) {
                        permResult = PermissionServiceHelper
                            .checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber, "47150e89000000ac"));
                    } else {
                        // Without an explicit permItem, the item is chosen by parameter type. Bill
                        // and base parameters use one item; list, report, form and any unknown
                        // type use the other.
                        if (StringUtils.isBlank(permItem)) {
                            if ("ListShowParameter".equalsIgnoreCase(parameterType)
                                || "ReportShowParameter".equalsIgnoreCase(parameterType)
                                || "FormShowParameter".equalsIgnoreCase(parameterType)) {
                                permResult = PermissionServiceHelper
                                    .checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber, "47150e89000000ac"));
                            } else if ("BillShowParameter".equalsIgnoreCase(parameterType)
                                || "BaseShowParameter".equalsIgnoreCase(parameterType)) {
                                permResult = PermissionServiceHelper
                                    .checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber, "47156aff000000ac"));
                            } else {
                                permResult = PermissionServiceHelper
                                    .checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber, "47150e89000000ac"));
                            }
                        } else {
                            // An explicit permItem from the request replaces the type-based
                            // choice.
                            permResult =
                                PermissionServiceHelper.checkPermission(new CheckPermissionReq(userId, null, app.getId(), formNumber, permItem));
                        }
                    }
                } else {
                    // A non-special menu with no form number fails with a tip that the menu is
                    // bound to no form.
                    String openPageUtils_6 = ResManager.loadKDString("当前菜单未绑定单据，请前往“开发平台”重新配置。", "OpenPageUtils_6", BOS_PORTAL_PLUGIN);
                    view.showTipNotification(openPageUtils_6);
                    permResult= PermResult.fail(openPageUtils_6);
                }
            }
        }
        logger.info("checkAppMenuPermission end..., permResult:{}", permResult);
        return permResult;
    }

    /**
     * Returns true when the request has no "parameter" JSON or the JSON names no filter scheme. A
     * named scheme must still exist and the user must be allowed to see it.
     */
    private boolean checkListFilterSchemePerm(OpenPageContext openPageContext) {
        Map<String, Object> map = openPageContext.getParameter();
        IFormView currentView = openPageContext.getCurrentView();
        Object para = map.get(PARAMETER);
        if (para != null) {
            // The parameter arrives as a JSON string. A parse result of null is treated as having
            // no scheme.
            Map<String, Object> parameter = SerializationUtils.fromJsonString(para.toString(), Map.class);
            String filterSchemeId = null;

            if (parameter != null) {
                filterSchemeId = (String) parameter.get(FILTER_SCHEME_ID);
            }
            if (StringUtils.isNotEmpty(filterSchemeId)) {
                if (!CardUtils.isHaveSchemeRecord(filterSchemeId)) {
                    currentView.showMessage(ResManager.loadKDString("当前方案已经被删除。", "OpenPageUtils_4", BOS_PORTAL_PLUGIN));
                    return false;
                }
                // 判断是否有查看视图方案权限
                if (!OpenPageUtils.isHaveSchemeAuth(filterSchemeId, RequestContext.get().getCurrUserId())) {
                    currentView.showMessage(ResManager.loadKDString("无当前方案权限。", "OpenPageUtils_5", BOS_PORTAL_PLUGIN));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The message is sent asynchronously and keyed by the main page id, so it appears on the
     * portal main page rather than on the clicked view.
     */
    private void showAppFeatureMsg(OpenPageContext openPageContext) {
        IFormView mainPageView = openPageContext.getMainView();
        String appNumber = openPageContext.getAppNumber();
        IFormView currentView = openPageContext.getCurrentView();
        String showMessage = (String) currentView.getFormShowParameter().getCustomParam("showMessage");
        if (!"false".equals(showMessage)) {
            String mainPageId = mainPageView.getPageId();
            PortalMessageUtils.showActivityMessageAsync(mainPageId, appNumber);
        }
    }

    /**
     * Runs the license gray check unless the app came from the fixed app list, then opens the app
     * in a new window, a modal or a tab, according to the app's open type.
     */
    protected void showAppWithOpenType(OpenPageContext openPageContext) {
        Map<String, Object> parameter = openPageContext.getParameter();
        Object isFixedApp = parameter.get("openUserFixedApp");
        // 许可灰度提示，提示过的应用在打开菜单时不再重复判断
        if (!"true".equals(isFixedApp)) {
            AppInfo appInfo = openPageContext.getAppInfo();
            boolean result = checkLicenseGray(openPageContext.getCurrentView(), appInfo.getHomeNum(), appInfo.getNumber(), appInfo.getCloudNum());
            // false means an unexpired notice was just shown. The flag is stored per app number in
            // the main page cache so doOpenMenu does not show it again. An expired notice throws
            // instead and never reaches this line.
            if (!result) {
                openPageContext.getMainView().getPageCache()
                    .put("Portal_LicenseGrayNotice_" + openPageContext.getAppNumber(), "true");
            }
        }
        AppInfo app = openPageContext.getAppInfo();
        String openType = app.getOpenType();

        // "1" opens a new window, "2" opens a modal, and any other value opens or reactivates a
        // tab on the main page.
        switch (openType) {
            case NEW_WINDOW:
                // 新窗口打开
                showFormWithNewWindow(openPageContext);
                break;
            case MODAL:
                // 模态窗口打开
                showFormWithModal(openPageContext);
                break;
            default:
                // 标签页打开
                doOpenApp(openPageContext);
        }
    }

    /**
     * Returns true when no form number is given, or when the notice type is neither UNEXPIRED nor
     * EXPIRED. Otherwise it shows the notice text (if any) on the main view, then returns false
     * for UNEXPIRED or throws for EXPIRED.
     */
    private boolean checkLicenseGray(IFormView view, String formNum, String appNum, String cloudNum) {
        if (StringUtils.isBlank(formNum)) {
            return true;
        }
        IFormView mainView = view.getMainView();
        LicenseGrayNotice notice =
            LicenseGrayServiceHelper.getExpiringGrayFeatureNotice(RequestContext.get().getCurrUserId(), formNum, appNum, cloudNum);
        LicenseGrayNotice.NoticeType noticeType = notice.getNoticeType();
        if (noticeType == LicenseGrayNotice.NoticeType.UNEXPIRED || noticeType == LicenseGrayNotice.NoticeType.EXPIRED) {
            String message = notice.getNoticeMessage();
            if (StringUtils.isNotBlank(message)) {
                mainView.showForm(PortalMessageUtils.createFormShowParameter(notice.getTitle(), message));
                // The dialog was queued on the main view, so its actions are pushed out through
                // the view that handled the click.
                view.sendFormAction(mainView);
            }
            if (noticeType == LicenseGrayNotice.NoticeType.EXPIRED) {
                // The exception aborts the whole open. openApp recognises its code and only logs
                // it.
                throw new KDException(new ErrorCode("LicenseGrayNotice EXPIRED", "LicenseGrayNotice EXPIRED"));
            }
            return false;
        }
        return true;
    }

    private void showFormWithNewWindow(OpenPageContext openPageContext) {
        String appNumber = openPageContext.getAppNumber();
        IFormView currentView = openPageContext.getCurrentView();
        String formNumber = openPageContext.getFormNumber();
        // The two development apps open through a URL with the form id. Every other app gets a
        // FormShowParameter shown as a new window.
        if (!"devportal".equals(appNumber) && !"devnew".equals(appNumber)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(formNumber);
            fsp.setAppId(openPageContext.getAppNumber());
            fsp.getOpenStyle().setShowType(ShowType.NewWindow);
            currentView.showForm(fsp);
        } else {
            currentView.openUrl("?formId=" + formNumber);
        }
    }

    /**
     * Shows the context's form number as a modal over the current view, with the app number as its
     * app id.
     */
    private void showFormWithModal(OpenPageContext openPageContext) {
        IFormView currentView = openPageContext.getCurrentView();
        String formNumber = openPageContext.getFormNumber();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setAppId(openPageContext.getAppNumber());
        fsp.setFormId(formNumber);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        currentView.showForm(fsp);
    }

    /**
     * Handles three cases in turn: the app already has a tab on the main page, the app page exists
     * under its computed page id, or a new app page must be opened. Only the last case is limited
     * and counted.
     */
    private void doOpenApp(OpenPageContext openPageContext) {
        IFormView mainPageView = openPageContext.getMainView();
        IFormView currentView = openPageContext.getCurrentView();
        String appNumber = openPageContext.getAppNumber();
        String mainPageId = mainPageView.getPageId();
        Map<String, Object> map = openPageContext.getParameter();
        // 应用标签已存在时直接激活
        Tab tab = mainPageView.getControl(TABAP);
        // Tab item keys are app numbers. A match activates that tab and sends the change to the
        // client.
        for (Control ctrl : tab.getItems()) {
            if (ctrl.getKey().equals(appNumber)) {
                tab.activeTab(appNumber);
                currentView.sendFormAction(mainPageView);
                return;
            }
        }

        // 应用页面打开过就激活，否则校验标签数量后打开
        String appPageId = appNumber + mainPageId;
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
        if (appPageView != null) {
            activatePage(appPageId, currentView, map);
        } else {
            // The subclass may refuse a new app page, for example when too many are open. Nothing
            // is shown here in that case.
            if (!limitOpenPageNumber(openPageContext, true)) {
                return;
            }
            openAppPage(appNumber, map);
            // 查看是否有需要打开的菜单（要打开的新窗口）
            Object newWindowPageId = map.get("newWindosPageId");
            if (newWindowPageId != null) {
                appPageView = mainPageView.getViewNoPlugin(appPageId);
                if (appPageView != null) {
                    IFormView formView = SessionManager.getCurrent().getView(newWindowPageId.toString());
                    if (formView != null) {
                        // 新窗口跟随应用打开时一起得到发送。
                        FormShowParameter formShowParameter = formView.getFormShowParameter();
                        // The view is reparented under the new app page. The 16 random digits give
                        // the reshown page a new id, distinct from the one the session already
                        // holds.
                        formShowParameter.setRootPageId(mainPageId);
                        formShowParameter.setParentPageId(appPageId);
                        formShowParameter.setPageId(formShowParameter.getPageId() + kd.bos.util.StringUtils.randomNumber(16));
                        appPageView.showForm(formShowParameter);
                        currentView.sendFormAction(appPageView);
                    }
                }
            }
            // The page is looked up again so the count grows only if openAppPage actually created
            // it. openAppPage does nothing when name, main number or view is missing from the map.
            appPageView = mainPageView.getViewNoPlugin(appPageId);
            if (appPageView != null) {
                // count累加
                IPageCache homepagePageCache = mainPageView.getService(IPageCache.class);
                String homepageTabapCount = homepagePageCache.get(HOMEPAGE_TABAP_COUNT);
                // An absent counter starts at 3. The first app opened stores "4", and a stored "4"
                // becomes "5".
                int count = homepageTabapCount == null ? 3 : Integer.parseInt(homepageTabapCount);
                homepagePageCache.put(HOMEPAGE_TABAP_COUNT, ++count + "");
            }
        }
    }

    /**
     * Runs the license gray check unless the app open already showed a notice. It then reactivates
     * the menu's existing page or, if the subclass allows, opens a new one. An expired notice
     * throws here as well.
     */
    protected void doOpenMenu(OpenPageContext openPageContext) {
        Map<String, Object> map = openPageContext.getParameter();
        String data = openPageContext.getMainView().getPageCache().get("Portal_LicenseGrayNotice_" + openPageContext.getAppNumber());
        if (!"true".equals(data)) {
            AppInfo appInfo = openPageContext.getAppInfo();
            checkLicenseGray(openPageContext.getCurrentView(), (String) map.get("formnumber"), appInfo.getNumber(), appInfo.getCloudNum());
        }
        String menuId = openPageContext.getMenuId();
        boolean isAppHome = openPageContext.isAppHome();
        // Nothing more to open when no menu was clicked or when the click targets the app home.
        if (menuId == null || isAppHome) {
            return;
        }
        String markId = menuId;
        Object parameterStr = map.get(PARAMETER);
        if (parameterStr != null) {
            Map<String, Object> parameter = SerializationUtils.fromJsonString(parameterStr.toString(), Map.class);
            String filterSchemeId = null;
            if (parameter != null) {
                filterSchemeId = (String) parameter.get(FILTER_SCHEME_ID);
            }
            if (StringUtils.isNotEmpty(filterSchemeId)) {
                // Example: menu "m1" with filter scheme "s9" gives mark "m1@s9". Together with
                // main page "root1" this becomes page id "m1@s9root1", the same id openMenuPage
                // assigns.
                markId = menuId + SPLIT_STR + filterSchemeId;
            }
        }
        IFormView mainView = openPageContext.getMainView();
        String mainPageId = mainView.getPageId();
        String menuPageId = markId + mainPageId;
        // The lookup uses the view without plugins, so an existing page is only reactivated and is
        // not rebuilt.
        if (mainView.getViewNoPlugin(menuPageId) != null) {
            activatePage(menuPageId, openPageContext.getCurrentView(), map);
        } else {
            if (!limitOpenPageNumber(openPageContext, false)) {
                return;
            }
            openMenuPage(openPageContext);
        }
    }

    /**
     * 激活页面。
     *
     * @param pageID
     *            页面ID。
     * @param view
     *            页面视图。
     * @param map
     *            参数。
     */
    private void activatePage(String pageID, IFormView view, Map<String, Object> map) {
        List<String> yzjAppList = YzjAppEnum.getAllBosAppNum();
        Object yzjAppIdObj = map.get("yzjAppId");
        String zyjAppId = "";
        if (!ObjectUtils.isEmpty(yzjAppIdObj)) {
            zyjAppId = (String) yzjAppIdObj;
        }
        // The text before the first "root" in the page id. It is used only in the debug log line.
        String menuId = pageID.split("root")[0];
        IFormView childView = view.getViewNoPlugin(pageID);
        // To-do pages and pages of apps listed by YzjAppEnum are fetched with plugins, because
        // they are refreshed after activation.
        if (childView != null && WFTASK.equals(childView.getFormShowParameter().getAppId())) {
            childView = view.getView(pageID);
        }
        if (yzjAppList.contains(zyjAppId)) {
            childView = view.getView(pageID);// 云之家应用下的菜单使用带插件的视图。
        }
        if (childView != null) {
            // Only a page other than the calling view is updated and activated.
            if (!view.getPageId().equalsIgnoreCase(childView.getPageId())) {// 【工作台，消息中心】自定义参数变化的问题
                Map<String, Object> customparameters = (HashMap<String, Object>) map.get(CUSTOMPARAMETERS);
                // All four keys are cleared first and then refilled from the new request, so a key
                // missing from this click does not keep the value from an earlier open.
                childView.getFormShowParameter().getCustomParams().remove(MESSAGE_ID);
                childView.getFormShowParameter().getCustomParams().remove(TAB_TYPE);
                childView.getFormShowParameter().getCustomParams().remove(OPEN_PAGE);
                childView.getFormShowParameter().getCustomParams().remove(BILL_FORM_ID);
                if (customparameters != null) {
                    if (customparameters.get(MESSAGE_ID) != null) {
                        childView.getFormShowParameter().setCustomParam(MESSAGE_ID, customparameters.get(MESSAGE_ID));
                    }
                    if (customparameters.get(TAB_TYPE) != null) {
                        childView.getFormShowParameter().setCustomParam(TAB_TYPE, customparameters.get(TAB_TYPE));

                    }
                    if (customparameters.get(OPEN_PAGE) != null) {
                        childView.getFormShowParameter().setCustomParam(OPEN_PAGE, customparameters.get(OPEN_PAGE));
                    }
                    if (customparameters.get(BILL_FORM_ID) != null) {
                        childView.getFormShowParameter().setCustomParam(BILL_FORM_ID, customparameters.get(BILL_FORM_ID));
                    }
                }
                // Permission was already checked in openApp, so the reactivated page is marked as
                // allowed.
                childView.getFormShowParameter().setHasRight(true);
                childView.activate();
                newPortalSelectAppTab(childView);// 新平台工作台。
                if (WFTASK.equals(childView.getFormShowParameter().getAppId())) {
                    // 待办应用激活后刷新视图
                    childView.updateView();
                }
                if (yzjAppList.contains(zyjAppId)) {
                    childView.updateView();
                }
                // Pushes the activated page's actions to the client through the calling view.
                view.sendFormAction(childView);
                String userId = RequestContext.get().getUserId();
                String time = new SimpleDateFormat(YYY_MM_DD_HH_MM_SS).format(new Date(System.currentTimeMillis()));
                String debugInfo = "the ending of click APP debug info is: " + "---userID:" + userId + TIME + time + "---menuId Or appId:"
                    + menuId + "---PageID" + pageID;
                logger.debug(debugInfo);
            }
        } else {
            // A page id with no view in the session is reported as a timeout asking the user to
            // log in again.
            view.showTipNotification(ResManager.loadKDString("系统已超时，请刷新重新登录。", "OpenPageUtils_10", BOS_PORTAL_PLUGIN));
        }
    }

    /**
     * 打开应用页面。
     *
     * @param appID
     *            应用ID。
     * @param map
     *            参数。
     */
    private void openAppPage(String appID, Map<String, Object> map) {
        // All three entries are required. Otherwise only an info line is logged and no page opens,
        // which leaves the HOMEPAGE_TABAP_COUNT counter unchanged in doOpenApp.
        if (map.get(APPNAME) != null && map.get(APPMAINNUMBER) != null && map.get("view") != null) {
            IFormView view = (IFormView) map.get("view");
            IFormView mainPageView = getMainPageView(view);

            String mainPageID = mainPageView.getPageId();

            String appName = map.get(APPNAME).toString();
            String appMainNumber = map.get(APPMAINNUMBER).toString();
            Map<String, Object> customMap = new HashMap<>();
            customMap.put(APPID, appID);
            customMap.put(APPNAME, appName);
            Object imageUrl = map.get(APPIMAGEURL);
            if (imageUrl != null) {
                // The image url is normalised by getAppImgUrl before it goes into the custom
                // parameters.
                customMap.put(APPIMAGEURL, getAppImgUrl(imageUrl.toString()));
            }
            Map<String, Object> params = (Map<String, Object>) map.get(CUSTOMPARAMETERS);
            if (params != null) {
                // Request custom parameters are added last, so they override appid, appname or
                // appImageUrl entries with the same keys.
                customMap.putAll(params);
            }
            // Must equal the id doOpenApp looks up, otherwise an open app would not be found and
            // would be opened twice.
            String appPageID = appID + mainPageID;
            FormShowParameter para = new FormShowParameter();
            // 设置应用id
            para.setAppId(appID);
            // set 应用名称
            para.setCustomParams(customMap);
            // 设置标签名称
            para.getOpenStyle().setTargetKey(TABAP);
            // 设置页面类型
            para.getOpenStyle().setShowType(ShowType.NewTabPage);
            // set form number
            para.setFormId(appMainNumber);
            // set 页面名称
            para.setCaption(appName);
            // 设置页面id
            para.setPageId(appPageID);
            // 设置有权限打开页面。
            para.setHasRight(true);
            // 设置超时值，以秒为单位。
            para.setInvokeTimeout(300);
            // Only the string "true" keeps focus on the current tab; a Boolean true in the map
            // does not match.
            if ("true".equals(map.get("noSwitchFocus"))) {
                para.getOpenStyle().setNoSwitchFocus(true);
            }
            // 品牌升级场景，打开应用不再隐藏首页tab;
            setBrandUpApp(view);
            // 打开目标弹出表单。
            if (mainPageView.getPageId().equals(view.getPageId())) {
                // 使用传入的视图激活页面
                view.showForm(para);
            } else {
                // 激活页面
                mainPageView.showForm(para);
                // 正常激活页面。
                view.sendFormAction(mainPageView);
            }
            String userId = RequestContext.get().getUserId();
            String time = new SimpleDateFormat(YYY_MM_DD_HH_MM_SS).format(new Date(System.currentTimeMillis()));
            String debugInfo = "the ending of click APP debug info is: "
                + "---userID:" + userId + TIME + time
                + "---appID:" + appID + "---appName:" + appName + "---appPageID:" + appPageID;
            logger.debug(debugInfo);
        } else {
            logger.info("OpenPageUtils----openAppPage----appmainnumber or view in map is null [105]");
        }
    }

    /**
     * 打开菜单页面。
     *
     * @param openPageContext
     *            打开页面的上下文。
     */
    private void openMenuPage(OpenPageContext openPageContext) {
        Map<String, Object> map = openPageContext.getParameter();
        String appNumber = openPageContext.getAppNumber();
        String menuId = openPageContext.getMenuId();
        IFormView mainPageView = openPageContext.getMainView();
        IFormView view = (IFormView) map.get("view");
        if (view == null) {
            logger.info("OpenPageUtils----openMenuPage----view in map is error [143]");
            return;
        }
        AppMenuInfo appMenuInfo = openPageContext.getAppMenuInfo();
        // Link menus are shown as an embedded URL page and skip the form building below.
        if (Objects.nonNull(appMenuInfo) && "link".equals(appMenuInfo.getMenuType())) {
            openUrlWhenTypeIsUrl(openPageContext);
            return;
        }
        Map<String, Object> parameter = new HashMap<>();
        Object parameterStr = map.get(PARAMETER);
        if (parameterStr != null) {
            // A null parse result is allowed; showFormParameter and the scheme lookup both handle
            // a null map.
            parameter = SerializationUtils.fromJsonString(parameterStr.toString(), Map.class);
        }

        String filterSchemeId = null;
        if (parameter != null) {
            filterSchemeId = (String) parameter.get(FILTER_SCHEME_ID);
        }
        String markId;
        if (StringUtils.isNotEmpty(filterSchemeId)) {
            markId = menuId + SPLIT_STR + filterSchemeId;
        } else {
            markId = menuId;
        }
        String menuPageId = markId + mainPageView.getPageId();
        // If the id is already taken, "_" plus 16 random digits is appended so a second copy of
        // the page opens instead of clashing with the first.
        boolean existView = mainPageView.existView(menuPageId);
        if (existView) {
            menuPageId = menuPageId + "_" + kd.bos.login.utils.StringUtils.randomNumber(16);
        }

        // The form number is required. Without it nothing is shown and nothing is traced.
        if (map.get(FORMNUMBER) == null) {
            logger.info("OpenPageUtils----openMenuPage----form number is null [144]");
            return;
        }
        String formNumber = map.get(FORMNUMBER).toString();
        String parameterType = "";
        Object objParamType = map.get(PARAMETERTYPE);
        // A missing parameter type is treated as a plain form parameter.
        if (objParamType == null) {
            parameterType = "FormShowParameter";
        } else {
            parameterType = objParamType.toString();
        }
        FormShowParameter fsp = showFormParameter(formNumber, parameterType, parameter, map);
        fsp.setHasRight(true);
        fsp.setAppId(appNumber);
        // Request custom parameters are applied after showFormParameter, so they take effect over
        // what that method set from the JSON parameter.
        Map<String, Object> params = (Map<String, Object>) map.get(CUSTOMPARAMETERS);
        if (params != null) {
            fsp.setCustomParams(params);
        }
        Map<String, Object> customMap = fsp.getCustomParams();
        if (customMap == null) {
            customMap = new HashMap<>();
        }

        Boolean isAIVoiceRequest = (Boolean) customMap.get("isAIVoiceRequest");
        // An AI voice request opens the page full screen through the open style's custom
        // parameters, and any existing entries in that map are kept.
        if (isAIVoiceRequest != null && isAIVoiceRequest) {// AI语音请求时全屏显示
            Map<String, String> openStyleCustParam = fsp.getOpenStyle().getCustParam() != null ? fsp.getOpenStyle().getCustParam() : new HashMap<>();
            openStyleCustParam.put("isFullScreen", "true");// 是否全屏显示
            fsp.getOpenStyle().setCustParam(openStyleCustParam);
        }

        // 打开方式"Modal"表示以模态框样式打开
        if (Objects.nonNull(appMenuInfo) && "Modal".equals(appMenuInfo.getOpenType())) {
            fsp.getOpenStyle().setShowType(ShowType.Modal);
        }
        // appid is always present in the custom parameters, whatever the request supplied.
        customMap.put(APPID, appNumber);
        fsp.setCustomParams(customMap);
        fsp.setPageId(menuPageId);

        showMenuPage(openPageContext, fsp);

        // Tracing runs on the shared pool and never delays or fails the open.
        traceMenu(appNumber, menuId, formNumber);

        String userId = RequestContext.get().getUserId();
        String time = new SimpleDateFormat(YYY_MM_DD_HH_MM_SS).format(new Date(System.currentTimeMillis()));
        String debugInfo = "the ending of click MENU debug info is: " + "---userID:" + userId + TIME + time + "---menuID:" + menuId
            + "---menuPageID:" + menuPageId;
        logger.debug(debugInfo);
        // 添加全量类型、菜单id、菜单名称、应用id到扩展参数
        JSONObject menuInfo = new JSONObject();
        menuInfo.put("type", "menu");
        menuInfo.put("id", menuId);
        menuInfo.put("name", map.get("menuname"));
        menuInfo.put("appid", appNumber);
        menuInfo.put("appname", openPageContext.getAppName());
        CollectAppAndMenuUtil menuThread = new CollectAppAndMenuUtil(RequestContext.get(), menuInfo);
        // Runs once with the current request context, after the page has been shown.
        ThreadPools.executeOnceIncludeRequestContext("manageMenuInfo", menuThread);
    }

    /**
     * Shows the menu's link URL inside the "bos_open_url" form as a tab. The page id is the menu
     * id plus the main page id, with no filter scheme part. Returns false with no page when the
     * menu is null or has no URL.
     */
    private boolean openUrlWhenTypeIsUrl(OpenPageContext openPageContext) {
        AppMenuInfo menu = openPageContext.getAppMenuInfo();
        IFormView currentView = openPageContext.getCurrentView();
        if (menu == null) {
            return false;
        }
        String linkUrl = menu.getLinkUrl();
        if (StringUtils.isEmpty(linkUrl)) {
            currentView.showMessage(ResManager.loadKDString("找不到菜单页面，请检查菜单配置。", "OpenPageUtils_14", BOS_PORTAL_PLUGIN));
            return false;
        }
        FormShowParameter fsp = new FormShowParameter();
        IFormView mainPageView = openPageContext.getMainView();
        String pageId = menu.getId() + mainPageView.getPageId();
        fsp.setCaption(menu.getName().getLocaleValue());
        fsp.setPageId(pageId);
        fsp.setCustomParam("linkUrl", linkUrl);
        fsp.setFormId("bos_open_url");
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.getOpenStyle().setTargetKey(this.getShowFormTargetKey());
        showMenuPage(openPageContext, fsp);
        return true;
    }

    private boolean checkIsDisableApp(String appId) {
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        // A null set from the service counts as no app being disabled.
        return disabledAppIds != null && disabledAppIds.contains(appId);
    }

    /**
     * An empty url falls back to the default icon, and one leading "/" is removed. Example:
     * "/img/a.png" becomes "img/a.png", while "/" alone is returned unchanged because its length
     * is 1.
     */
    private String getAppImgUrl(String url) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(url)) {
            return "icons/pc/entrance/default_48_48.png";
        }
        if (url.startsWith("/") && url.length() > 1) {
            url = url.substring(1);
        }
        return url;
    }

    /**
     * 当打开的是品牌升级相关应用时，设置属性
     */
    private void setBrandUpApp(IFormView view) {
        // Changes only the calling view's parameter, and only when its appNumber custom parameter
        // is known to BrandUpEnum.
        if (view != null) {
            String appNumber = (String) view.getFormShowParameter().getCustomParam("appNumber");
            if (kd.bos.util.StringUtils.isNotEmpty(appNumber) && BrandUpEnum.getAppNumbers(appNumber) != null) {
                view.getFormShowParameter().setCustomParam("isHideHomeTab", false);

            }
        }
    }

    /**
     * Only users whose personal setting selects the new portal are affected. For pages outside the
     * to-do app, the "appmiantab" tab is selected in "_submaintab_" when that control exists.
     */
    private void newPortalSelectAppTab(IFormView formView) {
        RequestContext rc = RequestContext.get();
        boolean isNewPortal = NewPortalService.isPersonalSettingNewPortal(rc.getCurrUserId(), rc.getAccountId());
        if (!isNewPortal) {// 非新平台不做处理
            return;
        }
        if (!WFTASK.equals(formView.getFormShowParameter().getAppId())) {// 待办工作台打开工作台，不会修改默认工作台选中状态。
            Tab tab = formView.getControl("_submaintab_");
            if (tab != null) {
                tab.activeTab("appmiantab");
            }
        }
    }

    /**
     * Builds the parameter from the JSON map, copies map values into its fields by reflection, and
     * then picks the show type. isModal decides first, and otherwise the request's openType does.
     * Unlike the steps above, the map itself is changed here, with type, billFormId or formId
     * added.
     */
    private FormShowParameter showFormParameter(String formNumber, String parameterType, Map<String, Object> parameter,
        Map<String, Object> map) {
        FormShowParameter sp;
        // For lists without a billFormId, the form's entity is inspected. A bill entity makes the
        // form number the billFormId, and an "empty" entity id skips the lookup.
        if ("ListShowParameter".equalsIgnoreCase(parameterType) && Objects.nonNull(parameter)) {
            parameter.put("type", "list");
            String billFormId = (String) parameter.get(BILL_FORM_ID);
            if (billFormId == null) {
                String entityId = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
                if (!("empty").equalsIgnoreCase(entityId)) {
                    MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
                    if (dt instanceof BillEntityType) {
                        parameter.put(BILL_FORM_ID, formNumber);
                    }
                }
            }
            sp = FormShowParameter.createFormShowParameter(parameter);
        } else {
            // Non-list parameters get the form number as formId only when the JSON did not name
            // one.
            if (Objects.nonNull(parameter) && (parameter.get("formId") == null)) {
                parameter.put("formId", formNumber);
            }
            sp = FormShowParameter.createFormShowParameter(parameter);
        }
        setParameterValue(sp, parameter);
        // With no JSON parameter the created parameter is returned as is, with no show type or
        // target key set.
        if (Objects.isNull(parameter)) {
            return sp;
        }
        String isModal = (String) parameter.get("isModal");
        if (NEW_WINDOW.equals(isModal)) {
            // 对于打开动态表单的需求，应设定为非标签页打开，因此key为空，设定快速生成表单也为模态打开。
            sp.getOpenStyle().setShowType(ShowType.Modal);
            sp.setShowTitle(false);
        } else if ("0".equals(isModal)) {
            sp.getOpenStyle().setShowType(ShowType.NewTabPage);
            sp.getOpenStyle().setTargetKey(this.getShowFormTargetKey());
        } else {
            Object openType = null;
            if (map != null) {
                openType = map.get("openType");
            }
            String openTypeStr = null;
            if (openType != null) {
                openTypeStr = openType.toString();
            }
            // Without isModal, only an openType of "Modal" in the request map gives a modal;
            // anything else opens a tab.
            if ("Modal".equals(openTypeStr)) {
                sp.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                sp.getOpenStyle().setShowType(ShowType.NewTabPage);
                sp.getOpenStyle().setTargetKey(this.getShowFormTargetKey());
            }
        }
        // The whole parameter map, including the keys added above, also becomes the custom
        // parameters.
        sp.setCustomParams(parameter);
        return sp;
    }

    /**
     * 获取参数设置属性值。
     *
     * @param showParameter
     *            参数。
     * @param params
     *            自定义参数。
     */
    private void setParameterValue(FormShowParameter showParameter, Map<String, Object> params) {
        if (params != null) {
            Class<?> clazz = showParameter.getClass();
            try {
                exeClass(showParameter, params, clazz);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Walks from the runtime class up to Object and fills every non-final declared field whose
     * name matches a map key, ignoring case. Example: key "status" with 1 becomes
     * OperationStatus.forValue(1), and a caption given as a language map becomes its
     * current-language text.
     */
    private void exeClass(FormShowParameter showParameter, Map<String, Object> params, Class<?> clazz)
        throws IllegalArgumentException, IllegalAccessException, IOException {
        if (clazz == Object.class) {// 基类Object不需要遍历。
            return;
        }
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            // Final fields are skipped, so constants are never overwritten.
            if (Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            String paramName = field.getName();
            String type = field.getGenericType().getTypeName();
            // 每个字段只取第一个同名参数
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String pName = entry.getKey();
                // status is stored as an integer code and converted to OperationStatus rather than
                // to a string.
                if (pName.equalsIgnoreCase("status") && paramName.equalsIgnoreCase(pName)) {
                    int paramValue = Integer.parseInt(String.valueOf(entry.getValue()));
                    field.set(showParameter, OperationStatus.forValue(paramValue)); // 序列化时，该参数要特殊处理 。
                    break;
                }
                // listFilterParameter holds a filter string, which is wrapped in a new
                // ListFilterParameter.
                if (pName.equalsIgnoreCase("listFilterParameter") && paramName.equalsIgnoreCase(pName)) {
                    String paramValue = (String) params.get(pName);
                    ListFilterParameter filterParameter = new ListFilterParameter();
                    filterParameter.setQFilter(paramValue);
                    field.set(showParameter, filterParameter);
                    break;
                }
                if (paramName.equalsIgnoreCase(pName)) {
                    String paramValue = "";
                    // Language maps, strings, booleans and numbers are turned into text first. Any
                    // other value leaves "", which makes a numeric parse throw and ends the whole
                    // fill through setParameterValue's catch.
                    if (params.get(pName) instanceof LinkedHashMap) {
                        LinkedHashMap paramLinkedHashMap = (LinkedHashMap)params.get(pName);
                        LocaleString captionName = LocaleString.fromMap(paramLinkedHashMap);
                        //  获取当前语言名称
                        String captionLocalName = captionName.getLocaleValue();
                        paramValue = captionLocalName;
                    } else if (params.get(pName) instanceof String) {
                        paramValue = (String) params.get(pName);
                    } else if (params.get(pName) instanceof Boolean || params.get(pName) instanceof Number) {
                        paramValue = String.valueOf(params.get(pName));
                    }
                    // The field type is matched by the end of its generic type name. Example:
                    // "java.lang.Integer" and "int" both end in a form the int branch accepts.
                    if (type.endsWith("Object")) {
                        field.set(showParameter, paramValue);
                        break;
                    }
                    if (type.endsWith("String")) {
                        field.set(showParameter, paramValue);
                        break;
                    }
                    if (type.endsWith("int") || type.endsWith("Integer")) {
                        field.set(showParameter, Integer.parseInt(paramValue));
                        break;
                    }
                    if (type.endsWith("double") || type.endsWith("Double")) {
                        field.set(showParameter, Double.parseDouble(paramValue));
                        break;
                    }
                    if (type.endsWith("boolean") || type.endsWith("Boolean")) {
                        field.set(showParameter, Boolean.parseBoolean(paramValue));
                        break;
                    }
                    if (type.endsWith("float") || type.endsWith("Float")) {
                        field.set(showParameter, Float.parseFloat(paramValue));
                        break;
                    }
                    if (type.endsWith("short") || type.endsWith("Short")) {
                        field.set(showParameter, Short.parseShort(paramValue));
                        break;
                    }
                    if (type.endsWith("long") || type.endsWith("Long")) {
                        field.set(showParameter, Long.parseLong(paramValue));
                        break;
                    }
                    if (type.endsWith("byte") || type.endsWith("Byte")) {
                        field.set(showParameter, Byte.parseByte(paramValue));
                        break;
                    }
                    // A Map<String, Object> field is parsed from JSON text. Fields of any type not
                    // listed here keep their current value.
                    if (type.endsWith("Map<java.lang.String, java.lang.Object>")) {
                        field.set(showParameter, SerializationUtils.fromJsonString(paramValue, Map.class));
                    }
                    break;
                }
            }
        }
        // Recursion ends when the superclass reaches Object, so fields declared on every
        // FormShowParameter subclass level are covered.
        Class<?> clazzs = clazz.getSuperclass();
        this.exeClass(showParameter, params, clazzs);
    }

    /**
     * Runs on the shared pool with the current request context. Every failure, including a missing
     * app or bean, is caught and logged, so tracing never affects the open.
     */
    private void traceMenu(String appNumber, String menuid, String formNumber) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 功能埋点
                    AppInfo app = AppMetadataCache.getAppInfo(appNumber);

                    // The tracing service is looked up by bean name at each call rather than held
                    // in a field.
                    MenuTraceService menuTraceService =
                        (MenuTraceService)BeanUtils.getBean("kd.bos.ais.core.sync.AisMenuTraceServiceImpl");
                    menuTraceService.traceMenu(app.getCloudId(), appNumber, formNumber, menuid, true, null, null);
                } catch (Exception e) {
                    logger.info("traceMenu error", e);
                }
            }
        }, RequestContext.get());
    }

    /**
     * Uses the view's main view, falling back to the view named by its root page id. If both are
     * missing it throws, and openApp turns that into an error notification.
     */
    private IFormView getMainPageView(IFormView myappView) {
        IFormView mainPageView = myappView.getMainView();
        if (mainPageView == null) {
            logger.info("OpenPageUtils----openApp----mainView is null");
            String rootPageId = myappView.getFormShowParameter().getRootPageId();
            mainPageView = myappView.getView(rootPageId);
            if (mainPageView == null) {
                throw new KDException(new ErrorCode("mainView is null", "mainView is null"));
            }
        }
        return mainPageView;
    }
}
