// Stand-in for the host platform: an organisation field editor.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    @Override
    protected kd.bos.dataentity.metadata.IDataEntityProperty property() {
        return new kd.bos.entity.property.OrgProp(key);
    }

    public void setIsOrgBaseAdmin(boolean isOrgBaseAdmin) {
        record("setIsOrgBaseAdmin(" + isOrgBaseAdmin + ")");
    }
}
