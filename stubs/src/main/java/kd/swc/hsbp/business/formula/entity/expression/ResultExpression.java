// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// a compiled part: its source, its Java code and its data type.
package kd.swc.hsbp.business.formula.entity.expression;

import kd.swc.hsbp.business.formula.enums.DataTypeEnum;

public class ResultExpression extends Expression {
    private final String originalCode;
    private String code;
    private final DataTypeEnum dataType;

    public ResultExpression(String originalCode, String code, DataTypeEnum dataType) {
        this.originalCode = originalCode;
        this.code = code;
        this.dataType = dataType;
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }
}
