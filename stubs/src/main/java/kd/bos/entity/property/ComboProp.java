// Stand-in for the platform's combo (drop-down) property (kd.bos.entity.property): values and their texts.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private Map<String, String> items = new LinkedHashMap<>();
    private int showStyle;

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    public void setItems(Map<String, String> items) {
        this.items = items;
    }

    /** The text of a value. */
    public String getItemByName(String value) {
        return items.get(value);
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        for (Map.Entry<String, String> e : items.entrySet()) {
            list.add(new ValueMapItem("", e.getKey(), new LocaleString(e.getValue())));
        }
        return list;
    }

    public int getShowStyle() {
        return showStyle;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }
}
