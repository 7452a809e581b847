package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

class MessagePushPluginTest extends HostTestSupport {
    private static final String PLUGIN = MessagePushPlugin.class.getName();

    private static String args(String fields) {
        return "[{" + fields + "}]";
    }

    @Test
    void pushSendsOnceAndCachesMessageAndTitlePerAccountUntilTheEndTime() throws Exception {
        String out = Runner.exec("call", PLUGIN, "--args", args("\"message\":\"升级 <iframe src=x>\",\"title\":\"通知\","
                + "\"sendTime\":\"2024-06-01 10:00:00\",\"endTime\":\"2024-06-01 10:05:00\",\"accountIds\":\"7101,7102\""), "doCustomService");
        assertTrue(out.contains("\"success\":true"), out);
        assertEquals(1, out.split("saved host_pushmessage").length - 1, out);
        assertTrue(out.contains("formId\":\"bos_messagepushlayput"), out);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MEASSGEPUSH");
        assertEquals("升级 &lt;iframe src=x>", cache.get("cluster7102_msgPush"));
        assertEquals("通知", cache.get("cluster7101_msgTitlePush"));
    }

    @Test
    void missingFieldsAreAllReportedAndAnEndBeforeTheSendTimeSendsNothing() throws Exception {
        String out = Runner.exec("call", PLUGIN, "--args", args("\"message\":\"m\",\"sendTime\":\"2024-06-01 10:00:00\""), "doCustomService");
        assertTrue(out.contains("标题不能为空。,数据中心参数不能为空。,消息失效时间不能为空。"), out);

        out = Runner.exec("call", PLUGIN, "--args", args("\"message\":\"m\",\"title\":\"t\",\"sendTime\":\"2024-06-01 10:00:00\","
                + "\"endTime\":\"2024-06-01 09:59:59\",\"accountIds\":\"7103\""), "doCustomService");
        assertTrue(out.contains("失效时间早于发送时间"), out);
        assertFalse(out.contains("host_pushmessage"), out);
        assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MEASSGEPUSH").get("cluster7103_msgPush"));
    }

    @Test
    void scriptContentIsRefused() throws Exception {
        String out = Runner.exec("call", PLUGIN, "--args", args("\"message\":\"<script>x</script>\",\"title\":\"t\","
                + "\"sendTime\":\"2024-06-01 10:00:00\",\"endTime\":\"2024-06-01 10:05:00\",\"accountIds\":\"7104\""), "doCustomService");
        assertTrue(out.contains("内容包含安全敏感词"), out);
        assertFalse(out.contains("host_pushmessage"), out);
    }
}
