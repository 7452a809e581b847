/*
 * Tests the privacy-record service on seeded policies and acceptance records. Backing out a record
 * clears its op flag in the store and posts the record to the legal-center endpoint, which a local
 * HTTP stub serves here, with the user's name sent as a hash. A record id that does not exist
 * changes nothing. The tests also check that the current user's records are listed newest first
 * and that only the active policy appears in the policy list.
 */
package kd.bos.portal.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport;
import host.LocalHttp;
import host.Runner;
import host.Store;

class PrivacyPolicyServiceImplTest extends HostTestSupport {

    /**
     * Policy 502 is active and 503 is not; records 601 and 602 belong to user 1 and 603 to user 2,
     * and only 601 carries the version and language that the back-out request reports.
     */
    private static final String SEED = "{\"host_param\": [{\"key\": \"privacy_policy_url\", \"value\": \"https://legal.invalid\"}],"
            + "\"bos_user\": [{\"id\": 1, \"name\": \"administrator\"}],"
            + "\"bos_privacy_policy\": [{\"id\": 502, \"status\": \"1\", \"type\": \"2\", \"version\": \"v1.0\"}, {\"id\": 503, \"status\": \"0\", \"type\": \"2\", \"version\": \"v0.9\"}],"
            + "\"bos_user_privacy_record\": ["
            + "{\"id\": 601, \"userid\": {\"id\": 1}, \"opflag\": \"1\", \"optime\": \"2026-01-03 08:00:00\","
            + " \"privacypolicyid\": {\"id\": 502, \"type\": \"2\", \"version\": \"v1.0\", \"locale\": {\"id\": 1, \"number\": \"zh_CN\"}}},"
            + "{\"id\": 602, \"userid\": {\"id\": 1}, \"opflag\": \"1\", \"optime\": \"2026-01-04 08:00:00\", \"privacypolicyid\": {\"id\": 502, \"type\": \"2\"}},"
            + "{\"id\": 603, \"userid\": {\"id\": 2}, \"opflag\": \"1\", \"optime\": \"2026-01-05 08:00:00\", \"privacypolicyid\": {\"id\": 502, \"type\": \"2\"}}]}";

    @Test
    void backOutFlagsTheRecordAndSendsItWithTheNameHashed() throws Exception {
        // try-with-resources stops the local HTTP stub even when an assertion fails.
        try (LocalHttp http = LocalHttp.start()) {
            // Canned success reply for the legal-center save path that the service posts to.
            http.answer("/kapi/v2/kdec/kdec_legal_center/legalPrivacyPolicy/savePrivacyPolicyRecord", "{\"status\": true}");
            String out = Runner.exec("call", PrivacyPolicyServiceImpl.class.getName(), "--data", file(".json", SEED), "--args", "[\"601\"]", "backOut");
            assertTrue(out.contains("store: updated bos_user_privacy_record"), out);
            assertEquals("0", Store.byPk("bos_user_privacy_record", 601).getString("opflag"));
            // The request body wraps the record in privacyPolicyRecordDto; its version and
            // language come from the record's policy reference.
            JSONObject sent = JSON.parseObject(http.requests.get(0).bodyText()).getJSONObject("privacyPolicyRecordDto");
            assertEquals("0", sent.getString("opFlag"));
            assertEquals("v1.0", sent.getString("version"));
            assertEquals("zh_CN", sent.getString("language"));
            assertEquals("1", sent.getString("userId"));
            // The expected trueName is the SHA-256 digest of the user's UTF-8 name, written as
            // uppercase hex with two digits per byte.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest("administrator".getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            assertEquals(hex.toString(), sent.getString("trueName"));
        }
    }

    @Test
    void backOutOfAnUnknownRecordDoesNothing() throws Exception {
        String out = Runner.exec("call", PrivacyPolicyServiceImpl.class.getName(), "--data", file(".json", SEED), "--args", "[\"999\"]", "backOut");
        // No store line in the output means nothing was written for the unknown id.
        assertTrue(out.contains("returned: null") && !out.contains("store:"), out);
    }

    @Test
    void theUsersRecordsComeNewestFirstAndOnlyActivePoliciesAreListed() throws Exception {
        String out = Runner.exec("call", PrivacyPolicyServiceImpl.class.getName(), "--data", file(".json", SEED), "--args", "[\"2\"]", "getUserPrivacyPolicy");
        // Record 602 has the later time, so it must come before 601; 603 belongs to another user
        // and is left out.
        assertTrue(out.indexOf("\"id\":602") > 0 && out.indexOf("\"id\":602") < out.indexOf("\"id\":601") && !out.contains("\"id\":603"), out);
        out = Runner.exec("call", PrivacyPolicyServiceImpl.class.getName(), "getPrivacyPolicyList");
        // Only the active policy 502 is listed, because 503 has status 0.
        assertTrue(out.contains("returned: [502]"), out);
    }
}
