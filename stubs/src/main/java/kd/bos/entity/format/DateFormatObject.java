// Stand-in for the platform's date format setting (kd.bos.entity.format): a date pattern.
package kd.bos.entity.format;

import java.io.Serializable;

public class DateFormatObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String format;

    public DateFormatObject(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
