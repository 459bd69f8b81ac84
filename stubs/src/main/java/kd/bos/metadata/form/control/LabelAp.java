// Stand-in for the platform's label metadata (kd.bos.metadata.form.control).
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private String foreColor;
    private Integer fontSize;

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "foreColor", foreColor);
        put(control, "fontSize", fontSize);
        return control;
    }
}
