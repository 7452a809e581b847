// Stand-in for the host platform: a tip shown beside a field.
package kd.bos.form;

public class FieldTip implements java.io.Serializable {
    private String fieldKey;
    private String tip;
    private boolean success;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return fieldKey + ": " + (success ? "ok" : tip);
    }
}
