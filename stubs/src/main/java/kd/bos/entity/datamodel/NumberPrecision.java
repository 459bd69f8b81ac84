// Stand-in for the platform's number precision (kd.bos.entity.datamodel): a value with its precision, currency sign
// and format; toString() gives the value as shown (sign + value at the precision).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.format.FormatObject;

public class NumberPrecision {
    private FormatObject formatObject;
    private int precision;
    private BigDecimal result;
    private String sign;

    public NumberPrecision() {
    }

    public NumberPrecision(BigDecimal result) {
        this.result = result;
    }

    public FormatObject getFormatObject() {
        return formatObject;
    }

    public void setFormatObject(FormatObject formatObject) {
        this.formatObject = formatObject;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public String toString() {
        BigDecimal value = result == null ? BigDecimal.ZERO : result;
        return (sign == null ? "" : sign) + value.setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }
}
