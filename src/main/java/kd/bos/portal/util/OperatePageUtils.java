/*
 * Finds which app, and which menu in it, shows a given form, and opens or refreshes that form as a
 * tab inside the app's page for assistant commands. The two lookups scan every app's menus in
 * AppMetadataCache and return lists of two-key maps built by formInfo; bizappid is always set, and
 * menuid is null when only the app is known. getFormInfoByName falls back to form titles in
 * bos_formmeta and calls getFormInfoByFormId with withMenu false for each match. openBill builds a
 * page id from the form id and the main view's page id, so calls from one main page reach the same
 * tab; reloadData refreshes a page that is already open.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.api.AICommandParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

import org.apache.commons.lang3.StringUtils;

/**
 * 按表单、表单名称查找所在的应用和菜单，并在应用中打开或刷新页面（智能助手命令使用）
 */
public class OperatePageUtils {

    /**
     * Keys of every entry the lookups return; callers read the app id and the menu id under these
     * names.
     */
    public static final String BIZAPPID = "bizappid";
    public static final String MENUID = "menuid";

    /**
     * 绑定了表单的菜单及其应用；表单没有菜单时给出表单所属应用
     *
     * @param formId 表单编码
     * @return 每项含 bizappid（应用id），有菜单时含 menuid
     */
    public static List<Map<String, Object>> getFormInfoByFormId(String formId) {
        return getFormInfoByFormId(formId, true);
    }

    /**
     * @param formId   表单编码
     * @param withMenu 是否查找绑定该表单的菜单；否则只给出表单所属应用
     */
    public static List<Map<String, Object>> getFormInfoByFormId(String formId, boolean withMenu) {
        List<Map<String, Object>> formInfos = new ArrayList<>();
        if (StringUtils.isBlank(formId)) {
            return formInfos;
        }
        // Holds the first app, in cache iteration order, that has a menu binding the form; it is
        // used only when the form's own app cannot be found.
        String menuAppId = null;
        for (Map.Entry<String, List<AppMenuInfo>> appMenus : AppMetadataCache.getAllAppMenus().entrySet()) {
            for (AppMenuInfo menu : appMenus.getValue()) {
                if (!formId.equals(menu.getFormId())) {
                    continue;
                }
                AppInfo app = AppMetadataCache.getAppInfo(appMenus.getKey());
                if (app == null) {
                    continue;
                }
                // Only the first match is kept, so with withMenu false the loop still runs, just
                // to fill this fallback.
                menuAppId = menuAppId == null ? app.getId() : menuAppId;
                if (withMenu) {
                    formInfos.add(formInfo(app.getId(), menu.getId()));
                }
            }
        }
        // Reached when no menu binds the form or when withMenu is false; the result then holds at
        // most one entry, and its menu id is null.
        if (formInfos.isEmpty()) {
            // 表单所属应用，取不到时用绑定该表单的菜单所在应用
            String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
            appId = StringUtils.isBlank(appId) ? menuAppId : appId;
            if (StringUtils.isNotBlank(appId)) {
                formInfos.add(formInfo(appId, null));
            }
        }
        return formInfos;
    }

    /**
     * 按名称查找：名称相同的菜单；没有时按标题相同的表单查找其所属应用
     */
    public static List<Map<String, Object>> getFormInfoByName(String uiName) {
        List<Map<String, Object>> formInfos = new ArrayList<>();
        if (StringUtils.isBlank(uiName)) {
            return formInfos;
        }
        // The menu name is compared exactly and only in the current locale, so a name typed in
        // another language does not match.
        for (Map.Entry<String, List<AppMenuInfo>> appMenus : AppMetadataCache.getAllAppMenus().entrySet()) {
            for (AppMenuInfo menu : appMenus.getValue()) {
                if (uiName.equals(menu.getName().getLocaleValue())) {
                    AppInfo app = AppMetadataCache.getAppInfo(appMenus.getKey());
                    if (app != null) {
                        formInfos.add(formInfo(app.getId(), menu.getId()));
                    }
                }
            }
        }
        // Runs only when no menu name matched; each form titled uiName adds its owning app, so two
        // forms with the same title can add two entries, possibly for the same app.
        if (formInfos.isEmpty()) {
            for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "number",
                    new QFilter[]{new QFilter("name", "=", uiName)})) {
                formInfos.addAll(getFormInfoByFormId(form.getString("number"), false));
            }
        }
        return formInfos;
    }

    /**
     * HashMap keeps a null value, so the menuid key is present even when the entry names only the
     * app.
     */
    private static Map<String, Object> formInfo(String appId, String menuId) {
        Map<String, Object> formInfo = new HashMap<>(2);
        formInfo.put(BIZAPPID, appId);
        formInfo.put(MENUID, menuId);
        return formInfo;
    }

    /**
     * 已打开的页面按命令参数重新加载并激活
     */
    public static void reloadData(IFormView targetView, IFormView pageView, AICommandParameter params) {
        if (pageView == null) {
            return;
        }
        if (params != null && params.getPara() != null) {
            // The command parameters are copied without the view entry before they are merged into
            // the page's custom params; keys already there are overwritten.
            Map<String, Object> para = new HashMap<>(params.getPara());
            para.remove("view");
            pageView.getFormShowParameter().getCustomParams().putAll(para);
        }
        // The page is updated and activated first and then passed to targetView.sendFormAction,
        // the same step openBill takes after showing a form in an open app page.
        pageView.updateView();
        pageView.activate();
        targetView.sendFormAction(pageView);
    }

    /**
     * 在应用中打开单据：有 pkId 时打开该单据，否则打开单据列表。页面标识为表单编码 + 主页面标识。
     */
    public static void openBill(String appId, String formId, Map<String, Object> params, IFormView targetView) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            return;
        }
        // Falls back to targetView when it has no main view; the main view's page id is the suffix
        // of both the app page id and the new tab's page id.
        IFormView mainView = targetView.getMainView() == null ? targetView : targetView.getMainView();
        Object pkId = params == null ? null : params.get("pkId");
        FormShowParameter fsp;
        // A missing or blank pkId opens the list instead; for example, pkId 9001 opens that bill
        // in edit status.
        if (pkId != null && StringUtils.isNotBlank(pkId.toString())) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(formId);
            billShowParameter.setPkId(pkId);
            billShowParameter.setStatus(OperationStatus.EDIT);
            fsp = billShowParameter;
        } else {
            ListShowParameter listShowParameter = new ListShowParameter();
            // The list is shown through the generic bos_list form, and the bill form is given
            // separately.
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId(formId);
            fsp = listShowParameter;
        }
        fsp.setAppId(app.getNumber());
        // hasRight is set to true here; this method runs no permission check of its own.
        fsp.setHasRight(true);
        // Example: form ar_bill under main page id root gives ar_billroot, the same id on every
        // call from that main page.
        fsp.setPageId(formId + mainView.getPageId());
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.getOpenStyle().setTargetKey("_submaintab_");
        if (params != null) {
            // The same copy-and-drop-view step as in reloadData; pkId also ends up among the
            // custom params.
            Map<String, Object> customParams = new HashMap<>(params);
            customParams.remove("view");
            fsp.getCustomParams().putAll(customParams);
        }
        // The app page id is the app number plus the main page id, for example ar + root = arroot;
        // if that page is open, the form opens inside it, otherwise targetView shows it directly.
        IFormView appPageView = targetView.getView(app.getNumber() + mainView.getPageId());
        if (appPageView != null) {
            appPageView.showForm(fsp);
            targetView.sendFormAction(appPageView);
        } else {
            targetView.showForm(fsp);
        }
    }
}
