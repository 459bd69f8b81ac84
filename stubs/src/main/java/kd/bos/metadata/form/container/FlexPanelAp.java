// Stand-in for the platform's flex panel metadata (kd.bos.metadata.form.container): a container of control metadata.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private String direction;
    private final List<ControlAp> items = new ArrayList<>();

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "direction", direction);
        List<Map<String, Object>> itemControls = new ArrayList<>();
        for (ControlAp item : items) {
            itemControls.add(item.createControl());
        }
        control.put("items", itemControls);
        return control;
    }
}
