// Stand-in for the platform's user format settings (kd.bos.entity.format): a date format and a number format.
package kd.bos.entity.format;

import java.io.Serializable;
import java.text.NumberFormat;

public class FormatObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private DateFormatObject dateFormat;
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();

    public DateFormatObject getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(DateFormatObject dateFormat) {
        this.dateFormat = dateFormat;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }
}
