// Stand-in for the host platform: how prominent a client notification is.
package kd.bos.notification;

public enum NotificationLevel {
    normal(0), important(1);

    private final int level;

    NotificationLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
