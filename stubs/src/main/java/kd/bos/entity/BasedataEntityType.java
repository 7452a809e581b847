// Stand-in for the host platform: the metadata of a base data entity; schema-less, so every property name is found.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return () -> name;
    }
}
