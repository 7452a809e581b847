// Stand-in for the host platform: a tip shown beside a field.
package kd.bos.form;

public class FieldTip implements java.io.Serializable {
    public enum FieldTipsLevel { Info, Warning, Error }

    public enum FieldTipsTypes { others, notNull, unique }

    private FieldTipsLevel level;
    private FieldTipsTypes type;
    private String fieldKey;
    private String tip;
    private boolean success;

    public FieldTip() {
    }

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public FieldTipsTypes getType() {
        return type;
    }

    public void setType(FieldTipsTypes type) {
        this.type = type;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return fieldKey + ": " + (success ? "ok" : tip);
    }
}
