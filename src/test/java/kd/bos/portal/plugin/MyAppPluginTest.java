/*
 * Drives MyAppPlugin on the tenant_myapp form for user 1001, who has permissions in both seeded
 * apps, and checks how an app arrangement is saved to bos_userconfig and removed from it. APPS
 * puts the HR cloud before FIN, the reverse of their sequence. The first cloud in the echoed
 * APPSTORELIST therefore tells the user's arrangement apart from the default one.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class MyAppPluginTest extends HostTestSupport {

    private static final String SEED = """
            {"bos_devportal_bizcloud": [{"id": "C1", "number": "FIN", "sequence": 1}, {"id": "C2", "number": "HR", "sequence": 2}],
             "bos_devportal_bizapp": [{"id": "A1", "number": "gl", "bizcloud": {"id": "C1"}, "usertype": "1", "sequence": 1},
               {"id": "A3", "number": "hr", "bizcloud": {"id": "C2"}, "usertype": "1", "sequence": 1}],
             "perm_userperm": [{"user": 1001, "bizapp": "A1", "entity": "gl_voucher"}, {"user": 1001, "bizapp": "A3", "entity": "hr_pay"}]}""";

    /** The arranged app list without its closing brace, so a test can add flags. */
    private static final String APPS = "{\"apps\":[[{\"id\":\"C2\",\"iscloud\":true},{\"id\":\"A3\",\"number\":\"hr\",\"usertype\":\"1\"}],"
            + "[{\"id\":\"C1\",\"iscloud\":true},{\"id\":\"A1\",\"number\":\"gl\",\"usertype\":\"1\"}]],\"ischeckdefault\":false";

    @Test
    void appStoreListSavesAnArrangementAndResetsItThroughTheConfirmation() throws Exception {
        String seed = file(".json", SEED);
        String apps = APPS + "}";
        // The steps run in order in one form session: save, ask to reset, confirm, then addapp
        // with empty parameters, which only produces a tip.
        String out = Runner.exec("form", MyAppPlugin.class.getName(), "--form", "tenant_myapp", "--user", "1001", "--data", seed,
                "item bizcustomlistap " + apps + " saveapps", "item bizcustomlistap {} resetapp", "confirm doreset Yes",
                "item bizcustomlistap {} addapp");
        // Cuts the output from the save step's header to the reset step's header, so the save
        // checks see that step alone.
        String saved = out.substring(out.indexOf("== item bizcustomlistap {\"apps\""), out.indexOf("== item bizcustomlistap {} resetapp"));
        assertTrue(saved.contains("APPSTORELIST [[{\"iscloud\":true,\"id\":\"C2\""), saved);
        assertTrue(saved.contains("store: saved bos_userconfig {user=1001, key=appPersonalList"), saved);
        String reset = out.substring(out.indexOf("== confirm doreset Yes"));
        // After the reset, FIN comes first again, which is the sequence order, so the saved
        // arrangement is gone.
        assertTrue(reset.contains("APPSTORELIST [[{\"number\":\"FIN\""), reset);
        assertTrue(reset.contains("view: showSuccessNotification(\"恢复成功！\", 3000)"), reset);
        assertTrue(reset.contains("store: deleted bos_userconfig {user=1001, key=appPersonalList"), reset);
        assertTrue(reset.contains("view: showTipNotification(\"新增应用传递参数失败，请稍后重试。\", 3000)"), reset);
    }

    @Test
    void aUserWhoIsNoAdministratorSavesHisOwnArrangementEvenWithTheAdminSaveFlag() throws Exception {
        String seed = file(".json", SEED);
        // Adds isadminsave to the arrangement. User 1001 is no administrator, so it still lands
        // under appPersonalList and no tenantPersonalList is written.
        String apps = APPS + ",\"isadminsave\":true}";
        String out = Runner.exec("form", MyAppPlugin.class.getName(), "--form", "tenant_myapp", "--user", "1001", "--data", seed,
                "item bizcustomlistap " + apps + " saveapps");
        assertTrue(out.contains("store: saved bos_userconfig {user=1001, key=appPersonalList"), out);
        assertFalse(out.contains("key=tenantPersonalList"), out);
    }
}
