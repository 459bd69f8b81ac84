// Stand-in for the platform's entry grid metadata (kd.bos.metadata.form.control).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {
    private boolean showSeq;
    private boolean showSelChexkbox;
    private boolean multi;
    private String rowHeight;

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public boolean isShowSelChexkbox() {
        return showSelChexkbox;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public String getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(String rowHeight) {
        this.rowHeight = rowHeight;
    }
}
