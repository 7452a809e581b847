/*
 * Opens the personal-center slide form for user 1001 and drives its theme and language controls.
 * The seed gives the user one job that is not part-time, in department Sales, and two enabled
 * themes, where blue is the default and only dark has a version. It also holds two enabled
 * languages and a session for the user. The language change is applied only after the confirm step
 * answers Yes, and the test then reads the session row to check it.
 */
package kd.bos.portal.pluginnew.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

class PersonalSettingNewPluginTest extends HostTestSupport {

    @Test
    void personalCenterFillsThenSwitchesThemeAndLanguage() throws Exception {
        String sql = file(".sql", "");
        String seed = file(".json", "{\"host_account\":[{\"accountid\":\"1\",\"name\":\"DC\"}],"
                + "\"bos_user\":[{\"id\":1001,\"name\":\"Zhang\",\"enable\":true,\"entryentity\":[{\"ispartjob\":false,\"dpt\":{\"id\":7,\"name\":\"Sales\"}}]}],"
                + "\"bas_uitheme\":[{\"id\":11,\"number\":\"blue\",\"name\":\"Blue\",\"enable\":\"1\",\"isdefault\":true,\"createtime\":\"2026-01-01\"},"
                + "{\"id\":12,\"number\":\"dark\",\"name\":\"Dark\",\"enable\":\"1\",\"version\":\"3\",\"createtime\":\"2026-02-01\"}],"
                + "\"inte_enabledlang\":[{\"number\":\"zh_CN\",\"name\":\"中文\"},{\"number\":\"en_US\",\"name\":\"English\"}],"
                + "\"host_session\":[{\"sessionid\":\"session-1\",\"userid\":\"1001\"}]}");
        // The afterShowSlideBill event fills the form once it has slid in. The id of the confirm
        // callback is the chosen language number, en_US.
        String out = Runner.exec("form", PersonalSettingNewPlugin.class.getName(), "--form", "bos_portal_personalcenter", "--user", "1001",
                "--sql", sql, "--data", seed,
                "open", "custom afterShowSlideBill afterShowSlideBill", "custom themecustomcontrol themecustomcontrol {\"key\":\"dark\"}",
                "custom langcustomcontrol langcustomcontrol {\"key\":\"en_US\"}", "confirm en_US Yes");
        assertTrue(out.contains("view: setVisible(false, [btn_usercenter])"), out);
        // The main organisation shown is the department of the user's only job, Sales.
        assertTrue(out.contains("model: mainorg = \"Sales\""), out);
        // Blue is marked selected at first because it is the default. After the click, dark is
        // selected and the client receives its number and version 3.
        assertTrue(out.contains("{\"isSelected\":true,\"id\":\"blue\""), out);
        assertTrue(out.contains("client action modifyTheme {\"themeNum\":\"dark\",\"version\":\"3\"}"), out);
        assertTrue(out.contains("{\"isSelected\":true,\"id\":\"dark\""), out);
        // The confirmed language ends up on the user's session row.
        assertEquals("en_US", Store.select("host_session", null, null, -1).get(0).getString("language"));
    }
}
