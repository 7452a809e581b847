/*
 * Opens the old personal center with PersonalSettingPlugin for user 1001, who holds two business
 * roles, one task and one message. It fires the panel, notification and message callbacks, then
 * closes the role and tenant pickers. The role field shows 无 until a role is picked. The task
 * content is cut at its <br/> into "PO-7...". The role picker is filtered to the user's two role
 * ids. The closed pickers set the role to Approver and the account to DC Two.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class PersonalSettingPluginTest extends HostTestSupport {

    @Test
    void oldPersonalCenterShowsRolesAndPanelsThenSwitchesRoleAndTenant() throws Exception {
        String seed = file(".json", """
                {"bos_user": [{"id": 1001, "name": "Zhang", "enable": true}],
                 "perm_busirole": [{"id": 3000000000001, "name": "Buyer"}, {"id": 3000000000002, "name": "Approver"}],
                 "perm_userbizrole": [{"user": 1001, "bizrole": 3000000000001}, {"user": 1001, "bizrole": 3000000000002}],
                 "wf_task": [{"id": 501, "userid": 1001, "title": "Approve PO-7", "content": "PO-7<br/>waits"}],
                 "msg_message": [{"id": 601, "userid": 1001, "title": "Welcome", "content": "Hello"}]}""");
        String out = Runner.exec("form", PersonalSettingPlugin.class.getName(), "--form", "bos_portal_personalinfo", "--user", "1001",
                "--data", seed, "open", "custom afterShowSlideBill afterShowSlideBill", "callback showNotification",
                "callback showMessage", "click svg_switchbizrole", "closed svg_switchbizrole {\"bizRoleId\":3000000000002}",
                "closed svg_switchtenant {\"name\":\"DC Two\"}");
        assertTrue(out.contains("view: setVisible(false, [flexpanelap113])"), out);
        assertTrue(out.contains("model: bizrole = \"无\""), out);
        assertTrue(out.contains("model: notifyentity[0].notification = \"PO-7...\""), out);
        assertTrue(out.contains("model: msgentity[0].msgtitle = \"Welcome\""), out);
        assertTrue(out.contains("filter={qFilters=[id in [3000000000001, 3000000000002]]}"), out);
        assertTrue(out.contains("model: bizrole = \"Approver\""), out);
        assertTrue(out.contains("model: account = \"DC Two\""), out);
    }
}
