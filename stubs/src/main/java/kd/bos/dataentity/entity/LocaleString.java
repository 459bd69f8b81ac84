// Stand-in for the platform's multi-language text (kd.bos.dataentity.entity): one text per language, zh_CN default.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        s.putAll(map);
        return s;
    }

    public String getLocaleValue() {
        return get(DEFAULT);
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    public String getDefaultItem() {
        return get(DEFAULT);
    }

    public void setDefaultItem(String value) {
        put(DEFAULT, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
