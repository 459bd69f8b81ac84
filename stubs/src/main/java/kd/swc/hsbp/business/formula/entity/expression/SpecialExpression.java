// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// the mark of a closed bracket in a postfix stack.
package kd.swc.hsbp.business.formula.entity.expression;

public class SpecialExpression extends Expression {
}
