/*
 * Opens GridContainerAbstract on the main console form with a seed file from the test resources
 * and an empty SQL script. Steps written "in <formId> ..." act inside a card form hosted by the
 * grid. The tests cover saving an edited layout as a personal scheme, keeping a single default
 * scheme per user, refusing actions on disabled and system schemes, the quick-launch card's
 * configuration dialog, and the message-center card. Results are read both from the printed trace
 * and from Store after the run.
 */
package kd.bos.portal.pluginnew.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The card grid on the main page with the cards its scheme holds; the host opens each shown card with the
 * plug-ins its form configuration names, so the cards run inside the grid.
 */
class GridContainerAbstractTest extends HostTestSupport {
    private static final String GRID = GridContainerAbstract.class.getName();
    /**
     * Two cards, 201 at x 0 and 202 at x 4, each four wide and one high. The value is escaped
     * twice because editEnd carries the layout as a JSON string inside its JSON argument.
     */
    private static final String LAYOUT = "[{\\\"x\\\":0,\\\"y\\\":0,\\\"w\\\":4,\\\"h\\\":1,\\\"i\\\":\\\"201\\\"},{\\\"x\\\":4,\\\"y\\\":0,\\\"w\\\":4,\\\"h\\\":1,\\\"i\\\":\\\"202\\\"}]";

    /**
     * Every run ends its fixed head with "open", so all steps act on a grid that is already open.
     */
    private String run(String... steps) throws Exception {
        String seed = Paths.get(getClass().getResource("grid-seed.json").toURI()).toString();
        String sql = file(".sql", "");
        String[] head = {"form", GRID, "--form", "pc_main_console", "--data", seed, "--sql", sql, "--params", "{\"pageId\":\"root\"}", "open"};
        String[] all = new String[head.length + steps.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        return Runner.exec(all);
    }

    @Test
    void schemeCardsShowAndAnAddedCardIsSavedAsAPersonalScheme() throws Exception {
        // addCard starts from a layout holding only card 201. Four btn_next steps walk the
        // add-card wizard and baritem_add adds the card. editEnd then submits both cards without
        // setting a default, and answering No to confirm_modifyOrNewCustom leads to a new scheme
        // rather than a change to the current one.
        String out = run("callback showAllCardForm", "item floatmenu adjustlayout",
                "item gridcontainerap addCard {\"layout\":[{\"x\":0,\"y\":0,\"w\":4,\"h\":1,\"i\":\"201\"}]}",
                "in bos_card_addnew click btn_next", "in bos_card_addnew click btn_next", "in bos_card_addnew click btn_next",
                "in bos_card_addnew click btn_next", "in bos_card_addnew click baritem_add",
                "item gridcontainerap editEnd {\"layout\":\"" + LAYOUT + "\",\"isSetDefault\":false}",
                "confirm confirm_modifyOrNewCustom No");
        // Seeded card contents appear as key and name pairs, and iconap1#tohandle carries the
        // count 2.
        assertTrue(out.contains("\"key\":\"iconap1\",\"name\":\"报销申请\""), out);
        assertTrue(out.contains("\"key\":\"dlabel2\",\"name\":\"知识库\""), out);
        assertTrue(out.contains("\"key\":\"iconap1#tohandle\",\"name\":\"2\""), out);
        assertTrue(out.contains("returnDataToParent({\"cardType\":\"bos_card_msgcenter\"})"), out);
        assertTrue(out.contains("gridcontainerap.addCards([{\"formId\":\"\",\"cardId\":"), out);
        // A personal scheme has schemetype "3". Exactly one enabled personal scheme must exist,
        // and it must hold both cards of LAYOUT.
        List<DynamicObject> schemes = Store.select("portal_scheme", new QFilter[]{new QFilter("schemetype", "=", "3"),
            new QFilter("enable", "=", "1")}, null, 0);
        assertEquals(1, schemes.size());
        assertEquals(2, Store.select("bos_mainpagecardconfig", new QFilter[]{new QFilter("mainpagelayout", "=", schemes.get(0).getPkValue())}, null, 0).size());
    }

    @Test
    void aSecondDefaultSchemeReplacesTheUsersFirst() throws Exception {
        // Setting scheme 9 and then scheme 10 as default must leave one relation row, pointing at
        // 10, so the second call replaces the first instead of adding to it.
        run("item gridcontainerap setDefaultScheme {\"schemeId\":\"9\"}", "item gridcontainerap setDefaultScheme {\"schemeId\":\"10\"}");
        List<DynamicObject> defaults = Store.select("portal_scheme_user_rel", null, null, 0);
        assertEquals(1, defaults.size());
        assertEquals(10L, defaults.get(0).getDynamicObject("scheme").getLong("id"));
    }

    @Test
    void disabledAndSystemSchemesAreRefused() throws Exception {
        // Switching to 10 is refused because it is disabled, and deleting 9 is refused because
        // only personal schemes can be deleted. The scheme count staying at 2 shows nothing was
        // deleted.
        String out = run("item gridcontainerap switchScheme {\"schemeId\":\"10\"}", "item gridcontainerap deleteScheme {\"schemeId\":\"9\"}");
        assertTrue(out.contains("showTipNotification(\"首页方案已被禁用，无法切换。\")"), out);
        assertTrue(out.contains("showTipNotification(\"当前页面只能删除个性方案。\")"), out);
        assertEquals(2, Store.select("portal_scheme", null, null, 0).size());
    }

    @Test
    void quickLaunchConfigChoiceIsDrawnAndSavedIntoTheCard() throws Exception {
        // Opens the quick-launch config dialog from the card, chooses the app-function list,
        // searches, selects node finapp under fincloud, picks menu2 and confirms. Answering No to
        // the default-or-custom question saves into a scheme other than 9.
        String out = run("callback showAllCardForm", "in bos_card_quicklaunch click addbtn",
                "in bos_quicklaunchconfig listbox listboxap appfunc", "in bos_quicklaunchconfig search treenodesearch 费用",
                "in bos_quicklaunchconfig node tree_cloudappmenu finapp fincloud", "in bos_quicklaunchconfig click vectorapmenu2",
                "in bos_quicklaunchconfig click btnok", "in bos_card_quicklaunch confirm confirmcallback_default_or_custom No");
        assertTrue(out.contains("tree_cloudappmenu.focusNode(finapp)"), out);
        assertTrue(out.contains("label_count.setText(\"2\")"), out);
        assertTrue(out.contains("\"key\":\"dlabel3\",\"name\":\"借款单\""), out);
        // The changed card 201 is looked up outside scheme 9. Its stored config must hold the
        // menu2 entry with the chosen app id and menu id.
        DynamicObject card = Store.select("bos_mainpagecardconfig", new QFilter[]{new QFilter("cardid", "=", 201L),
            new QFilter("mainpagelayout", "!=", 9L)}, null, 0).get(0);
        assertTrue(card.getString("config").contains("\"menu2\":{\"cache_sel_appId\":\"finapp\",\"cache_sel_menuId\":\"menu2\""), card.getString("config"));
    }

    @Test
    void messageCenterCardRefreshesCountsSwapsOnDropAndRenames() throws Exception {
        // Inside the message-center card, panel 1 is dropped onto panel 2 and the title is renamed
        // through the caption dialog. The reFresh_true callback then reloads the counts.
        String out = run("callback showAllCardForm", "item floatmenu adjustlayout",
                "in bos_card_msgcenter custom 202#dflexpanel1 drop [\"202#dflexpanel1\",\"202#dflexpanel2\"]",
                "in bos_card_msgcenter click title", "in bos_card_modifycaption set groupname {\"zh_CN\":\"我的消息\"}",
                "in bos_card_modifycaption click btnok", "in bos_card_msgcenter callback reFresh_true");
        // After the refresh, iconap1#tohandle shows 1 in colour #276FF5, iconap2#unread shows 2,
        // and the title shows the new caption.
        assertTrue(out.contains("updateControlMetadata(iconap1#tohandle, {\"caption\":{\"zh_CN\":\"1\"},\"fc\":\"#276FF5\"})"), out);
        assertTrue(out.contains("title.setText(\"我的消息\")"), out);
        assertTrue(out.contains("updateControlMetadata(iconap2#unread, {\"caption\":{\"zh_CN\":\"2\"}})"), out);
    }
}
