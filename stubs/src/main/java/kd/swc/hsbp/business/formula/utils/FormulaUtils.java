// Working replacement of the salary base module's formula utilities (kd.swc.hsbp.business.formula.utils): how the
// words of a formula are recognised (items PREFIX[name], numbers, operators, condition keywords), operator priority,
// and the data type of a data type base data object ("hsbs_datatype", its "showtype").
package kd.swc.hsbp.business.formula.utils;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.formula.entity.expression.OperatorExpression;
import kd.swc.hsbp.business.formula.enums.ConditionEnum;
import kd.swc.hsbp.business.formula.enums.DataTypeEnum;
import kd.swc.hsbp.business.formula.enums.OperatorEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class FormulaUtils {
    private static final Pattern NUMBER = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");

    public static DataTypeEnum getShowTypeById(long dataTypeId) {
        DynamicObject dataType = new SWCDataServiceHelper("hsbs_datatype").queryOne("showtype", dataTypeId);
        return dataType == null ? null : DataTypeEnum.getDataType(dataType.getString("showtype"));
    }

    /** Condition keyword as written -> condition. */
    public static Map<String, ConditionEnum> getConditionMap() {
        Map<String, ConditionEnum> map = new LinkedHashMap<>();
        for (ConditionEnum condition : ConditionEnum.values()) {
            map.put(condition.getAlias(), condition);
        }
        return map;
    }

    private static boolean isItem(String prefix, String text) {
        return text != null && text.startsWith(prefix + OperatorEnum.LBRACKET.getAlias())
            && text.endsWith(OperatorEnum.RBRACKET.getAlias());
    }

    public static boolean isFunction(String text) {
        return isItem("FC", text);
    }

    public static boolean isSalaryItem(String text) {
        return isItem("SL", text);
    }

    public static boolean isBusinessItem(String text) {
        return isItem("BC", text);
    }

    public static boolean isBSItem(String text) {
        return isItem("BS", text);
    }

    public static boolean isSDItem(String text) {
        return isItem("SD", text);
    }

    /** The name inside the brackets of PREFIX[name]. */
    public static String subStringNodetext(String text) {
        return text.substring(text.indexOf(OperatorEnum.LBRACKET.getAlias()) + 1,
            text.lastIndexOf(OperatorEnum.RBRACKET.getAlias()));
    }

    public static boolean isOperation(String text) {
        OperatorEnum op = OperatorEnum.getByAlias(text);
        return op != null && op.isOperation();
    }

    public static boolean isNumber(String text) {
        return text != null && NUMBER.matcher(text).matches();
    }

    public static boolean isGtMaxInteger(String text) {
        return new BigInteger(text).compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0;
    }

    public static boolean isLtMinInteger(String text) {
        return new BigInteger(text).compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) < 0;
    }

    public static OperatorEnum getOperatorEnum(OperatorExpression expression) {
        return OperatorEnum.getByAlias(expression.getOperation().getNodeText());
    }

    /** Greater than or equal to 0 when the operator on top of the stack binds at least as tightly as the current one. */
    public static int compareOperatorPriority(OperatorExpression top, OperatorExpression current) {
        return getOperatorEnum(top).getPriority() - getOperatorEnum(current).getPriority();
    }
}
