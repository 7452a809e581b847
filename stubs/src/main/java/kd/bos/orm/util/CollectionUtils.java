// Stand-in for the host platform: collection checks of the ORM utilities.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isEmpty(java.util.Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
