/*
 * Drives the portal scheme list, which has a tree of clouds and their apps on the left and a
 * scheme grid on the right. The tree is built from the cloud and app services. It keeps only apps
 * that some main page layout references, that the current user administers, and that are not
 * disabled. While the tree is built, the page cache gets a JSON map from cloud id to app ids and
 * one entry per app id holding its localized name. The cloud-to-app map turns a clicked cloud node
 * into a bizapp "in" filter, and the name entries let the list data provider refresh app names
 * shown in rows. Enabling is checked before it runs so that at most one main scheme and one scheme
 * per app stay enabled, and for personal schemes this holds per creator. The plugin also opens the
 * import and export dialogs and toggles the edit flag on selected global schemes.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.util.MainPageSchemeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 门户方案列表
 *
 */
public class PortalSchemeListPlugin extends AbstractTreeListPlugin
        implements TreeNodeClickListener {
    /**
     * Appended to a cloud id to form its tree node id; the id is recovered later by taking the
     * text before the first '#'.
     */
    private static final String NODESUFFIX_CLOUD = "#cloud";

    /**
     * Appended to an app id to form its tree node id; nodes ending with it are leaves and get no
     * children.
     */
    private static final String NODESUFFIX_APP = "#app";

    private static final String PNL_TREEBTN = "flexpanel_treebtn";

    private static final String CTRL_TREEVIEW = "treeview";

    /**
     * Page cache key for the JSON map from cloud id to the app ids shown under that cloud, read by
     * generateTreeListFilter.
     */
    private static final String PGCACHE_CLOUDAPPMAP = "pgCache_CloudAppMap";

    private static final String USER_LIST = "billlistap";

    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    private static final String TBLENABLE = "tblenable";

    /**
     * Value of an app's deploystatus that the tree and the list filter require before an app
     * counts as deployed.
     */
    private static final String ENABLE_STATUS = "2";

    private static Log logger = LogFactory.getLog(PortalSchemeListPlugin.class);

    /**
     * 校验提示信息
     */
    private String getSysSchemeTipMsg() {
        return ResManager
                .loadKDString("只允许启用一个全局方案。", "PortalSchemeListPlugin_6", BOS_PORTAL_PLUGIN);
    }

    /**
     * Tip shown when enabling would leave more than one enabled personal scheme of one kind for
     * the same creator.
     */
    private String getUserSchemeTipMsg() {
        return ResManager
                .loadKDString("同一用户，只允许启用一个个性方案。", "PortalSchemeListPlugin_7", BOS_PORTAL_PLUGIN);
    }

    /**
     * Runs before the enable toolbar item and cancels it with a tip if enabling the selection
     * would break the one-enabled-scheme rules. With nothing selected it returns without
     * cancelling. Global schemes are checked first, and personal schemes are checked only if that
     * check passes.
     */
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if (TBLENABLE.equals(itemkey)) {
            // 获取列表控件
            BillList billList = getView().getControl(USER_LIST);
            // 选中数据
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // 未选中数据则不处理
            if (rows.size() <= 0) {
                return;
            }
            Object[] pkValues = rows.getPrimaryKeyValues();
            // 全局方案是否只有一个
            boolean checkSysSchemeEnable = checkSysSchemeEnable(pkValues, SchemeType.SysDefScheme.getValue());
            if (!checkSysSchemeEnable) {
                getView().showTipNotification(this.getSysSchemeTipMsg());
                evt.setCancel(true);
                return;
            }
            // 个性方案是否只有一个
            boolean checkUserSchemeEnable = checkUserSchemeEnable(pkValues, SchemeType.UserScheme.getValue());
            if (!checkUserSchemeEnable) {
                getView().showTipNotification(this.getUserSchemeTipMsg());
                evt.setCancel(true);
            }
        }
    }

    /**
     * 校验选中的已禁用全局方案是否允许启用：
     * 主页方案最多启用一个；同一应用最多启用一个全局方案
     * @param pkValues
     * @param schemeType
     * @return
     */
    private boolean checkSysSchemeEnable(final Object[] pkValues, final String schemeType) {
        // Only selected schemes that are still disabled, of this type and in the current mode are
        // loaded, so rows that are already enabled are not counted twice. If nothing qualifies,
        // enabling is allowed.
        DynamicObject[] protalSchemaObject = getSchemeByIds(pkValues, schemeType);
        if (protalSchemaObject != null && protalSchemaObject.length > 0) {
            // 是否包含多于1个且已启用的全局方案
            boolean hasMultiEnableSysScheme = hasMultiEnableSysScheme(protalSchemaObject, schemeType);
            if (hasMultiEnableSysScheme) {
                return false;
            }
            // 是否包含>=1个且已启用的与本次启用的方案同应用的方案
            boolean hasMultiEnableBizScheme = hasMultiEnableBizScheme(protalSchemaObject, schemeType);
            if (hasMultiEnableBizScheme) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same two-step check as for global schemes, except that the main-page and per-app limits
     * apply within each creator.
     */
    private boolean checkUserSchemeEnable(final Object[] pkValues, final String schemeType) {
        DynamicObject[] protalSchemaObject = getSchemeByIds(pkValues, schemeType);
        if (protalSchemaObject != null && protalSchemaObject.length > 0) {
            // 是否包含同一用户下多于1个且已启用的个性方案
            boolean hasMultiEnableSysScheme = hasMultiEnableUserScheme(protalSchemaObject, schemeType);
            if (hasMultiEnableSysScheme) {
                return false;
            }
            // 是否包含同一用户下, >=1个且已启用的与本次启用的方案同应用的方案
            boolean hasMultiEnableBizScheme = hasMultiEnableUserBizScheme(protalSchemaObject, schemeType);
            if (hasMultiEnableBizScheme) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fails if the selection holds two or more main-page schemes. If it holds exactly one, that
     * scheme is compared with schemes already enabled in the database that have the same type and
     * page type.
     */
    private boolean hasMultiEnableSysScheme(final DynamicObject[] protalSchemaObject, final String schemeType) {
        List<DynamicObject> sysMainSchemes = Arrays.stream(protalSchemaObject)
                .filter(scheme -> "main".equals(scheme.get("pagetype"))).collect(Collectors.toList());
        if (sysMainSchemes.size() > 1) {
            return true;
        }

        for (DynamicObject scheme : sysMainSchemes) {
            Long id = scheme.getLong("id");
            String pageType = scheme.getString("pagetype");
            boolean exist = hasSameTypeScheme(id, pageType, null, schemeType, null);
            if (exist) {
                return true;
            }
        }

        return false;
    }

    /**
     * App-page schemes are grouped by app number, and schemes without an app share the "" group.
     * Selecting two disabled schemes of the same app fails at once. Otherwise the first scheme of
     * each group is compared with enabled schemes of that app.
     */
    private boolean hasMultiEnableBizScheme(final DynamicObject[] protalSchemaObject, final String schemeType) {
        Map<String, List<DynamicObject>> schemeGroup = Arrays.stream(protalSchemaObject)
                .filter(scheme -> "app".equals(scheme.get("pagetype")))
                .collect(Collectors.groupingBy(scheme -> {
                    DynamicObject bizApp = scheme.getDynamicObject("bizapp");
                    if (bizApp != null) {
                        return bizApp.get("number").toString();
                    }
                    return "";
                }));

        long count = schemeGroup.values().stream().filter(datas -> datas.size() > 1).count();
        if (count > 0) {
            return true;
        }

        for (Map.Entry<String, List<DynamicObject>> entry : schemeGroup.entrySet()) {
            String bizapp = entry.getKey();
            List<DynamicObject> schemes = entry.getValue();
            DynamicObject scheme = schemes.get(0);
            Long id = scheme.getLong("id");
            String pageType = scheme.getString("pagetype");
            // check exist
            boolean exist = hasSameTypeScheme(id, pageType, bizapp, schemeType, null);
            if (exist) {
                return true;
            }
        }

        return false;
    }

    /**
     * Main-page schemes are grouped by creator id, and schemes without a creator fall into group
     * 0. A creator with two selected schemes fails, and otherwise each creator's scheme is checked
     * against that creator's enabled schemes.
     */
    private boolean hasMultiEnableUserScheme(final DynamicObject[] protalSchemaObject, final String schemeType) {
        Map<Long, List<DynamicObject>> userMainSchemeGroup = Arrays.stream(protalSchemaObject)
                .filter(scheme -> "main".equals(scheme.get("pagetype")))
                .collect(Collectors.groupingBy(scheme -> {
                    DynamicObject creator = scheme.getDynamicObject("creator");
                    if (creator != null) {
                        return creator.getLong("id");
                    }
                    return 0L;
                }));
        long count = userMainSchemeGroup.values().stream().filter(datas -> datas.size() > 1).count();
        if (count > 0) {
            return true;
        }

        for (Map.Entry<Long, List<DynamicObject>> entry : userMainSchemeGroup.entrySet()) {
            Long creatorId = entry.getKey();
            List<DynamicObject> schemes = entry.getValue();
            DynamicObject scheme = schemes.get(0);
            Long id = scheme.getLong("id");
            String pageType = scheme.getString("pagetype");
            // check exist
            boolean exist = hasSameTypeScheme(id, pageType, null, schemeType, creatorId);
            if (exist) {
                return true;
            }
        }

        return false;
    }

    /**
     * Groups app-page schemes by app number and creator together, using a key such as "abc,100"
     * for app "abc" and creator 100. The loop below splits the key back into those two parts for
     * the database check.
     */
    private boolean hasMultiEnableUserBizScheme(final DynamicObject[] protalSchemaObject, final String schemeType) {
        Map<String, List<DynamicObject>> bizUserSchemeGroup = Arrays.stream(protalSchemaObject)
                .filter(scheme -> "app".equals(scheme.get("pagetype")))
                .collect(Collectors.groupingBy(scheme -> {
                    DynamicObject bizApp = scheme.getDynamicObject("bizapp");
                    String appNum = "";
                    if (bizApp != null) {
                        appNum = bizApp.get("number").toString();
                    }
                    DynamicObject creator = scheme.getDynamicObject("creator");
                    long creatorid = 0L;
                    if (creator != null) {
                        creatorid = creator.getLong("id");
                    }
                    return appNum + "," + creatorid;
                }));
        long count = bizUserSchemeGroup.values().stream().filter(datas -> datas.size() > 1).count();
        if (count > 0) {
            return true;
        }

        for (Map.Entry<String, List<DynamicObject>> entry : bizUserSchemeGroup.entrySet()) {
            String key = entry.getKey();
            String[] appAndUser = key.split(",");
            String bizapp = appAndUser[0];
            Long creator = Long.valueOf(appAndUser[1]);
            List<DynamicObject> schemes = entry.getValue();
            DynamicObject scheme = schemes.get(0);
            Long id = scheme.getLong("id");
            String pageType = scheme.getString("pagetype");
            // check exist
            boolean exist = hasSameTypeScheme(id, pageType, bizapp, schemeType, creator);
            if (exist) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loads the selected rows of one scheme type in the current mode that are disabled, that is,
     * the ones this click would enable.
     */
    private DynamicObject[] getSchemeByIds(final Object[] pkValues, final String schemeType) {
        String selectFields = "id,number,name,schemetype,bizapp,pagetype,creator";
        QFilter qId = new QFilter("id", "in", pkValues);
        QFilter schemeTypeFilter = new QFilter("schemetype", "=", schemeType);
        QFilter ismultiorg = new QFilter("ismultiorg", "=", CardUtils.convertModeType());
        QFilter enableFilter = new QFilter("enable", "=", Boolean.FALSE);
        QFilter[] filters = new QFilter[]{qId.and(schemeTypeFilter).and(ismultiorg).and(enableFilter)};
        return BusinessDataServiceHelper.load("portal_scheme", selectFields, filters);
    }

    /**
     * 判断是否存在其他已启用的同类型方案
     *
     * @param id
     * @param pageType
     * @param bizApp
     * @param schemeType
     * @param creatorId
     * @return
     */
    private boolean hasSameTypeScheme(final Long id, final String pageType, final String bizApp, final String schemeType,
            final Long creatorId) {
        // The scheme's own id is excluded so that it does not match itself. A null bizApp leaves
        // out the app condition, and the creator condition is added only for personal schemes.
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter schemeTypeFilter = new QFilter("schemetype", "=", schemeType);
        QFilter ismultiorg = new QFilter("ismultiorg", "=", CardUtils.convertModeType());
        QFilter enable = new QFilter("enable", "=", Boolean.TRUE);
        QFilter pageTypeFilter = new QFilter("pagetype", "=", pageType);
        QFilter filters = idFilter
                .and(schemeTypeFilter)
                .and(ismultiorg)
                .and(enable)
                .and(pageTypeFilter);
        if (bizApp != null) {
            QFilter bizAppFilter = new QFilter("bizapp.number", "=", bizApp);
            filters.and(bizAppFilter);
        }
        if (SchemeType.UserScheme.getValue().equals(schemeType)) {
            QFilter userFilter = new QFilter("creator", "=", creatorId);
            filters.and(userFilter);
        }

        // Only ids are loaded, since the check needs just whether any matching enabled scheme
        // exists.
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper
                .loadFromCache("portal_scheme", "id", new QFilter[]{filters});
        return schemes != null && schemes.size() > 0;
    }

    private static final String IMPORTSCHEME = "importscheme";
    private static final String EXPORT_SCHEME = "exportscheme";
    private static final String INSTALLAPP_SCHEME = "bos_installapp_scheme";

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (operate == null) {
            return;
        }

        String key = operate.getOperateKey();
        if ("disableedit".equals(key) || "enableedit".equals(key)) {
            // 获取列表控件
            BillList billList = getView().getControl(USER_LIST);
            // 选中数据
            ListSelectedRowCollection rows = billList.getSelectedRows();

            // 判断是否可编辑
            Object[] rowPkArr = rows.getPrimaryKeyValues();
            QFilter idFilter = new QFilter("id", "in", Stream.of(rowPkArr).collect(Collectors.toList()));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                    .load("portal_scheme", "schemetype", new QFilter[]{idFilter});
            for (DynamicObject dynamicObject : dynamicObjects) {
                String schemeType = dynamicObject.getString("schemetype");
                if (SchemeType.UserScheme.getValue().equals(schemeType)) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("个性化方案不支持此操作。",
                                    "PortalSchemeListPlugin_9",
                                    BOS_PORTAL_PLUGIN));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String itemkey = evt.getOperateKey();
        OperationResult opResult = evt.getOperationResult();
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }

        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case IMPORTSCHEME:
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(INSTALLAPP_SCHEME);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(fsp);
                break;
            // Export needs between 1 and 100 selected rows; outside that range it shows a tip and
            // does not open the progress dialog.
            case EXPORT_SCHEME:
                // 获取列表控件
                BillList billList = getView().getControl(USER_LIST);
                // 选中数据
                ListSelectedRowCollection rows = billList.getSelectedRows();
                Object[] pkValues = rows.getPrimaryKeyValues();
                if (pkValues.length == 0) {
                    getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请选择要执行的数据。", "PortalSchemeListPlugin_0", BOS_PORTAL_PLUGIN));
                    return;
                }
                // 单次最多导出100个方案
                if (pkValues.length > 100) {
                    getView().showTipNotification(ResManager.loadKDString("单次最多导出100个方案，请减少方案数量后再操作。",
                            "PortalSchemeListPlugin_8",
                            BOS_PORTAL_PLUGIN));
                    return;
                }
                showProgressForm();
                break;
            case "disableedit":
                this.changeIsEdit(false);
                break;
            case "enableedit":
                this.changeIsEdit(true);
                break;
            default:
                break;
        }
    }

    /**
     * 弹出进度条界面
     */
    private void showProgressForm() {
        // 单据编码
        String entityNumber = ((ListView) getView()).getBillFormId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_portal_schexpprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        customParams.put("entitynumber", entityNumber);
        String caption = this.getView().getFormShowParameter().getCaption();
        customParams.put("entityname", StringUtils.isBlank(caption) ? this.getView().getFormShowParameter()
                .getFormConfig().getCaption().getLocaleValue() : caption);
        customParams.put("achieveKey", this.getAchieveKey());
        customParams.put("routeKey", this.getRouteKey());
        this.getView().showForm(showParameter);
    }

    private boolean isBillView() {
        return (getView() instanceof IBillView);
    }

    /**
     * 取视图achieveKey
     */
    private String getAchieveKey() {
        // 如果是列表打开，从列表模型获取
        if (!this.isBillView()) {
            IListView listview = (IListView) this.getView();
            BillList billList = listview.getControl("billlistap");
            String achiveKey = billList.getListModel().getAchiveKey();
            return achiveKey;
        }
        return null;
    }

    /**
     * 取视图 routeKey
     */
    private String getRouteKey() {
        // 如果是列表打开，从列表模型获取
        if (!this.isBillView()) {
            IListView listview = (IListView) this.getView();
            BillList billList = listview.getControl("billlistap");
            String routeKey = billList.getListModel().getRouteKey();
            return routeKey;
        }
        return null;
    }

    /**
     * 改变方案是否可编辑
     */
    private void changeIsEdit(boolean isEdit) {
        BillList billList = getView().getControl(USER_LIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] pkValues = rows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", Stream.of(pkValues).collect(Collectors.toList()));
        QFilter editFilter = new QFilter("isedit", "=", !isEdit);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load("portal_scheme", "id, isedit", new QFilter[]{idFilter, editFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("isedit", isEdit);
        }
        SaveServiceHelper.update(dynamicObjects);
        ((ListView) getView()).refresh();
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        TreeView tv = getControl(CTRL_TREEVIEW);
        if (tv != null) {
            tv.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        TreeView treeView = getControl(CTRL_TREEVIEW);
        if (treeView != null) {
            treeView.focusNode(this.getTreeModel().getRoot());
        }

        if (MainPageSchemeUtil.isIgnoreSql()) {
            // sql没有初始化, 不允许导入
            getView().setVisible(Boolean.FALSE, "importscheme");
        }
    }

    /**
     * Builds the root node, attaches its first level of children at once and makes the root the
     * current node.
     */
    public void initializeTree(final EventObject e) {
        TreeNode root = this.getTreeModel().createRootNode();
        String rootId = root.getId();
        List<TreeNode> forAddTreeNodes = this.getChildNode(rootId);
        root.addChildren(forAddTreeNodes);
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
    }

    /*
     * 获取子节点
     */
    public List<TreeNode> getChildNode(final String curNodeId) {
        List<TreeNode> forAddTreeNodes = new ArrayList<>();
        Map<String, List<String>> cloudAppMap = new HashMap<>(16);

        if (StringUtils.isBlank(curNodeId)) {
            return new ArrayList<>();
        }

        // 获取所有方案中使用的应用id
        List<String> allDistinctAppIdInScheme = new ArrayList<>(10);
        // The list of app ids used by layouts is queried only for the two branches that build app
        // nodes.
        if (curNodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689") || curNodeId.endsWith(NODESUFFIX_CLOUD)) {
            allDistinctAppIdInScheme = getAllDistinctAppIdInScheme();
        }

        if (curNodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
            // 查询云列表
            DynamicObjectCollection allBizClouds = BizCloudServiceHelp.getAllBizClouds();
            Map<String, List<TreeNode>> cloudAppNodes = getCloudAppNodes(cloudAppMap, allDistinctAppIdInScheme);

            for (DynamicObject cloud : allBizClouds) {
                String cloudId = cloud.getString("id");
                String cloudName = cloud.getString("name");
                TreeNode cloudNode = new TreeNode();
                cloudNode.setParentid(curNodeId);
                String cloudNodeId = cloudId + NODESUFFIX_CLOUD;
                cloudNode.setId(cloudNodeId);
                cloudNode.setText(cloudName);
                List<TreeNode> appNodes = cloudAppNodes.get(cloudId);
                // Clouds left with no visible app after filtering are not added to the tree.
                if (appNodes == null || appNodes.size() == 0) {
                    // 没有应用的云不加入
                    continue;
                }
                cloudNode.addChildren(appNodes);
                forAddTreeNodes.add(cloudNode);
            }
            // The whole cloud-to-app map is written so that cloud nodes can later be turned into
            // list filters.
            getPageCache().put(PGCACHE_CLOUDAPPMAP, SerializationUtils.toJsonString(cloudAppMap));
        } else if (curNodeId.endsWith(NODESUFFIX_CLOUD)) {
            // 查询App列表
            String cloudId = curNodeId.substring(0, curNodeId.indexOf('#'));
            List<String> appIds = new ArrayList<>();
            forAddTreeNodes = this.getAppNodes(cloudId, appIds, allDistinctAppIdInScheme);

            // The cached map is read back, this cloud's entry is replaced with the app ids just
            // listed, and the map is written again so that other clouds keep their entries.
            cloudAppMap = SerializationUtils
                    .fromJsonString(this.getPageCache().get(PGCACHE_CLOUDAPPMAP), Map.class);
            cloudAppMap.put(cloudId, appIds);
            getPageCache().put(PGCACHE_CLOUDAPPMAP, SerializationUtils.toJsonString(cloudAppMap));
        } else if (curNodeId.endsWith(NODESUFFIX_APP)) {
            return new ArrayList<>();
        }

        return forAddTreeNodes;
    }

    /**
     * Each element of the app info array is an array whose first item is the cloud. That item is
     * skipped in the inner loop by its "iscloud" key, and the remaining items are apps. An app
     * becomes a node only if it is in the admin range, used by a layout, not disabled and has a
     * non-blank name in the request language. Every cloud gets an entry in the result, possibly
     * empty, but cloudAppMap gets only clouds with at least one app.
     */
    private Map<String, List<TreeNode>> getCloudAppNodes(final Map<String, List<String>> cloudAppMap,
            final List<String> allDistinctAppIdInScheme) {
        Map<String, List<TreeNode>> cloudAppNodes = new HashMap<>(16);
        JSONArray allAppsInSystem = BizAppServiceHelp.getAllAppInfo();
        if (allAppsInSystem == null || allAppsInSystem.size() == 0) {
            return cloudAppNodes;
        }
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        // 获取管理员权限
        Long userId = RequestContext.get().getCurrUserId();
        AdminAppResult appResult = PermissionServiceHelper.getAdminApps(userId);
        Map<String, String> appIdAndNameMap = new HashMap<>();
        allAppsInSystem.forEach(appArray -> {
            JSONArray cloudAndApp = (JSONArray) appArray;
            JSONObject cloud = (JSONObject) cloudAndApp.get(0);
            if (cloud == null) {
                return;
            }

            String cloudId = cloud.getString("id");
            List<String> appIds = new ArrayList<>();
            List<TreeNode> appTreeNodes = new ArrayList<>();
            cloudAndApp.forEach(cloudOrApp -> {
                JSONObject app = (JSONObject) cloudOrApp;
                if (app.get("iscloud") != null) {
                    return;
                }

                String appId = app.getString("id");
                // 如果不是租户管理员，需要校验是否是当前用户管理的应用
                if (appResult.needAdminAppRange()
                        && !appResult.getAppIds().contains(appId)) {
                    // 没有管理权限
                    return;
                }
                if (!allDistinctAppIdInScheme.contains(appId)) {
                    return;
                }
                // 如果是被禁用应用，则跳过
                if (disabledAppIds.contains(appId)) {
                    return;
                }
                JSONObject appNameJSONObject = app.getJSONObject("name");
                String appName = "";
                if (appNameJSONObject != null) {
                    // The localized name is looked up under the enum name of the request language.
                    appName = appNameJSONObject.getString(RequestContext.get().getLang().name());
                }
                if (StringUtils.isBlank(appName)) {
                    return;
                }
                TreeNode appNode = new TreeNode();
                appNode.setParentid(cloudId + NODESUFFIX_CLOUD);
                appNode.setId(appId + NODESUFFIX_APP);
                appNode.setText(appName);
                appIdAndNameMap.put(appId, appName);
                appTreeNodes.add(appNode);
                appIds.add(appId);
            });
            if (appIds.size() > 0) {
                cloudAppMap.put(cloudId, appIds);
            }
            cloudAppNodes.put(cloudId, appTreeNodes);
        });

        if (appIdAndNameMap.size() > 0) {
            // Each app's name is stored in the page cache under its app id, which is where the
            // list data provider looks it up.
            getPageCache().put(appIdAndNameMap);
        }

        return cloudAppNodes;
    }

    /*
     * 获取Cloud下所有App
     */
    private List<TreeNode> getAppNodes(final String cloudId, final List<String> appIds,
            final List<String> allDistinctAppIdInScheme) {
        List<TreeNode> result = new ArrayList<>();
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
        if (allBizApps.size() == 0) {
            return result;
        }
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        AdminAppResult appResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId());
        for (DynamicObject app : allBizApps) {
            String appId = app.getString("id");
            String appName = app.getString("name");
            boolean visible = app.getBoolean("visible");
            String deployStatus = app.getString("deploystatus");
            if (!visible || !ENABLE_STATUS.equals(deployStatus)) {
                continue;
            }
            if (appResult.needAdminAppRange() && !appResult.getAppIds().contains(appId)) {
                continue;
            }
            if (disabledAppIds.contains(appId)) {
                continue;
            }
            if (!allDistinctAppIdInScheme.contains(appId)) {
                continue;
            }
            TreeNode appNode = new TreeNode();
            appNode.setParentid(cloudId + NODESUFFIX_CLOUD);
            appNode.setId(appId + NODESUFFIX_APP);
            appNode.setText(appName);
            if (appIds != null) {
                appIds.add(appId);
            }
            result.add(appNode);
        }
        return result;
    }

    /**
     * Returns every non-blank app id referenced in t_bas_mainpagelayout. The handler fills the
     * captured list and returns null, so the list is the result rather than the query's return
     * value.
     */
    private List<String> getAllDistinctAppIdInScheme() {
        final List<String> allAppIds = new ArrayList<>();
        String sql = "select distinct fbizappid from t_bas_mainpagelayout";
        DB.query(DBRoute.basedata, sql, new ResultSetHandler<String>() {

            @Override
            public String handle(final ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    if (StringUtils.isBlank(appId)) {
                        continue;
                    }
                    allAppIds.add(appId);
                }
                return null;
            }
        });
        return allAppIds;
    }

    /*
     * 按树节点生成列表过滤条件
     */
    public void buildTreeListFilter(final BuildTreeListFilterEvent e) {
        // 取消默认过滤
        e.setCancel(true);
        QFilter subOrgFilter = generateTreeListFilter(e.getNodeId().toString());
        if (subOrgFilter != null) {
            // 按节点生成过滤
            e.addQFilter(subOrgFilter);
        }
    }

    /*
     * 初始化树工具栏
     */
    public void initTreeToolbar(final EventObject e) {
        this.getView().setVisible(false, PNL_TREEBTN);
    }

    /*
     * 刷新节点
     */
    public void refreshNode(final RefreshNodeEvent e) {
        String curNodeId = (String) e.getNodeId();
        e.setChildNodes(getChildNode(curNodeId));
    }

    /**
     * An id such as "555#app" gives bizapp in ["555"]. A cloud id gives the app ids cached for
     * that cloud, and any other id gives null, meaning no filter.
     */
    private QFilter generateTreeListFilter(final String nodeId) {
        QFilter filter = null;
        if (StringUtils.isBlank(nodeId)) {
            return filter;
        }
        Map<String, List<String>> cloudAppMap = SerializationUtils
                .fromJsonString(this.getPageCache().get(PGCACHE_CLOUDAPPMAP), Map.class);
        List<String> appIds = null;
        if (nodeId.endsWith(NODESUFFIX_APP)) {
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            appIds = new ArrayList<>();
            appIds.add(appId);
        } else if (nodeId.endsWith(NODESUFFIX_CLOUD)) {
            String cloudId = nodeId.substring(0, nodeId.indexOf('#'));
            appIds = cloudAppMap.get(cloudId);
        }
        if (appIds != null) {
            filter = new QFilter("bizapp", "in", appIds);
        }
        return filter;
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        // 按当前模式过滤方案
        String modeType = CardUtils.convertModeType();
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("ismultiorg", "=", modeType));

        // 方案切换F7打开时不按应用过滤
        String value = (String) getView().getFormShowParameter().getCustomParam("schemeSwitchF7");
        if ("true".equals(value)) {
            return;
        }

        // 获取已部署且可见的应用
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        // The allowed apps are those that are visible and deployed with status "2", minus disabled
        // apps, and intersected with the admin range when the user has one. An empty admin range
        // clears the set.
        Set<String> allAppIds = allBizApps.stream().filter(app -> {
            boolean visible = app.getBoolean("visible");
            String deployStatus = app.getString("deploystatus");
            return visible && ENABLE_STATUS.equals(deployStatus);
        }).map(appObj -> appObj.getString("id")).collect(Collectors.toSet());
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (!CollectionUtils.isEmpty(disabledAppIds)) {
            allAppIds.removeAll(disabledAppIds);
        }
        // 获取管理员权限
        Long userId = RequestContext.get().getCurrUserId();
        AdminAppResult appResult = PermissionServiceHelper.getAdminApps(userId);
        if (appResult.needAdminAppRange()) {
            List<String> appIds = appResult.getAppIds();
            if (!CollectionUtils.isEmpty(appIds)) {
                allAppIds.retainAll(appIds);
            } else {
                allAppIds.clear();
            }
        }

        // Main-page schemes are joined with OR, so they stay listed even when the allowed app set
        // is empty.
        QFilter qFilter = new QFilter("bizapp", "in", allAppIds);
        QFilter mainPageTypeFilter = new QFilter("pagetype", "=", "main");
        qFilter.or(mainPageTypeFilter);
        qFilters.add(qFilter);
    }

    /**
     * Wraps the default data provider so that each page of rows shows the app name cached while
     * the tree was built.
     */
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(final int start, final int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    DynamicObject bizApp = row.getDynamicObject("bizapp");
                    if (bizApp == null) {
                        continue;
                    }
                    // 如果名称变化了，则更新应用名称
                    String appId = bizApp.getString("id");
                    // The cache entry keyed by the app id holds the name in the request language.
                    // When it differs from the row's current locale name, only the row in the grid
                    // is changed and nothing is saved.
                    String name = PortalSchemeListPlugin.this.getView().getPageCache().get(appId);
                    ILocaleString nameLocal = bizApp.getLocaleString("name");
                    String curName = "";
                    if (nameLocal != null) {
                        curName = nameLocal.getLocaleValue();
                    }
                    if (name != null && curName != null && !curName.equals(name)) {
                        row.set("bizapp.name", name);
                    }
                }
                return rows;
            }
        });
    }
}
