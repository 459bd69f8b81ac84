// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// a true/false literal.
package kd.swc.hsbp.business.formula.entity.expression;

import kd.swc.hsbp.business.formula.entity.OriginalNode;

public class BooleanExpression extends Expression {
    private final OriginalNode value;

    public BooleanExpression(OriginalNode value) {
        this.value = value;
    }

    public OriginalNode getValue() {
        return value;
    }
}
