// Working replacement of the salary base module's currency display type (kd.swc.hsbp.common.enums): whether amounts
// show in the original currency or the calculation currency; the code is kept in hsas_displaysetting.currencytype
// (1 the calculation currency, 2 the original currency, as the import's "1--本位币金额；2--原币金额" says).
package kd.swc.hsbp.common.enums;

public enum SWCCurrencyType {
    CALCURRENCY(1, "calcurrency"),
    ORICURRENCY(2, "oricurrency");

    private final int code;
    private final String field;

    SWCCurrencyType(int code, String field) {
        this.code = code;
        this.field = field;
    }

    public int getCode() {
        return code;
    }

    public String getField() {
        return field;
    }
}
