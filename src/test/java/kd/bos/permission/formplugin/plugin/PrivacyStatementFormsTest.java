/*
 * Tests the privacy statement plugins: the statement bill, the sign and download page, the
 * signature and history lists, and the template list. All of them run through the form helper,
 * which puts the runner mode, the plugin's full class name from this package and the shared SEED
 * file in front of each script. SEED holds statement 302 with use scope "1" and statement 304
 * bound to the home form. It also holds two templates, admin tables making user 3 an admin of org
 * 9, users 2 and 4 in departments 9 and 8, three signatures and one history row.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class PrivacyStatementFormsTest extends HostTestSupport {

    /**
     * HOME is kept apart so that SEED can add content_tag to it. Replacing the one "}}" in HOME
     * closes the form object and continues the statement with the new field.
     */
    private static final String HOME = "{\"id\": 304, \"version\": \"v1.5\", \"usescope\": \"0\", \"form\": {\"id\": \"home\", \"number\": \"home\"}}";
    private static final String SEED = "{"
            + "\"privacystatement\": [{\"id\": 302, \"name\": \"PS\", \"version\": \"v2.0\", \"usescope\": \"1\", \"content_tag\": \"<p>v2</p>\"}, " + HOME.replace("}}", "}, \"content_tag\": \"<p>home</p>\"}") + "],"
            + "\"privacystatementtpl\": [{\"id\": 701, \"content_tag\": \"<p>tpl</p>\", \"status\": \"C\", \"enable\": \"1\"}, {\"id\": 702, \"status\": \"A\", \"enable\": \"1\"}],"
            + "\"perm_useradmintags\": [{\"id\": 1, \"user\": 1, \"admintag\": \"superadmin\"}],"
            + "\"perm_admin\": [{\"id\": 1, \"user\": 3, \"admintype\": \"2\"}], \"perm_adminorg\": [{\"id\": 1, \"user\": 3, \"org\": 9}],"
            + "\"bos_user\": [{\"id\": 2, \"entryentity\": [{\"dpt\": {\"id\": 9}}]}, {\"id\": 4, \"entryentity\": [{\"dpt\": {\"id\": 8}}]}],"
            + "\"userprivacystmt\": ["
            + "{\"id\": 401, \"user\": {\"id\": 1}, \"isagree\": \"1\", \"privacystmt\": 302},"
            + "{\"id\": 402, \"user\": {\"id\": 2}, \"isagree\": \"1\", \"privacystmt\": 304},"
            + "{\"id\": 403, \"user\": {\"id\": 4}, \"isagree\": \"0\", \"privacystmt\": 302}],"
            + "\"userprivacystmthistory\": [{\"id\": 451, \"user\": {\"id\": 2}, \"isagree\": \"0\", \"privacystmt\": 304}]}";

    private static String form(String plugin, String... more) throws Exception {
        // The caller's arguments follow head unchanged, so each test supplies only the form,
        // parameters and steps.
        String[] head = {"form", PrivacyStatementFormsTest.class.getPackage().getName() + "." + plugin, "--data", file(".json", SEED)};
        String[] args = new String[head.length + more.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(more, 0, args, head.length, more.length);
        return Runner.exec(args);
    }

    @Test
    void statementFormFollowsTheUseScopeAndImportsATemplate() throws Exception {
        // Opening 302 loads its HTML into htmledit and hides form because its scope is "1";
        // setting scope "0" shows form and makes it required. importbytpl opens the template
        // picker with a close callback. Closing it with two rows sets no text, while closing with
        // 701 alone loads that template's content as the last transcript line.
        String out = form("PrivacyStatementPlugin", "--form", "privacystatement", "--pk", "302",
                "open", "set usescope \"0\"", "op importbytpl", "closed privacystatementtpl rows:701,702", "closed privacystatementtpl rows:701");
        assertTrue(out.contains("htmledit.setText(\"<p>v2</p>\")") && out.contains("setVisible(false, [form])"), out);
        assertTrue(out.contains("setVisible(true, [form])") && out.contains("form.setMustInput(true)"), out);
        assertTrue(out.contains("closeCallBack=privacystatementtpl@PrivacyStatementPlugin, billFormId=privacystatementtpl"), out);
        // The slice runs from the two-row close to the start of the final close step, so it holds
        // only the two-row callback's output.
        String twoRows = out.substring(out.indexOf("== closed privacystatementtpl rows:701,702"), out.lastIndexOf("== closed"));
        assertFalse(twoRows.contains("setText"), twoRows);
        assertTrue(out.endsWith("htmledit.setText(\"<p>tpl</p>\")\n"), out);
    }

    @Test
    void statementFormSaveChecksTheVersionAndDeleteRefusesASignedStatement() throws Exception {
        // Version 3.3 lacks the lowercase v prefix, so the save is refused. Deleting 302, which
        // signatures 401 and 403 point to, is refused as well, and nothing reaches the store.
        String out = form("PrivacyStatementPlugin", "--form", "privacystatement", "--pk", "302",
                "open", "set version 3.3", "item tbmain bar_save save", "op delete");
        assertTrue(out.contains("版本格式要求：以小写字母v开头"), out);
        assertTrue(out.contains("操作失败，隐私声明已经签署。"), out);
        assertFalse(out.contains("store:"), out);
    }

    @Test
    void agreeingKeepsTheOldSignatureInTheHistory() throws Exception {
        // The page for 302 wraps its content in a div and hides the revoke and seen buttons.
        // Clicking btnok sets signature 401 to agreed and closes the page, and the history gains
        // one row for user 1.
        String out = form("PrivacyStatementOperationPlugin", "--form", "privacystmtsignpage",
                "--params", "{\"privacystmtId\": \"302\"}", "open", "click btnok");
        assertTrue(out.contains("htmlap.setConent(\"<div><p>v2</p></div>\")") && out.contains("setVisible(false, [btnbkout, btnisee])"), out);
        assertTrue(out.contains("view: close()"), out);
        DynamicObject sign = Store.byPk("userprivacystmt", 401);
        assertEquals(1L, ((Number) sign.get("isagree")).longValue());
        assertEquals("302", sign.getDynamicObject("privacystmt").getString("id"));
        assertEquals(1, Store.select("userprivacystmthistory", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", 1L)}, null, -1).size());
    }

    @Test
    void downloadingPrintsThroughTheTemplatePlugin() throws Exception {
        // The download goes through the print flow, and the stored attachment is named with the
        // fixed prefix, today's date as yyyyMMdd and .pdf.
        String out = form("PrivacyStatementOperationPlugin", "--form", "privacystmtsignpage",
                "--params", "{\"data\": \"{\\\"pkid\\\": \\\"302\\\", \\\"content\\\": \\\"x\\\"}\"}", "open", "click vectorap_download");
        assertTrue(out.contains("api/print/download.do?taskId="), out);
        List<DynamicObject> files = Store.select("host_print_attach", null, null, -1);
        assertEquals("隐私声明" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".pdf", files.get(0).getString("filename"));
    }

    @Test
    void theMobilePageDownloadsThroughTheMobilePreview() throws Exception {
        // On the mobile form the same click opens the mobile print preview instead of calling
        // download.
        String out = form("PrivacyStatementOperationPlugin", "--form", "privacystmtpage_mobile",
                "--params", "{\"data\": \"{\\\"pkid\\\": \\\"302\\\", \\\"content\\\": \\\"x\\\"}\"}", "open", "click vectorap_download");
        assertTrue(out.contains("showForm FormShowParameter{formId=bos_printpreview_mobile"), out);
        assertFalse(out.contains("download("), out);
    }

    @Test
    void revokingFromTheSearchPageAsksThenLogsOut() throws Exception {
        // The data parameter is a JSON string nested in JSON. It opens the page from the search
        // page on user 2's agreed home statement 304.
        String data = "{\"data\": \"{\\\"pkid\\\": \\\"304\\\", \\\"formid\\\": \\\"home\\\", \\\"location\\\": \\\"searchPage\\\", \\\"userid\\\": \\\"2\\\", \\\"isagree\\\": \\\"1\\\"}\"}";
        // Opened without --user 2, the page hides both the sign buttons and revoke.
        String other = form("PrivacyStatementOperationPlugin", "--form", "privacystmtsignpage", "--params", data, "open");
        assertTrue(other.contains("setVisible(false, [btnok, btncancel])") && other.contains("setVisible(false, [btnbkout])"), other);
        // As user 2, the first revoke is declined at the prompt and the second is confirmed. The
        // transcript must show custom "2" and the logout URL, and signature 402 ends with isagree
        // 2.
        String out = form("PrivacyStatementOperationPlugin", "--form", "privacystmtsignpage", "--params", data, "--user", "2",
                "open", "click btnbkout", "confirm disagree_comfirm No", "click btnbkout", "confirm disagree_comfirm Yes");
        assertTrue(out.contains("setVisible(false, [btnisee])") && out.contains("custom \"2\""), out);
        assertTrue(out.contains("openUrl {\"openStyle\":\"0\",\"url\":\"auth/logout.do\"}"), out);
        assertEquals(2L, ((Number) Store.byPk("userprivacystmt", 402).get("isagree")).longValue());
    }

    @Test
    void signListShowsTheAdministratorsUsersAndOpensARecord() throws Exception {
        // With no row selected, the detail item asks for one. After 402 is selected, the item
        // opens the sign page in searchPage mode, and history opens with filterParams naming user
        // 2 and form home.
        String all = form("PrivacyStatementSignPlugin", "--form", "userprivacystmt", "open", "item tbmain tbldetail", "select 402",
                "item tbmain tbldetail", "item tbmain tblhistory");
        assertTrue(all.contains("list rows of userprivacystmt: [401, 402, 403]") && all.contains("请选择要执行的数据。"), all);
        assertTrue(all.contains("formId=privacystmtsignpage") && all.contains("\\\"location\\\":\\\"searchPage\\\""), all);
        assertTrue(all.contains("filterParams") && all.contains("\\\"form\\\":\\\"home\\\"") && all.contains("\\\"userId\\\":2"), all);
        // An unscoped run lists all three signatures. Admin 3 covers org 9, which holds user 2 and
        // the admin itself, so only 402 remains.
        String scoped = form("PrivacyStatementSignPlugin", "--form", "userprivacystmt", "--user", "3", "open");
        assertTrue(scoped.contains("where [user in [2, 3]]: [402]"), scoped);
    }

    @Test
    void historyListKeepsToTheUserAndTheForm() throws Exception {
        // With a form in filterParams, history is limited to user 2 and form number home, which
        // gives 451. Without a form, the filter falls back to use scope 1, and 451's statement 304
        // has scope "0", so the list is empty.
        String out = form("PrivacyStatementSignHistoryPlugin", "--form", "bos_listf7", "--params",
                "{\"billFormId\": \"userprivacystmthistory\", \"filterParams\": \"{\\\"userId\\\": 2, \\\"form\\\": \\\"home\\\"}\"}", "open");
        assertTrue(out.contains("where [user = 2, privacystmt.form.number = home]: [451]"), out);
        out = form("PrivacyStatementSignHistoryPlugin", "--form", "bos_listf7", "--params",
                "{\"billFormId\": \"userprivacystmthistory\", \"filterParams\": \"{\\\"userId\\\": 2}\"}", "open");
        assertTrue(out.contains("privacystmt.usescope = 1]: []"), out);
    }

    @Test
    void templateListSwitchesTheCountryCheck() throws Exception {
        // The transcript must show the country check switched on, a prompt to switch it off, and
        // that switch's success. The public parameter privacy_country_switch ends false.
        String out = form("PrivacyStatementTplListPlugin", "--form", "privacystatementtpl", "open", "op enable_match_country",
                "confirm confirm_callback Yes", "op enable_match_country");
        assertTrue(out.contains("db: + t_bas_sysparameter") && out.contains("fdata={\"privacy_country_switch\":false}"), out);
        assertTrue(out.contains("开启成功。") && out.contains("关闭国家地区校验") && out.contains("关闭成功。"), out);
        assertEquals(Boolean.FALSE, kd.bos.servicehelper.parameter.SystemParamServiceHelper.getPublicParameter("privacy_country_switch"));
        // As an F7, the list offers only enabled templates in status B or C, so 702, in status A,
        // is left out.
        String f7 = form("PrivacyStatementTplListPlugin", "--form", "bos_listf7", "--params", "{\"billFormId\": \"privacystatementtpl\"}", "open");
        assertTrue(f7.contains("where [status in [B, C], enable = 1]: [701]"), f7);
        // User 2 is not an admin, so the list refuses to open.
        String refused = form("PrivacyStatementTplListPlugin", "--form", "privacystatementtpl", "--user", "2", "open");
        assertTrue(refused.contains("open cancelled by preOpenForm: \"仅管理员可使用此功能。\""), refused);
    }
}
