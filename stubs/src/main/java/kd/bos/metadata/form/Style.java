// Stand-in for the platform's control style metadata (kd.bos.metadata.form).
package kd.bos.metadata.form;

public class Style {
    private Margin margin;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
