// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// a decimal literal.
package kd.swc.hsbp.business.formula.entity.expression;

import kd.swc.hsbp.business.formula.entity.OriginalNode;

public class NumExpression extends Expression {
    private final OriginalNode value;

    public NumExpression(OriginalNode value) {
        this.value = value;
    }

    public OriginalNode getValue() {
        return value;
    }
}
