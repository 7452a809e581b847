/*
 * Exercises the login-page services through the host runner, with extension plugins, custom
 * parameters and login config rows seeded as JSON. The tests cover the page data built by the
 * registered demo configuration plugin, the lookup under the interface name for the plain request
 * type, and the third-app result after sign-in. They also cover the fallback order of the custom
 * logo, the per-account data-center config, the demo login extension's log line and in-place
 * updates of stored login config. Each Runner.exec call takes a mode, a class name, options and
 * one or more method names, and the tests search its captured output for the returned: or store:
 * lines.
 */
package kd.bos.portal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import kd.bos.portal.demo.LoginExtPluginDemo;
import kd.bos.portal.util.LoginConfigUtils;

class LoginConfigServicesTest extends HostTestSupport {

    /**
     * Registers the demo login-config plugin and the third-app demo under their extension points,
     * and turns on the show-policy custom parameter that appears as showpolicy in the page data.
     */
    private static final String PLUGINS = """
        {"host_ext_plugin": [{"id": 1, "extpoint": "BOS_SVC_LOGIN_CONFIG", "classname": "kd.bos.portal.demo.LoginConfigDemoPlugin"},
                             {"id": 2, "extpoint": "BOS_SVC_LOGIN_THIRDAPP", "classname": "kd.bos.portal.demo.ThirdAppDemo"}],
         "bos_customparameter": [{"id": 3, "key": "loginconfig_showpolicy", "value": "true"}]}
        """;

    @Test
    void loginPageDataComesFromTheRegisteredDemoConfiguration() throws Exception {
        // The single argument is the language list; the page data holds maps keyed by language,
        // and the expected welcome message also carries a language that was not asked for.
        String out = Runner.exec("call", ExtLoginConfigService.class.getName(), "--data", file(".json", PLUGINS),
                "--args", "[[\"zh_CN\",\"en_US\"]]", "getLoginConfigServiceData");
        assertTrue(out.contains("\"welcomemsg\":{\"zh_TW\":\"Testwel_cntw\",\"en_US\":\"Testwel_en\",\"zh_CN\":\"Testwel_cn\"}"), out);
        assertTrue(out.contains("\"bgimg\":{\"en_US\":\"http://localhost:8080/ierp/images/pc/other/pt_gzpz_192_128.png\""), out);
        assertTrue(out.contains("{\"type\":\"SPLIT\",\"value\":{\"en_US\":\"|\",\"zh_CN\":\"|\"}}"), out);
        assertTrue(out.contains("\"showpolicy\":true"), out);
        // With the store emptied, no plugin is registered, so the service returns an empty object
        // instead of failing.
        host.Store.clear();
        String none = Runner.exec("call", ExtLoginConfigService.class.getName(), "--args", "[[\"zh_CN\"]]", "getLoginConfigServiceData");
        assertTrue(none.contains("returned: {}"), none);
    }

    @Test
    void plainTypeLooksTheServiceUpUnderTheInterfaceName() throws Exception {
        // The plugin is registered under the interface's full name rather than a named extension
        // point, which is where the plain request type looks it up.
        String seed = "{\"host_ext_plugin\": [{\"id\": 1, \"extpoint\": \"kd.bos.login.service.ILoginConfigService\","
                + " \"classname\": \"kd.bos.portal.demo.LoginConfigDemoPlugin\"}]}";
        String out = Runner.exec("call", ExtLoginConfigService.class.getName(), "--data", file(".json", seed),
                "--args", "[{\"type\":\"plain\",\"langList\":[\"en_US\"]}, \"\"]", "getLoginConfigServiceData");
        assertTrue(out.contains("\"logoimg\":{\"en_US\":\"http://localhost:8080/ierp/images/pc/other/hr_dlxzahbg4_1080_421.png\"}"), out);
        // No show-policy parameter is seeded in this test, so that key is absent from the result.
        assertTrue(!out.contains("showpolicy"), out);
    }

    @Test
    void thirdAppDemoDecidesTheTemporarySignIn() throws Exception {
        String out = Runner.exec("call", ExtLoginConfigService.class.getName(), "--data", file(".json", PLUGINS),
                "--args", "[1001, \"dingtalk\", \"pc\"]", "afterLoginApps");
        assertTrue(out.contains("returned: {\"temporaryLogin\":true,\"success\":false,\"errorcode\":306,\"errormsg\":\"LOGIN SUCCESS\"}"), out);
        // The demo reads this system property; in strict mode it refuses the temporary sign-in and
        // reports a failed login.
        System.setProperty("third.app.after.login", "strict");
        try {
            out = Runner.exec("call", ExtLoginConfigService.class.getName(), "--data", file(".json", PLUGINS),
                    "--args", "[1001, \"dingtalk\", \"pc\"]", "afterLoginApps");
            assertTrue(out.contains("\"temporaryLogin\":false"), out);
            assertTrue(out.contains("\"errormsg\":\"LOGIN FAIL\""), out);
        } finally {
            System.clearProperty("third.app.after.login");
        }
        // Without the third-app plugin registered, hasLoginThirdAppPlugin reports false.
        host.Store.clear();
        assertTrue(Runner.exec("call", ExtLoginConfigService.class.getName(), "--args", "[]", "hasLoginThirdAppPlugin").contains("returned: false"));
    }

    @Test
    void logoIsTakenFromTheLoginConfigThenTheExtensionThenTheDefault() throws Exception {
        // A tenant login config value whose left-top logo path is relative; the returned URL is
        // that path with the server's base address in front.
        String config = "{\"host_mc_data\": [{\"id\": 8, \"tenant\": \"tenant\", \"key\": \"_tenant_login_config_values_\","
                + " \"value\": \"{\\\"lefttoplogoimg\\\":\\\"tenant/logo.png\\\"}\"}]}";
        // The logo URL is cached per tenant, so the entry is removed before each step that must
        // work it out again.
        LoginConfigUtils.getCache().remove("_custom_logo_url_tenant");
        assertTrue(Runner.exec("call", UseLoginConfigService.class.getName(), "--data", file(".json", config), "--args", "[\"bos_portal\"]",
                "getCustomLogo").contains("returned: http://localhost:8080/ierp/tenant/logo.png"));
        host.Store.clear();
        LoginConfigUtils.getCache().remove("_custom_logo_url_tenant");
        // With no login config seeded but the demo plugins registered, the logo comes from the
        // extension.
        assertTrue(Runner.exec("call", UseLoginConfigService.class.getName(), "--data", file(".json", PLUGINS), "--args", "[\"\"]",
                "getCustomLogo").contains("returned: http://localhost:8080/ierp/images/pc/other/AI_bg_108_110.png"));
        host.Store.clear();
        // With nothing seeded, the built-in default is returned as a relative path, without the
        // base address.
        String out = Runner.exec("call", UseLoginConfigService.class.getName(), "--args", "[\"\"]", "getCustomLogo");
        assertTrue(out.contains("returned: /images/pc/other/logo_ccs_cn_242_72.png"), out);
    }

    @Test
    void dataCenterLoginConfigIsReadPerAccountWhenEnabled() throws Exception {
        // An account-level row keyed by locale and with sync off; the test seeds it only while the
        // data-center login page switch is on.
        String seed = "{\"bas_login_config\": [{\"id\": 7, \"key\": \"_tenant_login_config_values_\", \"localeid\": \"zh_CN\", \"issyncommon\": \"0\","
                + " \"value\": \"{\\\"lefttoplogoimg\\\":\\\"dc/logo.png\\\"}\"}]}";
        // The switch is a system property and is cleared in finally.
        System.setProperty("enable_dataCenter_loginPage", "true");
        try {
            // The cached entry for this lookup is dropped first, so the seeded row is read instead
            // of an earlier answer.
            LoginConfigUtils.getCache().remove("_custom_logo_url_1");
            String out = Runner.exec("call", "kd.bos.portal.util.LogoUtils", "--data", file(".json", seed), "getLoginConfigLogo");
            // Unlike the tenant case, the path comes back as stored, with no base address in
            // front.
            assertTrue(out.contains("returned: dc/logo.png"), out);
        } finally {
            System.clearProperty("enable_dataCenter_loginPage");
        }
    }

    @Test
    void loginExtensionDemoLogsTheDefaultParameters() throws Exception {
        // System.err is swapped for a buffer because the demo plugin writes its log line there;
        // the original stream is put back in finally, before the assertion reads the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // Form mode opens the demo plugin on the login extension form, and a host parameter
            // supplies the third-app types that it logs.
            Runner.exec("form", LoginExtPluginDemo.class.getName(), "--form", "bos_login_ext",
                    "--data", file(".json", "{\"host_param\": [{\"id\": 1, \"key\": \"THIRD_APP_TYPE\", \"value\": \"dd,wxqyh\"}]}"), "open");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("LoginExtPluginDemo: THIRD_APP_TYPE dd,wxqyh"), log.toString(StandardCharsets.UTF_8));
    }

    @Test
    void basLoginConfigIsUpdatedInPlaceAndFoundByKeyLanguageAndSync() throws Exception {
        String args = "[{\"key\":\"k\",\"value\":\"v1\",\"localeid\":\"zh_CN\",\"isSynCommon\":\"0\"}]";
        // The first save inserts the row and the second, which matches on key, language and sync
        // flag, updates it, so the table ends with a single row.
        String out = Runner.exec("call", "kd.bos.portal.service.impl.BasLoginConfigServiceImpl", "--args", args, "saveOrUpdate", "saveOrUpdate", "get");
        assertTrue(out.contains("store: saved bas_login_config"), out);
        assertTrue(out.contains("store: updated bas_login_config"), out);
        assertEquals(1, host.Store.select("bas_login_config", null, null, -1).size());
    }
}
