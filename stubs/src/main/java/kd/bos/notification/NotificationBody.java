// Stand-in for the host platform: the content of a client notification.
package kd.bos.notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationBody {
    private String appId;
    private String title;
    private String content;
    private String notificationId;
    private String iconType;
    private long createTime;
    private int level;
    private int duration;
    private String clickClassName;
    private final List<ButtonInfo> buttons = new ArrayList<>();

    public static class ButtonInfo {
        private String key;
        private String text;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public List<ButtonInfo> getButtons() {
        return buttons;
    }

    public void addButtonInfo(ButtonInfo button) {
        buttons.add(button);
    }
}
