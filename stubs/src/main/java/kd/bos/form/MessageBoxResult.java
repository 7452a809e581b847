// Stand-in for the host platform: the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Abort, Retry, Ignore, Yes, No;

    /** The code of the answer: its position in this list. */
    public int getValue() {
        return ordinal();
    }

    public static MessageBoxResult of(String name) {
        for (MessageBoxResult r : values()) {
            if (r.name().equalsIgnoreCase(name)) {
                return r;
            }
        }
        throw new IllegalArgumentException("no message box result " + name);
    }
}
