/*
 * Edits a portal scheme bill whose relation entries are stored in separate relation entities,
 * keyed by the scheme's primary key, rather than in the bill. After load and after save, each
 * relation entity is queried by scheme id and its rows are copied into the matching entry. Before
 * save, each relation entity's rows for the scheme are deleted and rebuilt from the entries inside
 * one transaction. The F7 pickers on the entry fields hide records already chosen, and the user
 * picker is further limited by the current user's type and department. The userType field is
 * shared: setUserFilter writes it and setUserParams reads it, so the filter must be built first.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.constant.scheme.GroupSchemeRel;
import kd.bos.portal.constant.scheme.OrgSchemeRel;
import kd.bos.portal.constant.scheme.RoleSchemeRel;
import kd.bos.portal.constant.scheme.SchemeRel;
import kd.bos.portal.constant.scheme.UserSchemeRel;
import kd.bos.portal.constant.scheme.UserTypeSchemeRel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class PortalSchemeConfigEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String ENTRYFIELD_GROUPID = "groupid";
    private static final String ENTRYFIELD_ORGID = "orgid";
    private static final String OP_SAVE = "save";
    /**
     * Fallback comma-separated list of user ids that see the user picker without extra filters,
     * used when the tenant property scheme_admin_user is empty.
     */
    private static final String SCHEME_ADMIN_USER = "1,2,3,10";
    private final static Log logger = LogFactory.getLog(PortalSchemeConfigEditPlugin.class);
    public static final String USERID = "userid";
    public static final String IN = "in";
    public static final String OUT = "out";
    public static final String ROLEID = "roleid";
    public static final String USERTYPEID = "usertypeid";
    private static final String USERTYPE = "usertype";
    /**
     * Internal or external mode for the user picker, set on each user F7 open by setUserFilter. An
     * admin user leaves it at its previous value, which is IN on a fresh instance.
     */
    private String userType = IN;

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin on all five entry fields, so beforeF7Select receives every one of
        // their picker opens and tells them apart by control key.
        super.registerListener(e);
        BasedataEdit bde = this.getControl(ENTRYFIELD_GROUPID);
        bde.addBeforeF7SelectListener(this);
        BasedataEdit bdeOrg = this.getControl(ENTRYFIELD_ORGID);
        bdeOrg.addBeforeF7SelectListener(this);
        BasedataEdit userid = this.getControl(USERID);
        userid.addBeforeF7SelectListener(this);
        BasedataEdit role = this.getControl(ROLEID);
        role.addBeforeF7SelectListener(this);
        BasedataEdit userType = this.getControl(USERTYPEID);
        userType.addBeforeF7SelectListener(this);
    }

    /**
     * Returns the ids of users linked to any of the given business partners in bos_bizpartneruser,
     * narrowed to the given comma-separated user types when one is passed. Each type matches a
     * usertype equal to it, starting with it and a comma, or ending with a comma and it; type 2
     * accepts 2, 2,5 and 5,2. With a null type only the partner condition applies.
     */
    private List<Long> getUserIdByPartner(List<Long> partnerByUserId, String userType) {
        QFilter qFilter = null;
        if (userType != null) {
            String[] types = userType.split(",");
            for (String type : types) {
                if (qFilter == null) {
                    qFilter = new QFilter(USERTYPE, "=", type);
                    qFilter.or(USERTYPE, "like", type + ",%").or(USERTYPE, "like", "%," + type);
                }else{
                    qFilter.or(USERTYPE, "=", type).or(USERTYPE, "like", type + ",%").or(USERTYPE, "like", "%," + type);
                }
            }
        }
        if(qFilter == null){
            qFilter = new QFilter("bizpartner", "in", partnerByUserId);
        }else{
            qFilter.and("bizpartner", "in", partnerByUserId);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("bos_bizpartneruser",
                "user", new QFilter[] {qFilter});
        return query.stream().map(v -> v.getLong("user")).collect(Collectors.toList());
    }

    /**
     * Adds the user picker's restrictions to qFilterList and records the picker mode in userType.
     * Users of base type 200 see only users of their own business partners; scheme admins get no
     * extra filter; other users see users in their departments, in those departments' subordinate
     * orgs, or with no department.
     */
    private void setUserFilter(List<QFilter> qFilterList) {
        Long userId = RequestContext.get().getCurrUserId();
        // getType can return null, which String.valueOf turns into "null", so that case falls
        // through to the internal branch.
        if ("200".equals(String.valueOf(getType()))) {
            userType = OUT;
            List<Long> partnerByUserId = UserServiceHelper.getBizPartnerByUserId(userId);

            DynamicObjectCollection query = QueryServiceHelper.query("bos_bizpartneruser", "usertype", new QFilter[] {
                    new QFilter("user", "=", userId)});
            // This local shadows the userType field: it holds the current user's partner-user type
            // from the first matching row, or null when there is none.
            String userType = null;
            if (query != null && !query.isEmpty()) {
                userType = ((DynamicObject)query.get(0)).getString(USERTYPE);
            }
            List<Long> users = getUserIdByPartner(partnerByUserId, userType);
            QFilter qFilter = new QFilter("id", "in", users);
            qFilterList.add(qFilter);
            return;
        }
        // 相应系统属性配置的可权限管理的用户
        String adminUser =
            SystemPropertyUtils.getProptyByTenant("scheme_admin_user", RequestContext.get().getTenantId());
        if (StringUtils.isEmpty(adminUser)) {
            adminUser = SCHEME_ADMIN_USER;
        }
        // 判断用户id是否属于方案管理用户列表
        boolean adminFlag = false;
        // Ids are compared as strings, so with the fallback list a current user id of 10 matches
        // the fourth entry.
        for (String s : adminUser.split(",")) {
            if (s.equals(userId + "")) {
                adminFlag = true;
                break;
            }

        }
        // 如果用户id为空或属于方案管理用户列表则不添加任何过滤条件
        if (StringUtils.isNotEmpty(userId + "") && !adminFlag) {
            userType = IN;
            // 查询当前用户部门id
            DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id,name,entryentity.dpt",
                new QFilter[] {new QFilter("id", "=", userId)}, null);

            // 取出所有用户存在的部门id
            List<Long> orgIds = query.stream().map(v -> v.getLong("entryentity.dpt")).collect(Collectors.toList());
            // 获取组织的所有下级组织id
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
            orgIds.addAll(subOrgIds);
            if (orgIds.size() > 0) {
                QFilter qFilter = new QFilter("entryentity.dpt", "in", orgIds);
                // Users without a department stay selectable alongside those inside the department
                // subtree.
                qFilter.or(new QFilter("entryentity.dpt", "is null", null));
                // 作为用户列表的过滤条件
                qFilterList.add(qFilter);
            }

        }
    }

    /**
     * Returns the current user's base type from UserServiceHelper, or null when the service
     * returns no map or an empty one.
     */
    private Integer getType() {
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
        return types != null && types.size() > 0 ? types.get(userId) : null;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        refreshTabData();
    }

    private void refreshTabData() {
        List<SchemeRel> schemeRels = getSchemeRels();
        for (SchemeRel schemeRel : schemeRels) {
            refreshTabData(schemeRel);
        }
    }

    /**
     * Fixed set of relation descriptors that loading, saving and the F7 handling all iterate; each
     * names its relation entity, stored field, entry and entry field.
     */
    private List<SchemeRel> getSchemeRels() {
        List<SchemeRel> list = new ArrayList<>(10);
        list.add(new GroupSchemeRel());
        list.add(new OrgSchemeRel());
        list.add(new UserSchemeRel());
        list.add(new RoleSchemeRel());
        list.add(new UserTypeSchemeRel());
        return list;
    }

    // 刷新页面的单个分录
    private void refreshTabData(SchemeRel schemeRel) {
        Long pkId = (Long)this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection schemeGroupRelCol = QueryServiceHelper.query(schemeRel.getEntityName(), schemeRel.getFieldName(),
            QFilter.of("scheme = ?", pkId).toArray());
        // With no stored relations the method returns before clearing, so the entry keeps whatever
        // rows it already had.
        if (CollectionUtils.isEmpty(schemeGroupRelCol))
            return;
        // Existing rows are removed first so that reloading after a save does not duplicate them.
        this.getModel().deleteEntryData(schemeRel.getEntry());
        int size = schemeGroupRelCol.size();
        this.getModel().beginInit();
        // 批量创建分录，返回新创建的索引
        int[] newIndexArr = this.getModel().batchCreateNewEntryRow(schemeRel.getEntry(), size);
        this.getModel().endInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(schemeRel.getEntry());
        // Row i of the query fills the i-th new row; only the raw _id column is set here.
        for (int i = 0; i < size; i++) {
            DynamicObject relationObj = (DynamicObject)schemeGroupRelCol.get(i);
            DynamicObject rowObj = (DynamicObject)entryEntity.get(newIndexArr[i]);
            if (relationObj == null)
                continue;
            rowObj.set(schemeRel.getField() + "_id", relationObj.get(schemeRel.getFieldName()));
        }
        // Resolves those raw ids into the referenced base data objects for every row, so the entry
        // shows full records.
        BusinessDataReader.loadRefence(entryEntity.toArray(new DynamicObject[size]),
                entryEntity.getDynamicObjectType());
        this.getView().updateView(schemeRel.getEntry());
        // Filling entries from storage is not a user edit, so the model is marked unchanged
        // afterwards.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // 获取当前操作事件源
        Object source = evt.getSource();
        // 如果事件源不是操作
        if (!(source instanceof FormOperate))
            return;
        FormOperate op = (FormOperate)source;
        // 如果操作不是保存
        if (!PortalSchemeConfigEditPlugin.OP_SAVE.equals(op.getOperateKey()))
            return;
        Long pkId = (Long)this.getModel().getDataEntity().getPkValue();
        try (TXHandle h = TX.required()) {
            try {
                List<SchemeRel> schemeRels = getSchemeRels();
                for (SchemeRel schemeRel : schemeRels) {
                    saveScheme(pkId, schemeRel);
                }
            } catch (Exception e) {
                h.markRollback();
                evt.setCancel(true);
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("方案用户组保存失败。", "PortalSchemeConfigEditPlugin_0",
                                "bos-portal-plugin", new Object[0]));
                PortalSchemeConfigEditPlugin.logger.info("保存失败", e);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a save the entries are reloaded so they show what was actually stored.
        if (OP_SAVE.equals(operateKey)) {
            refreshTabData();
        }
    }

    /**
     * Replaces this relation's stored rows for the scheme with one row per entry row that has a
     * value; empty rows are skipped. The row count is read before the delete, and an empty entry
     * ends with the old rows deleted and nothing saved, so clearing an entry removes all its
     * relations.
     */
    private void saveScheme(Long pkId, SchemeRel schemeRel) {
        int entryRowCount = this.getModel().getEntryRowCount(schemeRel.getEntry());
        // 先根据方案id，删除方案用户组关系表关联的所有数据
        DeleteServiceHelper.delete(schemeRel.getEntityName(), QFilter.of("scheme = ?", pkId).toArray());
        // 保存前端 方案用户组列表的数据
        List<DynamicObject> newObjs = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(schemeRel.getEntry());
        if (CollectionUtils.isEmpty(entryEntity))
            return;
        for (DynamicObject rowObj : entryEntity) {
            if (rowObj == null)
                continue;
            DynamicObject group = rowObj.getDynamicObject(schemeRel.getField());
            if (group == null)
                continue;
            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(schemeRel.getEntityName());
            newObj.set("scheme", pkId);
            // Stores the referenced object's id in the relation's own field, the same field
            // refreshTabData reads back.
            newObj.set(schemeRel.getFieldName(), group.get("id"));
            newObjs.add(newObj);
        }
        if (entryRowCount > 0)
            SaveServiceHelper.save(newObjs.toArray(new DynamicObject[0]));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        FormShowParameter fsp = e.getFormShowParameter();
        // Pickers not shown as lists are left alone, and unknown control keys fall to the default
        // branch unchanged.
        if (!(fsp instanceof ListShowParameter))
            return;
        ListShowParameter lsp = (ListShowParameter)fsp;
        String controlKey = fsp.getCloseCallBack().getControlKey();
        switch (controlKey) {
            case "groupid":
                this.setSchemeFilter(new GroupSchemeRel(), lsp);
                break;
            case "orgid":
                this.setSchemeFilter(new OrgSchemeRel(), lsp);
                break;
            case "userid":
                // setSchemeFilter updates userType first, so setUserParams sees the value
                // computed for this open.
                this.setSchemeFilter(new UserSchemeRel(), lsp);
                setUserParams(lsp);
                break;
            case "roleid":
                this.setSchemeFilter(new RoleSchemeRel(), lsp);
                break;
            case "usertypeid":
                this.setSchemeFilter(new UserTypeSchemeRel(), lsp);
                break;
            default:
                break;
        }
    }

    /**
     * Applies options for the mode setUserFilter chose: internal mode passes externalUserType all,
     * external mode asks the list to show only external users; both set F7 style 3.
     */
    private void setUserParams(ListShowParameter lsp) {
        if (IN.equals(userType)) {
            lsp.setF7Style(3);
            lsp.setCustomParam("externalUserType", "all");
        } else if (OUT.equals(userType)) {
            lsp.setF7Style(3);
            // 多选列表中，仅显示外部人员
            lsp.setCustomParam("isOnlyShowExternalUser", true);
        }
    }

    /**
     * Always excludes ids already present in the entry; for the user relation it adds the filters
     * from setUserFilter, which also sets userType.
     */
    private void setSchemeFilter(SchemeRel schemeRel, ListShowParameter lsp) {
        List<QFilter> qList = new ArrayList<>();
        // 过滤掉方案中已经选择的记录
        List<Object> allIds = this.getAllSelectedId(schemeRel);
        qList.add(new QFilter("id", "not in", allIds));
        if (schemeRel instanceof UserSchemeRel) {
            setUserFilter(qList);
        }

        lsp.setListFilterParameter(new ListFilterParameter(qList, ""));
    }

    /**
     * Collects the primary keys of objects already chosen in the relation's entry, skipping rows
     * with no value; an empty entry gives an empty list.
     */
    private List<Object> getAllSelectedId(SchemeRel schemeRel) {
        List<Object> result = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(schemeRel.getEntry());
        if (CollectionUtils.isEmpty(entryEntity))
            return result;
        for (DynamicObject rowObj : entryEntity) {
            DynamicObject groupId = rowObj.getDynamicObject(schemeRel.getField());
            if (groupId == null)
                continue;
            result.add(groupId.getPkValue());
        }
        return result;
    }
}
