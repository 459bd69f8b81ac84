// Stand-in for the platform's close callback (kd.bos.form): which plugin hears that a shown form closed.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private String className;
    private String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this(plugin == null ? null : plugin.getClass().getName(), actionId);
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
