// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// a sequence of operands and operators.
package kd.swc.hsbp.business.formula.entity.expression;

import java.util.ArrayList;
import java.util.List;

public class CalExpression extends Expression {
    private List<Expression> parameter = new ArrayList<>();

    public List<Expression> getParameter() {
        return parameter;
    }

    public void setParameter(List<Expression> parameter) {
        this.parameter = parameter;
    }
}
