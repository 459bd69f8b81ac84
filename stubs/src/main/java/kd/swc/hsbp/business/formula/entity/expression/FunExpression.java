// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// a function call with its parameters and the function's dictionary entry.
package kd.swc.hsbp.business.formula.entity.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.formula.entity.OriginalNode;

public class FunExpression extends Expression {
    private final OriginalNode function;
    private final List<Expression> parameter = new ArrayList<>();
    private Map<String, Object> funcInfoMap;

    public FunExpression(OriginalNode function) {
        this.function = function;
    }

    public OriginalNode getFunction() {
        return function;
    }

    public List<Expression> getParameter() {
        return parameter;
    }

    public void addParameter(Expression expression) {
        parameter.add(expression);
    }

    public Map<String, Object> getFuncInfoMap() {
        return funcInfoMap;
    }

    public void setFuncInfoMap(Map<String, Object> funcInfoMap) {
        this.funcInfoMap = funcInfoMap;
    }
}
