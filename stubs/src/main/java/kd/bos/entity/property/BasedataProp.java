// Stand-in for the host platform: a base data property of an entity, known by its name.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {
    private final String name;

    public BasedataProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
