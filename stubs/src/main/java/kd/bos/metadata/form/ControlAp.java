// Stand-in for the platform's control metadata (kd.bos.metadata.form): a control's design-time properties, which
// createControl turns into the map a view's updateControlMetadata takes (only the properties set).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    private String key;
    private LocaleString name;
    private LocaleString width;
    private Style style;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        put(control, "name", name == null ? null : name.getLocaleValue());
        put(control, "width", width == null ? null : width.getLocaleValue());
        if (style != null && style.getMargin() != null) {
            Map<String, Object> margin = new LinkedHashMap<>();
            put(margin, "bottom", style.getMargin().getBottom());
            Map<String, Object> styleMap = new LinkedHashMap<>();
            styleMap.put("margin", margin);
            control.put("style", styleMap);
        }
        return control;
    }

    protected static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
