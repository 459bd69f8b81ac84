// Stand-in for the platform's entry column group metadata (kd.bos.metadata.form.control).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp {
    private boolean merge;
    private String textAlign;

    public boolean isMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
