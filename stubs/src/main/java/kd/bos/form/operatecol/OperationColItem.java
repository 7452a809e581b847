// Stand-in for the host platform: one operation link of an operation column cell.
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;
    private boolean visible = true;

    public String getOperationKey() {
        return operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return operationKey + (visible ? "" : "(hidden)");
    }
}
