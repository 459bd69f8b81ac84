// Stand-in for the platform's custom control (kd.bos.ext.form.control): records the data sent to the client.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    /** The data sent, in order. */
    public final List<Object> sentData = new ArrayList<>();

    public CustomControl() {
    }

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        sentData.add(data);
    }
}
