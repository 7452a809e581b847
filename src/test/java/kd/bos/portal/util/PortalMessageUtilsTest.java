/*
 * Runs showActivityMessageAsync on seeded activity messages and checks what is pushed and stored.
 * For one app, the newest message of each show type must be sent with its HTML tags stripped.
 * Older messages of the same type must be stored with popup false. A second call while the result
 * is cached must store nothing. A message whose duration cannot be read must be skipped and left
 * unmarked.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

class PortalMessageUtilsTest extends HostTestSupport {
    /**
     * 702 and 703 share show type 2 and differ only in creation time; 704 uses show type 11; 705
     * belongs to app hr and has a non-numeric duration.
     */
    private static final String SEED = """
        {"msg_message": [
          {"id": 701, "userid": 51, "title": "维护通知", "content": "<b>今晚</b>维护", "msgtype": "activity", "appnum": "fin", "showtype": "1", "url": "https://example.invalid/m", "createdate": "2024-06-01 08:00:00"},
          {"id": 702, "userid": 51, "title": "新功能", "content": "<p>批量<b>提交</b></p>", "msgtype": "activity", "appnum": "fin", "showtype": "2", "duration": 8, "createdate": "2024-06-01 09:00:00"},
          {"id": 703, "userid": 51, "title": "旧浮层", "content": "旧", "msgtype": "activity", "appnum": "fin", "showtype": "2", "createdate": "2024-05-01 09:00:00"},
          {"id": 704, "userid": 51, "title": "置顶", "content": "盘点", "msgtype": "activity", "appnum": "fin", "showtype": "11", "createdate": "2024-06-01 10:00:00"},
          {"id": 705, "userid": 51, "title": "坏数据", "content": "x", "msgtype": "activity", "appnum": "hr", "showtype": "2", "duration": "abc", "createdate": "2024-06-01 10:00:00"}]}
        """;

    @Test
    void eachKindShowsTheNewestMessageMarksTheKindAndIsNotRepeatedWhileCached() throws Exception {
        // The method is called twice in one run; each call's output starts with a "== call"
        // header, so cutting at the last header separates the first call from the second.
        String out = Runner.exec("call", PortalMessageUtils.class.getName(), "--user", "51", "--data", file(".json", SEED),
                "--args", "[\"root\",\"fin\"]", "showActivityMessageAsync", "showActivityMessageAsync");
        String first = out.substring(0, out.lastIndexOf("== call"));
        assertTrue(first.contains("\"formId\":\"msg_notice_modal\""), out);
        // Paragraph and bold tags are removed from 702's body, leaving only the text.
        assertTrue(first.contains("\"content\":\"批量提交\",") && first.contains("\"notificationId\":\"702\""), out);
        assertFalse(first.contains("\"notificationId\":\"703\""), out);
        assertTrue(first.contains("\"level\":1,\"notificationId\":\"704\""), out);
        // 703 loses to the newer 702 of the same type, so it is stored as not to pop up rather
        // than shown.
        assertEquals(Boolean.FALSE, Store.byPk("msg_message", 703).get("popup"));
        // No store line after the second header means the second call found the first call's
        // result cached and wrote nothing.
        assertFalse(out.substring(out.lastIndexOf("== call")).contains("store:"), out);
    }

    @Test
    void anUnreadableMessageIsSkippedAndStaysUnmarked() throws Exception {
        // In the seed, "51" only occurs as the user id, so the replace hands every message to user
        // 52, the user this run logs in as.
        String out = Runner.exec("call", PortalMessageUtils.class.getName(), "--user", "52", "--data", file(".json", SEED.replace("51", "52")),
                "--args", "[\"root\",\"hr\"]", "showActivityMessageAsync");
        // With app hr only 705 matches, and its duration "abc" cannot be read, so nothing is
        // pushed and popup stays null.
        assertFalse(out.contains("host_pushmessage"), out);
        assertEquals(null, Store.byPk("msg_message", 705).get("popup"));
    }
}
