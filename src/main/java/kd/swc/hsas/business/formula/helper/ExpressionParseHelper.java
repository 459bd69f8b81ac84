/*
 * Translates a parsed formula expression into a string of Java source code plus the data type it
 * yields, and checks operand types along the way, throwing KDBizException messages that give the
 * line and column. compile() dispatches on the expression subtype. A calculation is first
 * reordered into a postfix stack by getCalStack and then reduced on a second stack, where each
 * operator pops two operands and pushes a ResultExpression holding the generated code. Function
 * calls compile each argument and coerce it to the configured parameter type. Items, functions and
 * and/or operators are registered on the shared formula through addOriginalKey as they are
 * compiled.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.utils.FormulaParseUtils;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;
import kd.swc.hsbp.business.formula.entity.OriginalNode;
import kd.swc.hsbp.business.formula.entity.expression.BooleanExpression;
import kd.swc.hsbp.business.formula.entity.expression.CalExpression;
import kd.swc.hsbp.business.formula.entity.expression.Expression;
import kd.swc.hsbp.business.formula.entity.expression.FunExpression;
import kd.swc.hsbp.business.formula.entity.expression.IntExpression;
import kd.swc.hsbp.business.formula.entity.expression.ItemExpression;
import kd.swc.hsbp.business.formula.entity.expression.NumExpression;
import kd.swc.hsbp.business.formula.entity.expression.OperatorExpression;
import kd.swc.hsbp.business.formula.entity.expression.ResultExpression;
import kd.swc.hsbp.business.formula.entity.expression.SpecialExpression;
import kd.swc.hsbp.business.formula.entity.expression.StrExpression;
import kd.swc.hsbp.business.formula.enums.DataTypeEnum;
import kd.swc.hsbp.business.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsbp.business.formula.enums.OperatorEnum;
import kd.swc.hsbp.business.formula.utils.FormulaUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 公式计算之表达式解析器
 */
public class ExpressionParseHelper {
    /**
     * Shared sink for registered nodes (items, functions, and/or operators); it also supplies the
     * owning item code or formula id that is embedded in generated field getters.
     */
    private FormulaInfo formula;
    /**
     * Root expression compiled by the no-argument compile().
     */
    private Expression expression;
    /**
     * May be null. It is read only to build the error message when a calculation does not reduce
     * to a ResultExpression, so that the message points at the keyword that precedes the bad
     * expression.
     */
    private OriginalNode conditionNode;

    public ExpressionParseHelper(FormulaInfo formula,Expression expression,OriginalNode conditionNode){
        this.formula = formula;
        this.expression = expression;
        this.conditionNode = conditionNode;
    }

    /**
     * Entry point. It compiles the expression given to the constructor, and any registrations on
     * the formula happen during this call.
     */
    public ResultExpression compile() throws KDBizException{
        ResultExpression result = compile(expression);
        return result;
    }
    /**
     * Dispatches on the runtime type. A ResultExpression is returned as the same instance, so
     * operands that were already compiled (function results, items, earlier operator results) pass
     * through unchanged when an operator compiles its two operands. Any other type yields null.
     */
    public ResultExpression compile(Expression expression) throws KDBizException{
        if(expression instanceof CalExpression){
            return compile((CalExpression) expression);
        }
        if(expression instanceof FunExpression){
            return compile((FunExpression) expression);
        }
        if(expression instanceof ItemExpression){
            return compile((ItemExpression) expression);
        }
        if(expression instanceof StrExpression){
            return compile((StrExpression) expression);
        }
        if(expression instanceof IntExpression){
            return compile((IntExpression) expression);
        }
        if(expression instanceof NumExpression){
            return compile((NumExpression) expression);
        }
        if(expression instanceof BooleanExpression){
            return compile((BooleanExpression) expression);
        }
        if(expression instanceof ResultExpression){
            return (ResultExpression) expression;
        }
        return null;
    }
    /**
     * A string literal keeps its node text unchanged as both the original value and the generated
     * code.
     */
    private ResultExpression compile(StrExpression strExpression){
        String value = strExpression.getValue().getNodeText();
        return new ResultExpression(value,value, DataTypeEnum.STRING);
    }
    /**
     * When FormulaUtils.isNumber accepts the text, it is quoted for the BigDecimal string
     * constructor, for example 1.5 becomes new BigDecimal("1.5"). Otherwise the text is inserted
     * unquoted, so the generated code treats it as a Java expression.
     */
    private ResultExpression compile(NumExpression numExpression){
        String value = numExpression.getValue().getNodeText();
        String code = null;
        if(FormulaUtils.isNumber(value)){
            code = String.format("new BigDecimal(\"%s\")",value);
        }else{
            code = String.format("new BigDecimal(%s)",value);
        }
        return new ResultExpression(value,code,DataTypeEnum.NUMBERIC);
    }

    /**
     * The text is quoted and parsed at run time, for example true becomes Boolean.valueOf("true").
     */
    private ResultExpression compile(BooleanExpression booleanExpression ){
        String value = booleanExpression.getValue().getNodeText();
        String code = String.format("Boolean.valueOf(\"%s\")",value);
        return new ResultExpression(value,code,DataTypeEnum.BOOLEAN);
    }

    /**
     * The integer text is inserted unquoted, for example 12 becomes Integer.valueOf(12). The
     * original value stays "12", and the function-argument coercion compares against that value.
     */
    private ResultExpression compile(IntExpression intExpression){
        String value = intExpression.getValue().getNodeText();
        String code = String.format("Integer.valueOf(%s)",value);
        return new ResultExpression(value,code,DataTypeEnum.INTEGER);
    }

    /**
     * Picks the result-value getter when the item type is "SL" and the field getter otherwise. It
     * then registers the item node as an ITEM key whose unique key is the item's uniquecode
     * wrapped in brackets, for example ABC gives "[ABC]". Registration happens on every compile of
     * an item.
     */
    public ResultExpression compile(ItemExpression itemExpression){
        ResultExpression itemResultExpression = null;
        if("SL".equals(itemExpression.getItemType())){
            itemResultExpression = getSlItemResultExpression(itemExpression);
        }else {
            itemResultExpression = getItemResultExpression(itemExpression);
        }
        Map<String, Object> itemInfoMap =itemExpression.getItemInfoMap();
        String uniqueCode = (String)itemInfoMap.get("uniquecode");
        OriginalNode itemNode = itemExpression.getItem();
        itemNode.setKeyType(ExpressionNodeTypeEnum.ITEM);
        itemNode.setUniqueKey("["+uniqueCode+"]");
        formula.addOriginalKey(itemNode);
        return itemResultExpression;
    }

    /**
     * The third argument of the generated getter is the formula id for a prorate-item formula and
     * the owning salary item's uniquecode otherwise. For example, numeric item X under salary item
     * Y yields getFieldValueAsBigDecimal("X",sectionKey,"Y"). The generated text refers to a
     * sectionKey variable that the surrounding generated code must supply. The original value is
     * null.
     */
    private ResultExpression getItemResultExpression(ItemExpression itemExpression){
        Map<String, Object> itemInfoMap =itemExpression.getItemInfoMap();
        String itemUniqueCode = null;
        if(formula.isProrateItemFormula()){
            itemUniqueCode = formula.getId();
        }else{
            itemUniqueCode = formula.getSalaryItem().getUniquecode();
        }
        // The getter is chosen from the item's "datatype" entry. Any type other than numeric,
        // integer, boolean or date falls through to the string getter and the STRING type.
        DataTypeEnum itemType = DataTypeEnum.getDataType((String)itemInfoMap.get("datatype"));
        String uniqueCode = (String)itemInfoMap.get("uniquecode");
        String itemCode = null;
        DataTypeEnum dataType = null;
        if(itemType== DataTypeEnum.NUMBERIC){
            itemCode = String.format("getFieldValueAsBigDecimal(\"%s\",sectionKey,\"%s\")",uniqueCode,itemUniqueCode);
            dataType = DataTypeEnum.NUMBERIC;
        }else if(itemType== DataTypeEnum.INTEGER){
            itemCode = String.format("getFieldValueAsInteger(\"%s\",sectionKey,\"%s\")",uniqueCode,itemUniqueCode);
            dataType = DataTypeEnum.INTEGER;
        }else if(itemType== DataTypeEnum.BOOLEAN){
            itemCode = String.format("getFieldValueAsBoolean(\"%s\",sectionKey,\"%s\")",uniqueCode,itemUniqueCode);
            dataType = DataTypeEnum.BOOLEAN;
        }else if(itemType== DataTypeEnum.DATE){
            itemCode = String.format("getFieldValueAsDate(\"%s\",sectionKey,\"%s\")",uniqueCode,itemUniqueCode);
            dataType = DataTypeEnum.DATE;
        }else{
            itemCode = String.format("getFieldValueAsString(\"%s\",sectionKey,\"%s\")",uniqueCode,itemUniqueCode);
            dataType = DataTypeEnum.STRING;
        }
        return new ResultExpression(null,itemCode,dataType);
    }

    /**
     * Unlike the field getter, this variant reads the item's "showtype" entry and passes only the
     * item's unique code, with no sectionKey and no owning code. For example, a numeric item X
     * gives getResultValueAsBigDecimal("X"). Unmatched types again fall back to the string getter.
     */
    private ResultExpression getSlItemResultExpression(ItemExpression itemExpression){
        Map<String, Object> itemInfoMap =itemExpression.getItemInfoMap();
        DataTypeEnum itemType = DataTypeEnum.getDataType((String)itemInfoMap.get("showtype"));
        String uniqueCode = (String)itemInfoMap.get("uniquecode");
        String itemCode = null;
        DataTypeEnum dataType = null;
        if(itemType== DataTypeEnum.NUMBERIC){
            itemCode = String.format("getResultValueAsBigDecimal(\"%s\")",uniqueCode);
            dataType = DataTypeEnum.NUMBERIC;
        }else if(itemType== DataTypeEnum.INTEGER){
            itemCode = String.format("getResultValueAsInteger(\"%s\")",uniqueCode);
            dataType = DataTypeEnum.INTEGER;
        }else if(itemType== DataTypeEnum.BOOLEAN){
            itemCode = String.format("getResultValueAsBoolean(\"%s\")",uniqueCode);
            dataType = DataTypeEnum.BOOLEAN;
        }else if(itemType== DataTypeEnum.DATE){
            itemCode = String.format("getResultValueAsDate(\"%s\")",uniqueCode);
            dataType = DataTypeEnum.DATE;
        }else{
            itemCode = String.format("getResultValueAsString(\"%s\")",uniqueCode);
            dataType = DataTypeEnum.STRING;
        }
        return new ResultExpression(null,itemCode,dataType);
    }

    /**
     * Builds "define(arg1,arg2,...)" from the function's configured define text. Argument i is
     * compiled recursively and checked against the i-th row of the "entryentity" configuration
     * list, so the configuration must list parameters in call order. Both the original value and
     * the code hold the same generated call, and the result type comes from "funcdatatype".
     */
    public ResultExpression compile(FunExpression funExpression) throws KDBizException{
        OriginalNode funNode = funExpression.getFunction();
        ResultExpression paramResult = null;
        DataTypeEnum paramDataType;
        Map<String, Object> paramMap;
        Map<String, Object> funcInfoMap =funExpression.getFuncInfoMap();
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) funcInfoMap.get("entryentity");
        int index = 0;
        String paramCode;
        String msg;
        StringBuilder funcCode = new StringBuilder();
        funcCode.append(funcInfoMap.get("define"));
        funcCode.append('(');
        for(Expression paramExp:funExpression.getParameter()){
            paramResult = compile(paramExp);
            //函数参数的配置信息
            paramMap = paramList.get(index);
            //校验参数类型（与配置的类型比较），不通过则抛出异常
            paramDataType = DataTypeEnum.getDataType((String)paramMap.get("paramdatatype"));
            // A mismatch stops compilation. The message reports the function node's end column,
            // not its start, together with the 1-based parameter position and both type
            // descriptions.
            if(!isSameDataType(paramDataType,paramResult.getDataType())){
                msg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的第{3}个参数不正确，函数[{4}]的第{5}个参数的数据类型必须是{6}，而维护的参数数据类型为{7}",
                        "ExpressionParseHelper_0","swc-hsas-business");
                throw new KDBizException(MessageFormat.format(msg,funNode.getLineIndex()+1,funNode.getEndColumnIndex()+1,
                        funNode.getNodeText(),index+1,
                        funNode.getNodeText(),index+1,
                        FormulaParseUtils.getDataTypeDesc(paramDataType),
                        FormulaParseUtils.getDataTypeDesc(paramResult.getDataType())));
            }
            // An integer passed where a boolean is configured becomes a boolean. A literal 0 (its
            // original text is "0") becomes Boolean.valueOf(false). Anything else is tested
            // against zero at run time: argument 5 gives
            // Boolean.valueOf(!Integer.valueOf(0).equals(Integer.valueOf(5))), which evaluates to
            // true.
            if(paramDataType== DataTypeEnum.BOOLEAN && paramResult.getDataType()== DataTypeEnum.INTEGER){
                if(SWCStringUtils.equals("0",paramResult.getOriginalCode())){
                    paramCode = "Boolean.valueOf(false)";
                }else{
                    paramCode = String.format("Boolean.valueOf(!Integer.valueOf(0).equals(%s))",paramResult.getCode());
                }
            } else if(paramDataType== DataTypeEnum.NUMBERIC && paramResult.getDataType()== DataTypeEnum.INTEGER){
                // An integer passed where a numeric is configured is widened through its string
                // form, for example Integer.valueOf(3) becomes new
                // BigDecimal(String.valueOf(Integer.valueOf(3))).
                paramCode = String.format("new BigDecimal(String.valueOf(%s))",paramResult.getCode());
            } else{
                paramCode = paramResult.getCode();
            }
            // A comma is written only before the second and later arguments, so a call with no
            // arguments yields "define()".
            if(index==0){
                funcCode.append(paramCode);
            }else{
                funcCode.append(',').append(paramCode);
            }
            index++;
        }
        funcCode.append(')');
        // The function node is registered as a FUN key only after all of its arguments have
        // compiled, so nodes registered inside the arguments come before it.
        funNode.setKeyType(ExpressionNodeTypeEnum.FUN);
        funNode.setUniqueKey((String)funcInfoMap.get("uniquecode"));
        formula.addOriginalKey(funNode);
        ResultExpression resultExp = new ResultExpression(funcCode.toString(),funcCode.toString(),
                DataTypeEnum.getDataType((String) funcInfoMap.get("funcdatatype")));
        return resultExp;
    }
    /**
     * 判断是否为相同的数据类型
     * @param dataType1 配置的数据类型
     * @param dataType2 解析出来的数据类型
     * @return
     */
    private boolean isSameDataType(DataTypeEnum dataType1,DataTypeEnum dataType2){
        if(dataType1== DataTypeEnum.NUMBERIC && dataType2== DataTypeEnum.INTEGER){
            return true;
        }else if(dataType1== DataTypeEnum.BOOLEAN && dataType2== DataTypeEnum.INTEGER){
            return true;
        }else if(dataType1==dataType2){
            return true;
        }
        return false;
    }
    /**
     * Reads the postfix stack as an ordered list from bottom to top. Literals are pushed raw,
     * items are compiled at once, each operator replaces the top two entries with its
     * ResultExpression, and each SpecialExpression marker wraps the current top in parentheses.
     * Example: (1+2)>3 gives the postfix 1 2 + S 3 >, which reduces to one boolean
     * ResultExpression. A lone literal stays a raw literal and reaches the error branch.
     */
    public ResultExpression compile(CalExpression calExpression) throws KDBizException{
        //1.转成后缀表达式
        Stack<Expression> calStack = getCalStack(calExpression.getParameter());
        //2.转成java代码
        Stack<Expression> resultStack = new Stack<>();
        Expression exp,express;
        String errorMsg = null;
        ResultExpression resultExp,result;
        int len = calStack.size();
        for(int i=0;i<len;i++){
            exp = calStack.get(i);
            if(exp instanceof StrExpression||exp instanceof IntExpression||exp instanceof NumExpression
                    ||exp instanceof ResultExpression|| exp instanceof BooleanExpression){
                resultStack.push(exp);
                continue;
            }
            if(exp instanceof ItemExpression){
                resultExp = compile((ItemExpression)exp);
                resultStack.push(resultExp);
                continue;
            }
            if(exp instanceof OperatorExpression){
                pushResultExpressionToStack(resultStack,exp);
                continue;
            }
            // The marker follows a closed group. The top entry is compiled, which turns a raw
            // literal into a ResultExpression, its code is wrapped as "(code)", and it is pushed
            // back. A null compile result is dropped rather than pushed.
            if(exp instanceof SpecialExpression){
                result = compile(resultStack.pop());
                if(result!=null){
                    result.setCode(String.format("(%s)",result.getCode()));
                    resultStack.push(result);
                }
            }
        }
        // Only the top entry is inspected. It must already be a ResultExpression, meaning at least
        // one operator, item, function or group produced it.
        express = resultStack.pop();
        if(express instanceof ResultExpression){
            return (ResultExpression)express;
        }else{
            //非规则的树
            if(conditionNode!=null){
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字[{2}]后面的表达式维护不正确",
                        "ExpressionParseHelper_3","swc-hsas-business");
                throw new KDBizException(MessageFormat.format(errorMsg,conditionNode.getLineIndex()+1,conditionNode.getStartColumnIndex()+1,conditionNode.getNodeText()));
            }
            errorMsg = ResManager.loadKDString("结果表达式维护不正确", "ExpressionParseHelper_8",
                "swc-hsas-business");
            throw new KDBizException(errorMsg);

        }
    }
    /**
     * Pops the right operand first, because it is on top, and then the left one. Both are
     * compiled, so raw literals become ResultExpressions, and the operator group selects the code
     * builder. The combined result is pushed back for later operators or markers.
     */
    private void pushResultExpressionToStack(Stack<Expression> resultStack,Expression exp) throws KDBizException{
        String errorMsg = null;
        ResultExpression resultExp = null;
        OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum((OperatorExpression) exp);
        OriginalNode operNode = ((OperatorExpression) exp).getOperation();
        Expression calExp2,calExp1;
        // Catches postfix sequences such as 1 + (postfix 1 +), where the operator finds only one
        // operand, and reports the operator's position.
        if(resultStack.size()<2){
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符[{2}]所在的表达式不完整", "ExpressionParseHelper_9","swc-hsas-business");
            throw new KDBizException(MessageFormat.format(errorMsg,operNode.getLineIndex()+1,operNode.getStartColumnIndex()+1,operNode.getNodeText()));
        }
        calExp2 = resultStack.pop();
        calExp1 = resultStack.pop();
        String code = null;
        ResultExpression result1 = compile(calExp1);
        ResultExpression result2 = compile(calExp2);
        if(operatorEnum==OperatorEnum.PLUS||operatorEnum==OperatorEnum.SUBTRACT
            ||operatorEnum==OperatorEnum.MULTIPLY||operatorEnum==OperatorEnum.DIVIDE){
            resultExp = getCalResultExpression(operatorEnum,operNode,result1,result2);
        }else if(operatorEnum==OperatorEnum.EQUAL||operatorEnum==OperatorEnum.UNEQUAL){
            //处理等号、不等号
            resultExp = getEqualOrUnEqualResultExpression(operatorEnum,operNode,result1,result2);
        }else if(operatorEnum==OperatorEnum.GT||operatorEnum==OperatorEnum.GTOREQUAL||operatorEnum==OperatorEnum.LT||operatorEnum==OperatorEnum.LTOREQUAL){
            //处理大于、小于、大于等于、小于等于
            resultExp = getCompareResultExpression(operatorEnum,operNode,result1,result2);
        }else if(operatorEnum==OperatorEnum.AND||operatorEnum==OperatorEnum.OR){
            resultExp = getConditionResultExpression(operatorEnum,operNode,result1,result2);
        }else if(operatorEnum==OperatorEnum.CONTAIN){
            //包含
            if(result1.getDataType()!=DataTypeEnum.STRING){
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字[包含]左边表达式的返回值数据类型为{2}，而[包含]左右两边的表达式返回值的数据类型必须是文本", "ExpressionParseHelper_10","swc-hsas-business");
                throw new KDBizException(MessageFormat.format(errorMsg,operNode.getLineIndex()+1,operNode.getStartColumnIndex()+1,FormulaParseUtils.getDataTypeDesc(result1.getDataType())));
            }
            if(result2.getDataType()!=DataTypeEnum.STRING){
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字[包含]右边表达式的返回值数据类型为{2}，而[包含]左右两边的表达式返回值的数据类型必须是文本", "ExpressionParseHelper_11","swc-hsas-business");
                throw new KDBizException(MessageFormat.format(errorMsg,operNode.getLineIndex()+1,operNode.getStartColumnIndex()+1,FormulaParseUtils.getDataTypeDesc(result2.getDataType())));
            }
            // The operator name becomes the node's unique key, but unlike and/or the node is not
            // added to the formula's keys. The generated substring test is left.indexOf(right) !=
            // -1.
            operNode.setUniqueKey(operatorEnum.getName());
            code = String.format("%s.indexOf(%s) != -1",result1.getCode(),result2.getCode());
            resultExp = new ResultExpression(code,code,DataTypeEnum.BOOLEAN);
        }
        resultStack.push(resultExp);
    }
    /**
     * Arithmetic is emitted in call form, "opcode(left,right)", using the operator's code. When
     * both sides are integers, plus and subtract stay INTEGER while multiply and divide become
     * NUMBERIC, so 7/2 is typed numeric. When the sides are mixed, each side must be NUMBERIC or
     * INTEGER, integer sides are widened in place through new BigDecimal(String.valueOf(...)), and
     * the result is NUMBERIC.
     */
    private ResultExpression getCalResultExpression(OperatorEnum operatorEnum,OriginalNode operNode,ResultExpression result1,ResultExpression result2) throws KDBizException{
        String errorMsg = null;
        DataTypeEnum dataType = null;
        if(result1.getDataType()== DataTypeEnum.INTEGER && result2.getDataType()== DataTypeEnum.INTEGER){
            if(operatorEnum==OperatorEnum.PLUS || operatorEnum==OperatorEnum.SUBTRACT){
                dataType = DataTypeEnum.INTEGER;
            }else{
                dataType = DataTypeEnum.NUMBERIC;
            }

        }else{
            //运算表达式左右两边数据类型必须是数值
            if(result1.getDataType()!=  DataTypeEnum.NUMBERIC){
                //左边不是数字或整型
                if(result1.getDataType()!= DataTypeEnum.INTEGER){
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符[{2}]左边表达式返回值的数据类型是{3}，而加、减、乘、除等运算符左右两边表达式返回值的数据类型必须是数值", "ExpressionParseHelper_12","swc-hsas-business");
                    throw new KDBizException(MessageFormat.format(errorMsg,operNode.getLineIndex()+1,operNode.getStartColumnIndex()+1,operNode.getNodeText(),FormulaParseUtils.getDataTypeDesc(result1.getDataType())));
                }else{
                    //整数型
                    result1.setCode(String.format("new BigDecimal(String.valueOf(%s))",result1.getCode()));
                }

            }
            if(result2.getDataType()!= DataTypeEnum.NUMBERIC){
                //右边不是数字或整型
                if(result2.getDataType()!= DataTypeEnum.INTEGER){
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符[{2}]右边表达式返回值的数据类型是{3}，而加、减、乘、除等运算符左右两边表达式返回值的数据类型必须是数值", "ExpressionParseHelper_13","swc-hsas-business");
                    throw new KDBizException(MessageFormat.format(errorMsg,operNode.getLineIndex()+1,operNode.getStartColumnIndex()+1,operNode.getNodeText(),FormulaParseUtils.getDataTypeDesc(result2.getDataType())));
                }else{
                    //整数型
                    result2.setCode(String.format("new BigDecimal(String.valueOf(%s))",result2.getCode()));
                }
            }
            dataType = DataTypeEnum.NUMBERIC;
        }
        String code = String.format("%s(%s,%s)",operatorEnum.getCode(),result1.getCode(),result2.getCode());
        return new ResultExpression(code,code,dataType);
    }

    /**
     * 获取等于和不等于运算符的结果表达式
     * @param operatorEnum
     * @param operNode
     * @param result1
     * @param result2
     * @return
     * @throws KDBizException
     */
    private ResultExpression getEqualOrUnEqualResultExpression(OperatorEnum operatorEnum,OriginalNode operNode,
                                                               ResultExpression result1,ResultExpression result2) throws KDBizException{
        String code = null;
        String errorMsg = null;
        if((result1.getDataType()==DataTypeEnum.STRING && result2.getDataType()==DataTypeEnum.STRING)
            ||(result1.getDataType()==DataTypeEnum.INTEGER && result2.getDataType()==DataTypeEnum.INTEGER)
                ||(result1.getDataType()==DataTypeEnum.BOOLEAN && result2.getDataType()==DataTypeEnum.BOOLEAN)
                ||(result1.getDataType()==DataTypeEnum.DATE && result2.getDataType()==DataTypeEnum.DATE))
        {
            code = String.format("%s(%s,%s)",operatorEnum.getCode(),result1.getCode(),result2.getCode());
        }else if((result1.getDataType()==DataTypeEnum.INTEGER||result1.getDataType()==DataTypeEnum.NUMBERIC)
            && (result2.getDataType()==DataTypeEnum.INTEGER||result2.getDataType()==DataTypeEnum.NUMBERIC)){
            if(result1.getDataType()==DataTypeEnum.INTEGER){
                result1.setCode(String.format("new BigDecimal(String.valueOf(%s))",result1.getCode()));
            }
            if(result2.getDataType()==DataTypeEnum.INTEGER){
                result2.setCode(String.format("new BigDecimal(String.valueOf(%s))",result2.getCode()));
            }
            code = String.format("%s(%s,%s)",operatorEnum.getCode(),result1.getCode(),result2.getCode());
        }else{
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符[{2}]左右两边的表达式返回值的数据类型不一致，" +
                    "左边表达式返回值的数据类型为{3}，右边表达式返回值的数据类型为{4}", "ExpressionParseHelper_14","swc-hsas-business");
            throw new KDBizException(MessageFormat.format(
                    errorMsg,
                    operNode.getLineIndex()+1,operNode.getStartColumnIndex()+1,operNode.getNodeText(),
                    FormulaParseUtils.getDataTypeDesc(result1.getDataType()),
                    FormulaParseUtils.getDataTypeDesc(result2.getDataType())));
        }
        return new ResultExpression(code,code,DataTypeEnum.BOOLEAN);
    }
    /**
     *获取大于、小于、大于等于、小于等于等运算方式的结果表达式
     * @param operatorEnum
     * @param operNode
     * @param result1
     * @param result2
     * @return
     * @throws KDBizException
     */
    private ResultExpression getCompareResultExpression(OperatorEnum operatorEnum,OriginalNode operNode,
                                                        ResultExpression result1,ResultExpression result2) throws KDBizException{
        String code = null;
        String errorMsg = null;
        if((result1.getDataType()==DataTypeEnum.INTEGER && result2.getDataType()==DataTypeEnum.INTEGER)
            ||(result1.getDataType()==DataTypeEnum.DATE && result2.getDataType()==DataTypeEnum.DATE)){
            code = String.format("%s(%s,%s)",operatorEnum.getCode(),result1.getCode(),result2.getCode());
        }else if((result1.getDataType()==DataTypeEnum.INTEGER||result1.getDataType()==DataTypeEnum.NUMBERIC)
            && (result2.getDataType()==DataTypeEnum.INTEGER||result2.getDataType()==DataTypeEnum.NUMBERIC)){
            if(result1.getDataType()==DataTypeEnum.INTEGER){
                result1.setCode(String.format("new BigDecimal(String.valueOf(%s))",result1.getCode()));
            }
            if(result2.getDataType()==DataTypeEnum.INTEGER){
                result2.setCode(String.format("new BigDecimal(String.valueOf(%s))",result2.getCode()));
            }
            code = String.format("%s(%s,%s)",operatorEnum.getCode(),result1.getCode(),result2.getCode());
        }else{
            if(result1.getDataType()!=DataTypeEnum.INTEGER&&result1.getDataType()!=DataTypeEnum.NUMBERIC &&result1.getDataType()!=DataTypeEnum.DATE){
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符号[{2}]左边表达式返回值的数据类型为{3}，不正确，" +
                        "大于、小于、大于等于和小于等于等运算符号左右两边的表达式返回值的数据类型必须是数值或日期", "ExpressionParseHelper_15","swc-hsas-business");
                throw new KDBizException(MessageFormat.format(errorMsg,operNode.getLineIndex()+1,operNode.getStartColumnIndex()+1,operNode.getNodeText(),FormulaParseUtils.getDataTypeDesc(result1.getDataType())));
            }
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符号[{2}]右边表达式返回值的数据类型为{3}，不正确，" +
                    "大于、小于、大于等于和小于等于等运算符号左右两边的表达式返回值的数据类型必须是数值或日期", "ExpressionParseHelper_16","swc-hsas-business");
            throw new KDBizException(MessageFormat.format(errorMsg,operNode.getLineIndex()+1,operNode.getStartColumnIndex()+1,operNode.getNodeText(),FormulaParseUtils.getDataTypeDesc(result2.getDataType())));
        }
        return new ResultExpression(code,code,DataTypeEnum.BOOLEAN);
    }

    /**
     * 获取条件表达式的结果表达式（and,or）
     * @param operatorEnum
     * @param operNode
     * @param result1
     * @param result2
     * @return
     * @throws KDBizException
     */
    private ResultExpression getConditionResultExpression(OperatorEnum operatorEnum,OriginalNode operNode,
                                                          ResultExpression result1,ResultExpression result2) throws KDBizException{
        String errorMsg = null;
        String code = null;
        //如果是条件表达式,and和or运算符的左右两边必须是逻辑型
        if(result1.getDataType()!= DataTypeEnum.BOOLEAN){
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件语句[{2}]左边表达式返回值的数据类型不是逻辑类型", "ExpressionParseHelper_5","swc-hsas-business");
            throw new KDBizException(MessageFormat.format(errorMsg,operNode.getLineIndex()+1,operNode.getStartColumnIndex()+1,operNode.getNodeText()));
        }
        if(result2.getDataType()!= DataTypeEnum.BOOLEAN){
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件语句[{2}]右边表达式返回值的数据类型不是逻辑类型", "ExpressionParseHelper_6","swc-hsas-business");
            throw new KDBizException(MessageFormat.format(errorMsg,operNode.getLineIndex()+1,operNode.getStartColumnIndex()+1,operNode.getNodeText()));
        }
        code = String.format("(%s%s%s)",result1.getCode(),operatorEnum.getCode(),result2.getCode());
        operNode.setKeyType(ExpressionNodeTypeEnum.OPER);
        operNode.setUniqueKey(operatorEnum.getName());
        formula.addOriginalKey(operNode);
        return new ResultExpression(code,code,DataTypeEnum.BOOLEAN);
    }
    //转成计算表达式后缀栈
    private Stack<Expression> getCalStack(List<Expression> list) throws KDBizException{
        String errorMsg = null;
        OriginalNode nodeTemp = null;
        Stack<Expression> calStack = new Stack<>();
        Stack<Expression> operatorStack = new Stack<>();
        Expression expression;
        ResultExpression resultExp;
        Expression previousExp = null;
        int size= list.size();
        for(int i=0;i<size;i++){
            expression = list.get(i);
            if(expression instanceof StrExpression ||expression instanceof IntExpression||
                    expression instanceof NumExpression||expression instanceof ItemExpression || expression instanceof BooleanExpression){
                previousExp = checkTwoParenthesesHaveOperator(previousExp,expression);
                calStack.push(expression);
                continue;
            }
            if(expression instanceof FunExpression){
                previousExp = checkTwoParenthesesHaveOperator(previousExp,expression);
                FunExpression funExp = (FunExpression) expression;
                resultExp = compile(funExp);
                calStack.push(resultExp);
                continue;
            }
            if(expression instanceof OperatorExpression){
                previousExp = checkTwoParenthesesHaveOperator(previousExp,expression);
                OperatorExpression operExpression = (OperatorExpression) expression;
                nodeTemp = operExpression.getOperation();
                // A left parenthesis is only parked; it never reaches the postfix output through
                // this branch.
                if(isLParentheses(expression)){
                    //左括号直接加入到操作符栈中
                    operatorStack.push(expression);
                    continue;
                }
                // Pops operators into the output until the matching left parenthesis, which is
                // discarded. An empty stack, or running out before a left parenthesis is found, is
                // reported as an extra right parenthesis at the right parenthesis's position.
                if(isRParentheses(expression)){
                    //右括号
                    //1.将符号栈中的弹栈并加入到后缀栈中，直到碰到左括号。
                    //2.将左括号弹栈，但不加入到后缀栈中。
                    if(operatorStack.isEmpty()){
                        errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在多余的右括号[{2}]", "ExpressionParseHelper_2","swc-hsas-business");
                        throw new KDBizException(MessageFormat.format(errorMsg,nodeTemp.getLineIndex()+1,nodeTemp.getStartColumnIndex()+1,nodeTemp.getNodeText()));
                    }
                    Expression pop = operatorStack.pop();
                    while(!operatorStack.isEmpty()&& !isLParentheses(pop)){
                        calStack.push(pop);
                        pop = operatorStack.pop();
                    }
                    if(!isLParentheses(pop)){
                        errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在多余的右括号[{2}]", "ExpressionParseHelper_2","swc-hsas-business");
                        throw new KDBizException(MessageFormat.format(errorMsg,nodeTemp.getLineIndex()+1,nodeTemp.getStartColumnIndex()+1,nodeTemp.getNodeText()));
                    }
                    // The marker records where a group closed. For (1+2) the output becomes 1 2 +
                    // S, which the evaluator turns into "(...)".
                    calStack.push(new SpecialExpression());
                    continue;
                }
                //1.如果操作符栈为空, 直接将该符号压入操作符栈中
                //2.如果不为空, 先查看操作符栈的栈顶元素, 然后比较优先级, 根据比较结果进行入栈或出栈操作
                OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum(operExpression);
                // A plus or minus is treated as a sign when it is the first token, follows a left
                // parenthesis, or follows a comparison operator. In that case a literal 0 is
                // pushed first, so -1 becomes 0 1 - and (+x) becomes ( 0 x + ). The sign then
                // continues through the normal binary-operator handling below.
                if(operExpression.getOperation().getNodeText().equals(OperatorEnum.SUBTRACT.getAlias()) ||
                        operExpression.getOperation().getNodeText().equals(OperatorEnum.PLUS.getAlias())){
                    //判断是否为负数或正数的情况
                    //1.前面第一个，-1;2.(-1 紧接着左括号   3、前面紧接着等于、不等于、大于、小于、大于等于和小于等于
                    if(i==0||(list.get(i-1) instanceof OperatorExpression &&(isLParentheses(list.get(i-1))
                            ||isSpecialOperator((OperatorExpression)list.get(i-1))))){
                        // The synthetic zero copies the sign's line and column so that any later
                        // error message points at the sign.
                        OriginalNode thisNode = operExpression.getOperation();
                        OriginalNode zeroNode = new OriginalNode();
                        zeroNode.setLineIndex(thisNode.getLineIndex());
                        zeroNode.setStartColumnIndex(thisNode.getStartColumnIndex());
                        zeroNode.setStartColumnIndex(thisNode.getStartColumnIndex());
                        zeroNode.setNodeText("0");
                        zeroNode.setKeyType(ExpressionNodeTypeEnum.INT);
                        calStack.push(new IntExpression(zeroNode));
                    }
                }

                // With nothing pending, or only an open group on top, the operator is parked
                // without any comparison.
                Expression top = getTop(operatorStack);
                if(isLParentheses(top)||top==null){
                    operatorStack.push(expression);
                    continue;
                }
                // Comparison operators flush every pending operator above the nearest and/or or
                // left parenthesis into the output, then park themselves. Arithmetic therefore
                // binds tighter than comparison, and comparison binds tighter than and/or. The
                // stopping and/or or parenthesis is pushed back, not emitted.
                if(isBooleanOperator(operatorEnum)){
                    //比较运算符：将操作符栈中最后一个and、or或左括号之后的运算符放入后缀栈，再压入操作符栈
                    if(!operatorStack.isEmpty()){
                        Expression operator = operatorStack.pop();
                        while(!operatorStack.isEmpty() && ((!isLParentheses(operator) && !isAndOrOperator((OperatorExpression) operator)))){
                            calStack.push(operator);
                            operator = operatorStack.pop();
                        }
                        if((isLParentheses(operator) || isAndOrOperator((OperatorExpression) operator))){
                            operatorStack.push(operator);
                        }else{
                            calStack.push(operator);
                        }
                    }
                    operatorStack.push(expression);
                    continue;
                }
                // and/or flush everything down to the nearest left parenthesis, including earlier
                // and/or, so they share the lowest level and group from the left. For example, a
                // and b or c becomes a b and c or.
                if(isAndOrOperator(operExpression)){
                    //and和or的优先级最低，先将最后一个左括号之后的运算符放入后缀栈，再压入操作符栈
                    if(!operatorStack.isEmpty()){
                        //获取操作符栈的最后一个左括号的后面的符号
                        Expression operator = operatorStack.pop();
                        while(!operatorStack.isEmpty() && !isLParentheses(operator)){
                            calStack.push(operator);
                            operator = operatorStack.pop();
                        }
                        if(isLParentheses(operator)){
                            operatorStack.push(operator);
                        }else{
                            calStack.push(operator);
                        }

                    }
                    operatorStack.push(expression);
                    continue;
                }
                //比较操作符与栈顶操作符的优先级, 如果比栈顶操作符的优先级高, 将操作符直接压入操作符栈;
                int num = FormulaUtils.compareOperatorPriority((OperatorExpression) top,
                        (OperatorExpression) expression);
                if(num>=0){
                    //如果当前操作符的优先级不高于栈顶操作符, 将操作符栈的栈顶操作符出栈, 并加入到后缀表达式中;
                    while(top!=null&&!isLParentheses(top)&&FormulaUtils.compareOperatorPriority((OperatorExpression) top,
                            (OperatorExpression) expression)>=0){
                        calStack.push(operatorStack.pop());
                        top = getTop(operatorStack);
                    }
                    operatorStack.push(expression);
                }else{
                    operatorStack.push(expression);
                }
            }
        }
        // Whatever is still pending is appended in stack order, so the last operator parked is
        // emitted first.
        while(!operatorStack.isEmpty()){
            Expression pop = operatorStack.pop();
            calStack.push(pop);
        }
        return calStack;
    }
    /**
     * True only for the six comparison operators (equal, unequal, greater, less and their or-equal
     * forms), not for and/or. It drives the comparison flushing rule in getCalStack.
     */
    private boolean isBooleanOperator(OperatorEnum operatorEnum){
        boolean flag = false;
        if(operatorEnum== OperatorEnum.EQUAL || operatorEnum== OperatorEnum.UNEQUAL||
                operatorEnum== OperatorEnum.GT || operatorEnum== OperatorEnum.LT ||
                operatorEnum== OperatorEnum.GTOREQUAL||operatorEnum== OperatorEnum.LTOREQUAL){
            flag = true;
        }
        return flag;
    }
    /**
     * Resolves the operator through FormulaUtils and matches only AND and OR.
     */
    private boolean isAndOrOperator(OperatorExpression operExpression){
        boolean flag = false;
        OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum(operExpression);
        if(operatorEnum== OperatorEnum.AND || operatorEnum== OperatorEnum.OR){
            flag = true;
        }
        return flag;
    }
    //检查左右括号之间是否存在操作符
    private Expression checkTwoParenthesesHaveOperator(Expression previousExp,Expression currentExp) throws KDBizException{
        if(previousExp==null){
            return currentExp;
        }
        String msg;
        OperatorExpression previous,current,opExp;
        OriginalNode previousNode,currentNode,node;
        if(isRParentheses(previousExp)&&isLParentheses(currentExp)){
            previous = (OperatorExpression) previousExp;
            current = (OperatorExpression) currentExp;
            previousNode = previous.getOperation();
            currentNode = current.getOperation();
            msg = ResManager.loadKDString("第{0}行，第{1}列，右括号[{2}]与第{3}行第{4}列的左括号[{5}]之间没有操作符", "ExpressionParseHelper_4","swc-hsas-business");
            throw new KDBizException(MessageFormat.format(msg,previousNode.getLineIndex()+1,previousNode.getStartColumnIndex()+1,
                    previousNode.getNodeText(),currentNode.getLineIndex()+1,currentNode.getStartColumnIndex()+1,currentNode.getNodeText()));
        }
        // Here the current token is known not to be an operator, so its position is found through
        // getExpressionNode.
        if(isRParentheses(previousExp)&& !(currentExp instanceof OperatorExpression)){
            //右括号与其他之间没有操作符
            msg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]与第{3}行第{4}列的[{5}]之间没有操作符", "ExpressionParseHelper_7","swc-hsas-business");
            currentNode = getExpressionNode(currentExp);
            opExp = (OperatorExpression)previousExp;
            previousNode = opExp.getOperation();
            throw new KDBizException(MessageFormat.format(msg,previousNode.getLineIndex()+1,previousNode.getStartColumnIndex()+1,
                    previousNode.getNodeText(),currentNode.getLineIndex()+1,currentNode.getStartColumnIndex()+1,currentNode.getNodeText()));
        }
        if(isLParentheses(currentExp)&& !(previousExp instanceof OperatorExpression)){
            //其他与左括号之间没有操作符
            msg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]与第{3}行第{4}列的[{5}]之间没有操作符", "ExpressionParseHelper_7","swc-hsas-business");
            previousNode = getExpressionNode(previousExp);
            opExp = (OperatorExpression)currentExp;
            currentNode = opExp.getOperation();
            throw new KDBizException(MessageFormat.format(msg,previousNode.getLineIndex()+1,previousNode.getStartColumnIndex()+1,
                    previousNode.getNodeText(),currentNode.getLineIndex()+1,currentNode.getStartColumnIndex()+1,currentNode.getNodeText()));
        }
        // "()" is rejected, while a parenthesis holding only a sign, such as (-), is not caught
        // here.
        if(isLParentheses(previousExp) && isRParentheses(currentExp)){
            opExp = (OperatorExpression)previousExp;
            node = opExp.getOperation();
            msg = ResManager.loadKDString("第{0}行，第{1}列，括号内必须维护值", "ExpressionParseHelper_17","swc-hsas-business");
            throw new KDBizException(MessageFormat.format(msg,node.getLineIndex()+1,node.getStartColumnIndex()+1));
        }
        return currentExp;
    }
    /**
     * Maps each operand kind to the node that holds its source position for error messages. Any
     * other type gets a new OriginalNode, so message formatting still has a node to read.
     */
    private OriginalNode getExpressionNode(Expression exp){
        StrExpression str;
        IntExpression intExp;
        NumExpression numExp;
        ItemExpression itemExp;
        FunExpression funcExp;
        BooleanExpression booleanExp;
        if(exp instanceof StrExpression){
            str = (StrExpression) exp;
            return  str.getValue();
        }
        if(exp instanceof IntExpression){
            intExp = (IntExpression) exp;
            return  intExp.getValue();
        }
        if(exp instanceof NumExpression){
            numExp = (NumExpression) exp;
            return  numExp.getValue();
        }
        if(exp instanceof ItemExpression){
            itemExp = (ItemExpression) exp;
            return  itemExp.getItem();
        }
        if(exp instanceof FunExpression){
            funcExp = (FunExpression) exp;
            return  funcExp.getFunction();
        }

        if(exp instanceof BooleanExpression){
            booleanExp= (BooleanExpression) exp;
            return booleanExp.getValue();
        }

        return new OriginalNode();
    }
    /**
     * Parentheses are recognised by comparing the operator node's text with the operator alias,
     * not by resolving an OperatorEnum. Non-operator expressions and null are never parentheses.
     */
    private boolean isLParentheses(Expression exp){
        if(exp instanceof OperatorExpression &&((OperatorExpression)exp).getOperation().getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())){
            return true;
        }
        return false;
    }
    private boolean isRParentheses(Expression exp){
        if(exp instanceof OperatorExpression &&((OperatorExpression)exp).getOperation().getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())){
            return true;
        }
        return false;
    }
    /**
     * Text-based counterpart of isBooleanOperator, matching the six comparison aliases. It is used
     * only to decide whether a following plus or minus is a sign.
     */
    private boolean isSpecialOperator(OperatorExpression expression){
        OriginalNode node = expression.getOperation();
        if(SWCStringUtils.equals(node.getNodeText(),OperatorEnum.EQUAL.getAlias())||SWCStringUtils.equals(node.getNodeText(),OperatorEnum.UNEQUAL.getAlias())||
                SWCStringUtils.equals(node.getNodeText(),OperatorEnum.GT.getAlias())|| SWCStringUtils.equals(node.getNodeText(),OperatorEnum.LT.getAlias())||
                SWCStringUtils.equals(node.getNodeText(),OperatorEnum.GTOREQUAL.getAlias())||SWCStringUtils.equals(node.getNodeText(),OperatorEnum.LTOREQUAL.getAlias())){
            return true;
        }
        return false;
    }

    /**
     * Peeks like Stack.peek but returns null on an empty stack instead of throwing
     * EmptyStackException, so callers can test for null.
     */
    private Expression getTop(Stack<Expression> stack){
        if(stack.isEmpty()){
            return null;
        }
        int top = stack.size()-1;
        return stack.get(top);
    }
}
