package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

class PortalSchemeListPluginTest extends HostTestSupport {

    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static final String SEED = "{\"bos_devportal_bizcloud\":[{\"id\":\"C_HR\",\"name\":{\"zh_CN\":\"人力云\"},\"sequence\":1},"
            + "{\"id\":\"C_SC\",\"name\":{\"zh_CN\":\"供应链云\"},\"sequence\":2}],"
            + "\"bos_devportal_bizapp\":[{\"id\":\"app_hr\",\"name\":{\"zh_CN\":\"基础人事\"},\"bizcloud\":{\"id\":\"C_HR\"},\"visible\":true,\"deploystatus\":\"2\"},"
            + "{\"id\":\"app_pay\",\"name\":{\"zh_CN\":\"薪酬\"},\"bizcloud\":{\"id\":\"C_HR\"},\"visible\":true,\"deploystatus\":\"2\"},"
            + "{\"id\":\"app_sc\",\"name\":{\"zh_CN\":\"采购\"},\"bizcloud\":{\"id\":\"C_SC\"},\"visible\":true,\"deploystatus\":\"2\"}],"
            + "\"portal_scheme\":[{\"id\":1001,\"schemetype\":\"2\",\"pagetype\":\"app\",\"enable\":\"0\",\"ismultiorg\":\"1\",\"isedit\":true,\"bizapp\":{\"id\":\"app_hr\",\"number\":\"hr_base\"}},"
            + "{\"id\":1002,\"schemetype\":\"1\",\"pagetype\":\"main\",\"enable\":\"0\",\"ismultiorg\":\"1\",\"isedit\":true},"
            + "{\"id\":1003,\"schemetype\":\"1\",\"pagetype\":\"main\",\"enable\":\"0\",\"ismultiorg\":\"1\",\"isedit\":true},"
            + "{\"id\":1005,\"schemetype\":\"3\",\"pagetype\":\"main\",\"enable\":\"0\",\"ismultiorg\":\"1\",\"isedit\":true,\"creator\":{\"id\":10}}]}";

    private static String list(String... steps) throws Exception {
        String[] head = {"form", PortalSchemeListPlugin.class.getName(), "--form", "portal_scheme", "--data", file(".json", SEED),
                "--user", "10", "--params", "{\"caption\":\"首页方案\"}"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.exec(args);
    }

    @Test
    void theTreeOffersOnlyCloudsWithAppsUsedBySchemesAndANodeNarrowsTheList() throws Exception {
        String out = list("refreshnode " + ROOT, "treenode app_hr#app");
        assertTrue(out.contains("\"id\":\"app_hr#app\""), out);
        assertFalse(out.contains("app_pay#app") || out.contains("C_SC#cloud"), out);
        assertTrue(out.contains("where [bizapp in [app_hr]"), out);
    }

    @Test
    void twoGlobalMainSchemesCannotBeEnabledTogether() throws Exception {
        String out = list("select 1002,1003", "item toolbarap tblenable enable", "select 1002", "item toolbarap tblenable enable");
        assertTrue(out.contains("showTipNotification(\"只允许启用一个全局方案。\")"), out);
        assertEquals(1, out.split("store: updated portal_scheme", -1).length - 1, out);
        assertEquals("1", Store.byPk("portal_scheme", 1002).getString("enable"));
        assertEquals("0", Store.byPk("portal_scheme", 1003).getString("enable"));
    }

    @Test
    void theEditFlagChangesOnlyForNonPersonalSchemesAndExportOpensItsProgress() throws Exception {
        String out = list("select 1005,1001", "op disableedit", "select 1001", "op disableedit", "op exportscheme");
        assertTrue(out.contains("showTipNotification(\"个性化方案不支持此操作。\")"), out);
        assertFalse(Store.byPk("portal_scheme", 1001).getBoolean("isedit"));
        assertTrue(Store.byPk("portal_scheme", 1005).getBoolean("isedit"));
        assertTrue(out.contains("showForm FormShowParameter{formId=bos_portal_schexpprogress") && out.contains("\"entityname\":\"首页方案\""), out);
    }
}
