// Stand-in for the platform's form plugin interface (kd.bos.form.plugin).
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    IFormView getView();

    void setView(IFormView view);
}
