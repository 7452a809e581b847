/*
 * Exercises the third-party app plugins for the bos_dingding, bos_wxqy and bos_fly_book forms.
 * These are config forms that build entry URLs and save plugin settings, cards that list the
 * configured apps, and detection wizards that call remote token and user endpoints one step at a
 * time. Each test runs a Runner.exec script against SEED and reads the returned transcript, the
 * Store and, for HTTP steps, the requests recorded by a LocalHttp stub. Wizard checks are fed as
 * separate callback steps, so a test that expects an early stop simply leaves out the later
 * callbacks.
 */
package kd.bos.login.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.LocalHttp;
import host.Runner;
import host.Store;

class ThirdAppFormsTest extends HostTestSupport {

    /**
     * App 11 is fully configured and linked to form 501, number wf_approve. App 12 has an empty
     * secret and name, has connstatus "2" and was created earlier, so it sorts first on the card.
     * Config 31 is disabled and stores its webform as a bare id. Plugin row 21 is the one whose
     * pluginconfig the DingDing save rewrites.
     */
    private static final String SEED = """
        {"bos_dingding_config": [
           {"id": 11, "appkey": "dingk1", "appsecret": "s1", "corpid": "dingcorp", "agentid": "1001", "agentname": "Approvals", "enable": "true",
            "webform": {"id": 501, "number": "wf_approve"}, "createtime": "2024-01-02 10:00:00"},
           {"id": 12, "appkey": "dingk2", "appsecret": "", "corpid": "dingcorp", "agentid": "88", "agentname": "", "enable": "true", "connstatus": "2",
            "createtime": "2024-01-01 10:00:00"}],
         "bos_wxqy_config": [{"id": 31, "corpid": "wwcorp1", "corpsecret": "sec1", "agentid": "1000002", "enable": "false", "webform": 501}],
         "bos_formmeta": [{"id": 501, "number": "wf_approve"}],
         "bos_fly_book_config": [{"id": 41, "appid": "cli_a1", "enable": "true"}],
         "bos_thirdapp_plugin": [{"id": 21, "imtype": 2, "pluginconfig": "2", "pluginname": "ext.DingPlugin"}],
         "host_account": [{"id": 1, "accountid": "1", "name": "Main", "tenantid": "tenant"}]}
        """;

    @Test
    void dingTalkConfigBuildsTheEntryUrlsAndSavesThePluginSetting() throws Exception {
        // createurl builds weburl from the local host, the form number, account id 1 from
        // host_account, corpid, apptype dd, appkey and agentid of record 11. After saving, the
        // parent card1 view must be refreshed, and op connectdetec must open the detection wizard
        // modally with pkValue 11.
        String out = Runner.exec("form", DingDingConfigFormPlugin.class.getName(), "--form", "bos_dingding_config", "--pk", "11",
                "--data", file(".json", SEED), "--params", "{\"parentPageId\":\"card1\"}",
                "open", "click createurl", "set pluginconfig 1", "op save", "op connectdetec");
        assertTrue(out.contains("model: weburl = \"http://localhost:8080/ierp/index.html?formId=wf_approve&accountId=1&corpid=dingcorp&apptype=dd&appkey=dingk1&agentid=1001\""), out);
        assertTrue(out.contains("view: setVisible(false, [mobileurlpanel])"), out);
        assertTrue(out.contains("parent view: updateView()"), out);
        assertTrue(out.contains("showForm FormShowParameter{formId=bos_dingdingconfig_detec, showType=Modal, customParams={\"pkValue\":11}"), out);
        // Saving writes the chosen pluginconfig value into the existing row 21 in place of its
        // seeded "2".
        assertEquals("1", Store.byPk("bos_thirdapp_plugin", 21).getString("pluginconfig"));
    }

    @Test
    void cardListsTheAppsOldestFirstAndOpensTheChosenOnesConfig() throws Exception {
        // Apps are listed oldest first, so 12 lands in row 0 with its empty agentname shown as
        // "--". Row 1 is app 11, whose missing connstatus is shown as "0". The transcript must
        // show both the config opened in VIEW status with a refreshCard callback and the wizard,
        // each keyed on 12.
        String out = Runner.exec("form", DingDingCardFormPlugin.class.getName(), "--form", "bos_dingding_card",
                "--data", file(".json", SEED), "open", "row appentity 0", "click connectdetec");
        assertTrue(out.contains("model: appentity[0].id = 12"), out);
        assertTrue(out.contains("model: appentity[0].name = \"--\""), out);
        assertTrue(out.contains("model: appentity[1].connstatus = \"0\""), out);
        assertTrue(out.contains("formId=bos_dingding_config, showType=Modal, status=VIEW, closeCallBack=refreshCard@DingDingCardFormPlugin, pkId=12"), out);
        assertTrue(out.contains("formId=bos_dingdingconfig_detec, showType=Modal, customParams={\"pkValue\":12}"), out);
    }

    @Test
    void cardWithoutAConnectionWizardOpensNothingForTheCheck() throws Exception {
        // The fly book card fills the number column from appid but has no wizard, so clicking
        // connectdetec must produce no showForm at all.
        String out = Runner.exec("form", FlyBookCardFormPlugin.class.getName(), "--form", "bos_fly_book_card",
                "--data", file(".json", SEED), "open", "click connectdetec");
        assertTrue(out.contains("model: appentity[0].number = \"cli_a1\""), out);
        assertFalse(out.contains("showForm"), out);
    }

    @Test
    void dingTalkWizardPassesEveryCheckAndMarksTheAppConnected() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // The token call succeeds and the user-info probe returns errcode 40078. With that
            // reply the wizard still passes every check, in the order of the callback steps:
            // network, params, plugin, token and trusted IP. Closing then returns "true" to the
            // parent and sets 11's connstatus to "1".
            http.answer("/gettoken", "{\"errcode\":0,\"access_token\":\"tok\"}")
                .answer("/user/getuserinfo", "{\"errcode\":40078,\"errmsg\":\"code does not exist\"}");
            String out = Runner.exec("form", DingDingDetecFormPlugin.class.getName(), "--form", "bos_dingdingconfig_detec",
                    "--data", file(".json", SEED), "--params", "{\"customParams\":{\"pkValue\":11}}", "open", "click start_detec",
                    "callback detecNetworkservice", "callback detecParamsConfig", "callback detecPluginConfig",
                    "callback detecGetAccessToken", "callback detecTrustIP", "close");
            assertTrue(out.contains("view: tabap.activeTab(tabpageap_success)"), out);
            assertTrue(out.contains("view: returnDataToParent(\"true\")"), out);
            assertEquals("1", Store.byPk("bos_dingding_config", 11).getString("connstatus"));
            // The first request is the token call, which carries 11's appkey as a query parameter.
            assertEquals("dingk1", http.requests.get(0).query("appkey"));
        }
    }

    @Test
    void dingTalkWizardStopsAtTheParamsOfAnAppWithoutSecret() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // App 12 has no secret and the token endpoint refuses. The params check shows its
            // failure panel and retitles the wizard, but never schedules the plugin check, and
            // connstatus stays "2".
            http.answer("/gettoken", "{\"errcode\":40089,\"errmsg\":\"invalid appkey or appsecret\"}");
            String out = Runner.exec("form", DingDingDetecFormPlugin.class.getName(), "--form", "bos_dingdingconfig_detec",
                    "--data", file(".json", SEED), "--params", "{\"customParams\":{\"pkValue\":12}}", "open",
                    "callback detecNetworkservice", "callback detecParamsConfig");
            assertTrue(out.contains("view: setVisible(true, [params_flexpanelap3, params_labelap3])"), out);
            assertTrue(out.contains("view: labelap_title.setText(\"配置检测终止\")"), out);
            assertFalse(out.contains("addClientCallBack(detecPluginConfig)"), out);
            assertEquals("2", Store.byPk("bos_dingding_config", 12).getString("connstatus"));
        }
    }

    @Test
    void weChatWorkConfigTakesTheTrustedIpFromTheRefusal() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // The user-info reply refuses the caller and names an IP in its message, and the first
            // getiplabel click copies that IP into trustedip. After corpsecret is cleared, the
            // second click stops at the tip, so only the first click's two requests reach the
            // stub.
            http.answer("/cgi-bin/gettoken", "{\"errcode\":0,\"access_token\":\"wxtok\"}")
                .answer("/cgi-bin/user/getuserinfo", "{\"errcode\":60020,\"errmsg\":\"not allow to access from your ip, hint: [1], from ip: 203.0.113.7, more info\"}");
            String out = Runner.exec("form", WxqyhConfigFormPlugin.class.getName(), "--form", "bos_wxqy_config", "--pk", "31",
                    "--data", file(".json", SEED), "open", "click getiplabel", "set corpsecret \"\"", "click getiplabel");
            assertTrue(out.contains("model: trustedip = \"203.0.113.7\""), out);
            assertTrue(out.contains("showTipNotification(\"请先配置【企业ID】与【应用密钥】。\")"), out);
            assertEquals(2, http.requests.size());
        }
    }

    @Test
    void weChatWorkConfigBuildsTheEntryUrlOfItsFormAndAsksForACustomPlugin() throws Exception {
        // Setting pluginconfig 2 must make pluginname required. The entry URL embeds the form
        // address URL-encoded, so formId=wf_approve appears as formId%3Dwf_approve, followed by
        // the agentid just set and the redirect fragment.
        String out = Runner.exec("form", WxqyhConfigFormPlugin.class.getName(), "--form", "bos_wxqy_config", "--pk", "31",
                "--data", file(".json", SEED), "open", "set pluginconfig 2", "set agentid 1000009", "click createurl");
        assertTrue(out.contains("view: pluginname.setMustInput(true)"), out);
        assertTrue(out.contains("formId%3Dwf_approve") && out.contains("&agentid=1000009#wechat_redirect"), out);
    }

    @Test
    void weChatWorkWizardFailsADisabledApp() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // The token call would succeed, but record 31 is disabled, so the params check fails
            // and its connstatus becomes "2".
            http.answer("/cgi-bin/gettoken", "{\"errcode\":0,\"access_token\":\"wxtok\"}");
            String out = Runner.exec("form", WxqyhDetecFormPlugin.class.getName(), "--form", "third_qywxconfig_detec",
                    "--data", file(".json", SEED), "--params", "{\"customParams\":{\"pkValue\":31}}", "open",
                    "callback detecNetworkservice", "callback detecParamsConfig");
            assertTrue(out.contains("view: setVisible(true, [params_flexpanelap3, params_labelap3])"), out);
            assertEquals("2", Store.byPk("bos_wxqy_config", 31).getString("connstatus"));
        }
    }
}
