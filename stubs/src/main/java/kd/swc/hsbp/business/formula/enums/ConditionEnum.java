// Working replacement of the salary base module's formula condition keywords (kd.swc.hsbp.business.formula.enums):
// the keyword as written and its language-neutral key.
package kd.swc.hsbp.business.formula.enums;

public enum ConditionEnum {
    IF(FormulaKeyEnum.IF), ELSEIF(FormulaKeyEnum.ELSEIF), ELSE(FormulaKeyEnum.ELSE), THEN(FormulaKeyEnum.THEN);

    private final FormulaKeyEnum key;

    ConditionEnum(FormulaKeyEnum key) {
        this.key = key;
    }

    public String getAlias() {
        return key.getAlias();
    }

    /** The language-neutral key of the keyword. */
    public String getName() {
        return key.name();
    }
}
