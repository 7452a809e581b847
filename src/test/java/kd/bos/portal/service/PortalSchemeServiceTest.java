/*
 * Tests how the portal scheme service applies a permission extension to home-page cards.
 * getPermFilterCardInfo hands each card's menu and form entries to the registered extension and
 * keeps its results by card id. getHideCardIds picks the cards left with no entries, hideCards
 * drops those cards from the layout JSON, and filterCardConfig trims a quick-launch card's items
 * to the ones the extension kept. Without an extension the first call returns null, and
 * getHideCardIds passes a null through.
 */
package kd.bos.portal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.portal.service.dto.CardEntityInfo;
import kd.bos.portal.service.dto.CardParams;
import kd.bos.portal.service.dto.CardResult;

class PortalSchemeServiceTest extends HostTestSupport {

    /** An extension that takes away menu m2 and the payroll form. */
    public static class HidePayroll implements IPortalSchemeExtService {
        /**
         * Returns one result per card, each marked as needing handling; a card whose entries are
         * all removed ends up with an empty list.
         */
        @Override
        public List<CardResult> filterPortalSchemeCard(List<CardParams> cards) {
            List<CardResult> out = new ArrayList<>();
            for (CardParams c : cards) {
                // An entry is kept unless its menu id is m2 or its form number is hr_pay; calling
                // equals on the literal handles entries with no menu or no form.
                List<CardEntityInfo> kept = c.getCardEntityInfos().stream()
                        .filter(i -> !"m2".equals(i.getMenuId()) && !"hr_pay".equals(i.getFormNum())).collect(Collectors.toList());
                out.add(new CardResult(true, new CardParams(c.getCardId(), c.getCardType(), kept)));
            }
            return out;
        }
    }

    /**
     * Quick-launch config with two menu items in the same app (m1 and m2) and one URL item.
     */
    private static final String QUICK = "{\"cardType\":\"bos_card_quicklaunch\",\"config\":{"
            + "\"k1\":{\"launchType\":\"launchType_menu\",\"cache_sel_appId\":\"app_hr\",\"cache_sel_menuId\":\"m1\"},"
            + "\"k2\":{\"launchType\":\"launchType_menu\",\"cache_sel_appId\":\"app_hr\",\"cache_sel_menuId\":\"m2\"},"
            + "\"k3\":{\"launchType\":\"launchType_url\",\"url\":\"http://intranet/hr\"}}}";

    /**
     * Builds a card-config row that holds the card id, the card type and the raw config JSON.
     */
    private static DynamicObject card(String id, String type, String config) {
        DynamicObject card = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_mainpagecardconfig"));
        card.set("cardid", id);
        card.set("cardtype", type);
        card.set("config", config);
        return card;
    }

    @Test
    void cardsTheExtensionEmptiesAreHiddenAndQuickLaunchKeepsPermittedItems() throws Exception {
        // Seeds the extension and a form config row that gives hr_pay its business app.
        Store.seed("{\"host_ext_plugin\":[{\"id\":1,\"extpoint\":\"BOS_SVC_PORTAL_SCHEME_PERM\",\"classname\":\""
                + HidePayroll.class.getName() + "\"}],\"host_formconfig\":[{\"id\":2,\"number\":\"hr_pay\",\"bizappid\":\"app_pay\"}]}");
        PortalSchemeService service = new PortalSchemeService();
        DynamicObject[] cards = {card("c_ql", "bos_card_quicklaunch", QUICK),
                card("c_pay", "bos_card_custom", "{\"cardType\":\"bos_card_custom\",\"cardformnum\":\"hr_pay\"}"),
                card("c_msg", "bos_card_msgcenter", "{\"cardType\":\"bos_card_msgcenter\"}")};
        Map<String, CardResult> results = service.getPermFilterCardInfo(cards);
        // The extension marks every card it is given as needing handling, so a false flag here
        // shows that the message-center card was never handed to it.
        assertFalse(results.get("c_msg").isNeedHandle());
        Set<String> hidden = service.getHideCardIds(results);
        // Only the custom card is hidden: its single entry is the payroll form, while the
        // quick-launch card still keeps m1.
        assertEquals(Set.of("c_pay"), hidden);
        // Layout items are matched on their i field; the hidden card's item is dropped and the
        // other items are left as they were.
        String layout = service.hideCards("[{\"i\":\"c_ql\",\"x\":0},{\"i\":\"c_pay\",\"x\":6}]", hidden);
        assertEquals("[{\"i\":\"c_ql\",\"x\":0}]", layout);

        // the card's config as the grid parses it: the items are a map inside
        Map<String, String> config = SerializationUtils.fromJsonString(QUICK, Map.class);
        service.filterCardConfig(results, "c_ql", config);
        // k2 (menu m2) is taken out; the url item is not checked
        assertEquals(Set.of("k1", "k3"), ((Map<?, ?>) (Object) config.get("config")).keySet());
    }

    @Test
    void withoutExtensionsNothingIsFilteredAndTheLayoutStays() throws Exception {
        // With no extension seeded, getPermFilterCardInfo returns null rather than an empty map.
        String out = Runner.exec("call", PortalSchemeService.class.getName(), "--entity", "bos_mainpagecardconfig",
                "--args", "[[{\"cardid\":\"c_pay\",\"cardtype\":\"bos_card_custom\",\"config\":\"{}\"}]]", "getPermFilterCardInfo");
        assertTrue(out.contains("returned: null"), out);
        assertNull(new PortalSchemeService().getHideCardIds(null));
    }
}
