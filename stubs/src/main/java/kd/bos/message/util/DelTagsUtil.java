// Stand-in for the host platform: HTML checks of the message service.
package kd.bos.message.util;

import java.util.regex.Pattern;

public class DelTagsUtil {
    /** Script tags, script URLs and event-handler attributes make HTML content unsafe. */
    private static final Pattern UNSAFE = Pattern.compile("(?i)<\\s*script|javascript\\s*:|\\son[a-z]+\\s*=");

    /** True when the content holds none of the unsafe constructs (null and empty are safe). */
    public static boolean validHtmlContent(String content) {
        return content == null || !UNSAFE.matcher(content).find();
    }

    /** The text of the HTML with its tags removed. */
    public static String getTextFromHtml(String html) {
        return html == null ? null : html.replaceAll("<[^>]*>", "");
    }
}
