// Stand-in for the platform's field editor control (kd.bos.form.field): must-input and visibility of a field; the
// visibility is recorded on the control's view.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;
    private boolean focus;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public void setVisible(String key, boolean visible) {
        if (getView() != null) {
            getView().setVisible(visible, key);
        }
    }
}
