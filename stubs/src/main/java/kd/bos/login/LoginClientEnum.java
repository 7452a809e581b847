// Stand-in for the host platform: the client a user signs in from.
package kd.bos.login;

public enum LoginClientEnum {
    WEB,
    MOBILE
}
