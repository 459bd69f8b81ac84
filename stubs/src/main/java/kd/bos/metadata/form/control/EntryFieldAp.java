// Stand-in for the platform's entry column metadata (kd.bos.metadata.form.control): a column and the field it shows.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {
    private String id;
    private boolean fireUpdEvt;
    private String fieldTextAlign;
    private String textAlign;
    private Field field;
    private String lock;
    private boolean hidden;
    private int comboShowStyle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public String getFieldTextAlign() {
        return fieldTextAlign;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getComboShowStyle() {
        return comboShowStyle;
    }

    public void setComboShowStyle(int comboShowStyle) {
        this.comboShowStyle = comboShowStyle;
    }
}
