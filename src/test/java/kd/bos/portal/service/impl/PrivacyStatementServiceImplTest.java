/*
 * Tests which privacy statement a user is asked to sign. The seed holds generic statements, one
 * tied to the user's country and one bound to the home form, along with current agreements and a
 * history record. getPrivacyStatement returns the sign page for the latest version that applies
 * unless the user has agreed to it, and getUserPrivacyStmt returns the home-form statement until
 * its version is agreed. A country switch, and a demo extension driven by system properties, can
 * change which statement is chosen.
 */
package kd.bos.portal.service.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import kd.bos.portal.demo.PrivacyStatementExt;
import kd.bos.portal.privacystatement.PrivacyStatementService;

class PrivacyStatementServiceImplTest extends HostTestSupport {

    /**
     * Builds one statement row for the given id, version, use scope and country; its content is
     * the id wrapped in a paragraph, and a scope-0 statement is bound to the home form.
     */
    private static String stmt(long id, String version, String scope, String country) {
        return "{\"id\": " + id + ", \"version\": \"" + version + "\", \"usescope\": \"" + scope + "\", \"status\": \"C\", \"enable\": \"1\","
                + " \"locale\": {\"id\": 1, \"number\": \"zh_CN\"}, \"country\": " + country + ", \"content_tag\": \"<p>" + id + "</p>\""
                + ("0".equals(scope) ? ", \"form\": {\"id\": \"home\", \"number\": \"home\"}" : "") + "}";
    }

    private static String seed(String extra) {
        // User 1 has a country; 301 and 302 are generic versions v1.0 and v2.0, 303 is tied to
        // that country and 304 is the home-form statement. User 1 agreed to 301, user 2 declined
        // 302, and user 3 agreed to 302 in the history table.
        return "{\"bos_user\": [{\"id\": 1, \"country\": {\"id\": 86}}], \"bos_country\": [{\"id\": 86}],"
                + "\"privacystatement\": [" + stmt(301, "v1.0", "1", "0") + ", " + stmt(302, "v2.0", "1", "0") + ", " + stmt(303, "v1.0", "1", "{\"id\": 86}")
                + ", " + stmt(304, "v1.5", "0", "0") + "],"
                + "\"userprivacystmt\": [{\"id\": 401, \"user\": {\"id\": 1}, \"isagree\": \"1\", \"privacystmt\": {\"id\": 301, \"version\": \"v1.0\"}},"
                + " {\"id\": 402, \"user\": {\"id\": 2}, \"isagree\": \"0\", \"privacystmt\": {\"id\": 302, \"version\": \"v2.0\"}}],"
                + "\"userprivacystmthistory\": [{\"id\": 451, \"user\": {\"id\": 3}, \"isagree\": \"1\", \"privacystmt\": {\"id\": 302, \"version\": \"v2.0\"}}]"
                + extra + "}";
    }

    private static String signPage(String user, String seed) throws Exception {
        // --user sets the current user for the call.
        return Runner.exec("call", PrivacyStatementServiceImpl.class.getName(), "--data", file(".json", seed), "--user", user, "getPrivacyStatement");
    }

    @Test
    void aUserWhoHasNotAgreedToTheLatestVersionGetsTheSignPage() throws Exception {
        // User 1 agreed only to v1.0, so the sign page offers the latest generic version, 302
        // (v2.0).
        assertTrue(signPage("1", seed("")).contains("\"formId\":\"privacystmtsignpage\"") && signPage("1", seed("")).contains("\"privacystmtId\":\"302\""));
        // A decline counts as not agreed, so user 2 is offered 302 as well.
        assertTrue(signPage("2", seed("")).contains("\"privacystmtId\":\"302\""));
        // User 3's agreement to 302 is found only in the history table, yet it still counts, so
        // nothing is returned.
        assertTrue(signPage("3", seed("")).contains("returned: {}"));
    }

    @Test
    void withTheCountrySwitchOnTheStatementOfTheUsersCountryApplies() throws Exception {
        // The switch is stored as a system parameter row; with it on, user 1 gets 303, the
        // statement for the user's country, instead of the generic 302.
        String out = Runner.exec("call", PrivacyStatementServiceImpl.class.getName(), "--data", file(".json", seed("")), "--user", "1",
                "--sql", file(".sql", "insert into t_bas_sysparameter values ('1', 'public/common', '{\"privacy_country_switch\": true}');"),
                "getPrivacyStatement");
        assertTrue(out.contains("\"privacystmtId\":\"303\""), out);
    }

    @Test
    void theDemoExtensionNamesTheStatementFromTheTenantSetting() throws Exception {
        String ext = ", \"host_ext_plugin\": [{\"id\": 1, \"extpoint\": \"BOS_SVC_PORTAL_PRIVACY_STATEMENT\", \"classname\": \"" + PrivacyStatementExt.class.getName() + "\"}]";
        // The demo reads these properties: the first names the statement for the sign page and the
        // second the one for the home form; both are cleared in finally.
        System.setProperty("PrivacyStatementExt_p", "304");
        System.setProperty("PrivacyStatementExt_phome", "303");
        try {
            // User 3 would otherwise get nothing, but the extension's choice, 304, is offered.
            assertTrue(signPage("3", seed(ext)).contains("\"privacystmtId\":\"304\""));
            String home = Runner.exec("call", PrivacyStatementService.class.getName(), "--args", "[\"home\", \"zh_CN\", 1, 0]", "getUserPrivacyStmt");
            // The home-form lookup gives the extension's choice, 303, instead of the seeded home
            // statement 304.
            assertTrue(home.contains("\"pkid\":\"303\""), home);
        } finally {
            System.clearProperty("PrivacyStatementExt_p");
            System.clearProperty("PrivacyStatementExt_phome");
        }
    }

    @Test
    void theHomePageStatementIsAskedOnlyUntilItsVersionIsAgreed() throws Exception {
        String data = file(".json", seed(", \"userprivacystmt\": [{\"id\": 405, \"user\": {\"id\": 2}, \"isagree\": \"1\", \"privacystmt\": {\"id\": 304, \"version\": \"v1.5\"}}]"));
        String unsigned = Runner.exec("call", PrivacyStatementService.class.getName(), "--data", data, "--args", "[\"home\", \"zh_CN\", 1, 0]", "getUserPrivacyStmt");
        // User 1 has not agreed to 304, so the home form gets its id and content.
        assertTrue(unsigned.contains("{\"formid\":\"home\",\"pkid\":\"304\",\"content\":\"<p>304</p>\"}"), unsigned);
        String signed = Runner.exec("call", PrivacyStatementService.class.getName(), "--args", "[\"home\", \"zh_CN\", 2, 0]", "getUserPrivacyStmt");
        // User 2's agreement to v1.5 of 304 means nothing is asked.
        assertTrue(signed.contains("returned: {}"), signed);
    }
}
