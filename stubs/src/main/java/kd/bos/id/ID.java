// Stand-in for the host platform: id generation.
package kd.bos.id;

import host.Store;

public class ID {
    public static long genLongId() {
        return Store.nextId();
    }

    public static String genStringId() {
        return Long.toString(Store.nextId(), 36).toUpperCase();
    }
}
