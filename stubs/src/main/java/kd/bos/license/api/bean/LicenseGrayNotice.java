// Stand-in for the host platform: the notice shown when a gray (preview) feature's licence nears or passes
// its end.
package kd.bos.license.api.bean;

public class LicenseGrayNotice {
    public enum NoticeType {
        NONE, UNEXPIRED, EXPIRED
    }

    private final NoticeType noticeType;
    private final String title;
    private final String noticeMessage;

    public LicenseGrayNotice(NoticeType noticeType, String title, String noticeMessage) {
        this.noticeType = noticeType;
        this.title = title;
        this.noticeMessage = noticeMessage;
    }

    public NoticeType getNoticeType() {
        return noticeType;
    }

    public String getTitle() {
        return title;
    }

    public String getNoticeMessage() {
        return noticeMessage;
    }
}
