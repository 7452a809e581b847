/*
 * Drives portal app and menu features end to end through Runner.exec: each test names a plugin,
 * service or action class, a seed data file and the events to fire, then checks the printed output
 * or the rows in Store. APPS is the shared seed, with one cloud, three apps, six menus, rights for
 * user 1001 on three entities and two marked menus; seed appends more tables to it. myApp fixes
 * the arguments for opening the my-app form as user 1001 with root page id root, so page ids in
 * the assertions end in root. Tests that need a different seed either append tables through seed
 * or rewrite parts of APPS with String.replace.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;

/** The app and menu jobs: my apps, marks, menu lists, app homes, opening pages, AI command, portal service and action. */
class AppsAndMenusTest extends HostTestSupport {

    /**
     * The text stays open after bos_formmeta so that seed can add more tables before the closing
     * brace. User 1001 has rights on gl_voucher, ar_bill and bos_wxqy_config only, so the
     * gl_voucher_query menu and the second config menu of the third app lack permission.
     */
    static final String APPS = "{"
            + "\"bos_devportal_bizcloud\":[{\"id\":\"C1\",\"number\":\"FIN\",\"name\":{\"zh_CN\":\"财务云\"},\"sequence\":1}],"
            + "\"bos_devportal_bizapp\":["
            + "{\"id\":\"A1\",\"number\":\"gl\",\"name\":{\"zh_CN\":\"总账\"},\"bizcloud\":{\"id\":\"C1\",\"number\":\"FIN\"},\"homenum\":\"gl_home\",\"usertype\":\"1\",\"sequence\":1},"
            + "{\"id\":\"A2\",\"number\":\"ar\",\"name\":{\"zh_CN\":\"应收\"},\"bizcloud\":{\"id\":\"C1\",\"number\":\"FIN\"},\"homenum\":\"ar_home\",\"homeid\":\"FM_AR_HOME\",\"usertype\":\"1\",\"sequence\":2},"
            + "{\"id\":\"0YOU37+ILDX8\",\"number\":\"integ\",\"name\":{\"zh_CN\":\"集成平台\"},\"bizcloud\":{\"id\":\"C1\",\"number\":\"FIN\"},\"homenum\":\"integ_home\",\"usertype\":\"1\",\"alluserapp\":true,\"sequence\":3}],"
            + "\"bos_devportal_appmenu\":["
            + "{\"id\":\"M_GL_1\",\"appid\":\"gl\",\"parentid\":\"A1\",\"name\":{\"zh_CN\":\"凭证\"},\"formid\":\"gl_voucher\",\"paramtype\":\"FormShowParameter\",\"seq\":1},"
            + "{\"id\":\"M_GL_11\",\"appid\":\"gl\",\"parentid\":\"M_GL_1\",\"name\":{\"zh_CN\":\"凭证查询\"},\"formid\":\"gl_voucher_query\",\"seq\":2},"
            + "{\"id\":\"M_GL_9\",\"appid\":\"gl\",\"parentid\":\"A1\",\"name\":{\"zh_CN\":\"总账帮助\"},\"menutype\":\"link\",\"linkurl\":\"https://help.example/gl\",\"seq\":3},"
            + "{\"id\":\"M_AR_1\",\"appid\":\"ar\",\"parentid\":\"A2\",\"name\":{\"zh_CN\":\"应收单\"},\"formid\":\"ar_bill\",\"seq\":1},"
            + "{\"id\":\"0ZV7KGANXL99\",\"appid\":\"integ\",\"parentid\":\"0YOU37+ILDX8\",\"name\":{\"zh_CN\":\"企业微信配置\"},\"formid\":\"bos_wxqy_config\",\"seq\":1},"
            + "{\"id\":\"0ZV7=BB=0FNC\",\"appid\":\"integ\",\"parentid\":\"0YOU37+ILDX8\",\"name\":{\"zh_CN\":\"钉钉配置\"},\"formid\":\"bos_dingding_config\",\"seq\":2}],"
            + "\"perm_userperm\":["
            + "{\"user\":1001,\"bizapp\":\"A1\",\"entity\":\"gl_voucher\",\"permitem\":\"47150e89000000ac\"},"
            + "{\"user\":1001,\"bizapp\":\"A2\",\"entity\":\"ar_bill\",\"permitem\":\"47150e89000000ac\"},"
            + "{\"user\":1001,\"bizapp\":\"0YOU37+ILDX8\",\"entity\":\"bos_wxqy_config\",\"permitem\":\"47150e89000000ac\"}],"
            + "\"portal_usermarkedmenu\":["
            + "{\"user\":1001,\"bizapp\":\"gl\",\"menu\":\"M_GL_1\",\"markedseq\":1},{\"user\":1001,\"bizapp\":\"ar\",\"menu\":\"M_AR_1\",\"markedseq\":2}],"
            + "\"bos_formmeta\":[{\"id\":\"FM_AR_HOME\",\"number\":\"ar_home\"}]";

    /**
     * An empty more adds nothing; otherwise a comma joins it, so more must be one or more
     * comma-separated table entries.
     */
    static String seed(String more) throws Exception {
        return file(".json", APPS + (more.isEmpty() ? "" : "," + more) + "}");
    }

    /**
     * An empty SQL script, passed as --sql to the runs that record recent menus.
     */
    static String currentMenuTable() throws Exception {
        return file(".sql", "");
    }

    /**
     * The steps are appended after the fixed head, whose last element, open, opens the form before
     * any step runs.
     */
    private static String myApp(String seed, String... steps) throws Exception {
        String[] head = {"form", "kd.bos.portal.pluginnew.newmainpage.MyAppNewPlugin", "--form", "bos_portal_myapp_new", "--user", "1001",
            "--data", seed, "--sql", currentMenuTable(), "--params", "{\"rootPageId\":\"root\"}", "open"};
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.exec(args);
    }

    @Test
    void myAppOpensTheMenuPageInsideItsAppPageAndRecordsTheRecentMenu() throws Exception {
        String out = myApp(seed(""), "custom appnavigationmenuap menuItemClick {\"appId\":\"A1\",\"menuId\":\"M_GL_1\"}");
        // Clicking M_GL_1 of A1 opens gl_home as page glroot (app number gl plus root) in the main
        // view, then the voucher inside it as M_GL_1root, and writes both the recent-menu record
        // and the collect record.
        assertTrue(out.contains("main view: showForm FormShowParameter{formId=gl_home, caption=总账, showType=NewTabPage, targetKey=tabap, pageId=glroot"), out);
        assertTrue(out.contains("page glroot: showForm FormShowParameter{formId=gl_voucher, showType=NewTabPage, targetKey=_submaintab_, pageId=M_GL_1root"), out);
        assertTrue(out.contains("user=1001, appid=A1, menuid=M_GL_1"), out);
        assertTrue(out.contains("store: saved bos_portal_appmenu_collect {user=1001, type=menu, itemid=M_GL_1"), out);
    }

    @Test
    void aUserWithMoreThanAHundredRecentMenusKeepsTheTwelveNewestAndTheNewOne() throws Exception {
        // Seeds 101 recent menus, OLD000 to OLD100 with ids 5000 to 5100, one minute apart from
        // 00:00 to 01:40 on the same day, so modifytime order equals index order.
        StringBuilder old = new StringBuilder("\"bos_portal_current_menu\":[");
        for (int i = 0; i < 101; i++) {
            old.append(i == 0 ? "" : ",").append(String.format("{\"id\":%d,\"user\":1001,\"appid\":\"A1\",\"menuid\":\"OLD%03d\","
                    + "\"modifytime\":\"2026-01-01 %02d:%02d:00\"}", 5000 + i, i, i / 60, i % 60));
        }
        myApp(seed(old + "]"), "custom appnavigationmenuap menuItemClick {\"appId\":\"A1\",\"menuId\":\"M_GL_1\"}");
        java.util.List<kd.bos.dataentity.entity.DynamicObject> kept = Store.select("bos_portal_current_menu", null, "modifytime", 0);
        // 13 rows remain, ordered by modifytime: the 12 newest old rows, OLD089 to OLD100,
        // followed by the new M_GL_1 row.
        assertEquals(13, kept.size());
        assertEquals("OLD089", kept.get(0).getString("menuid"));
        assertEquals("M_GL_1", kept.get(12).getString("menuid"));
    }

    @Test
    void theMenuJustOpenedIsListedFirstAmongTheRecentlyUsed() throws Exception {
        // M_GL_1 already has an older recent entry; after M_AR_1 is clicked, M_AR_1 must come
        // first in the recently used data.
        String old = "\"bos_portal_current_menu\":[{\"user\":1001,\"appid\":\"A1\",\"menuid\":\"M_GL_1\",\"modifytime\":\"2024-01-01 10:00:00\"}]";
        String[] args = {"form", "kd.bos.portal.pluginnew.newmainpage.MyAppNewPlugin,kd.bos.portal.pluginnew.newmainpage.MyAppMarksPlugin",
            "--form", "bos_portal_myapp_new", "--user", "1001", "--data", seed(old), "--sql", currentMenuTable(), "--params", "{\"rootPageId\":\"root\"}",
            "open", "custom appnavigationmenuap menuItemClick {\"appId\":\"A2\",\"menuId\":\"M_AR_1\"}", "custom appnavigationmenuap getFrequentData"};
        String out = Runner.exec(args);
        assertTrue(out.contains("setRecentlyUsedMenuData([{\"id\":\"M_AR_1\""), out);
    }

    @Test
    void myAppRefusesAMenuWithoutPermissionAndAnUnknownApp() throws Exception {
        // M_GL_11 binds gl_voucher_query, on which APPS grants no right, and nosuchapp has no
        // metadata; neither click may write a recent-menu row.
        String out = myApp(seed(""), "custom appnavigationmenuap menuItemClick {\"appId\":\"A1\",\"menuId\":\"M_GL_11\"}",
                "custom appnavigationmenuap appItemClick {\"appId\":\"nosuchapp\"}");
        assertTrue(out.contains("view: showMessage(\"no permission item 47150e89000000ac on gl_voucher_query\")"), out);
        assertTrue(out.contains("应用【nosuchapp】运行期元数据不存在"), out);
        assertFalse(out.contains("store: saved bos_portal_current"), out);
    }

    @Test
    void tileMenuModeOpensLinkMenusAndReusesTheOpenAppPage() throws Exception {
        // With tile menu mode on, the second click, on the link menu M_GL_9, must reactivate the
        // open glroot page rather than show gl_home again, and must open bos_open_url with the
        // menu's link as a custom param.
        String out = myApp(seed("\"host_appparam\":[{\"key\":\"tile_menu_mode_enable\",\"value\":\"true\"}]"),
                "custom appnavigationmenuap menuItemClick {\"appId\":\"A1\",\"menuId\":\"M_GL_1\"}",
                "custom appnavigationmenuap menuItemClick {\"appId\":\"A1\",\"menuId\":\"M_GL_9\"}");
        // Only the output after the second click is checked, so the gl_home opened by the first
        // click does not count.
        String second = out.substring(out.indexOf("== custom appnavigationmenuap menuItemClick {\"appId\":\"A1\",\"menuId\":\"M_GL_9\"}"));
        assertTrue(second.contains("page glroot: activate()"), second);
        assertTrue(second.contains("formId=bos_open_url, caption=总账帮助, showType=NewTabPage, targetKey=_submaintab_, pageId=M_GL_9root, customParams={\"linkUrl\":\"https://help.example/gl\"}"), second);
        assertFalse(second.contains("formId=gl_home"), second);
    }

    @Test
    void marksReorderSavesTheNewSequence() throws Exception {
        String out = Runner.exec("form", "kd.bos.portal.pluginnew.newmainpage.MyAppMarksPlugin", "--form", "bos_portal_myapp_new", "--user", "1001",
                "--data", seed(""), "open",
                "custom appnavigationmenuap favoriteReOrder {\"startIndex\":1,\"destinationIndex\":0}");
        assertTrue(out.contains("setFavoriteData([{\"id\":\"M_GL_1\""), out);
        // Moving the mark at index 1 to index 0 must store markedseq 1 for M_AR_1 and 2 for
        // M_GL_1, the reverse of the seeded order.
        assertEquals(1, Store.select("portal_usermarkedmenu", new QFilter[]{new QFilter("menu", "=", "M_AR_1")}, null, -1).get(0).getInt("markedseq"));
        assertEquals(2, Store.select("portal_usermarkedmenu", new QFilter[]{new QFilter("menu", "=", "M_GL_1")}, null, -1).get(0).getInt("markedseq"));
    }

    @Test
    void menuListAddsTheCommonFunctionControl() throws Exception {
        String out = Runner.exec("form", "kd.bos.portal.pluginnew.PortalMenuListPlugin", "--form", "bos_portal_menulist", "--user", "1001",
                "--data", seed(""), "open", "click panel_addbutton");
        assertTrue(out.contains("view: panel_menulist.addControls([{\"type\":\"commonfunction\",\"key\":\"commonfuncap\""), out);
        // The add button must open portal_setcommonfunc as a modal whose menuIds hold the two
        // marked menus, in the same order as their seeded markedseq.
        assertTrue(out.contains("showForm FormShowParameter{formId=portal_setcommonfunc, showType=Modal, customParams={\"menuIds\":[\"M_GL_1\",\"M_AR_1\"]"), out);
    }

    @Test
    void lightAppHomeOpensTheClickedApp() throws Exception {
        String out = Runner.exec("form", "kd.bos.portal.pluginnew.lightMobile.LightAppMobileHomePlugin", "--form", "bos_lightapp_mobhome", "--user", "1001",
                "--data", seed(""), "open", "click lightapp_ar", "click lightapp_nosuch");
        assertTrue(out.contains("\"key\":\"lightapp_gl\""), out);
        assertTrue(out.contains("view: showForm FormShowParameter{formId=ar_home, caption=应收, showType=Floating, appId=ar}"), out);
        // lightapp_ar opens ar_home floating with app ar; lightapp_nosuch names no seeded app, and
        // the output must show that no listener handled it.
        assertTrue(out.contains("== click lightapp_nosuch\nreturned: no listener heard it"), out);
    }

    @Test
    void aiCommandOpensTheMenuOrBillAndNeedsTheApp() throws Exception {
        String menu = Runner.exec("ai", "kd.bos.portal.ai.OpenMenuAICommand", "--form", "home_page", "--user", "1001", "--data", seed(""),
                "--sql", currentMenuTable(), "--args", "{\"formId\":\"ar_bill\",\"pkId\":\"9001\"}");
        // With formId ar_bill and pkId 9001, the bill opens in edit status inside page arroot with
        // page id ar_billroot, which is the id pattern OperatePageUtils.openBill builds.
        assertTrue(menu.contains("page arroot: showForm BillShowParameter{formId=ar_bill, showType=NewTabPage, targetKey=_submaintab_, pageId=ar_billroot, appId=ar, status=EDIT"), menu);
        String missing = Runner.exec("ai", "kd.bos.portal.ai.OpenMenuAICommand", "--form", "home_page", "--data", seed(""), "--args", "{\"menuId\":\"M_GL_1\"}");
        // A call with only a menu id and no --user must end in the error notification for a
        // missing menu id or app id.
        assertTrue(missing.contains("showErrorNotification(\"AI命令“打开菜单”，获取不到menuId或bizAppId，无法打开对应菜单。\")"), missing);
    }

    @Test
    void portalServiceOpensTheAppHomeOnAnOpenPageOnly() throws Exception {
        String out = Runner.exec("call", "kd.bos.mservice.portal.PortalServiceImpl", "--user", "1001", "--data", seed(""), "--open", "home_page@root",
                "--args", "[\"root\",{\"appid\":\"gl\",\"appname\":\"我的总账\"}]", "openAppHome");
        // openAppHome shows the app home, captioned with the given appname, on the open page root;
        // the second call names page gone, which no --open made, so nothing may be shown.
        assertTrue(out.contains("page root: showForm FormShowParameter{formId=gl_home, caption=我的总账"), out);
        String none = Runner.exec("call", "kd.bos.mservice.portal.PortalServiceImpl", "--data", seed(""), "--args", "[\"gone\",{\"appid\":\"gl\"}]", "openAppHome");
        assertFalse(none.contains("showForm"), none);
    }

    @Test
    void portalActionRemovesTheCollectedDataOfNumericProjectsOnly() throws Exception {
        String sql = file(".sql", "insert into t_bas_datacollect values ('1', 123, 'a'), ('1', 456, 'b');");
        // Of the two project ids sent, only the numeric 123 may lead to a delete; 45x is skipped,
        // and the seeded 456 row, which is not sent, must stay.
        String out = Runner.exec("action", "kd.bos.portal.action.PortalAction", "--sql", sql,
                "--data", file(".json", "{\"host_account\":[{\"accountid\":\"1\",\"tenantid\":\"tenant\"}]}"),
                "--body", "{\"data\":[\"123\",\"45x\"]}", "--query", "accountId=1", "submitKDData");
        assertTrue(out.contains("response: {Content-Type=application/json;charset=UTF-8} {\"success\":true}"), out);
        assertTrue(out.contains("db: - t_bas_datacollect {faccountid=1, fprojectid=123"), out);
        assertFalse(out.contains("fprojectid=456"), out);
    }

    @Test
    void menuServiceHidesThirdPartyConfigMenusWithoutPermission() throws Exception {
        String out = Runner.exec("call", "kd.bos.portal.service.PortalMenuService", "--user", "1001", "--data", seed(""),
                "--args", "[1001,[\"0YOU37+ILDX8\",\"A1\"]]", "getHideMenuIdsByBizAppIds");
        // For app 0YOU37+ILDX8 only the config menu that user 1001 has no right on is hidden, and
        // A1 yields no entry at all.
        assertTrue(out.contains("returned: {\"0YOU37+ILDX8\":[\"0ZV7=BB=0FNC\"]}"), out);
    }

    @Test
    void noCodeAppsNeedALicenceButKnownIdsSkipTemplates() throws Exception {
        String seed = file(".json", "{\"nocode_appuser\":[{\"user\":1001,\"app\":\"N1\"},{\"user\":1001,\"app\":\"N2\"},{\"user\":1001,\"app\":\"2HGKTA7HH43C\"}],"
                + "\"nocode_template\":[{\"app\":\"N2\"}]}");
        // getNoCodeApps must return null here, and getNoCodeIds keeps only N1: N2 has a template
        // row, and 2HGKTA7HH43C is left out as well.
        String out = Runner.exec("call", "kd.bos.portal.pluginnew.noCode.NoCodeAppUtils", "--data", seed, "--args", "[1001]", "getNoCodeApps", "getNoCodeIds");
        assertTrue(out.contains("== call getNoCodeApps\nreturned: null"), out);
        assertTrue(out.contains("== call getNoCodeIds\nreturned: [\"N1\"]"), out);
    }

    @Test
    void appPackageWritesThePageSchemeScript() throws Exception {
        Path dir = Files.createTempDirectory("pkg");
        // Seeds scheme 42, numbered SCH-042, with one card config row; exportPageScheme writes
        // into the temp directory and must return false.
        String sql = file(".sql", "insert into t_bas_mainpagelayout (fid, fnumber, fschemetype) values (42, 'SCH-042', '1');"
                + "insert into t_bas_cardconfig values (7, 1001, '2', '{}', 42, 7);");
        String out = Runner.exec("call", "kd.bos.portal.util.AppPackageUtil", "--sql", sql, "--args", "[[42],\"" + dir + "\",[]]", "exportPageScheme");
        assertTrue(out.contains("returned: false"), out);
        Path script;
        try (java.util.stream.Stream<Path> files = Files.list(dir.resolve("preinsdata"))) {
            script = files.findFirst().orElseThrow();
        }
        String text = new String(Files.readAllBytes(script), StandardCharsets.UTF_8);
        // The script must land under preinsdata with a name starting from the scheme id, begin by
        // deleting the localized card rows of scheme 42, and insert the card row with its last
        // value quoted as '7'.
        assertTrue(script.getFileName().toString().startsWith("wb_portal_scheme_42_"), script.toString());
        assertTrue(text.startsWith("DELETE FROM T_BAS_CARDCONFIG_L WHERE FID IN (SELECT FID FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = 42);"), text);
        assertTrue(text.contains("INSERT INTO t_bas_cardconfig(FID,FUSERID,FTYPE,FCONFIG,FMAINPAGEID,FCARDID) VALUES (7,1001,'2','{}',42,'7');"), text);
        assertTrue(text.contains("'SCH-042'"), text);
    }
    @Test
    void myAppListsPermittedAppsOfTheUsersTypeOutsideTheBlacklist() throws Exception {
        // The blacklist hides app 0YOU37+ILDX8 for org 7, which user 1001's department entry
        // points to, and the replace sets A2's usertype to 2, so only A1 may be listed.
        String more = "\"perm_allusrappblacklist\":[{\"org\":{\"id\":7},\"app\":{\"id\":\"0YOU37+ILDX8\"}}],"
                + "\"bos_user\":[{\"id\":1001,\"entryentity\":[{\"dpt\":{\"id\":7}}]}]";
        String out = myApp(file(".json", (APPS + "," + more + "}").replace("\"homenum\":\"ar_home\",\"homeid\":\"FM_AR_HOME\",\"usertype\":\"1\"",
                "\"homenum\":\"ar_home\",\"homeid\":\"FM_AR_HOME\",\"usertype\":\"2\"")));
        // Only the text from setMyAppData onward is checked.
        String data = out.substring(out.indexOf("setMyAppData"));
        assertTrue(data.contains("\"appId\":\"A1\""), data);
        assertFalse(data.contains("\"appId\":\"0YOU37+ILDX8\""), data);
        assertFalse(data.contains("\"appId\":\"A2\""), data);
    }

    @Test
    void aMenuWithARedirectOpensTheTargetAppMenu() throws Exception {
        // M_GL_R belongs to gl, but its params carry a kdRedirect to menu M_AR_1 of app ar. The
        // click must open ar_home and the voucher form in arroot with page id M_AR_1root, and must
        // never open gl_home.
        String redirect = "\"bos_devportal_appmenu\":[{\"id\":\"M_GL_R\",\"appid\":\"gl\",\"parentid\":\"A1\",\"name\":{\"zh_CN\":\"应收单（跳转）\"},"
                + "\"formid\":\"gl_voucher\",\"params\":\"{\\\"kdRedirect\\\":{\\\"appId\\\":\\\"ar\\\",\\\"menuId\\\":\\\"M_AR_1\\\"}}\",\"seq\":9}]";
        String out = myApp(seed(redirect), "custom appnavigationmenuap menuItemClick {\"appId\":\"A1\",\"menuId\":\"M_GL_R\"}");
        assertTrue(out.contains("main view: showForm FormShowParameter{formId=ar_home, caption=应收"), out);
        assertTrue(out.contains("page arroot: showForm FormShowParameter{formId=gl_voucher, showType=NewTabPage, targetKey=_submaintab_, pageId=M_AR_1root"), out);
        assertFalse(out.contains("formId=gl_home"), out);
    }

    @Test
    void appHomeHelpPutsCustomHelpFirstAndCapsExtensionMenus() throws Exception {
        // Seeds one custom help page for A1 and two services at the page-help extension point,
        // while the local HTTP stub answers the knowledge search path.
        String more = "\"bos_devp_bizapplist\":[{\"id\":\"A1\",\"number\":\"gl\"}],"
                + "\"custom_help_page_list\":[{\"id\":502,\"number\":\"HELP002\",\"mulititle\":\"总账快速入门\",\"helptype\":\"2\",\"label\":\"1\",\"weight\":20,\"pageview\":7,"
                + "\"onstatus\":\"A\",\"application\":\"A1\",\"busobject\":\" \"}],"
                + "\"host_ext_plugin\":[{\"extpoint\":\"BOS_SVC_PORTAL_PAGEHELP_CUSTOMMENU\",\"classname\":\"kd.bos.portal.demo.PageHelpCustomMenuDemoService\"},"
                + "{\"extpoint\":\"BOS_SVC_PORTAL_PAGEHELP_CUSTOMMENU\",\"classname\":\"kd.bos.portal.demo.PageHelpCustomMenuDemoService1\"}]";
        try (LocalHttp http = LocalHttp.start()) {
            http.answer("/product/3/search", "{\"totalPages\":1,\"moreUrl\":\"\",\"content\":[{\"title\":\"如何录入凭证\",\"entityUrl\":\"https://k.example/a/1\",\"entity-type\":\"Article\"}]}");
            String out = Runner.exec("form", "kd.bos.portal.pluginnew.newmainpage.BizAppHomeNewPlugin", "--form", "gl_home", "--user", "1001",
                    "--data", seed(more), "--params", "{\"appId\":\"gl\"}", "open", "custom home knowledgeSearch",
                    "custom home getPageHelpCustomMenu helpmenu", "custom home pageHelpCustomMenuClick secondMenu");
            // The custom course must come first in the list, and the stubbed search result must
            // appear as a knowledge entry.
            assertTrue(out.contains("\"list\":[{\"number\":\"HELP002\",\"typeName\":\"课程\",\"isCustom\":true"), out);
            assertTrue(out.contains("{\"typeName\":\"知识\",\"type\":\"Article\",\"title\":\"如何录入凭证\",\"url\":\"https://k.example/a/1\"}"), out);
            String menus = out.substring(out.indexOf("client action pageHelpCustomMenus"));
            // With limit -1, split gives one more piece than there are occurrences of the key
            // marker, so this check needs six occurrences in the text from the pageHelpCustomMenus
            // action onward.
            assertEquals(5, menus.split("\"key\":\"", -1).length - 2, menus);
            assertTrue(menus.contains("\"hiddenitem\":[\"newguide\",\"community\"]"), menus);
            assertTrue(out.contains("view: openUrl(\"https://portal.example/home/\")"), out);
        }
    }

    @Test
    void grayAppGroupIsAskedWithTheManagementCentersToken() throws Exception {
        // The property is set before the run and cleared in finally, so later tests see no
        // management-center URL.
        System.setProperty("mc.server.url", "http://mc.example");
        try (LocalHttp http = LocalHttp.start()) {
            // The login stub returns token t-1, so the second recorded request, at index 1, must
            // carry it in access_token and must send the cluster number cluster.
            http.answer("/api/upgradeLogin.do", "{\"state\":\"success\",\"data\":\"{\\\"access_token\\\":\\\"t-1\\\"}\"}")
                    .answer("/kapi/app/mc/getGrayAppGroup", "{\"data\":{\"appGroup\":\"gray-a\"}}");
            String out = Runner.exec("call", "kd.bos.portal.util.GatedLaunchUtils", "getGrayAppGroup");
            assertTrue(out.contains("returned: {\"appGroup\":\"gray-a\"}"), out);
            LocalHttp.Request ask = http.requests.get(1);
            assertEquals("t-1", ask.header("access_token"));
            assertTrue(ask.bodyText().contains("\"clusterNumber\":\"cluster\""), ask.bodyText());
        } finally {
            System.clearProperty("mc.server.url");
        }
    }

    @Test
    void menuSearchLeavesOutAnAppWhoseMenusAreAllDenied() throws Exception {
        // Removing user 1001's only right on the third app's menus means a search for 配置 must list
        // neither config menu; with the full seed, the permitted one must appear.
        String seed = file(".json", (APPS + "}").replace(",{\"user\":1001,\"bizapp\":\"0YOU37+ILDX8\",\"entity\":\"bos_wxqy_config\",\"permitem\":\"47150e89000000ac\"}", ""));
        String out = myApp(seed, "custom appnavigationmenuap getSearchResult {\"content\":\"配置\"}");
        String result = out.substring(out.indexOf("setSearchResult("));
        assertFalse(result.contains("\"menuId\":\"0ZV7KGANXL99\""), result);
        assertFalse(result.contains("\"menuId\":\"0ZV7=BB=0FNC\""), result);
        String permitted = myApp(seed(""), "custom appnavigationmenuap getSearchResult {\"content\":\"配置\"}");
        assertTrue(permitted.contains("\"menuId\":\"0ZV7KGANXL99\""), permitted);
    }

    @Test
    void aUserWithoutGrantedAppsSeesOnlyTheAllUserApps() throws Exception {
        // User 1002 has no rows in perm_userperm, so the result must hold the app marked
        // alluserapp and neither A1 nor A2.
        String out = Runner.exec("call", "kd.bos.portal.util.PortalUsableFuncUtil", "--user", "1002",
                "--data", seed(""), "getUserHasPerApp");
        String apps = out.substring(out.indexOf("returned: "));
        assertTrue(apps.contains("\"id\":\"0YOU37+ILDX8\""), out);
        assertFalse(apps.contains("\"id\":\"A1\"") || apps.contains("\"id\":\"A2\""), out);
    }
}
