// Stand-in for the host platform: the metadata of a bill's main entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
