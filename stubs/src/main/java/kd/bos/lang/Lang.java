// Stand-in for the platform's language enum (kd.bos.lang).
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * This is always zh_CN here; the platform gives the language of the current context.
     */
    public static Lang get() {
        return zh_CN;
    }
}
