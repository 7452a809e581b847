// Stand-in for the host platform: permissions, kept in the store entities "perm_admingroupperm" (admingroup, entity, permitem, bizapp) and "perm_userperm" (user, bizapp, entity, permitem).
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {
    private static final String ENTITY = "perm_admingroupperm";

    private static boolean has(Object group, String entity, String item) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("admingroup", "=", group),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", item)});
    }

    private static void grant(Object group, String app, String entity, String item) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("admingroup", group);
        row.set("bizapp", app);
        row.set("entity", entity);
        row.set("permitem", item);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Whether the user holds the permission item on the form: a row of the store entity "perm_userperm"
     * (user, bizapp, entity, permitem); the app is matched only when one is given.
     */
    public static boolean checkPermission(Long userId, String appId, String formId, String permItemId) {
        java.util.List<QFilter> filters = new java.util.ArrayList<>();
        filters.add(new QFilter("user", "=", userId));
        filters.add(new QFilter("entity", "=", formId));
        filters.add(new QFilter("permitem", "=", permItemId));
        if (appId != null) {
            filters.add(new QFilter("bizapp", "=", appId));
        }
        return QueryServiceHelper.exists("perm_userperm", filters.toArray(new QFilter[0]));
    }

    /**
     * Rows of {old form, old item, new form, new item, admin group ids}: a group that holds the old
     * item is given the new one.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        int added = 0;
        for (Object[] row : rows) {
            for (Long group : (Long[]) row[4]) {
                if (has(group, (String) row[0], (String) row[1]) && !has(group, (String) row[2], (String) row[3])) {
                    grant(group, null, (String) row[2], (String) row[3]);
                    added++;
                }
            }
        }
        info.append("added:").append(added);
        return new PermResult(true, info.toString());
    }

    /** Rows of {app ids, form, item, admin group ids}: each group is given the item in each app. */
    public static PermResult appendPermItemAuthByAppUpgrade(List<Object[]> rows, StringBuilder info) {
        int added = 0;
        for (Object[] row : rows) {
            for (Long group : (Long[]) row[3]) {
                for (String app : (String[]) row[0]) {
                    if (!has(group, (String) row[1], (String) row[2])) {
                        grant(group, app, (String) row[1], (String) row[2]);
                        added++;
                    }
                }
            }
        }
        info.append("added:").append(added);
        return new PermResult(true, info.toString());
    }

    /**
     * True when the user holds the admin type: a root-admin tag (store entity "perm_useradmintags":
     * user, admintag) or an admin record (store entity "perm_admin": user, admintype).
     */
    public static boolean isAdminUser(long userId, String adminType) {
        return QueryServiceHelper.exists("perm_useradmintags", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("admintag", "=", adminType)})
                || QueryServiceHelper.exists("perm_admin", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("admintype", "=", adminType)});
    }

    /** The old administrator model is on when the default parameter "enable_old_admin" is "true". */
    public static boolean hasEnableOldAdmin() {
        return "true".equals(kd.bos.login.user.DefaultParameterService.getDefaultValueByKey("enable_old_admin"));
    }

    /** Permissions are read from the store each time, so there is no cache to clear. */
    public static void clearAllCache() {
    }

    public static kd.bos.permission.api.HasPermOrgResult getUserHasPermOrgs(long userId) {
        return getUserHasPermOrgs(userId, true);
    }

    /** The organisations of the user's rows in the store entity "perm_userorg" (user, org). */
    public static kd.bos.permission.api.HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        List<Long> orgs = new java.util.ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_userorg", "user,org", new QFilter[]{new QFilter("user", "=", userId)})) {
            orgs.add(row.getLong("org"));
        }
        return new kd.bos.permission.api.HasPermOrgResult(orgs);
    }

    /**
     * The apps the administrator manages: the user's rows of the store entity "perm_adminapp" (user, bizapp).
     * A user with no rows manages every app, so no app range applies.
     */
    public static kd.bos.permission.api.AdminAppResult getAdminApps(Long userId) {
        List<String> apps = new java.util.ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_adminapp", "user,bizapp", new QFilter[]{new QFilter("user", "=", userId)})) {
            apps.add(row.getString("bizapp_id"));
        }
        return new kd.bos.permission.api.AdminAppResult(!apps.isEmpty(), apps);
    }
    /** True when the user has any admin record ("perm_admin") or admin tag ("perm_useradmintags"). */
    public static boolean isAdminUser(long userId) {
        return QueryServiceHelper.exists("perm_useradmintags", new QFilter[]{new QFilter("user", "=", userId)})
                || QueryServiceHelper.exists("perm_admin", new QFilter[]{new QFilter("user", "=", userId)});
    }

    /** The ids of the apps in which the user holds any item of "perm_userperm", in first-seen order. */
    public static List<String> getUserBizApps(Long userId) {
        java.util.LinkedHashSet<String> apps = new java.util.LinkedHashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_userperm", "user,bizapp", new QFilter[]{new QFilter("user", "=", userId)})) {
            apps.add(row.getString("bizapp_id"));
        }
        return new java.util.ArrayList<>(apps);
    }

    /** The user may use the app when he holds any item of it in "perm_userperm". */
    public static PermResult checkUserBizApp(kd.bos.permission.model.perm.req.user.CheckUserBizAppReq req) {
        boolean ok = QueryServiceHelper.exists("perm_userperm", new QFilter[]{new QFilter("user", "=", req.getUserId()),
                new QFilter("bizapp", "=", req.getAppId())});
        return ok ? PermResult.ok() : PermResult.fail("no permission on app " + req.getAppId());
    }

    public static PermResult checkPermission(kd.bos.permission.model.perm.req.CheckPermissionReq req) {
        boolean ok = checkPermission(req.getUserId(), req.getAppId(), req.getEntityNum(), req.getPermItemId());
        return ok ? PermResult.ok() : PermResult.fail("no permission item " + req.getPermItemId() + " on " + req.getEntityNum());
    }

    /**
     * App ids on the all-user app blacklist for the user: the apps of the rows of "perm_allusrappblacklist"
     * (app, org) whose org is one the user belongs to ("bos_user", entryentity.dpt).
     */
    public static java.util.Set<String> getAppBlackSet(Long userId) {
        java.util.Set<String> apps = new java.util.LinkedHashSet<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return apps;
        }
        List<Object> orgs = new java.util.ArrayList<>();
        user.getDynamicObjectCollection("entryentity").forEach(row -> orgs.add(row.get("dpt_id")));
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_allusrappblacklist", "app,org", new QFilter[]{new QFilter("org", "in", orgs)})) {
            apps.add(row.getString("app_id"));
        }
        return apps;
    }

    /**
     * All-user apps whose listed forms still need a permission check: rows of "perm_alluserappcheckent"
     * (bizapp, entity), app id to form numbers.
     */
    public static java.util.Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        java.util.Map<String, List<String>> out = new java.util.LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_alluserappcheckent", "bizapp,entity", null)) {
            out.computeIfAbsent(row.getString("bizapp_id"), k -> new java.util.ArrayList<>()).add(row.getString("entity"));
        }
        return out;
    }

    /**
     * The menus of the app the user may not open: a menu bound to a form needs the menu's permission
     * item (the view item "47150e89000000ac" when it has none) on that form in "perm_userperm".
     */
    public static List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId) {
        List<String> out = new java.util.ArrayList<>();
        kd.bos.entity.AppInfo app = kd.bos.entity.AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            return out;
        }
        for (kd.bos.entity.AppMenuInfo menu : kd.bos.entity.AppMetadataCache.getAppMenusInfoByAppId(appId)) {
            String formId = menu.getFormId();
            if (formId == null || formId.isEmpty()) {
                continue;
            }
            String item = menu.getPermission() == null || menu.getPermission().isEmpty() ? "47150e89000000ac" : menu.getPermission();
            if (!checkPermission(userId, app.getId(), formId, item)) {
                out.add(menu.getId());
            }
        }
        return out;
    }

    /** getAllNoPermMenuIdsByAppId for each app, keyed as given. */
    public static java.util.Map<String, java.util.Set<String>> getUserNoPermMenuByBatchApp(Long userId, java.util.Set<String> appIds) {
        java.util.Map<String, java.util.Set<String>> out = new java.util.HashMap<>();
        for (String appId : appIds) {
            out.put(appId, new java.util.HashSet<>(getAllNoPermMenuIdsByAppId(userId, appId)));
        }
        return out;
    }

    /** The user's roles: rows of "perm_userrole" (user, role). */
    public static java.util.Set<String> getRolesByUser(Long userId) {
        java.util.Set<String> roles = new java.util.LinkedHashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_userrole", "user,role", new QFilter[]{new QFilter("user", "=", userId)})) {
            roles.add(row.getString("role_id"));
        }
        return roles;
    }

    /** One rule per row of "perm_fieldcontrol" (user, bizapp, entity, field): the field may not be read. */
    public static kd.bos.permission.api.FieldControlRules getFieldControlRules(Long userId, String appNum, String entityNum) {
        List<kd.bos.permission.api.FieldControlRuleDto> dtos = new java.util.ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_fieldcontrol", "field", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("bizapp", "=", appNum), new QFilter("entity", "=", entityNum)})) {
            dtos.add(new kd.bos.permission.api.FieldControlRuleDto(new kd.bos.permission.api.FieldControlRule(
                    new java.util.HashSet<>(java.util.Collections.singleton(row.getString("field"))))));
        }
        return new kd.bos.permission.api.FieldControlRules(dtos);
    }
    /** 1 when the user holds the item on the form of the app (see checkPermission), else 0; the dimension is not used. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        return checkPermission(Long.valueOf(userId), appId, entityNum, permItemId) ? 1 : 0;
    }

    /**
     * The organisations the administrator is in charge of: the user's rows of the store entity
     * "perm_adminorg" (user, org); a user with a root-admin tag ("perm_useradmintags") has every organisation.
     */
    public static kd.bos.permission.api.HasPermOrgResult getAdminChargeOrg(Long userId, String viewType) {
        if (QueryServiceHelper.exists("perm_useradmintags", new QFilter[]{new QFilter("user", "=", userId)})) {
            return new kd.bos.permission.api.HasPermOrgResult(true, new java.util.ArrayList<>());
        }
        List<Long> orgs = new java.util.ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_adminorg", "user,org", new QFilter[]{new QFilter("user", "=", userId)})) {
            orgs.add(row.getLong("org"));
        }
        return new kd.bos.permission.api.HasPermOrgResult(false, orgs);
    }

    /**
     * The users the administrator or person in charge manages: the users ("bos_user", entryentity.dpt) of the
     * organisations of getAdminChargeOrg; every user for a root-admin tag.
     */
    public static kd.bos.permission.api.UserScopeResult getAdminChargeUser(Long userId) {
        kd.bos.permission.api.HasPermOrgResult orgs = getAdminChargeOrg(userId, "01");
        if (orgs.hasAllOrgPerm()) {
            return new kd.bos.permission.api.UserScopeResult(true, new java.util.ArrayList<>());
        }
        List<Long> users = new java.util.ArrayList<>();
        if (!orgs.getHasPermOrgs().isEmpty()) {
            for (DynamicObject row : BusinessDataServiceHelper.load("bos_user", "id", new QFilter[]{new QFilter("entryentity.dpt", "in", orgs.getHasPermOrgs())})) {
                users.add(row.getLong("id"));
            }
        }
        return new kd.bos.permission.api.UserScopeResult(false, users);
    }
    /** Whether the user may use the app (see checkUserBizApp(CheckUserBizAppReq)). */
    public static Boolean checkUserBizApp(long userId, String bizAppId) {
        return checkUserBizApp(new kd.bos.permission.model.perm.req.user.CheckUserBizAppReq(userId, bizAppId)).isOk();
    }
}
