/*
 * Drives PersonInformationPlugin on the bos_personalsettings form as user 1001 through password,
 * phone, email, administrator transfer and cloud account flows. It checks the store, the view
 * output and the PERSONINFO cache. Most tests put the verification codes straight into that cache
 * under keys such as phone-<number>codenumber; only the older phone tab test reads its code from
 * host_sentmessage. The cache outlives each test, so counters are removed before every one.
 * Passwords are stored as the SHA-256 hex of the user id followed by the plain text.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.LocalHttp;
import host.Runner;
import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

class PersonInformationPluginTest extends HostTestSupport {

    /**
     * Removes counters and codes an earlier test may have left in the PERSONINFO cache. Without
     * this, three wrong codes counted in one test could refuse the right code in a later one.
     */
    @BeforeEach
    void forgetEarlierCodesAndAttempts() {
        for (String key : new String[] {"13800000001verifyTimes", "13900000009verifyTimes", "null-13900000009",
                "13900000009getcodetimes", "1001_oldpsw_verifyTimes", "1001_limitTime_verifyTimes"}) {
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERSONINFO").remove(key);
        }
    }

    /**
     * Returns the seed JSON without its closing brace, so callers can append more top-level
     * arrays. The more argument goes inside host_param and must start with a comma. User 1002
     * already owns 13800000002, and the default strategy asks for 8 characters with a digit and a
     * special character.
     */
    private static String seed(String more) {
        return "{\"host_account\":[{\"accountid\":\"1\",\"name\":\"DC\"}],"
                + "\"host_param\":[{\"key\":\"msg_timeout\",\"value\":\"60\"}" + more + "],"
                + "\"msg_channel\":[{\"number\":\"sms\",\"enable\":true}],"
                + "\"host_ext_plugin\":[{\"extpoint\":\"BOS_SVC_PORTAL_PERSONINFO_CUSTOMMENU\",\"classname\":\"kd.bos.portal.demo.PersonInfoCustomMenuDemoService\"}],"
                + "\"perm_pswstrategy\":[{\"id\":1,\"isdefault\":true,\"minlength\":8,\"needdigit\":true,\"needspecial\":true}],"
                + "\"bos_user\":[{\"id\":1001,\"number\":\"zs\",\"name\":\"Zhang\",\"username\":\"zs\",\"phone\":\"13800000001\",\"pswhisstr\":\"\","
                + "\"password\":\"" + DigestUtils.sha256Hex("1001Old#Pass1") + "\"},"
                + "{\"id\":1002,\"number\":\"ls\",\"name\":\"Li\",\"username\":\"ls\",\"phone\":\"13800000002\"}]";
    }

    /**
     * Puts the form, user and data arguments before the steps. The seed gets its closing '}' here,
     * so callers pass it still open.
     */
    private static String run(String seed, String... steps) throws Exception {
        String[] head = {"form", PersonInformationPlugin.class.getName(), "--form", "bos_personalsettings", "--user", "1001",
                "--data", file(".json", seed + "}")};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.exec(args);
    }

    @Test
    void passwordIsCheckedAgainstTheStrategyThenStoredSaltedWithHistory() throws Exception {
        // abcdefgh is long enough but has no digit, so the first confirm is refused; the second
        // pair passes.
        String out = run(seed(""), "open", "click btn_changepassword", "set phoneverifymode 3", "set oldpsw_new Old#Pass1",
                "set newpsw_new abcdefgh", "set newpswrepeat_new abcdefgh", "click newpswconfirm",
                "set newpsw_new New#Pass22", "set newpswrepeat_new New#Pass22", "click newpswconfirm");
        // The custom menu entry comes from the seeded host_ext_plugin row.
        assertTrue(out.contains("test30:TEST MENU30"), out);
        assertTrue(out.contains("showTipNotification(\"密码必须包含数字。\")"), out);
        DynamicObject user = Store.byPk("bos_user", 1001L);
        // The salt is the user id as a prefix: 1001 followed by New#Pass22.
        assertEquals(DigestUtils.sha256Hex("1001New#Pass22"), user.getString("password"));
        // pswhisstr started empty, so after one change it holds just the new hash.
        assertEquals(user.getString("password"), user.getString("pswhisstr"));
        assertTrue(out.contains("showSuccessNotification(\"修改成功。\", 3000)"), out);
    }

    @Test
    void wrongCodeIsRefusedAndTheRightCodesBindTheNewPhone() throws Exception {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERSONINFO").put("phone-13800000001codenumber", "135791");
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERSONINFO").put("phone-13900000009codenumber", "246802");
        // 000000 fails against the cached 135791, and 13800000002 is refused because user 1002
        // holds it. Only then is 13900000009 bound using 246802.
        String out = run(seed(""), "open", "click btn_changephone", "set verifyphonecode 000000", "click phonenextstep",
                "set verifyphonecode 135791", "click phonenextstep", "set verifynewphone 13800000002", "click newphoneconfirm",
                "set verifynewphone 13900000009", "set verifynewphonecode 246802", "click newphoneconfirm");
        assertTrue(out.contains("showFieldTip(verifyphonecode: 验证码不正确)"), out);
        assertTrue(out.contains("showFieldTip(verifynewphone: 该手机号已绑定账号)"), out);
        assertEquals("13900000009", Store.byPk("bos_user", 1001L).getString("phone"));
        // One change history row is written, for the single successful change.
        assertEquals(1, Store.select("bos_user_his", null, null, -1).size());
    }

    @Test
    void thePasswordVerifiesAPhoneChange() throws Exception {
        String out = run(seed(""), "open", "click btn_changephone", "set phoneverifymode 3", "set oldpswverify Old#Pass1", "click pswnextstep",
                "click phoneimageap");
        assertTrue(out.contains("view: tabap.activeTab(changenewphone)"), out);
        // The SVG URL must be the first output of the phoneimageap click, straight after its step
        // header.
        assertTrue(out.contains("== click phoneimageap\nview: phoneimageap.setUrl(\"data:image/svg"), out);
    }

    @Test
    void theEmailCodesAreReadAsTypedAndBindTheNewEmail() throws Exception {
        // Both codes begin with 0, and the test passes only if they are compared as the typed
        // text.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERSONINFO").put("email-zs@example.comcodenumber", "012345");
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERSONINFO").put("email-new@example.comcodenumber", "054321");
        String out = run(seed("").replace("\"phone\":\"13800000001\",", "\"phone\":\"13800000001\",\"email\":\"zs@example.com\","),
                "open", "click btn_changeemail", "set phoneverifymode 2", "set verifyemailcode 012345", "click emailnextstep",
                "set verifynewemail new@example.com", "set verifynewemailcode 054321", "click newemailconfirm");
        assertTrue(out.contains("view: tabap.activeTab(changenewemail)"), out);
        assertEquals("new@example.com", Store.byPk("bos_user", 1001L).getString("email"));
    }

    @Test
    void theOlderPhoneTabAcceptsTheCodeSentToTheNewPhone() throws Exception {
        // The runner is called only to load the seed into the store; the view is then built and
        // driven by hand below.
        Runner.exec("call", String.class.getName(), "--data", file(".json", seed("") + "}"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_personalsettings");
        FormView view = new FormView(p, "view");
        view.configure();
        view.addPlugin(new PersonInformationPlugin());
        // Makes user 1001, whose phone is 13800000001, the current user, as --user does in the
        // other tests.
        kd.bos.context.RequestContext.get().setCurrUserId(1001L);
        view.fireOpen(null);
        view.getModel().setValue("newphone", "13900000009");
        ((Control) view.getControl("btn_getcode")).fireClick(new LinkedHashMap<>());
        List<DynamicObject> sent = Store.select("host_sentmessage", null, null, -1);
        // Takes the first six-digit run in the sent message as the code, so the wording around it
        // does not matter.
        Matcher m = Pattern.compile("(\\d{6})").matcher(sent.get(0).getString("content"));
        assertTrue(m.find(), sent.toString());
        view.getModel().setValue("phonecode", m.group(1));
        ((Control) view.getControl("btn_newphone")).fireClick(new LinkedHashMap<>());
        assertEquals("13900000009", Store.byPk("bos_user", 1001L).getString("phone"));
    }

    @Test
    void threeWrongCodesStayCountedAfterGoingBack() throws Exception {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERSONINFO").put("phone-13800000001codenumber", "135791");
        // Three wrong codes are entered, phonevectorap goes back, and btn_changephone reopens the
        // step. The right code 135791 is then still refused, because the count of three was kept.
        String out = run(seed(""), "open", "click btn_changephone",
                "set verifyphonecode 000000", "click phonenextstep", "set verifyphonecode 000001", "click phonenextstep",
                "set verifyphonecode 000002", "click phonenextstep", "click phonevectorap",
                "click btn_changephone", "set verifyphonecode 135791", "click phonenextstep");
        assertTrue(out.contains("showTipNotification(\"连续错误3次，请重新发送。\", 2000)"), out);
        assertFalse(out.contains("activeTab(changenewphone)"), out);
    }

    @Test
    void afterGoingBackTheShownOldPasswordIsCheckedAgain() throws Exception {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERSONINFO").put("resetPwd-13800000001codenumber", "135791");
        // Passes the phone code check, goes back, reopens, and switches to the password check with
        // a wrong old password.
        String out = run(seed(""), "open", "click btn_changepassword", "set verifyphonecode 135791", "click phonenextstep",
                "click newpswvectorap", "click btn_changepassword", "set phoneverifymode 3", "set oldpsw_new Wrong#Pass1",
                "set newpsw_new New#Pass22", "set newpswrepeat_new New#Pass22", "click newpswconfirm");
        // Only the output of the last confirm is searched, so a tip from an earlier step cannot
        // satisfy the check.
        assertTrue(out.substring(out.lastIndexOf("== click newpswconfirm")).contains("showFieldTip(oldpsw_new: 密码输入错误)"), out);
        assertEquals(DigestUtils.sha256Hex("1001Old#Pass1"), Store.byPk("bos_user", 1001L).getString("password"));
    }

    @Test
    void adminTransferNeedsAUserThenMovesTheTagAndEndsTheSessions() throws Exception {
        String sql = file(".sql", "");
        String seed = seed("") + ",\"perm_useradmintags\":[{\"id\":41,\"user\":1001,\"admintag\":\"10\"}],"
                + "\"perm_adminscheme\":[{\"id\":51,\"enable\":true,\"isallowbizoperate\":true}],"
                + "\"host_session\":[{\"sessionid\":\"s1\",\"userid\":\"1001\"}]";
        // The first save has no transferuser and is refused; 1002 is then picked and the second
        // save goes through.
        String out = Runner.exec("form", PersonInformationPlugin.class.getName(), "--form", "bos_personalsettings", "--user", "1001",
                "--sql", sql, "--data", file(".json", seed + "}"),
                "open", "listbox listboxap adminTransfer", "click saveadminuser", "f7 transferuser 1002", "click saveadminuser");
        assertTrue(out.contains("showTipNotification(\"请选择用户。\")"), out);
        // The existing tag row is moved: its user becomes 1002 and transferor records 1001.
        assertEquals(1002L, Store.byPk("perm_useradmintags", 41L).getLong("user"));
        assertEquals(1001L, Store.byPk("perm_useradmintags", 41L).getLong("transferor"));
        // The only session, s1 of user 1001, has been removed.
        assertTrue(Store.select("host_session", null, null, -1).isEmpty(), out);
    }

    @Test
    void aSubAdministratorCannotTakeOverTheAdministration() throws Exception {
        // User 1002 belongs to group 62 at level 2 of scheme 51, and that is what makes the
        // transfer fail.
        String seed = seed("") + ",\"perm_useradmintags\":[{\"id\":41,\"user\":1001,\"admintag\":\"10\"}],"
                + "\"perm_adminscheme\":[{\"id\":51,\"enable\":true}],\"perm_admingroup\":[{\"id\":62,\"adminscheme\":51,\"level\":2}],"
                + "\"perm_useradmingroup\":[{\"id\":71,\"user\":1002,\"usergroup\":62}]";
        String out = run(seed, "open", "listbox listboxap adminTransfer", "f7 transferuser 1002", "click saveadminuser");
        assertTrue(out.contains("showErrorNotification(\"该用户已经是子系统管理员，保存失败。\")"), out);
        assertEquals(1001L, Store.byPk("perm_useradmintags", 41L).getLong("user"));
    }

    @Test
    void aVirtualAdministratorWhoTransfersTheTagIsDisabledInTheUserList() throws Exception {
        // User 1 holds the tag. The users page lists bos_user rows whose enable is 1.
        String seed = "{\"bos_user\":[{\"id\":1,\"name\":\"Admin\",\"enable\":\"1\"},{\"id\":1002,\"name\":\"Li\",\"phone\":\"138\",\"enable\":\"1\"}],"
                + "\"perm_useradmintags\":[{\"id\":41,\"user\":1,\"admintag\":\"10\"}],\"perm_adminscheme\":[{\"id\":51,\"enable\":true,\"isallowbizoperate\":true}]";
        String out = Runner.exec("form", PersonInformationPlugin.class.getName(), "--form", "bos_personalsettings", "--user", "1",
                "--data", file(".json", seed + "}"), "--pages", "{\"users\":{\"formId\":\"bos_user\",\"billFormId\":\"bos_user\",\"filter\":{\"enable\":\"1\"}}}",
                "open", "listbox listboxap adminTransfer", "f7 transferuser 1002", "click saveadminuser", "in users refresh");
        // Only 1002 is listed after the transfer, so user 1 no longer has enable 1.
        assertTrue(out.contains("page users: list rows of bos_user where [enable = 1]: [1002]"), out);
    }

    @Test
    void unbindingTheCloudAccountCallsThePlatformThenDropsTheRelation() throws Exception {
        // The local server answers the unbind path under the configured serviceUrl with errcode 0.
        try (LocalHttp http = LocalHttp.start().answer("/svc/api/user/unbindCloudAccount", "{\"errcode\":\"0\"}")) {
            // The extra host_param row holds the service configuration as escaped JSON inside its
            // value string.
            String seed = seed(",{\"key\":\"cloud_customer_service_config\",\"value\":\"{\\\"serviceUrl\\\":\\\"https://c.example/svc\\\",\\\"app\\\":\\\"a\\\",\\\"app_str\\\":\\\"s\\\"}\"}")
                    + ",\"bos_cloud_user_relation\":[{\"id\":71,\"user\":1001,\"identity\":\"ID-7\",\"registeraccount\":\"13800000001\"}]";
            String out = run(seed, "open", "listbox listboxap thirdAccount", "click unbindkdaccount", "click unbindconfirm");
            assertTrue(out.contains("cloudaccountlabel.setText(\"您将解绑云账号（13800000001），是否确认解绑？\")"), out);
            // Exactly one call is made, carrying the relation's identity, and the relation row is
            // deleted after it.
            assertEquals(1, http.requests.size());
            assertTrue(http.requests.get(0).bodyText().contains("\"identity\":\"ID-7\""), http.requests.get(0).bodyText());
            assertTrue(Store.select("bos_cloud_user_relation", null, null, -1).isEmpty(), out);
        }
    }
}
