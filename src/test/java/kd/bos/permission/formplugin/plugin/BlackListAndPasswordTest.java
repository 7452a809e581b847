/*
 * Checks the all-user app blacklist list and edit plugins and the user password setting plugin.
 * The blacklist tests seed apps, blacklist rows and admin tables so that user 1 has the superadmin
 * tag and user 3 is a type "2" admin over org 9. The password tests seed users and two strategies.
 * They call setPassword, which opens bos_usersetpsw for one user, fills both fields and presses
 * btn_psw.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.PasswordEncryptUtil;

class BlackListAndPasswordTest extends HostTestSupport {

    /**
     * App hrx extends hr through masterid, so hr is shown as "HR group". App fi is disabled and
     * must be kept out of the app picker. Row 803 has no app.
     */
    private static final String APPS = "\"bos_devportal_bizapp\": [{\"id\": \"hr\", \"name\": \"HR\"}, {\"id\": \"hrx\", \"name\": \"HR group\", \"masterid\": \"hr\"},"
            + " {\"id\": \"fi\", \"name\": \"Finance\", \"disabled\": true}, {\"id\": \"crm\", \"name\": \"CRM\"}],"
            + "\"perm_allusrappblacklist\": [{\"id\": 801, \"app\": {\"id\": \"hr\", \"name\": \"HR\"}, \"org\": {\"id\": 9}},"
            + " {\"id\": 802, \"app\": {\"id\": \"crm\", \"name\": \"CRM\"}, \"org\": {\"id\": 8}}, {\"id\": 803, \"app\": null, \"org\": {\"id\": 9}}],"
            + "\"perm_useradmintags\": [{\"id\": 1, \"user\": 1, \"admintag\": \"superadmin\"}],"
            + "\"perm_admin\": [{\"id\": 1, \"user\": 3, \"admintype\": \"2\"}], \"perm_adminorg\": [{\"id\": 1, \"user\": 3, \"org\": 9}]";

    @Test
    void blackListShowsTheAdministratorsOrgsWithExtendedAppNames() throws Exception {
        String seed = file(".json", "{" + APPS + "}");
        // As user 3 the list is limited to the admin's org 9, which gives 801 and 803, and the org
        // filter picker opens as an org-base admin. User 2 holds no admin role and is refused.
        String out = Runner.exec("form", AllUserAppBlackListPlugin.class.getName(), "--form", "perm_allusrappblacklist", "--data", seed,
                "--user", "3", "open", "filterf7 org");
        assertTrue(out.contains("where [org in [9]]: [801, 803]"), out);
        assertTrue(out.contains("customParams {\"isOrgBaseAdmin\":true}"), out);
        assertTrue(Runner.exec("form", AllUserAppBlackListPlugin.class.getName(), "--form", "perm_allusrappblacklist", "--user", "2", "open")
                .contains("仅管理员可使用此功能。"));
        // The data provider is built by calling the plugin hook directly, outside any form. Its
        // rows show the hr row named after its extension, "HR group", while the crm row keeps
        // "CRM".
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        new AllUserAppBlackListPlugin().beforeCreateListDataProvider(args);
        ListDataProvider provider = args.getListDataProvider();
        provider.setEntityId("perm_allusrappblacklist");
        DynamicObjectCollection rows = provider.getData(0, 0);
        assertEquals("HR group", rows.get(0).get("app.name"));
        assertEquals("CRM", rows.get(1).get("app.name"));
    }

    @Test
    void blackListEditShowsTheExtendedNameAndHidesDisabledApps() throws Exception {
        // Record 801's hr app must display as "HR group". Picking crm and then org 8 must show a
        // picker filter that leaves out the disabled fi, and must pass isOrgBaseAdmin to the org
        // picker.
        String out = Runner.exec("form", AllUserAppBlackListEditPlugin.class.getName(), "--form", "perm_allusrappblacklist", "--pk", "801",
                "--data", file(".json", "{" + APPS + "}"),
                "open", "f7 app \"crm\"", "f7 org 8");
        assertTrue(out.contains("org.setIsOrgBaseAdmin(true)") && out.contains("app.display(\"HR group\")"), out);
        assertTrue(out.contains("filter={qFilters=[id not in [fi]]}"), out);
        assertTrue(out.contains("customParams={\"isOrgBaseAdmin\":true}"), out);
    }

    /**
     * User 2 has a password, a phone, five recorded errors and a session, and user 5 has no
     * password data. User 6 names strategy 902, which needs 10 characters and an upper-case
     * letter. Strategy 901 is the default: 8 characters, a digit and no user name.
     */
    private static final String USERS = "{\"bos_user\": [{\"id\": 2, \"username\": \"lilei\", \"phone\": \"138\", \"password\": \"old\", \"errcount\": 5}, {\"id\": 5, \"username\": \"ghost\"},"
            + "{\"id\": 6, \"username\": \"hanmei\", \"password\": \"old\", \"pswstrategy\": 902}],"
            + "\"perm_pswstrategy\": [{\"id\": 901, \"isdefault\": true, \"minlength\": 8, \"needdigit\": true, \"notcontainusername\": true},"
            + "{\"id\": 902, \"isdefault\": false, \"minlength\": 10, \"needuppercase\": true}],"
            + "\"host_session\": [{\"id\": 1, \"sessionid\": \"s\", \"userid\": \"2\"}]}";

    private static String setPassword(String userId, String psw, String repeat) throws Exception {
        return Runner.exec("form", UserPasswordSettingPlugin.class.getName(), "--form", "bos_usersetpsw", "--data", file(".json", USERS),
                "--params", "{\"userId\": \"" + userId + "\"}", "open", "set newpsw \"" + psw + "\"", "set newpswrepead \"" + repeat + "\"", "click btn_psw");
    }

    @Test
    void settingAPasswordStoresItsHashAndEndsTheSessions() throws Exception {
        // The stored value must equal the salted hash of the new password with the id "2" as salt.
        // The error count is reset from 5 to 0, and the user's host_session row is deleted.
        String out = setPassword("2", "secret123", "secret123");
        assertTrue(out.contains("returnDataToParent(\"设置密码成功。\")") && out.contains("deleted host_session"), out);
        DynamicObject user = Store.byPk("bos_user", 2);
        assertEquals(PasswordEncryptUtil.getEncryptePasswordWithSalt("secret123", "2"), user.getString("password"));
        assertEquals(0, user.getInt("errcount"));
    }

    @Test
    void aPasswordIsRefusedForEachRuleItBreaks() throws Exception {
        // Each of user 2's attempts breaks one rule of default strategy 901: a mismatched repeat,
        // 6 characters under 8, no digit, the user name lilei inside, and Chinese characters. User
        // 5 fails for lack of user data. User 6's Short1A has 7 characters, which is checked
        // against 902's minimum of 10.
        assertTrue(setPassword("2", "secret123", "secret12").contains("newpswrepead: 两次输入的新密码不相同。"));
        assertTrue(setPassword("2", "short1", "short1").contains("密码长度不能少于8位。"));
        assertTrue(setPassword("2", "secretpwd", "secretpwd").contains("密码必须包含数字。"));
        assertTrue(setPassword("2", "lilei2026", "lilei2026").contains("密码不能包含用户名。"));
        assertTrue(setPassword("2", "密码secret1", "密码secret1").contains("不能含有空格，中文，非法符号。"));
        assertTrue(setPassword("5", "secret123", "secret123").contains("用户数据异常，请联系管理员。"));
        assertTrue(setPassword("6", "Short1A", "Short1A").contains("密码长度不能少于10位。"), "the user's own strategy applies");
        List<DynamicObject> users = Store.select("bos_user", null, null, -1);
        // None of these attempts changes the first user's stored password, which is still "old".
        assertEquals("old", users.get(0).getString("password"));
    }
}
