/*
 * Portal main page plugin for the new portal. It registers slide-out forms and tab metadata, wires
 * click and tab close/reopen listeners, and drives the organization switcher in the header.
 * Organization data loads over two client callbacks: afterCreateNewData queues loadCurrentOrgData,
 * which fills the combo with just the current org, caches its id under orgId and then queues
 * initOrgComboEdit, which fills the full list of permitted orgs. The current org comes from
 * getPermissionOrg, which tries cache, request context and permitted orgs in turn, checking each
 * candidate is enabled in bos_org. Changing the combo value switches the user's default org, while
 * clicking an item with setDefault stores or deletes a default-org record.
 */
package kd.bos.portal.pluginnew.newmainpage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabOperationEvent;
import kd.bos.form.control.events.TabOperationListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.login.utils.StringUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.portal.pluginnew.common.MainPageAbstract;
import kd.bos.portal.service.factory.MenuModeFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * description: 主页
 *
 */
public class MainPageNewPlugin extends MainPageAbstract implements ClickListener, TabCloseListener, TabOperationListener {

    /**
     * The key returned here matches the newusericon case in click, so clicking that icon opens the
     * personal center.
     */
    @Override
    public String getUsericon() {
        return "newusericon";
    }

    @Override
    public boolean isNewPortal() {
        return true;
    }

    /**
     * 设置滑出式单据
     * @param proxy
     */
    @Override
    public void setSlideBill(IClientViewProxy proxy) {
        // Each map becomes one setSlideBillFormId action on the client proxy: the personal center
        // slides from the top right, the task and message form from the right, the marked menu
        // list from the top and the my-app panel from the left.
        Map<String, Object> slideBillParam = new HashMap<>(1);
        slideBillParam.put("direction", "topRight");
        slideBillParam.put("formId", "bos_portal_personalcenter");
        slideBillParam.put("visualStyle", "newDesign");
        Map<String, Object> offset = new HashMap<>();
        offset.put("top", 48);
        slideBillParam.put("offsetInAllDC", offset);
        Map<String, Object> style = new HashMap<>();
        style.put("borderRadius", "8px");
        style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
        slideBillParam.put("style", style);
        proxy.addAction("setSlideBillFormId", slideBillParam);

        Map<String, Object> taskSlideBillParam = new HashMap<>(1);
        taskSlideBillParam.put("dc", "right");
        taskSlideBillParam.put("formId", "bos_portal_taskandmsg");
        Map<String, Object> offset1 = new HashMap<>();
        offset1.put("top", 48);
        taskSlideBillParam.put("offsetInAllDC", offset1);
        Map<String, Object> taskNewBoxShadow = new HashMap<>();
        taskNewBoxShadow.put("boxShadow", "0px 30px 24px 6px rgb(0 0 0 / 10%)");
        taskSlideBillParam.put("style", taskNewBoxShadow);
        proxy.addAction("setSlideBillFormId", taskSlideBillParam);


        // The marked menu panel takes its top distance in offset directly, while the other three
        // use an offsetInAllDC map.
        Map<String, Object> map = new HashMap<>();
        map.put("direction", "top");
        map.put("formId", "portal_usermarkedmenulist");
        map.put("offset", 48);
        proxy.addAction("setSlideBillFormId", map);

        // 应用菜单右侧应用管理区域滑出单据
        Map<String, Object> makeNewMap = new HashMap<>();
        makeNewMap.put("direction", "left");
        makeNewMap.put("formId", "bos_portal_myapp_new");
        Map<String, Object> offsetInAllDCMap = new HashMap<>();
        // This panel passes its top offset as the string "48", whereas the other panels pass the
        // integer 48.
        offsetInAllDCMap.put("top", String.valueOf(48));
        makeNewMap.put("offsetInAllDC", offsetInAllDCMap);
        Map<String, Object> makeNewBoxShadow = new HashMap<>();
        makeNewBoxShadow.put("boxShadow", "-9px 24px 24px 6px rgb(0 0 0 / 10%)");
        makeNewMap.put("style", makeNewBoxShadow);
        // 显示默认关闭图标
        Map<String, Object> maskInfoMap = new HashMap<>();
        maskInfoMap.put("isShowHeader", true);
        maskInfoMap.put("bgColor", "rgba(55,55,55,.5)");
        makeNewMap.put("maskInfo", maskInfoMap);
        proxy.addAction("setSlideBillFormId", makeNewMap);
        // 首页控件设置tab 功能
        Map<String, Object> homepageTabMap = new HashMap<>();
        homepageTabMap.put("tabCanFixed", Boolean.TRUE); //是否允许tab页钉住
        // homeTabKey is taken from getMainPageTabKey, which this class inherits rather than
        // defines.
        homepageTabMap.put("homeTabKey", getMainPageTabKey());
        this.getView().updateControlMetadata("homepagetabap", homepageTabMap);
    }

    @Override
    public void registerListener(EventObject e){
        // super runs first so the listeners of the abstract page stay registered; the tab and
        // combo lookups are null-checked because either control may be absent from the form.
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabCloseListener(this);
            // The reopen listener routes tab reopen operations to tabReOpen below.
            tab.addTabReOpenListener(this);
        }
        ComboEdit comboEdit = this.getControl("orgcombofield");
        if (comboEdit != null) {
            comboEdit.addClickListener(this);
        }
        // These two keys are matched in click and open the personal center.
        this.addClickListeners("usernameiconflex", "username");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // showType 1 is written into the navigation menu metadata in every mode; the tab, icon and
        // combo settings that follow apply only when tile menu mode is on.
        Map<String, Object> navMap = new HashMap<>();
        navMap.put("showType", 1);
        this.getView().updateControlMetadata("appnavigationmenuap", navMap);

        // tab展示模式下动态设置必要控件
        if (MenuModeFactory.tileMenuModeEnable()) {
            Map<String, Object> tabMap = new HashMap<>();
            tabMap.put("hideNav", Boolean.FALSE);
            tabMap.put("tabStyle", 5);
            tabMap.put("canSlide", Boolean.TRUE);
            tabMap.put("sddi",Boolean.TRUE);
            this.getView().updateControlMetadata("tabap", tabMap);

            // 工作台（首页）标签页图标设置
            Map<String, Object> iconMap = new HashMap<>();
            iconMap.put("icon", "kdfont kdfont-gongzuotai");
            this.getView().updateControlMetadata("tabpageap", iconMap);
            this.getView().updateControlMetadata("gpt_home_page", iconMap);
            // When the public parameter mainpage_tab_key is set, that tab gets the same workbench
            // icon as the standard and GPT home tabs.
            String tabKey = (String) SystemParamServiceHelper.getPublicParameter("mainpage_tab_key");
            if(StringUtils.isNotEmpty(tabKey)) {
                this.getView().updateControlMetadata(tabKey, iconMap);
            }
            // 云之家扫码控件
            Map<String, Object> yzjIconMap = new HashMap<>();
            yzjIconMap.put("icon", "kdfont kdfont-xietongyun");
            this.getView().updateControlMetadata("yzjportal", yzjIconMap);

            // 切换组织控件设置, 支持快捷键查询
            Map<String, Object> comboMap = new HashMap<>();
            comboMap.put("defType", 1);
            comboMap.put("skipShortCutFocus", true);
            // The placeholder text comes from resource key MainPageNewPlugin_23 in
            // bos-portal-plugin.
            comboMap.put("fp", ResManager.loadKDString(
                    "\u8bf7\u8f93\u5165\u7ec4\u7ec7\u540d\u79f0/\u7f16\u7801",
                    "MainPageNewPlugin_23", "bos-portal-plugin", new Object[0]));
            this.getView().updateControlMetadata("orgcombofield", comboMap);

            // 隐藏首页控件
            this.getView().setVisible(Boolean.FALSE, "homepagetabap");
        }
        // The org data is not queried here but queued as the loadCurrentOrgData callback handled
        // in clientCallBack, while the user name is set at once.
        if (MenuModeFactory.accountAndOrgVisible()) {
            this.getView().setVisible(Boolean.TRUE, "username");
            this.getView().addClientCallBack("loadCurrentOrgData");
            this.setUserName();
        }
        // This runs in every menu mode, after the visibility settings above.
        hideMyAppIcon();
    }

    private void hideMyAppIcon() {
        // 常用应用面板或我的应用图标不可见时，隐藏标题栏常用应用图标
        Container flex = this.getControl("flexpanelap6");
        Vector myAppIcon = this.getControl("mymarksapp");
        // If either the common-app panel or the my-app vector is invisible, the title bar entry
        // flexpanelap10 is hidden; when both are visible it is left unchanged.
        if (flex.isInvisible() || myAppIcon.isInvisible()) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap10");
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        // The source is cast to Control and its key picks the action; any other key falls through
        // with no work beyond what super.click did.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "usernameiconflex":
            case "username":
            case "newusericon":
                openPersonalCenter();
                break;
            case "orgcombofield":
                setDefaultOrg(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 打开个人中心
     */
    private void openPersonalCenter() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> o = new HashMap<>(1);
        o.put("formId", "bos_portal_personalcenter");
        proxy.addAction("showSlideBill", o);
    }

    /**
     * 设置默认组织
     * @param evt
     */
    private void setDefaultOrg(EventObject evt) {
        // The setDefault and id params are read from the ClickEvent params map; any other event
        // type is ignored.
        if (!(evt instanceof ClickEvent)) {
            return;
        }
        ClickEvent clickEvent = (ClickEvent) evt;
        Map<String, Object> paramsMap = clickEvent.getParamsMap();
        Object setDefault = paramsMap.get("setDefault");
        long userId = RequestContext.get().getCurrUserId();
        // setDefault is compared by its string form, so Boolean true or the text "true" stores the
        // default; any other value, or none, deletes the default record instead. Example: params
        // {id: "100", setDefault: "false"} delete this user's default-org record for org 100.
        if (setDefault != null && Boolean.TRUE.toString().equals(setDefault.toString())) {
            UserServiceHelper.setUserDefaultOrg(userId, Long.parseLong(paramsMap.get("id").toString()));
        }else {
            // 设置为不默认，需要把之前设置的默认组织给取消掉
            deleteDefaultOrg(userId, Long.parseLong(paramsMap.get("id").toString()));
        }
        // In both branches the same params are sent back to the combo's updateDefaultValue, so the
        // client marker follows the stored state.
        setDefault(paramsMap);
    }

    /**
     * 删除默认组织
     * @param userId
     * @param orgId
     */
    private void deleteDefaultOrg(Long userId, Long orgId) {
        // Both filters must match, so only the record pairing this user with this org is deleted;
        // the user's other default-org records remain.
        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] filters = {userFilter, orgFilter};
        DeleteServiceHelper.delete("bas_userdefaultorg", filters);
    }

    private void setAccountName() {
        // 获取当前所有账套
        List<Account> allAccounts = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
        // With zero or one account in the tenant, the account label and its separator are hidden
        // and no name is set.
        if (allAccounts.size() <= 1) {
            // 一个账套的情况隐藏
            this.getView().setVisible(Boolean.FALSE, "accountlabelap", "splitlabel");
            return;
        }

        // 设置当前账套
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        // If the current account id is not found, the label keeps its existing text.
        if (account != null) {
            Label label = this.getControl("accountlabelap");
            label.setText(account.getAccountName());
        }
    }

    /**
     * 设置默认值
     * @param map
     */
    private void setDefault(Map<String, Object> map) {
        // The map is handed to the client combo as the single argument of updateDefaultValue;
        // callers put id and setDefault in it.
        IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
        // 调用组织控件方法更新默认值
        viewProxy.invokeControlMethod("orgcombofield", "updateDefaultValue", new Object[]{map});
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // 异步加载当前组织
        if ("loadCurrentOrgData".equals(e.getName())) {
            this.getView().setVisible(Boolean.TRUE, "accountorgflex");
            this.setAccountName();
            this.loadCurrentOrgData();
        } else if ("initOrgComboEdit".equals(e.getName())) {
            // 初始化组织切换控件
            this.initOrgComboEdit();

        }
    }

    /**
     * 加载当前组织信息
     */
    private void loadCurrentOrgData() {
        // 当前登录组织
        long orgId = this.getPermissionOrg();
        // 添加空值判空
        DynamicObject userOrg = QueryServiceHelper.queryOne("bos_org", "id, name, number",
                new QFilter[]{new QFilter("id", "=", orgId)});
        // When no bos_org row has this id, for example when getPermissionOrg returned 0, the combo
        // stays unfilled and no orgId is cached, but initOrgComboEdit is still queued.
        if (userOrg != null) {
            long id = userOrg.getLong("id");
            String name = userOrg.getString("name");
            String number = userOrg.getString("number");
            ComboItem item = new ComboItem();
            // The caption is the number, a space, then the name; for example, number 1001 and name
            // Sales give "1001 Sales". The value is the id as text.
            item.setCaption(new LocaleString(String.format("%s %s", number, name)));
            item.setValue(id + "");

            List<ComboItem> list = new ArrayList<>(10);
            list.add(item);
            ComboEdit comboEdit = this.getControl("orgcombofield");
            comboEdit.setComboItems(list);
            this.getModel().setValue("orgcombofield", orgId);
            // The cached id lets initOrgComboEdit reuse this org without running getPermissionOrg
            // again.
            this.getPageCache().put("orgId", orgId + "");
        }
        this.getView().addClientCallBack("initOrgComboEdit");
    }

    /**
     * 初始化切换组织控件
     */
    private void initOrgComboEdit() {
        String orgIdStr = this.getPageCache().get("orgId");
        long orgId;
        // Without a cached id, as when loadCurrentOrgData found no row, the current org is
        // resolved again from scratch.
        if (orgIdStr == null) {
            orgId = this.getPermissionOrg();
        } else {
            orgId = Long.parseLong(orgIdStr);
        }
        DynamicObjectCollection datas = this.getUserHasPermOrgs();
        List<ComboItem> list = new ArrayList<>(10);
        List<Long> ids = new ArrayList<>(10);
        // ids records ids already added, so a repeated id keeps only its first entry and the query
        // order is preserved.
        datas.forEach(orgData -> {
            Long id = orgData.getLong("id");
            if (ids.contains(id)) {
                return;
            }
            String name = orgData.getString("name");
            String number = orgData.getString("number");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(String.format("%s %s", number, name)));
            item.setValue(id + "");
            list.add(item);
            ids.add(id);
        });

        // When no permitted or fallback org is found, the combo keeps whatever loadCurrentOrgData
        // put in it.
        if (list.size() > 0) {
            ComboEdit comboEdit = this.getControl("orgcombofield");
            comboEdit.setComboItems(list);
            this.getModel().setValue("orgcombofield", orgId);

            Map<String, Object> map = new HashMap<>();
            // 取用户实际的默认组织
            long defaultOrgId = UserServiceHelper.getUserDefaultOrgID(RequestContext.get().getCurrUserId());
            map.put("id", defaultOrgId + "");
            map.put("setDefault", true);
            this.setDefault(map);
        }
    }

    /**
     * 获取有权限的组织信息
     * @return
     */
    private DynamicObjectCollection getUserHasPermOrgs() {
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(userId, true);

        // Permitted orgs are narrowed to enabled ones in structure view 15 and sorted by number;
        // if none match, only the user's main org is queried, still required to be enabled, so the
        // result can be empty.
        QFilter orgFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
        List<Long> viewList = new ArrayList<>(2);
        viewList.add(15L);
        QFilter viewFilter = new QFilter("structure.view", "in", viewList);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = {viewFilter, orgFilter, enableFilter};
        DynamicObjectCollection datas = QueryServiceHelper.query("bos_org", "id, name, number", filters, "number asc");
        if (CollectionUtils.isEmpty(datas)) {
            long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);
            datas = QueryServiceHelper.query("bos_org", "id, name, number",
                    new QFilter[]{new QFilter("id", "=", mainOrgId), enableFilter});
        }
        return datas;
    }

    /**
     * 获取有权限的组织
     *
     * @return
     */
    private Long getPermissionOrg() {
        long userId = RequestContext.get().getCurrUserId();
        // 1、优先从缓存中的切换登录组织获取，需要校验组织是否启用，没有的话需要重新处理
        Long newOrgId = UserHasPermOrgCache.processChangeLoginOrg(userId + "", null);
        if (newOrgId != null && checkOrgEnable(newOrgId)) {
            return newOrgId;
        }

        // 2、从请求头上下文获取组织id
        long orgId = RequestContext.get().getOrgId();
        // 2.1 判断是否将组织查询出来，查询到了，说明组织没被禁用，查询不到兜底组织情况
        boolean orgEnable = checkOrgEnable(orgId);
        if (!orgEnable) {
            orgId = 0L;
        }
        // 3、从cache里面获取兜底组织缓存，有的话需要校验组织是否启用，没有的话需要重新处理
        Long hasPermLoginOrg = UserHasPermOrgCache.resetHasPermLoginOrg(userId, orgId);
        if (hasPermLoginOrg != null) {
            orgEnable = checkOrgEnable(hasPermLoginOrg);
            if (orgEnable) {
                return hasPermLoginOrg;
            }
        }

        // Last fallback: orgId is returned if it is among the permitted orgs, otherwise the first
        // permitted org is returned. A disabled request org was set to 0, which matches no row.
        // Example: request org 5 enabled and no cached fallback, permitted [3,5] gives 5, while
        // permitted [3,7] gives 3.
        DynamicObjectCollection userHasPermOrgs = this.getUserHasPermOrgs();
        if (userHasPermOrgs != null && !userHasPermOrgs.isEmpty()) {
            for (DynamicObject data : userHasPermOrgs) {
                long dbOrgId = data.getLong("id");
                if (Long.valueOf(orgId).equals(dbOrgId)) {
                    return orgId;
                }
            }
            // 4、重新请求头未命中时，取有权限组织第一个
            DynamicObject data = userHasPermOrgs.get(0);
            return data.getLong("id");
        }

        // 0 means the user has no permitted org and no enabled main org.
        return 0L;
    }

    /**
     * 查询组织是否启用
     * @param orgId
     * @return
     */
    private boolean checkOrgEnable(long orgId) {
        // An org counts as enabled only if a bos_org row with this id and enable TRUE exists, so
        // an unknown id counts as disabled.
        QFilter idFilter = new QFilter("id", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bos_org", new QFilter[]{idFilter, enableFilter});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String name = e.getProperty().getName();
        // Only changes to the org combo are handled; the new value is parsed as a long for
        // switchUserDefaultOrg, and a cleared value is ignored.
        if ("orgcombofield".equals(name)) {
            Object orgId = this.getModel().getValue("orgcombofield");
            if (orgId != null) {
                UserServiceHelper.switchUserDefaultOrg(Long.parseLong(orgId.toString()));
            }
        }
    }

    private void setUserName() {
        // The user row is read through loadSingleFromCache with the enable filter, so a disabled
        // or missing user leaves the username field unchanged.
        String userIdStr = RequestContext.get().getUserId();
        long userId = Long.parseLong(userIdStr);
        String selectFields = "id, name";
        QFilter idFilter = new QFilter("id", "=", userId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = {idFilter, enableFilter};
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, filters);
        if (userObj != null) {
            this.getModel().setValue("username", userObj.getString("name"));
        }
    }


    /**
     * 关闭标签页，关闭对应页面
     * @param evt
     */
    public void tabClose(TabCloseEvent evt) {
        // For each closed tab, the server view is closed if it is still in the session, and a
        // pageId entry is queued either way, so one closeWindow action closes every tab on the
        // client.
        List<String> tabKeys = evt.getTabKeys();
        List<Map<String, String>> tabListClose = new ArrayList<>(10);
        for (String tabKey : tabKeys) {
            IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
            if (formView != null) {
                formView.close();
            }
            HashMap<String, String> arg = new HashMap<>();
            arg.put("pageId", tabKey);
            tabListClose.add(arg);
        }
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow", tabListClose);
    }


    /**
     * 重开事件
     *
     * @param tabReopenEvent tabReopenEvent
     */
    @Override
    public void tabReOpen(TabOperationEvent tabReopenEvent) {

        if (!this.isNewPortal()) {
            // 老版打开tab一级菜单逻辑不做处理
            return;
        }

        if (!MenuModeFactory.tileMenuModeEnable()) {
            // 菜单项未开启不处理
            return;
        }

        // 页签数是否超过100
        if (!this.limitOpenPageNumber()) {
            return;
        }

        //按之前的页面重新打开，使用新的pageId
        String pageId = tabReopenEvent.getTabKey();
        // The old view, fetched without plugins, supplies only its show parameters; if it is no
        // longer in the session, nothing is reopened.
        IFormView formView = this.getView().getViewNoPlugin(pageId);
        if (formView != null) {
            String menuPageId;
            String mainPageId = this.getView().getPageId();
            // A page id containing the main page id is rebuilt as the text before "root" followed
            // by the main page id; any other id is kept as is. Example: main page id M and pageId
            // "abcrootM" give "abcM". A 16-digit random suffix then gives the reopened form a new
            // page id.
            if (pageId.contains(mainPageId)) {
                menuPageId = pageId.substring(0, pageId.indexOf("root")) + mainPageId;
            }else {
                menuPageId = pageId;
            }
            FormShowParameter formShowParameter = formView.getFormShowParameter();
            formShowParameter.setPageId(menuPageId + StringUtils.randomNumber(16));
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * 限制tab标签打开的时候，超过100个，直接报错提示
     *
     * @return boolean
     */
    private boolean limitOpenPageNumber() {
        Tab tab = this.getView().getControl("tabap");
        List<Control> items = tab.getItems();
        // Reopening is blocked at 100 tabs or more, so a reopen never goes past 100. A null
        // item list allows it.
        if (items != null && items.size() >= 100) {
            // 页签达到100个不让再打开
            this.getView().showMessage(
                    ResManager.loadKDString(
                            "\u6700\u591a\u53ea\u80fd\u540c\u65f6\u6253\u5f00100\u4e2a\u9875\u9762\u3002",
                            "TileMenuModeServiceImpl_0", "bos-portal-plugin", new Object[0]));
            // Returning false makes tabReOpen stop before any form is shown.
            return false;
        }
        return true;
    }

}
