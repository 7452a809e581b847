/*
 * Calls the dispense method of TenantConfigController with a list of SSO configs. It checks how
 * the third_sso_auth_config rows and the trusted hosts of an openapi_thirdapps row change. A
 * config matching a source "0" row on accountid and appid updates that row; otherwise a new source
 * "0" row is added. The hosts of the call's configs reach ssoips only when a config names an
 * OpenAPI app.
 */
package kd.bos.portal.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class TenantConfigControllerTest extends HostTestSupport {

    private static final String SEED = """
        {"third_sso_auth_config": [{"id": 91, "accountid": "p-acc", "appid": "p-app", "source": "0", "thirduser": "old", "enable": "1"},
                                   {"id": 92, "accountid": "q-acc", "appid": "q-app", "source": "1", "thirduser": "local"}],
         "openapi_thirdapps": [{"id": 95, "number": "sso-openapi", "ssoips": "old.example.com"}]}
        """;

    @Test
    void dispensedConfigsAreUpdatedOrAddedAndTheirHostsTrusted() throws Exception {
        String args = "[[{\"accountid\":\"p-acc\",\"appid\":\"p-app\",\"thirduser\":\"new\",\"url\":\"https://p.example.com/ierp\",\"oepnApiAppId\":\"sso-openapi\"},"
                + "{\"accountid\":\"q-acc\",\"appid\":\"q-app\",\"thirduser\":\"remote\",\"url\":\"http://q.example.com:8022/x\"}]]";
        // The outer array is the argument list, so dispense receives one list holding two configs.
        String out = Runner.exec("call", TenantConfigController.class.getName(), "--data", file(".json", SEED), "--args", args, "dispense");
        assertTrue(out.contains("returned: {\"data\":{},\"errorCode\":\"0\",\"status\":true}"), out);
        assertEquals("new", Store.byPk("third_sso_auth_config", 91).getString("thirduser"));
        assertEquals("local", Store.byPk("third_sso_auth_config", 92).getString("thirduser"));
        // Row 92 matches q-acc/q-app but has source "1", so it keeps "local", and the remote user
        // lands in a new row with source "0".
        List<DynamicObject> added = Store.select("third_sso_auth_config", new QFilter[]{new QFilter("thirduser", "=", "remote")}, null, -1);
        assertEquals("0", added.get(0).getString("source"));
        // Only the host and port are taken from each url and the path is dropped: p.example.com
        // has no port, q.example.com keeps :8022. Both are appended after the old entry, although
        // only the first config names the app.
        assertEquals("old.example.com,p.example.com,q.example.com:8022", Store.byPk("openapi_thirdapps", 95).getString("ssoips"));
    }

    @Test
    void withoutAnOpenApiAppNoHostIsTrusted() throws Exception {
        Runner.exec("call", TenantConfigController.class.getName(), "--data", file(".json", SEED),
                "--args", "[[{\"accountid\":\"z\",\"appid\":\"z\",\"url\":\"https://z.example.com\"}]]", "dispense");
        assertEquals("old.example.com", Store.byPk("openapi_thirdapps", 95).getString("ssoips"));
        // Two seeded rows plus the new z row, so the config is still saved while no host is
        // trusted.
        assertEquals(3, Store.select("third_sso_auth_config", null, null, -1).size());
    }
}
