// Stand-in for the host platform: the icon of a client notification.
package kd.bos.notification;

public enum IconType {
    Info, Warning, Error, Success
}
