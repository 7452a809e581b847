/*
 * Opens the main page form with MainPagePlugin for user 1 and pageId root. It checks that opening
 * throws nothing, shows tenant_myapp in the flexapp container, sets the user icon URL and retitles
 * the taskandmsg control.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class MainPagePluginTest extends HostTestSupport {

    @Test
    void theOldMainPageOpensWithItsAppsAndIcons() throws Exception {
        String out = Runner.exec("form", MainPagePlugin.class.getName(), "--form", "bos_portal_mainpage", "--user", "1",
                "--params", "{\"pageId\":\"root\"}", "open");
        assertFalse(out.contains("threw"), out);
        assertTrue(out.contains("formId=tenant_myapp, showType=InContainer, targetKey=flexapp"), out);
        assertTrue(out.contains("view: usericon.setUrl(") && out.contains("view: updateControlMetadata(taskandmsg, {\"title\":\"消息列表\"})"), out);
    }
}
