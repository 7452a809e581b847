// Stand-in for the host platform: loads data entities from the in-memory entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** A new data entity with the entity's default values (host.FormHost.defaults). */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entityName));
        host.FormHost.defaults(entityName).forEach((k, v) -> {
            if (!(v instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                obj.set(k, host.FormHost.newValue(v));
            }
        });
        return obj;
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * In this stub selectProperties is ignored and whole stored objects come back, while the
     * platform's load fills only the listed properties; the same holds for every overload in this
     * class that takes selectProperties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return Store.select(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.byPk(type.getName(), pk);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.byPk(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.byPk(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.select(entityName, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    /**
     * In this stub the cache loads read the store afresh on each call, while the platform serves
     * them from a cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return toMap(Store.select(entityName, filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.byPk(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.byPk(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    private static Map<Object, DynamicObject> toMap(List<DynamicObject> rows) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        rows.forEach(r -> out.put(r.getPkValue(), r));
        return out;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(type, dataEntities);
    }
}
