/*
 * Covers the third-party user mapping form and its Excel import plugin, plus the SMS signature
 * form and list. Each is run through Runner.exec scripts over USERS or an inline seed, checking
 * the transcript and what Store holds afterwards.
 */
package kd.bos.login.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class UserMappingAndSmsTest extends HostTestSupport {

    /**
     * Users carry both a number and a phone so that import rows can match on either. Type 2002 is
     * the one after which the mapping form hides encryopenid.
     */
    private static final String USERS = """
        {"bos_user": [{"id": 1001, "number": "E001", "phone": "13800000001"}, {"id": 1002, "number": "E002", "phone": "13800000002"}],
         "bos_thirdapp_type": [{"id": 2001, "number": "WXQYH"}, {"id": 2002, "number": "DD"}]}
        """;

    @Test
    void mappingNeedsAThirdPartyIdAndKeepsTheUserId() throws Exception {
        // The first save has neither third-party id and must throw. After encryopenid is set, the
        // second save stores the mapping with userid 1002. Switching to type 2002 hides
        // encryopenid, and clearing user nulls userid only in the model, while the saved row keeps
        // 1002.
        String out = Runner.exec("form", ThirdUserMappingPlugin.class.getName(), "--form", "bos_thirduser_mapping",
                "--data", file(".json", USERS), "open", "f7 user 1002", "f7 imtype 2001", "op save",
                "set encryopenid enc-9", "op save", "f7 imtype 2002", "f7 user null");
        assertTrue(out.contains("threw kd.bos.exception.KDBizException: “第三方用户ID”或“第三方密文用户ID”至少一个不能为空。"), out);
        assertTrue(out.contains("view: setVisible(false, [encryopenid])"), out);
        assertTrue(out.contains("model: userid = null (was 1002)"), out);
        List<DynamicObject> saved = Store.select("bos_usermap", null, null, -1);
        assertEquals(1, saved.size());
        assertEquals(1002L, saved.get(0).get("userid"));
    }

    @Test
    void importFindsUsersByPhoneOrNumberAndSkipsTheRest() throws Exception {
        // Row one matches E001 by number and row two matches user 1002 by phone. Row three names
        // an unknown number and is cancelled, so sorting by openid returns w1 then w2.
        String rows = "[{\"user\":{\"number\":\"E001\"},\"openid\":\"w1\"},{\"third_user_phone_num\":\"13800000002\",\"openid\":\"w2\"},"
                + "{\"user\":{\"number\":\"E404\"},\"openid\":\"w3\"}]";
        String out = Runner.exec("form", ThirdUserMappingDealExcelDataPlugin.class.getName(), "--form", "bos_thirduser_mapping",
                "--data", file(".json", USERS), "open", "import " + rows);
        assertTrue(out.contains("import row cancelled {\"openid\":\"w3\""), out);
        List<DynamicObject> saved = Store.select("bos_usermap", null, "openid", -1);
        assertEquals(2, saved.size());
        assertEquals(1001L, saved.get(0).get("userid"));
        assertEquals(1002L, saved.get(1).getDynamicObject("user").getPkValue());
    }

    @Test
    void smsSignatureIsNotRequestedWithoutAProductInstance() throws Exception {
        String seed = "{\"bos_sms_signature\": [{\"id\": 301, \"signid\": \"S-1\", \"status\": \"0\"}]}";
        // No product instance code is available, so the save is cancelled before the operation
        // runs and Store holds nothing under 302. The list's update_status item is refused the
        // same way, and 301's status stays "0".
        String form = Runner.exec("form", SmsSignatureFormPlugin.class.getName(), "--form", "bos_sms_signature",
                "--values", "{\"name\":\"ACME\"}", "open", "op save");
        assertTrue(form.contains("view: showTipNotification(\"产品实例码不能为空。\")"), form);
        assertTrue(form.contains("operation save cancelled by beforeDoOperation"), form);
        assertNull(Store.byPk("bos_sms_signature", 302));
        String list = Runner.exec("form", SmsSignatureListPlugin.class.getName(), "--form", "bos_sms_signature",
                "--data", file(".json", seed), "open", "item update_status update_status");
        assertTrue(list.contains("view: showTipNotification(\"产品实例码不能为空。\")"), list);
        assertEquals("0", Store.byPk("bos_sms_signature", 301).getString("status"));
    }
}
