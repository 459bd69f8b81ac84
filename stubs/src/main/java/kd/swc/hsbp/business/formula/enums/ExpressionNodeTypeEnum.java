// Working replacement of the salary base module's formula key node types (kd.swc.hsbp.business.formula.enums).
package kd.swc.hsbp.business.formula.enums;

public enum ExpressionNodeTypeEnum {
    OPER, CONDITION, ITEM, FUN, INT
}
