/*
 * Opens the link settings form with one complete link handed in by the parent page, then adds a
 * second row step by step. The test checks that donothing is refused while that row lacks a name,
 * and that both rows then go back to the parent.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class LinkSettingPluginTest extends HostTestSupport {

    @Test
    void linksNeedNameAndUrlBeforeTheyGoBackToTheParent() throws Exception {
        String params = "{\"parentPageId\":\"portal-page\",\"customParams\":{\"linkData\":["
                + "{\"linkname\":\"Docs\",\"mulilanglinkname\":{\"zh_CN\":\"文档\"},\"linkurl\":\"https://docs.portal.example\"}]}}";
        // Row 1 first gets only an ftp address, so the first donothing is cancelled and both tips
        // are expected. After the name fields are filled, the rows are returned with the ftp
        // address unchanged.
        String out = Runner.exec("form", LinkSettingPlugin.class.getName(), "--form", "bos_linksetting", "--params", params,
                "open", "addrow linkentry", "set linkurl@1 ftp://files.portal.example", "op donothing",
                "set linkname@1 Files", "set mulilanglinkname@1 {\"zh_CN\":\"文件\"}", "op donothing");
        assertTrue(out.contains("showTipNotification(\"请填写包含http或https的完整链接，例：https://www.portal.example\")"), out);
        assertTrue(out.contains("showTipNotification(\"请填写链接名称和链接地址。\")"), out);
        assertTrue(out.contains("operation donothing cancelled by beforeDoOperation"), out);
        // Later checks search only from the returnDataToParent call on, so earlier trace lines
        // cannot satisfy them.
        String returned = out.substring(out.indexOf("returnDataToParent("));
        assertTrue(returned.contains("\"linkurl\":\"ftp://files.portal.example\""), out);
        assertTrue(returned.contains("\"mulilanglinkname\":{\"zh_CN\":\"文件\"}"), out);
        assertTrue(returned.contains("\"mulilanglinkname\":{\"zh_CN\":\"文档\"}"), out);
        // No step in the script may throw.
        assertFalse(out.contains("threw"), out);
    }
}
