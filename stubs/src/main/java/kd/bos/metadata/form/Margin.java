// Stand-in for the platform's margin metadata (kd.bos.metadata.form).
package kd.bos.metadata.form;

public class Margin {
    private String bottom;

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
