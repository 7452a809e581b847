// Stand-in for the host platform: the type of a schema-less data entity, known by its entity number.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType implements java.io.Serializable {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }
}
