// Stand-in for the host platform: an organisation property (a base data property of the org entity).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp(String name) {
        super(name);
    }
}
