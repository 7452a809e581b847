/*
 * Opens the login base parameters form over a store with one account whose identitychecktype is 1.
 * It traces how the LDAP switch shows or hides sections, how the admin password is written to the
 * model, and how a global deployment property hides SMS login.
 */
package kd.bos.login.params;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class LoginBaseParamPluginTest extends HostTestSupport {

    private static final String SEED = """
        {"host_account": [{"id": 1, "accountid": "1", "tenantid": "tenant"}],
         "host_account_param": [{"id": 2, "accountid": "1", "key": "identitychecktype", "value": "1"}]}
        """;

    @Test
    void ldapSectionsFollowTheSwitchAndTheAdminPasswordIsStoredEncoded() throws Exception {
        // --values starts isenablead as true before the script turns it off and sets
        // identitychecktype and the admin password. The trace must show identitychecktype as "1",
        // the LDAP sections hidden and the password held with an {enc} prefix.
        String out = Runner.exec("form", LoginBaseParamPlugin.class.getName(), "--form", "bos_loginbaseparam",
                "--data", file(".json", SEED), "--values", "{\"isenablead\": true}",
                "open", "set isenablead false", "set identitychecktype 0", "set adminpassword Secr3t!", "set adminpassword \"\"");
        assertTrue(out.contains("model: identitychecktype = \"1\""), out);
        assertTrue(out.contains("view: setVisible(false, [flexpanelap4])"), out);
        assertTrue(out.contains("view: setVisible(false, [domain, labelap5, ldap_search_prefix, flexpanelap5, ldap_search_dn, flexpanelap6])"), out);
        assertTrue(out.contains("model: adminpassword = \"{enc}U2VjcjN0IQ==\""), out);
        // Without global.deploy, the SMS login field is never touched.
        assertFalse(out.contains("open_sms_login"), out);
    }

    @Test
    void globalDeploymentHidesSmsLoginAndANonBooleanSwitchTouchesNoSection() throws Exception {
        // The property is JVM-wide, so finally clears it to keep later tests from seeing a global
        // deployment.
        System.setProperty("global.deploy", "true");
        try {
            String out = Runner.exec("form", LoginBaseParamPlugin.class.getName(), "--form", "bos_loginbaseparam",
                    "--data", file(".json", SEED), "--values", "{\"isenablead\": \"yes\"}", "open");
            assertTrue(out.contains("view: setVisible(false, [open_sms_login, labelap1, msg_timeout, labelap3])"), out);
            assertFalse(out.contains("flexpanelap4"), out);
        } finally {
            System.clearProperty("global.deploy");
        }
    }
}
