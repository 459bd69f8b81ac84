// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// one clause of a formula: its condition keyword (none for a formula without conditions) and the words after it.
package kd.swc.hsbp.business.formula.entity.expression;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsbp.business.formula.entity.OriginalNode;
import kd.swc.hsbp.business.formula.enums.ConditionEnum;

public class ConditionExpression extends Expression {
    private final OriginalNode condition;
    private List<OriginalNode> expressions = new ArrayList<>();
    private ConditionEnum conditionEnum;

    public ConditionExpression(OriginalNode condition) {
        this.condition = condition;
    }

    public OriginalNode getCondition() {
        return condition;
    }

    public List<OriginalNode> getExpressions() {
        return expressions;
    }

    public void addExpression(OriginalNode node) {
        expressions.add(node);
    }

    public void setExpressionNodes(List<OriginalNode> nodes) {
        this.expressions = nodes;
    }

    public ConditionEnum getConditionEnum() {
        return conditionEnum;
    }

    public void setConditionEnum(ConditionEnum conditionEnum) {
        this.conditionEnum = conditionEnum;
    }
}
