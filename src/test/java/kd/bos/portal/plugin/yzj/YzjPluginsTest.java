package kd.bos.portal.plugin.yzj;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class YzjPluginsTest extends HostTestSupport {

    private static final String SEED = "{\"host_account\":[{\"accountid\":\"1\"}],\"host_param\":[{\"key\":\"yzj_special_version\",\"value\":\"true\"},"
            + "{\"key\":\"yzj_app_host\",\"value\":\"https://yzj.example\"}]}";

    @Test
    void appFormShowsTheAppOfItsOwnIdWithEnvironmentAndLanguage() throws Exception {
        String out = Runner.exec("form", MettingFormPlugin.class.getName(), "--form", "wklw_t_apphome",
                "--data", file(".json", SEED), "open");
        assertTrue(out.matches("(?s).*iframeap\\.setSrc\\(\"https://yzj\\.example/app/101091433\\?systemEnv=\\w+&lang=zh_CN\"\\).*"), out);
    }

    @Test
    void portalTabWithoutAppOrUrlHidesTheFrame() throws Exception {
        String out = Runner.exec("form", YzjPortalPlugin.class.getName(), "--form", "bos_yzjportal",
                "--data", file(".json", SEED), "--params", "{\"yzjurl\":\"\"}", "open");
        assertTrue(out.contains("view: setVisible(false, [flexpanelap])"), out);
        out = Runner.exec("form", YzjPortalPlugin.class.getName(), "--form", "bos_yzjportal",
                "--data", file(".json", SEED), "--params", "{\"yzjAppId\":\"10104\"}", "open");
        assertTrue(out.matches("(?s).*iframeyzj\\.setSrc\\(\"https://yzj\\.example/app/10104\\?systemEnv=\\w+&lang=zh_CN\"\\)\nview: setVisible\\(false, \\[flexpanelap1\\]\\).*"), out);
    }
}
