// Stand-in for the host platform: the parameters a bill form is shown with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    @Override
    protected void describeMore(StringBuilder sb) {
        if (pkId != null) {
            sb.append(", pkId=").append(pkId);
        }
    }
}
