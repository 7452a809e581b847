/*
 * Checks three portal helpers through the host harness. The user center card lookup must return
 * null and send no HTTP request when there is no licensed product instance. The shortcut helper
 * must open the advanced settings form as a modal. The card count cache key must be identical
 * whether an empty field is passed or the overload without a field is used.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.LocalHttp;
import host.Runner;

/** The user center card, the shortcut settings form and the card count cache key. */
class PortalHelpersTest extends HostTestSupport {

    @Test
    void userCenterAsksNothingWithoutALicensedProductInstance() throws Exception {
        // The token path is answered so a token fetch would succeed; an empty request list then
        // shows the lookup stopped before asking anything.
        try (LocalHttp http = LocalHttp.start()) {
            http.answer("/clouderp/access_token", "{\"data\":{\"access_token\":\"t\",\"expires_in\":60}}");
            System.setProperty("clientId", "c1");
            System.setProperty("clientSecret", "s1");
            System.setProperty("url", "http://usercenter.invalid");
            try {
                assertNull(UserCenterCardUtil.getUsercenterMsgList("index_courses"));
                assertTrue(http.requests.isEmpty());
            } finally {
                System.clearProperty("clientId");
                System.clearProperty("clientSecret");
                System.clearProperty("url");
            }
        }
    }

    @Test
    void advancedShortcutSettingsOpenAsAModalForm() throws Exception {
        String out = Runner.exec("call", ShortCutUtils.class.getName(), "--form", "bos_shortcuts", "--args", "[null]", "showAdvancesetting");
        assertTrue(out.contains("view: showForm FormShowParameter{formId=bos_advancesetting, showType=Modal}"), out);
    }

    @Test
    void cardCountKeyLeavesOutAnEmptyFieldSoBothOverloadsAgree() {
        // The expected string fixes the exact concatenation, with no separators and SUM written in
        // its key form, so changing part order or adding separators breaks this check.
        String withField = CacheUtil.getCardCountKey("7", "fin", "m1", "fin_expense", "S1", "amount", kd.bos.portal.model.CardCountType.SUM);
        assertEquals("card_count_17finm1fin_expenseS1amount2", withField);
        // An empty field must add nothing to the key; otherwise counts cached through one overload
        // would be missed when looked up through the other.
        assertEquals(CacheUtil.getCardCountKey("7", "fin", "m1", "fin_expense", "S1", "", kd.bos.portal.model.CardCountType.COUNT),
                CacheUtil.getCardCountKey("7", "fin", "m1", "fin_expense", "S1", kd.bos.portal.model.CardCountType.COUNT));
    }
}
