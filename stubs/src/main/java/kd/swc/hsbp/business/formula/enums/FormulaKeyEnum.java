// Working replacement of the salary base module's formula keywords (kd.swc.hsbp.business.formula.enums): the words a
// formula is written with. The formatter reads IF, ELSEIF, ELSE, THEN and AND as two-character words.
package kd.swc.hsbp.business.formula.enums;

public enum FormulaKeyEnum {
    IF("如果"), ELSEIF("否如"), ELSE("否则"), THEN("那么"), AND("并且"), OR("或者"), LIKE("包含"), RESULT("结果");

    private final String alias;

    FormulaKeyEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
