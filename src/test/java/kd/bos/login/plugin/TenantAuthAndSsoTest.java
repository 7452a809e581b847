/*
 * Drives the tenant-authorization and third-party SSO form, list, validator and detection plugins
 * through Runner.exec scripts over JSON seed data. It then checks the returned transcript, the
 * records in Store and, where a plugin calls out over HTTP, the requests captured by a LocalHttp
 * stub. TENANTS seeds two authorization configs (61 already distributed once, 62 not), one detail
 * linking 61 to 62, a login log pointing at 62 and one sys_tenant. SSO seeds two SSO configs with
 * different integration modes.
 */
package kd.bos.login.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.LocalHttp;
import host.Runner;
import host.Store;
import kd.bos.orm.query.QFilter;

class TenantAuthAndSsoTest extends HostTestSupport {

    /**
     * Config 61 stores its secret in the {enc} form and 62 in plain text, so the distribution
     * tests can check that each reaches the sign-in body readable. Detail 71 records that 61 was
     * distributed to 62, which is why 61 carries a distributnum of 1.
     */
    private static final String TENANTS = """
        {"tenant_auth_config": [
           {"id": 61, "url": "https://east.example.com/ierp", "accountid": "acc-e", "appid": "app-e", "appsecret": "{enc}ZWFzdA==", "systemname": "East", "thirduser": "u-e", "distributnum": 1},
           {"id": 62, "url": "https://west.example.com/ierp", "accountid": "acc-w", "appid": "app-w", "appsecret": "west", "systemname": "West", "thirduser": "u-w", "distributnum": 0}],
         "tenant_auth_config_detail": [{"id": 71, "tenantconfigid": {"id": 61}, "authtenantconfigid": {"id": 62}, "distribut_status": "1"}],
         "tenant_login_log": [{"id": 72, "authconfig": {"id": 62}}],
         "sys_tenant": [{"id": 81, "name": "South", "accountid": "acc-s", "serverip": "south.example.com", "serverport": "8080", "web_app": "/ierp", "appid": "app-s"}]}
        """;

    /**
     * Config 91 is enabled, uses mode "0", carries full sign-in fields and is the current default
     * login page. Config 92 is disabled, uses mode "1" and has no address or credentials; the list
     * test moves the default flag to it.
     */
    private static final String SSO = """
        {"third_sso_auth_config": [
           {"id": 91, "systemname": "Partner", "integmode": "0", "source": "0", "url": "https://partner.example.com", "accountid": "p-acc", "appid": "p-app",
            "appsecret": "{enc}cC1zZWNyZXQ=", "thirduser": "sso", "enable": "1", "default_login_page": "1"},
           {"id": 92, "systemname": "Hub", "integmode": "1", "source": "1", "enable": "0", "default_login_page": "0"}]}
        """;

    @Test
    void pickingATenantCopiesItsAddressAndApp() throws Exception {
        // The f7 step picks sys_tenant 81, whose serverip, a colon, serverport and web_app are
        // joined into url; systemname takes the tenant name. Clearing the tenant afterwards must
        // not blank url, as the last assertion checks.
        String out = Runner.exec("form", TenantAuthConfigFormPlugin.class.getName(), "--form", "tenant_auth_config",
                "--data", file(".json", TENANTS), "open", "f7 tenant 81", "set tenant null");
        assertTrue(out.contains("billFormId=sys_tenant"), out);
        assertTrue(out.contains("model: url = \"south.example.com:8080/ierp\""), out);
        assertTrue(out.contains("model: systemname = \"South\""), out);
        assertFalse(out.contains("model: url = \"\""), out);
    }

    @Test
    void deletingAConfigRemovesItsDetailsAndRecountsTheOthers() throws Exception {
        // Selecting 62 and pressing the dispense item must open the detail list modally with the
        // selected key in tenantAuthConfigPks; the delete that follows then removes config 62.
        String out = Runner.exec("form", TenantAuthConfigListPlugin.class.getName(), "--form", "tenant_auth_config",
                "--data", file(".json", TENANTS), "open", "select 62", "item toolbarap baritemap_dispense", "op delete");
        assertTrue(out.contains("formId=tenant_config_detail_list, showType=Modal, customParams={\"tenantAuthConfigPks\":[62]}"), out);
        // Detail 71 names 62 as the authorized config, so it goes with it, and 61's count of
        // distributions falls from 1 to 0.
        assertNull(Store.byPk("tenant_auth_config_detail", 71));
        assertEquals(0, Store.byPk("tenant_auth_config", 61).getInt("distributnum"));
    }

    @Test
    void deleteValidatorLetsDetailsReferToTheConfigButNotOtherData() throws Exception {
        // Both ids go through one validator run. 61 is referenced only by detail 71, which the
        // validator allows, so it is deleted. 62 is also referenced by login log 72, so it is
        // reported and kept.
        String out = Runner.exec("op", TenantAuthConfigDeleteValidators.class.getName(), "--data", file(".json", TENANTS),
                "--entity", "tenant_auth_config", "--op", "delete", "--ids", "61,62");
        assertTrue(out.contains("validation: data 62: referenced by tenant_login_log.authconfig"), out);
        assertNull(Store.byPk("tenant_auth_config", 61));
        assertNotNull(Store.byPk("tenant_auth_config", 62));
    }

    @Test
    void distributionPushesTheOtherConfigsToEachTenantThatSignsIn() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // Both endpoints sit under the /ierp path taken from each tenant url. The opening
            // params pass 61 as the chosen config, so its grid shows one row.
            http.answer("/ierp/api/login.do", "{\"data\":{\"access_token\":\"tok\"}}")
                .answer("/ierp/kapi/v2/secm/tenantConfig/dispense", "{\"data\":{}}");
            String out = Runner.exec("form", TenantAuthConfigDetailListPlugin.class.getName(), "--form", "tenant_config_detail_list",
                    "--data", file(".json", TENANTS), "--params", "{\"customParams\":{\"tenantAuthConfigPks\":[61]},\"parentPageId\":\"list\"}",
                    "open", "click distribut_btn");
            assertTrue(out.contains("model: entryentity.rows = 1"), out);
            assertTrue(out.contains("view: showSuccessNotification(\"分发完成。\")"), out);
            // The first captured request is 61's sign-in; its body must carry the readable secret
            // rather than the {enc} value stored in the seed.
            assertTrue(http.requests.get(0).bodyText().contains("\"appSecuret\":\"east\""), http.requests.get(0).bodyText());
            // The token returned by sign-in travels as the accessToken header of the dispense call
            // that follows.
            assertEquals("tok", http.requests.get(1).header("accessToken"));
            // A successful push is recorded as one detail whose tenantconfigid is 62.
            assertEquals(1, Store.select("tenant_auth_config_detail", new QFilter[]{new QFilter("tenantconfigid.id", "=", 62L)}, null, -1).size());
        }
    }

    @Test
    void aPushThatFailsIsNotRecordedAsDistributed() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // Only sign-in is answered, so every push fails. Four requests are expected here,
            // against two in the next test where sign-in itself goes unanswered. This shows that a
            // push is attempted only after its tenant signs in.
            http.answer("/ierp/api/login.do", "{\"data\":{\"access_token\":\"tok\"}}");
            Runner.exec("form", TenantAuthConfigDetailListPlugin.class.getName(), "--form", "tenant_config_detail_list",
                    "--data", file(".json", TENANTS), "--params", "{\"parentPageId\":\"list\"}", "open", "click distribut_btn");
            assertEquals(4, http.requests.size());
            // A failed push must neither add a detail for 62 nor raise 62's distributnum.
            assertEquals(0, Store.select("tenant_auth_config_detail", new QFilter[]{new QFilter("tenantconfigid.id", "=", 62L)}, null, -1).size());
            assertEquals(0, Store.byPk("tenant_auth_config", 62).getInt("distributnum"));
        }
    }

    @Test
    void tenantThatCannotSignInIsLeftOutOfTheDistribution() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // Nothing is answered, so both sign-ins fail; the two requests are those attempts, and
            // 61's count stays at its seeded 1.
            Runner.exec("form", TenantAuthConfigDetailListPlugin.class.getName(), "--form", "tenant_config_detail_list",
                    "--data", file(".json", TENANTS), "--params", "{\"parentPageId\":\"list\"}", "open", "click distribut_btn");
            assertEquals(2, http.requests.size());
            assertEquals(1, Store.byPk("tenant_auth_config", 61).getInt("distributnum"));
        }
    }

    @Test
    void ssoFormLocksDistributedConfigsAndStampsTheSave() throws Exception {
        // Record 91 is opened, its integmode is switched to "1" and it is saved. The transcript
        // must show the credential fields disabled and hidden, and the stored record must gain a
        // modifytime.
        String out = Runner.exec("form", ThirdSSOAuthConfigFormPlugin.class.getName(), "--form", "third_sso_auth_config", "--pk", "91",
                "--data", file(".json", SSO), "open", "set integmode \"1\"", "op save");
        assertTrue(out.contains("setEnable(false, [integmode, systemname, accountid, url, userflag, appsecret])"), out);
        assertTrue(out.contains("view: setVisible(false, [accountid, url, userflag, appsecret, thirduser])"), out);
        assertNotNull(Store.byPk("third_sso_auth_config", 91).get("modifytime"));
    }

    @Test
    void ssoListMovesTheDefaultLoginPageAndChecksOneSelectedSystem() throws Exception {
        // The first check press comes before any row is selected and must produce the pick-one
        // tip; after 92 is selected, the second press passes pkValue 92 on. Confirming the
        // default-login-page prompt with Yes moves the flag from 91 to 92.
        String out = Runner.exec("form", ThirdSSOAuthConfigListPlugin.class.getName(), "--form", "third_sso_auth_config",
                "--data", file(".json", SSO), "open", "item toolbarap detec_accessurl_btn", "select 92",
                "item toolbarap detec_accessurl_btn", "item toolbarap btn_default_login_page", "confirm set_default_login_page Yes");
        assertTrue(out.contains("view: showTipNotification(\"请选择一条数据。\")"), out);
        assertTrue(out.contains("\"pkValue\":92"), out);
        assertEquals("0", Store.byPk("third_sso_auth_config", 91).getString("default_login_page"));
        assertEquals("1", Store.byPk("third_sso_auth_config", 92).getString("default_login_page"));
    }

    @Test
    void ssoCheckSignsInWithTheDecodedSecretAndShowsAnUnreachableSystem() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // The stub answers only /api/login.do, because 91's url has no path. The detection
            // form then shows net_labelap1, and the sign-in body carries the secret decoded from
            // its {enc} form.
            http.answer("/api/login.do", "{\"data\":{\"access_token\":\"t\"}}");
            String out = Runner.exec("form", ThirdSSOConfigDetecFormPlugin.class.getName(), "--form", "third_ssoconfig_detec",
                    "--data", file(".json", SSO), "--params", "{\"customParams\":{\"pkValue\":91}}", "open");
            assertTrue(out.contains("view: setVisible(true, [net_labelap1])"), out);
            assertTrue(http.requests.get(0).bodyText().contains("\"appSecuret\":\"p-secret\""), http.requests.get(0).bodyText());
        }
        // Run again after the stub is closed, the same sign-in cannot connect, and the form shows
        // the unreachable panel and label instead.
        String out = Runner.exec("form", ThirdSSOConfigDetecFormPlugin.class.getName(), "--form", "third_ssoconfig_detec",
                "--data", file(".json", SSO), "--params", "{\"customParams\":{\"pkValue\":91}}", "open");
        assertTrue(out.contains("view: setVisible(true, [net_flexpanelap3, net_labelap3])"), out);
    }
}
