// Stand-in for the platform's field tip (kd.bos.form): a message shown at a field.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel {
        Info, Warning, Error
    }

    public enum FieldTipsTypes {
        others, scope, notNull
    }

    private FieldTipsLevel level = FieldTipsLevel.Info;
    private FieldTipsTypes type = FieldTipsTypes.others;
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

    public FieldTipsLevel getLevel() {
        return level;
    }

    public FieldTipsTypes getType() {
        return type;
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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
