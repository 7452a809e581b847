// Stand-in for the host platform: the kinds of item in the login page's policy link rows.
package kd.bos.login.emun;

public enum PolicyLinkType {
    /** A text link. */
    A,
    /** A separator between links. */
    SPLIT,
    /** An icon, given by its URL. */
    ICON
}
