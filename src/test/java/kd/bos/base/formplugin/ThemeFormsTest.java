/*
 * Drives the theme plugins through the runner's form mode over a seeded store of two themes, where
 * 31 is the default and user 1 is an administrator. Each test passes a script of UI steps. It
 * checks the printed trace for notifications, client actions, view calls and db writes, then reads
 * the store for the final state. The last test drives the WeCom card form over two app configs of
 * one corp.
 */
package kd.bos.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

class ThemeFormsTest extends HostTestSupport {

    /**
     * Theme 32 has a defaultvalue that differs from its content, which restore is expected to copy
     * back. Theme content is JSON held as an escaped string.
     */
    private static final String SEED = """
        {"perm_admin": [{"user": 1, "admintype": "1"}],
         "perm_userperm": [{"user": 1, "bizapp": "bos", "entity": "bas_uitheme", "permitem": "0=KX5+QVF5+R"}],
         "bas_uitheme": [
           {"id": 31, "number": "blue", "name": {"zh_CN": "蓝色"}, "color": "rgb(85,134,255)", "version": "1", "enable": "1", "isdefault": true,
            "ispreset": false, "content": "{\\"theme\\":{\\"@theme-color\\":\\"blue\\"}}"},
           {"id": 32, "number": "green", "name": {"zh_CN": "绿色"}, "color": "rgb(0,170,90)", "version": "3", "enable": "1", "isdefault": false,
            "ispreset": false, "content": "{\\"theme\\":{\\"@theme-color\\":\\"green\\"}}", "defaultvalue": "{\\"theme\\":{\\"@theme-color\\":\\"lime\\"}}"}]}
        """;

    /**
     * Both configs share corp-a, and only 41 starts with scan login on.
     */
    private static final String WECOM = """
        {"bos_wxqy_config": [{"id": 41, "agentid": "1000001", "corpid": "corp-a", "isscan": true, "createtime": "2026-01-01"},
          {"id": 42, "agentid": "1000002", "corpid": "corp-a", "isscan": false, "createtime": "2026-01-02"}]}
        """;

    @Test
    void customisationFormRefusesContentWithoutThemeThenSavesTheColour() throws Exception {
        // The first save types content without a theme key and is refused with a tip. The second
        // carries a colour written with spaces, and the store is then checked for the colour
        // without spaces.
        String out = Runner.exec("form", BaseThemeCusFormPlugin.class.getName(), "--form", "bas_uitheme", "--pk", "32", "--user", "1",
                "--data", file(".json", SEED), "open", "type jsonedit {\"font\":\"12px\"}", "item toolbarap bar_save save",
                "type jsonedit {\"theme\":{\"@theme-color\":\"rgb(0, 128, 0)\"}}", "item toolbarap bar_save save");
        assertTrue(out.contains("showTipNotification(\"主题内容必须包含theme。\")"), out);
        // The client action names the default theme, blue version 1, not the green theme being
        // edited.
        assertTrue(out.contains("client action modifyTheme {\"themeNum\":\"blue\",\"version\":\"1\"}"), out);
        assertEquals("rgb(0,128,0)", Store.byPk("bas_uitheme", 32).getString("color"));
    }

    @Test
    void listMovesTheDefaultFlagAndOpensTheEditorInsteadOfTheBill() throws Exception {
        // setdefault acts on the selected row 32. Double-clicking row 0, theme 31, must open the
        // bas_uitheme_editor form with caption 蓝色 and never the bill form.
        String out = Runner.exec("form", BaseThemeCusListPlugin.class.getName(), "--form", "bas_uitheme", "--user", "1",
                "--data", file(".json", SEED), "open", "select 32", "op setdefault", "dbllistrow 0");
        assertTrue(out.contains("view: list rows of bas_uitheme: [31, 32]"), out);
        assertTrue(out.contains("showSuccessNotification(\"设为默认主题成功。\")"), out);
        assertTrue(out.contains("showForm FormShowParameter{formId=bas_uitheme_editor, caption=蓝色"), out);
        // The trailing comma and space tell the bill form id apart from bas_uitheme_editor, which
        // starts with the same text.
        assertFalse(out.contains("formId=bas_uitheme, "), out);
        assertEquals(Boolean.FALSE, Store.byPk("bas_uitheme", 31).get("isdefault"));
        assertEquals(Boolean.TRUE, Store.byPk("bas_uitheme", 32).get("isdefault"));
    }

    @Test
    void listIsForAdministratorsOnly() throws Exception {
        // User 2 has no perm_admin row, so preOpenForm cancels the open.
        String out = Runner.exec("form", BaseThemeCusListPlugin.class.getName(), "--form", "bas_uitheme", "--user", "2",
                "--data", file(".json", SEED), "open");
        assertTrue(out.contains("open cancelled by preOpenForm: \"仅管理员可使用此功能。\""), out);
    }

    @Test
    void editorRefusesATakenNumberAndSavesANewTheme() throws Exception {
        // customParams.pkid 32 makes the editor load green on open. The first save reuses number
        // blue and is refused. The second has no id and the new number red, so it is inserted and
        // the editor is sent the new id. Restore on 32 puts its defaultvalue into content.
        String out = Runner.exec("form", BaseThemeEditPlugin.class.getName(), "--form", "bas_uitheme_editor", "--user", "1",
                "--data", file(".json", SEED), "--params", "{\"appId\":\"bos\",\"customParams\":{\"pkid\":\"32\"}}", "open",
                "custom saveTheme save {\"id\":32,\"number\":\"blue\",\"name\":{\"zh_CN\":\"绿\"},\"content\":{\"a\":1},\"color\":\"c\"}",
                "custom saveTheme save {\"number\":\"red\",\"name\":{\"zh_CN\":\"红\"},\"content\":{\"a\":1},\"color\":\"rgb(200,0,0)\",\"ver\":\"1\"}",
                "custom restoreTheme restore [{\"id\":32}]");
        assertTrue(out.contains("themeoperationbarap.initThemeInfo({\"number\":\"green\""), out);
        assertTrue(out.contains("showTipNotification(\"编码不能重复。\")"), out);
        assertTrue(out.contains("themeoperationbarap.updateThemeId("), out);
        // The inserted theme has no id known to the test, so it is looked up by number.
        assertEquals("rgb(200,0,0)", Store.select("bas_uitheme", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("number", "=", "red")}, null, 0).get(0).getString("color"));
        assertEquals("{\"theme\":{\"@theme-color\":\"lime\"}}", Store.byPk("bas_uitheme", 32).getString("content"));
    }

    @Test
    void savingADefaultThemeOnTheFormLeavesItTheOnlyDefaultInTheList() throws Exception {
        // --pages registers a page named themes that runs the list plugin over the same store, so
        // steps prefixed "in themes" act on that list after the form's save.
        String out = Runner.exec("form", BaseThemeCusFormPlugin.class.getName(), "--form", "bas_uitheme", "--pk", "32", "--user", "1",
                "--data", file(".json", SEED), "--pages", "{\"themes\":{\"formId\":\"bas_uitheme\",\"billFormId\":\"bas_uitheme\","
                + "\"plugins\":\"" + BaseThemeCusListPlugin.class.getName() + "\"}}", "open", "set isdefault true",
                "item toolbarap bar_save save", "in themes open", "in themes select 32", "in themes op setdefault");
        // Saving 32 as default writes 31 back with its flag cleared. The later setdefault on 32 in
        // the list then finds it already default and only shows a tip.
        assertTrue(out.contains("db: + t_bas_uitheme {fid=31, fnumber=blue") && out.contains("fisdefault=false"), out);
        assertTrue(out.contains("page themes: showTipNotification(\"当前主题已是默认主题。\")"), out);
        assertEquals(Boolean.FALSE, Store.byPk("bas_uitheme", 31).get("isdefault"));
    }

    @Test
    void scanLoginSavedOnOneWeComAppIsOffOnTheOthersInTheCard() throws Exception {
        // The script acts on the second app row, index 1, saves scan login on in the
        // bos_wxqy_config page and closes it with refreshCard. The card must then show scan off on
        // the other app of the same corp.
        String out = Runner.exec("form", kd.bos.login.plugin.WxqyhCardFormPlugin.class.getName(), "--form", "bos_wxqy_card",
                "--data", file(".json", WECOM), "open", "row appentity 1",
                "in bos_wxqy_config set isscan true", "in bos_wxqy_config op save", "closed refreshCard");
        // Row 0 is config 41, which loses scan login, and row 1 is config 42, which gains it.
        assertTrue(out.contains("model: appentity[0].isscan = false (was true)"), out);
        assertTrue(out.contains("model: appentity[1].isscan = true (was false)"), out);
    }
}
