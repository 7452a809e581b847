// Stand-in for the host platform: saves data entities into the in-memory entity store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return Store.save(Arrays.stream(dataEntities).map(DynamicObject.class::cast).toArray(DynamicObject[]::new));
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }
}
