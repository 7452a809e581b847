// Stand-in for the host platform: how a list pages its rows.
package kd.bos.list;

public enum PageMode {
    Default, Simplest;

    /** The mode as the show parameter carries it. */
    public String getPageMode() {
        return name();
    }
}
