// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    default Object getValue(kd.bos.dataentity.entity.DynamicObject obj) {
        return obj.get(getName());
    }
}
