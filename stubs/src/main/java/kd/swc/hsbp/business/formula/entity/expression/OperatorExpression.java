// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// an operator or bracket.
package kd.swc.hsbp.business.formula.entity.expression;

import kd.swc.hsbp.business.formula.entity.OriginalNode;

public class OperatorExpression extends Expression {
    private final OriginalNode operation;

    public OperatorExpression(OriginalNode operation) {
        this.operation = operation;
    }

    public OriginalNode getOperation() {
        return operation;
    }
}
