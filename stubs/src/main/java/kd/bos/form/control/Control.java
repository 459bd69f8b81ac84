// Stand-in for the platform's control base (kd.bos.form.control): a keyed part of a form.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
