// Stand-in for the host platform: the ORM entry point; ids come from the entity store's sequence.
package kd.bos.orm;

import host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
