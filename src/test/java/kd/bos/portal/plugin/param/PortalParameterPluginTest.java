package kd.bos.portal.plugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class PortalParameterPluginTest extends HostTestSupport {

    @Test
    void untickingTheTabOptionHidesAndClearsThePageId() throws Exception {
        String out = Runner.exec("form", PortalParameterPlugin.class.getName(), "--form", "bos_portal_param",
                "--values", "{\"mainpage_tab_key\":\"homepage_tab\",\"form_save_change_enable\":false}",
                "open", "set checkmainpage_tab_key false");
        assertTrue(out.contains("view: setVisible(false, [update_between_time])"), out);
        assertTrue(out.contains("model: checkmainpage_tab_key = true"), out);
        String unticked = out.substring(out.indexOf("== set checkmainpage_tab_key false"));
        assertTrue(unticked.contains("view: setVisible(false, [mainpage_tab_key])"), out);
        assertTrue(unticked.contains("model: mainpage_tab_key = \"\" (was \"homepage_tab\")"), out);
    }
}
