/*
 * Drives the admin list of UI themes: preOpenForm blocks non-administrators, beforeItemClick
 * checks toolbar clicks, and afterDoOperation sends each successful operation key to the matching
 * action. Opening a theme always goes through openEditPage, which keeps a page cache from primary
 * key to page id so that an already open editor tab is brought forward instead of being opened
 * again. setDefault moves the default flag to the first selected theme in a single update. After
 * enable and disable operations, the client is told to re-apply the user's theme.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Bill opening from the list is replaced by the theme editor through beforeShowBill; every other
 * open runs through afterDoOperation.
 */
public class BaseThemeCusListPlugin extends AbstractListPlugin {

    private final static String BTN_ENABLE = "tblenable";// 启用按钮
    private final static String KEY_MODIFY_KEY = "btnupdate";
    public static final String BOS_BASE_FORMPLUGIN = "bos-portal-plugin";
    private static final String NAME = "name";
    private static final String BAS_UITHEME = "bas_uitheme";
    private static final String ISDEFAULT = "isdefault";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{BTN_ENABLE,"btnaddnew","btn_setdefault"});
        this.addClickListeners("preview", "edit");
    }

    /**
     * Opens the theme settings form as a modal dialog.
     */
    private void openSettingPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("uitheme_setting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Acts only on the first selected row, even when several are selected.
     */
    private void openEditPage() {
        ListSelectedRowCollection rows = this.getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择主题。", "BaseThemeCusListPlugin_1", BOS_BASE_FORMPLUGIN, new Object[0]));
            return;
        }
        String pkid = rows.get(0).getPrimaryKeyValue().toString();
        String pageId = this.getPageCache().get(pkid);
        // The cached page id can point to a tab that has since been closed; getView then returns
        // null and a new editor is opened.
        if (pageId != null) {
            IFormView pageView = this.getView().getView(pageId);
            if (pageView != null) {
                pageView.activate();
                this.getView().sendFormAction(pageView);
                return;
            }
        }
        showThemeEditForm(false, pkid);
    }

    /**
     * Cancels the standard bill form so that a row open always lands in the custom editor with tab
     * reuse.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.setCancel(true);
        openEditPage();
    }

    /**
     * Only existing themes, with isnew false and a non-null key, are captioned with the theme
     * name, get the pkid parameter, and are recorded in the page cache; new-theme tabs are never
     * reused.
     */
    private void showThemeEditForm(boolean isnew, String key) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bas_uitheme_editor");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (!isnew && key != null) {
            DynamicObject userThemeInfo = BusinessDataServiceHelper.loadSingle(key, "bas_uitheme", "name");
            String name = userThemeInfo.getString(NAME);
            fsp.setCaption(name);
            this.getPageCache().put(key, fsp.getPageId());
            fsp.setCustomParam("pkid", key);
        }
        this.getView().showForm(fsp);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // The theme refresh for enable and disable runs before the success check below, so it also
        // happens when the operation reports failure.
        if (StringUtils.equals("disable", formOperate.getOperateKey())
                || StringUtils.equals("enable", formOperate.getOperateKey())) {
            switchTheme();
        }
        String itemkey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // A null result is treated as success, and the switch still runs.
        if (opResult != null && opResult.isSuccess() == false) {
            return;
        }
        switch (itemkey) {
            case "addtheme":
                showThemeEditForm(true, null);
                break;
            case KEY_MODIFY_KEY:
                openEditPage();
                break;
            case "setdefault":
                setDefault();
                break;
            case "bar_setting":
                openSettingPage();
                break;
            default:
                break;
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        ListView lv = (ListView) this.getView();
        ListSelectedRowCollection col = lv.getSelectedRows();
        // Editing is refused when more than one row is selected; an empty selection passes here
        // and is handled by openEditPage.
        if (StringUtils.equals(KEY_MODIFY_KEY, key) == true && col != null && col.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择主题。", "BaseThemeCusListPlugin_1", BOS_BASE_FORMPLUGIN, new Object[0]));
            evt.setCancel(true);
            return;
        }
        // Enable is intercepted only for the one fixed primary key, and only when its stored
        // enable value is the string "0". The click is cancelled and confirmCallBack re-runs
        // "enable" after the user answers Yes; all other rows and states proceed without a prompt.
        if (BTN_ENABLE.equals(key) && col != null) {
            col.forEach(row -> {
                Object pkId = row.getPrimaryKeyValue();
                //如果是紧凑主题，提示灰度提示框
                if (pkId != null && "1394191290278625280".equals(pkId.toString())){
                    DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(pkId, BAS_UITHEME);

                    Object status = dyObj.get("enable");
                    if ("0".equals(status)) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("紧凑主题beta为灰度功能，该主题下可能存在部分页面不适配情况（不影响其他主题使用）。确认要启用该主题吗？", "BaseThemeCusListPlugin_2", BOS_BASE_FORMPLUGIN, new Object[0])
                                , MessageBoxOptions.YesNo, new ConfirmCallBackListener(BTN_ENABLE + "CallBack"));
                        evt.setCancel(true);
                    }
                }
            });

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The callback id must match the one built in beforeItemClick; a No answer leaves the
        // theme disabled with nothing else done.
        if ((BTN_ENABLE + "CallBack").equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                //执行启用操作
                this.getView().invokeOperation("enable");
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Non-administrators are refused before the list opens, so every handler in this class
        // runs for administrators only.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (!isAdmin) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("仅管理员可使用此功能。", "BaseThemeCusListPlugin_0", BOS_BASE_FORMPLUGIN, new Object[0]));
        }
    }

    private void switchTheme() {
        long userId = RequestContext.get().getCurrUserId();
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> defaultThemeMap = UserServiceHelper.getUserThemeNumAndVerNew(userId);
        proxy.addAction("modifyTheme", defaultThemeMap);
    }

    /**
     * Example: theme A is default and enabled theme B is selected; B is set true, A is set false,
     * and both are saved together in one update call. Disabled or already-default selections stop
     * with a tip and save nothing.
     */
    private void setDefault() {
        ListSelectedRowCollection rows = this.getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择主题。", "BaseThemeCusListPlugin_1", BOS_BASE_FORMPLUGIN, new Object[0]));
            return;
        }
        String pkId = rows.get(0).getPrimaryKeyValue().toString();
        DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(pkId, "bas_uitheme");
        boolean enable = dyObj.getBoolean("enable");
        if (enable == false) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("禁用状态不能设为默认主题。", "BaseThemeCusListPlugin_3", BOS_BASE_FORMPLUGIN, new Object[0]));
            return;
        }
        boolean isDefault = dyObj.getBoolean(ISDEFAULT);
        if (isDefault == true) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前主题已是默认主题。", "BaseThemeCusListPlugin_4", BOS_BASE_FORMPLUGIN, new Object[0]));
            return;
        }
        //设为默认
        dyObj.set(ISDEFAULT, true);
        // Any records that are already default are cleared before the selected one is added. The
        // selected theme is not default at this point, so it cannot also be in this list.
        List<DynamicObject> themeObjList = getDefaultTheme();
        themeObjList.forEach(dy -> dy.set(ISDEFAULT, false));
        themeObjList.add(dyObj);
        SaveServiceHelper.update(themeObjList.toArray(new DynamicObject[0]));
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("设为默认主题成功。", "BaseThemeCusListPlugin_5", BOS_BASE_FORMPLUGIN, new Object[0]));
        ListView listView = (ListView) this.getView();
        // Reloads the list so the changed default flags are shown.
        listView.refresh();
    }

    /**
     * Returns every theme whose isdefault is true, read through the cache, as a mutable list so
     * that setDefault can append to it.
     */
    private List<DynamicObject> getDefaultTheme() {

        QFilter filter = new QFilter(ISDEFAULT, "=", true);
        Map<Object, DynamicObject> themeObjs = BusinessDataServiceHelper.loadFromCache("bas_uitheme", new QFilter[]{filter});
        return new ArrayList<>(themeObjs.values());
    }

}
