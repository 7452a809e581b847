/*
 * Runs PrivacyPolicySchedule against a local HTTP server that answers the policy-list path. When
 * privacy is enabled, the schedule asks once per policy type, type 1 then type 2, and compares
 * each answer with the stored policies. A new version for a type retires the old row and adds a
 * new one, while the same version updates the stored row in place. The second run of the country
 * test gets no --data and works on the rows the first run left.
 */
package kd.bos.portal.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.LocalHttp;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class PrivacyPolicyScheduleTest extends HostTestSupport {

    private static final String PATH = "/kapi/v2/kdec/kdec_legal_center/legalPrivacyPolicy/getPrivacyPolicyList";

    /**
     * The privacy switch value arrives as enable. The seed holds two active zh_CN policies: 501 of
     * type 1 at v1.0 and 502 of type 2 at v2.0.
     */
    private static String seed(String enable) {
        return "{\"host_param\": [{\"key\": \"privacy_policy_url\", \"value\": \"https://legal.invalid\"},"
                + "{\"key\": \"enablePrivacy\", \"value\": \"" + enable + "\"}],"
                + "\"inte_language\": [{\"id\": 1, \"number\": \"zh_CN\"}],"
                + "\"bos_privacy_policy\": ["
                + "{\"id\": 501, \"status\": \"1\", \"type\": \"1\", \"version\": \"v1.0\", \"content_tag\": \"old\", \"locale\": {\"id\": 1, \"number\": \"zh_CN\"}, \"modifydate\": \"2025-01-01 10:00:00\"},"
                + "{\"id\": 502, \"status\": \"1\", \"type\": \"2\", \"version\": \"v2.0\", \"content_tag\": \"old\", \"locale\": {\"id\": 1, \"number\": \"zh_CN\"}, \"modifydate\": \"2025-01-01 10:00:00\"}]}";
    }

    /**
     * One v2.0 zh_CN policy with content "new". The same answer is given to both type requests.
     */
    private static final String ANSWER = "{\"status\": true, \"data\": [{\"id\": \"7\", \"version\": \"v2.0\", \"content\": \"new\","
            + " \"language\": \"zh_CN\", \"createtime\": \"2026-01-01 10:00:00\", \"modifytime\": \"2026-02-01 10:00:00\"}]}";

    @Test
    void syncAddsANewVersionRetiresTheOldAndUpdatesTheSameVersion() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            http.answer(PATH, ANSWER);
            // Type 1 has v1.0 stored, so it gets a new v2.0 row and 501 goes to status 0. Type 2
            // already has v2.0, so 502 stays active and only its content_tag becomes "new". Two
            // seeded rows plus one added row make three.
            String out = Runner.exec("task", PrivacyPolicySchedule.class.getName(), "--data", file(".json", seed("true")));
            assertTrue(out.contains("returned: finished"), out);
            assertEquals("1", http.requests.get(0).query("type"));
            assertEquals("2", http.requests.get(1).query("type"));
        }
        assertEquals("0", Store.byPk("bos_privacy_policy", 501).getString("status"));
        List<DynamicObject> added = Store.select("bos_privacy_policy", new QFilter[]{new QFilter("type", "=", "1"), new QFilter("status", "=", "1")}, null, -1);
        assertEquals(1, added.size());
        assertEquals("v2.0", added.get(0).getString("version"));
        assertEquals("zh_CN", added.get(0).getString("locale.number"));
        DynamicObject same = Store.byPk("bos_privacy_policy", 502);
        assertEquals("1", same.getString("status"));
        assertEquals("new", same.getString("content_tag"));
        assertEquals(3, Store.select("bos_privacy_policy", null, null, -1).size());
    }

    @Test
    void aPolicyForACountryIsFoundAgainByTheNextSync() throws Exception {
        // Adds country CN both to the seed and to the answer.
        String seed = seed("true").replace("\"bos_privacy_policy\"", "\"bos_country\": [{\"id\": 86, \"number\": \"CN\"}], \"bos_privacy_policy\"");
        try (LocalHttp http = LocalHttp.start()) {
            http.answer(PATH, ANSWER.replace("\"language\"", "\"country\": \"CN\", \"language\""));
            Runner.exec("task", PrivacyPolicySchedule.class.getName(), "--data", file(".json", seed));
            // This run has no --data and works on the rows the first run stored. Exactly two
            // active CN policies means it matched those rows by country instead of adding more.
            Runner.exec("task", PrivacyPolicySchedule.class.getName());
        }
        assertEquals(2, Store.select("bos_privacy_policy", new QFilter[]{new QFilter("status", "=", "1"), new QFilter("country.number", "=", "CN")}, null, -1).size());
    }

    @Test
    void aRefusalFromTheLegalCenterChangesNothing() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // An answer with status false leads to no store writes, yet both types are still
            // requested.
            http.answer(PATH, "{\"status\": false, \"data\": [{\"id\": \"7\", \"version\": \"v3.0\"}]}");
            String out = Runner.exec("task", PrivacyPolicySchedule.class.getName(), "--data", file(".json", seed("true")));
            assertTrue(!out.contains("store:"), out);
            assertEquals(2, http.requests.size());
        }
    }

    @Test
    void nothingIsAskedWhilePrivacyIsOff() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // With enablePrivacy false the legal center is never asked.
            Runner.exec("task", PrivacyPolicySchedule.class.getName(), "--data", file(".json", seed("false")));
            assertEquals(0, http.requests.size());
        }
    }
}
