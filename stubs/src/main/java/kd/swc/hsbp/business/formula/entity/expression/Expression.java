// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// the base of every part of a compiled expression.
package kd.swc.hsbp.business.formula.entity.expression;

public abstract class Expression {
}
