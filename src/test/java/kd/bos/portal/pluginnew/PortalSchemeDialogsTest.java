package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class PortalSchemeDialogsTest extends HostTestSupport {

    @Test
    void aSecondFileOfTheSameNameIsRefusedAndConfirmHandsTheFilesToTheImport() throws Exception {
        String out = Runner.exec("form", ImportSchemePlugin.class.getName(), "--form", "bos_installapp_scheme",
                "--params", "{\"parentPageId\":\"list-1\"}", "--pages", "{\"list-1\":{\"billFormId\":\"portal_scheme\",\"caption\":\"首页方案\"}}",
                "upload attachmentpanelap [{\"name\":\"a.zip\",\"url\":\"u1\"}]", "upload attachmentpanelap [{\"name\":\"a.zip\",\"url\":\"u2\"}]",
                "click confirm");
        assertTrue(out.contains("upload cancelled: 文件名重复，请重新上传。"), out);
        assertTrue(out.contains("page list-1: showForm FormShowParameter{formId=bos_portal_schimpprogress"), out);
        assertTrue(out.contains("\"urlArr\":\"[{\\\"a.zip\\\":\\\"u1\\\"}]\""), out);
    }

    @Test
    void theParentsLayoutIsSavedAsANewSharedSchemeUnderAFreeName() throws Exception {
        String seed = file(".json", "{\"portal_scheme\":[{\"id\":1001,\"name\":{\"zh_CN\":\"人事首页\"}}],"
                + "\"bos_coderule\":[{\"id\":1,\"bizobject\":\"portal_scheme\",\"prefix\":\"PS\",\"length\":4,\"serial\":7}]}");
        String pages = "{\"designer-1\":{\"formId\":\"bos_portal_mainconsole\",\"cache\":{\"pgCache_grid_layout\":\"[{\\\"i\\\":\\\"2001\\\"}]\","
                + "\"cache_allCardConfig\":{\"2001\":\"{\\\"cardType\\\":\\\"bos_card_quicklaunch\\\"}\"}}}}";
        String out = Runner.exec("form", PortalSchemeSaveAsPlugin.class.getName(), "--form", "pc_main_scheme_saveas", "--data", seed,
                "--params", "{\"parentPageId\":\"designer-1\"}", "--pages", pages,
                "--values", "{\"name\":{\"zh_CN\":\"人事首页\"},\"userids\":[{\"pkid\":1,\"fbasedataid\":{\"id\":11}}]}",
                "click ok", "set name 招聘首页", "click ok");
        assertTrue(out.contains("showTipNotification(\"名称已存在，请修改。\")"), out);
        assertTrue(out.contains("page designer-1: showSuccessNotification(\"保存成功。\")"), out);
        List<DynamicObject> saved = Store.select("portal_scheme", null, "id", -1);
        assertEquals("PS0008", saved.get(1).getString("number"));
        assertEquals("2", saved.get(1).getString("schemetype"));
        assertEquals(11L, Store.select("portal_scheme_userrel", null, null, -1).get(0).getLong("user"));
        assertEquals("bos_card_quicklaunch", Store.select("bos_mainpagecardconfig", null, null, -1).get(0).getString("cardtype"));
    }
}
