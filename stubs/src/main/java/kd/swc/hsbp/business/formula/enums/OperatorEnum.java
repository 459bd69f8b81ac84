// Working replacement of the salary base module's formula operators (kd.swc.hsbp.business.formula.enums): the symbol as
// written, the code the compiler emits (a function of the calculation engine, or a Java operator for AND/OR), the
// language-neutral key and the binding priority (higher binds tighter).
package kd.swc.hsbp.business.formula.enums;

public enum OperatorEnum {
    QUOT("\"", null, -9), LBRACKET("[", null, -9), RBRACKET("]", null, -9), LPARENTHESES("(", null, -9),
    RPARENTHESES(")", null, -9), COMMA(",", null, -9), EMPTY(" ", null, -9),
    PLUS("+", "add", 2), SUBTRACT("-", "subtract", 2), MULTIPLY("*", "multiply", 3), DIVIDE("/", "divide", 3),
    EQUAL("=", "isEqual", 1), UNEQUAL("!=", "isNotEqual", 1), GT(">", "isGreaterThan", 1),
    LT("<", "isLessThan", 1), GTOREQUAL(">=", "isGreaterOrEqual", 1), LTOREQUAL("<=", "isLessOrEqual", 1),
    CONTAIN(FormulaKeyEnum.LIKE.getAlias(), null, 1), AND(FormulaKeyEnum.AND.getAlias(), "&&", 0),
    OR(FormulaKeyEnum.OR.getAlias(), "||", 0), RESULT(FormulaKeyEnum.RESULT.getAlias(), null, -9);

    private final String alias;
    private final String code;
    private final int priority;

    OperatorEnum(String alias, String code, int priority) {
        this.alias = alias;
        this.code = code;
        this.priority = priority;
    }

    public String getAlias() {
        return alias;
    }

    public String getCode() {
        return code;
    }

    /** The language-neutral key of the operator. */
    public String getName() {
        return name();
    }

    public int getPriority() {
        return priority;
    }

    /** Whether the symbol takes part in an expression (brackets, arithmetic, comparison, AND/OR, contain). */
    public boolean isOperation() {
        return priority >= 0 || this == LPARENTHESES || this == RPARENTHESES;
    }

    public static OperatorEnum getByAlias(String alias) {
        for (OperatorEnum op : values()) {
            if (op.alias.equals(alias)) {
                return op;
            }
        }
        return null;
    }
}
