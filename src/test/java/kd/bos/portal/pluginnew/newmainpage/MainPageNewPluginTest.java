/*
 * Opens MainPageNewPlugin as the root home page with a seed file from the test resources, then
 * drives the organisation combo, app fixing, search and theme calls. run loads any extra rows into
 * Store and puts the fixed open head before the given steps. Assertions read the printed trace and
 * the Store rows left afterwards.
 */
package kd.bos.portal.pluginnew.newmainpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The new portal's main page, opened as the session's root page. */
class MainPageNewPluginTest extends HostTestSupport {

    private String run(String extraSeed, String... steps) throws Exception {
        String seed = Paths.get(getClass().getResource("mainpage-seed.json").toURI()).toString();
        String sql = file(".sql", "");
        // Extra rows go into Store before Runner.exec opens the page, so the plug-in sees them
        // during the steps.
        if (extraSeed != null) {
            Store.seed(extraSeed);
        }
        String[] head = {"form", MainPageNewPlugin.class.getName(), "--form", "home_page", "--data", seed, "--sql", sql,
            "--params", "{\"pageId\":\"root\"}", "open"};
        String[] all = new String[head.length + steps.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        return Runner.exec(all);
    }

    @Test
    void openFillsTheOrgComboAndTheChosenOrgBecomesTheDefault() throws Exception {
        // Loads the current organisation and the combo items, then picks 100001 with setDefault
        // true. The user's default-organisation row 1 must then point at 100001.
        String out = run(null, "callback loadCurrentOrgData", "callback initOrgComboEdit",
                "click orgcombofield {\"setDefault\":true,\"id\":\"100001\"}");
        assertTrue(out.contains("model: username = \"管理员\""), out);
        assertTrue(out.contains("accountlabelap.setText(\"正式账套\")"), out);
        assertTrue(out.contains("orgcombofield.setComboItems([100000:1001 总部, 100001:1002 华东公司])"), out);
        assertEquals(100001L, Store.byPk("bas_userdefaultorg", 1).getLong("org"));
    }

    @Test
    void fixingAppsPutsTheRequestedOnesLastAndStopsAtTen() throws Exception {
        // User 1 already has a, b and c fixed, with sort codes 0 to 2.
        String fixed = "{\"bos_portal_userfixedapp\": [{\"id\": 31, \"user\": 1, \"bizapp\": \"a\", \"sortcode\": 0},"
                + "{\"id\": 32, \"user\": 1, \"bizapp\": \"b\", \"sortcode\": 1}, {\"id\": 33, \"user\": 1, \"bizapp\": \"c\", \"sortcode\": 2}]}";
        // Fixing broot and droot moves b behind the rest and appends d. a and c keep their order
        // as 0 and 1, b becomes 2 and d becomes 3.
        run(fixed, "click homepagetabap {\"fixed\":true,\"pageIds\":[\"broot\",\"droot\"]}");
        // LinkedHashMap keeps the sortcode order of the select, so toString shows the order
        // directly.
        Map<String, Integer> order = new LinkedHashMap<>();
        for (DynamicObject row : Store.select("bos_portal_userfixedapp", null, "sortcode", 0)) {
            order.put(row.getString("bizapp"), row.getInt("sortcode"));
        }
        assertEquals("{a=0, c=1, b=2, d=3}", order.toString());

        // Clears every fixed app so the store holds only the ten built below. With ten fixed, one
        // more fix is refused with a message and success false.
        Store.delete("bos_portal_userfixedapp", null);
        StringBuilder ten = new StringBuilder("{\"bos_portal_userfixedapp\": [");
        for (int i = 0; i < 10; i++) {
            ten.append(i == 0 ? "" : ",").append("{\"id\": ").append(40 + i).append(", \"user\": 1, \"bizapp\": \"x").append(i).append("\", \"sortcode\": ").append(i).append("}");
        }
        String out = run(ten.append("]}").toString(), "click homepagetabap {\"fixed\":true,\"pageId\":\"newroot\"}");
        assertTrue(out.contains("showMessage(\"最多固定10个应用。\")"), out);
        assertTrue(out.contains("setHomePageTabFixed([{\"success\":false"), out);
    }

    @Test
    void searchOpensTheMenuRemembersItAndThemesAreSetByIdOrNumber() throws Exception {
        // Type 1 searches menus for the word, and the same menu item is opened twice. Type 3 with
        // empty content lists recent visits, where the opened menu now appears. setUserTheme takes
        // id 12, which getUserTheme reads back as number green, version 1. getThemeCSS, given no
        // themeNum, answers with a parameter error.
        String out = run(null, "complexsearch searchap {\"content\":\"费用\",\"type\":\"1\",\"time\":1717200000000}",
                "item searchap searchap {\"type\":\"form\",\"subId\":\"fin\",\"id\":\"menu1\",\"name\":\"费用报销单\"}",
                "item searchap searchap {\"type\":\"form\",\"subId\":\"fin\",\"id\":\"menu1\",\"name\":\"费用报销单\"}",
                "complexsearch searchap {\"content\":\"\",\"type\":\"3\",\"time\":1717200000000}",
                "custom setUserTheme click 12", "custom getUserTheme click", "custom getThemeCSS click");
        assertTrue(out.contains("\"childs\":[{\"subId\":\"fin\",\"subName\":\"费用管理\",\"name\":\"费用报销单\",\"id\":\"menu1\",\"type\":\"form\"}]"), out);
        assertTrue(out.contains("showForm FormShowParameter{formId=fin_expense"), out);
        assertTrue(out.contains("{\"titles\":[\"最近访问\"],\"type\":\"3\",\"childs\":[{\"subId\":\"fin\""), out);
        assertTrue(out.contains("client root.getUserTheme[{\"themeNum\":\"green\",\"version\":\"1\"}]"), out);
        assertTrue(out.contains("client root.getUserTheme[\"参数解析异常：参数themeNum不存在。\"]"), out);
    }
}
