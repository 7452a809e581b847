/*
 * Covers two forms. The console designer page opens an app's home in a tab, chosen by the
 * appNumber custom parameter. The new-portal tips form shows a guide on first login. console runs
 * one open with the three-app seed and a system parameter that turns the GPT home switch on.
 */
package kd.bos.portal.pluginnew.newmainpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

/** The new portal's console page and its new-version tips. */
class PortalPagesTest extends HostTestSupport {
    /**
     * fin is for all users and has a home, hr is not for all users, and crm is for all users but
     * has no home. Together they give the three outcomes the first test checks.
     */
    private static final String APPS = """
        {"bos_devportal_bizapp": [
           {"id": "finapp", "number": "fin", "name": {"zh_CN": "费用管理"}, "homenum": "fin_home", "homeid": "fin_home", "alluserapp": true, "opentype": "tab"},
           {"id": "hrapp", "number": "hr", "name": {"zh_CN": "人事管理"}, "homenum": "hr_home", "homeid": "hr_home", "alluserapp": false},
           {"id": "crmapp", "number": "crm", "name": {"zh_CN": "客户管理"}, "alluserapp": true}]}
        """;

    private String console(String appNumber) throws Exception {
        return Runner.exec("form", MainConsoleDesignerNewPlugin.class.getName(), "--form", "pc_main_console", "--data", file(".json", APPS),
                "--sql", file(".sql", "insert into t_bas_sysparameter values ('1', 'public/common', '{\"gpt_home_switch\": \"true\"}');"),
                "--params", "{\"pageId\":\"root\",\"customParams\":{\"appNumber\":\"" + appNumber + "\"}}", "open");
    }

    @Test
    void consoleOpensAPermittedAppsHomeAndRefusesTheOthers() throws Exception {
        String out = console("fin");
        // With the switch on, the tab page is hidden and gpt_home_page is shown, then fin_home
        // opens in tabap as a new tab.
        assertTrue(out.contains("setVisible(false, [tabpageap])\nview: setVisible(true, [gpt_home_page])"), out);
        assertTrue(out.contains("showForm FormShowParameter{formId=fin_home, caption=费用管理, showType=NewTabPage, targetKey=tabap"), out);
        assertTrue(console("hr").contains("open cancelled by preOpenForm: \"请联系管理员对该应用授权。\""));
        String noHome = console("crm");
        assertTrue(noHome.contains("showTipNotification(\"未配置应用首页，请配置后重试。\", 3000)"), noHome);
        // A missing home gives a tip, and no form is shown at all.
        assertFalse(noHome.contains("showForm"), noHome);
    }

    @Test
    void tipsShowTheGuideOnlyOnTheFirstLogin() throws Exception {
        String seed = "{\"host_session\": [{\"id\": 1, \"sessionid\": \"session-1\", \"userid\": 1}],"
                + " \"bos_user_isfirstlogin\": [{\"id\": 1, \"user\": 1, \"isfirstlogin\": true}]}";
        String out = Runner.exec("form", NewPortalTipsPlugin.class.getName(), "--form", "bos_newportal_tips", "--data", file(".json", seed), "open", "click bar_close", "click bar_later");
        // Only the output after the bar_later marker is checked, so the guide shown on open does
        // not count against it.
        String later = out.substring(out.indexOf("== click bar_later"));
        assertTrue(out.contains("client action showGuide {\"guideItems\":[{"), out);
        assertFalse(later.contains("showGuide"), out);
        // The steps record "ok" on the session and clear the user's first-login flag.
        assertEquals("ok", Store.byPk("host_session", 1).getString("tempnewportal"));
        assertEquals(Boolean.FALSE, Store.byPk("bos_user_isfirstlogin", 1).get("isfirstlogin"));
    }
}
