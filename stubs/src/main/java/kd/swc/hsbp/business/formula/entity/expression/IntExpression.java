// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// an integer literal.
package kd.swc.hsbp.business.formula.entity.expression;

import kd.swc.hsbp.business.formula.entity.OriginalNode;

public class IntExpression extends Expression {
    private final OriginalNode value;

    public IntExpression(OriginalNode value) {
        this.value = value;
    }

    public OriginalNode getValue() {
        return value;
    }
}
