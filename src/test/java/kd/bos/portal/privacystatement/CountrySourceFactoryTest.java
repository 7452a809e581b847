/*
 * Checks where CountrySourceFactory gets the current user's country. It comes from the user's
 * country field, is 0 when the user has none, and comes from a plug-in when one is registered on
 * the privacy-statement country extension point.
 */
package kd.bos.portal.privacystatement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class CountrySourceFactoryTest extends HostTestSupport {

    /**
     * User 1 has country 1000002; user 2 has none.
     */
    private static final String USERS = "\"bos_user\": [{\"id\": 1, \"country\": {\"id\": 1000002}}, {\"id\": 2}], \"bos_country\": [{\"id\": 1000002, \"number\": \"SG\"}]";

    @Test
    void theCountryComesFromTheUserUnlessAPluginReplacesIt() throws Exception {
        String seed = file(".json", "{" + USERS + "}");
        assertTrue(Runner.exec("call", CountrySourceFactory.class.getName(), "--data", seed, "getCountryId").contains("returned: 1000002"));
        // User 2 has no country, so the result is 0 rather than an error.
        assertTrue(Runner.exec("call", CountrySourceFactory.class.getName(), "--user", "2", "getCountryId").contains("returned: 0"));
        String demo = file(".json", "{\"host_ext_plugin\": [{\"id\": 1, \"extpoint\": \"BOS_SVC_PORTAL_PRIVACY_STATEMENT_COUNTRY\","
                + " \"classname\": \"kd.bos.portal.demo.redevelopement.DemoCountrySourcePluginImpl\"}]}");
        // With the demo plug-in registered, user 1 gets 1000001 instead of the stored 1000002.
        String out = Runner.exec("call", CountrySourceFactory.class.getName(), "--data", demo, "--user", "1", "getCountryId");
        assertTrue(out.contains("returned: 1000001"), out);
    }
}
