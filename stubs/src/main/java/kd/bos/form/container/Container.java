// Stand-in for the platform's container control (kd.bos.form.container): a panel that may be collapsed.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private boolean collapseable;
    private boolean collapse;

    public Container(String key) {
        super(key);
    }

    public boolean isCollapseable() {
        return collapseable;
    }

    public void setCollapseable(boolean collapseable) {
        this.collapseable = collapseable;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
