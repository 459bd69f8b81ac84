/*
 * Turns the source text of a salary formula into generated Java-like code that is stored back on
 * the FormulaInfo. parse runs the steps in a fixed order: FormulaSplitHelper splits the text into
 * OriginalNodes, getConditionExpressionList cuts them into segments at condition keywords, and
 * checkCondition validates the keyword sequence. parseAndBuildExecuteExp then turns each segment
 * into an Expression (through transferExp, getExpression, getFunctionExpression and getParamExp),
 * compiles it with ExpressionParseHelper, type-checks it and appends code. The FormulaInfo is
 * shared state throughout: it supplies the function and item lookup maps and the owning salary
 * item, and it collects the unique codes of every referenced function and item plus the keyword
 * nodes. Rejections other than an empty formula raise KDBizException, usually positioned at a
 * node's zero-based line and column plus one.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.utils.FormulaParseUtils;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;
import kd.swc.hsbp.business.formula.entity.OriginalNode;
import kd.swc.hsbp.business.formula.entity.SalaryItem;
import kd.swc.hsbp.business.formula.entity.expression.BooleanExpression;
import kd.swc.hsbp.business.formula.entity.expression.CalExpression;
import kd.swc.hsbp.business.formula.entity.expression.ConditionExpression;
import kd.swc.hsbp.business.formula.entity.expression.Expression;
import kd.swc.hsbp.business.formula.entity.expression.FunExpression;
import kd.swc.hsbp.business.formula.entity.expression.IntExpression;
import kd.swc.hsbp.business.formula.entity.expression.ItemExpression;
import kd.swc.hsbp.business.formula.entity.expression.NumExpression;
import kd.swc.hsbp.business.formula.entity.expression.OperatorExpression;
import kd.swc.hsbp.business.formula.entity.expression.ResultExpression;
import kd.swc.hsbp.business.formula.entity.expression.StrExpression;
import kd.swc.hsbp.business.formula.enums.ConditionEnum;
import kd.swc.hsbp.business.formula.enums.DataTypeEnum;
import kd.swc.hsbp.business.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsbp.business.formula.enums.FormulaKeyEnum;
import kd.swc.hsbp.business.formula.enums.OperatorEnum;
import kd.swc.hsbp.business.formula.utils.FormulaUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Parses a salary formula and builds its executable code.
 */
public class FormulaParseHelper {

    /**
     * Separator appended between the lines of generated code in parseAndBuildExecuteExp.
     */
    private static final char NEWLINE = '\n';

    /**
     * Map key under which getParamExp returns the index of the last node of the parameter it
     * parsed.
     */
    private static final String ENDINDEX = "endIndex";

    /**
     * Map key under which getParamExp returns the parsed parameter Expression.
     */
    private static final String EXPRESSIONFLAG = "expression";

    public FormulaParseHelper() {
    }

    /**
     * Matches only the exact lowercase texts true and false, so a node such as TRUE is not a
     * boolean literal and ends up as an undefined keyword.
     */
    public boolean isBoolean(String str) {
        if (!"true".equals(str) && !"false".equals(str)) {
            return false;
        }
        return true;
    }

    /**
     * Accepts an optional leading + or - followed only by decimal digits. There is no decimal
     * point, so a node such as 1.5 fails here and is classified later by FormulaUtils.isNumber.
     * The pattern is recompiled on every call.
     */
    public static boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Only the opening quote alias is tested; the closing quote is not checked here.
     */
    public boolean isString(String str) {
        return str.startsWith(OperatorEnum.QUOT.getAlias());
    }

    /**
     * Splits the formula nodes into condition expressions at the condition keywords.
     * 
     * @param formula
     * @return List<ConditionExpression>
     */
    public List<ConditionExpression> getConditionExpressionList(FormulaInfo formula) {
        // The first collector has a null condition and gathers any nodes before the first keyword.
        // Each keyword opens a new segment that is added to the list at once, so later nodes are
        // appended to a segment already in the list. Example: nodes A B IF C THEN D E give three
        // segments: (null: A B), (IF: C), (THEN: D E). checkCondition later rejects the leading
        // null segment.
        List<ConditionExpression> conditionExpressionList = new ArrayList<>();
        ConditionExpression conditionExpression = new ConditionExpression(null);
        Map<String, ConditionEnum> conditionKeyMap = FormulaUtils.getConditionMap();
        boolean isConditionExp = false;
        ConditionEnum conditionEnum = null;
        for (OriginalNode node : formula.getOriginalNodes()) {

            // Lookup is by exact node text; a node that is not a condition keyword gets null and
            // becomes part of the current segment.
            conditionEnum = conditionKeyMap.get(node.getNodeText());
            if (null != conditionEnum) {
                // Only the first keyword can flush the leading keyword-less segment, and only if
                // it has nodes. After that, every segment is already in the list when it is
                // created.
                if (!isConditionExp && conditionExpression.getExpressions().size() > 0) {
                    conditionExpressionList.add(conditionExpression);
                }
                isConditionExp = true;
                conditionExpression = new ConditionExpression(node);
                conditionExpression.setConditionEnum(conditionEnum);
                conditionExpressionList.add(conditionExpression);
            } else {

                conditionExpression.addExpression(node);
            }
        }

        // no condition keyword: the whole formula is a single expression
        if (conditionExpressionList.isEmpty()) {
            // Reached only when no keyword was found, so the single segment holds every node and
            // has a null condition.
            conditionExpressionList.add(conditionExpression);
        }
        return conditionExpressionList;

    }

    /**
     * Builds an expression from the given nodes.
     * 
     * @param nodes nodes to parse
     * @param formula formula info
     * @return Expression
     * @throws {@link KDBizException}
     */
    public Expression getExpression(List<OriginalNode> nodes, FormulaInfo formula)
        throws KDBizException {

        // Classifies each node by testing in a fixed order: function, salary item, business item,
        // BS item, SD item, string, operator, integer, number, boolean. Anything else is an
        // undefined keyword. Integer is tested before number, so digit-only text becomes an
        // IntExpression rather than a NumExpression. Operands and operators are collected flat in
        // source order.
        List<Expression> expressionList = new ArrayList<Expression>();
        int i = 0;
        int len = nodes.size();
        // type of the previous node, used to reject two operands in a row
        String previousType = null;
        String errorMsg = null;
        Map<String, Object> tempResultMap = null;
        while (i < len) {

            OriginalNode node = nodes.get(i);
            // A function consumes its whole parenthesised argument list. getFunctionExpression
            // returns the index of the closing parenthesis, and the loop resumes just after it.
            if (FormulaUtils.isFunction(node.getNodeText())) {
                // The function is looked up by its stripped name in the formula's function map,
                // and that map entry becomes the FunExpression's info.
                tempResultMap = formula.getFcMap()
                    .get(FormulaUtils.subStringNodetext(node.getNodeText()));
                if (null == tempResultMap) {
                    errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u6838\u7b97\u51fd\u6570[{2}]\u4e0d\u5b58\u5728",
                        "FormulaParseHelper_31", "swc-hsas-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg,
                        node.getLineIndex() + 1, node.getStartColumnIndex() + 1,
                        FormulaUtils.subStringNodetext(node.getNodeText())));
                }
                // A whole function call counts as one operand when checking for adjacent operands.
                previousType = checkIsSameExpressType(previousType, "otherType", node);

                // The function's unique code is recorded before its parameters are parsed. In
                // getParamExp, a nested function's code is recorded after.
                formula.addFcUniqueCode((String)tempResultMap.get("uniquecode"));
                FunExpression expression = new FunExpression(node);
                expression.setFuncInfoMap(tempResultMap);
                int tmpEndIndex = getFunctionExpression(expression, nodes, i, formula);
                expressionList.add(expression);
                i = tmpEndIndex + 1;
                continue;
            }
            if (FormulaUtils.isSalaryItem(node.getNodeText())) {
                // false means that salary items here are recorded with addSlUniqueCode, not with
                // the list kept for function parameters.
                checkItemAndAddItemExpression(node, "SL", formula, expressionList, false);
                previousType = checkIsSameExpressType(previousType, "otherType", node);

                i++;
                continue;

            }
            if (FormulaUtils.isBusinessItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "BC", formula, expressionList, false);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                i++;
                continue;
            }

            if (FormulaUtils.isBSItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "BS", formula, expressionList, false);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                i++;
                continue;
            }

            if (FormulaUtils.isSDItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "SD", formula, expressionList, false);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                i++;
                continue;
            }

            if (isString(node.getNodeText())) {
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                expressionList.add(new StrExpression(node));
                i++;
                continue;
            }
            // Operators set the type to operatorType, which checkIsSameExpressType never rejects
            // twice in a row. Only operand-after-operand is refused at this level.
            if (FormulaUtils.isOperation(node.getNodeText())) {
                previousType =
                    checkIsSameExpressType(previousType, "operatorType", node);
                expressionList.add(new OperatorExpression(node));
                i++;
                continue;
            }
            if (isInteger(node.getNodeText())) {
                // Range check that also looks back for a minus sign written just before the
                // number.
                checkIntegerValue(i, nodes, node);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                expressionList.add(new IntExpression(node));
                i++;
                continue;
            }
            if (FormulaUtils.isNumber(node.getNodeText())) {
                previousType = checkIsSameExpressType(previousType, "otherType", node);

                expressionList.add(new NumExpression(node));
                i++;
                continue;
            }
            if (isBoolean(node.getNodeText())) {
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                expressionList.add(new BooleanExpression(node));
                i++;
                continue;
            }
            // No classifier matched, so the node text is reported as an undefined keyword at its
            // position.
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5b58\u5728\u672a\u5b9a\u4e49\u7684\u5173\u952e\u5b57[{2}]", "FormulaParseHelper_0",
                "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, node.getNodeText()));
        }
        Expression expression = null;
        // A lone operand or call is returned unwrapped. Two or more nodes are wrapped in a
        // CalExpression for ExpressionParseHelper to compile.
        if (expressionList.size() == 1) {
            expression = expressionList.get(0);
        } else {
            CalExpression calExp = new CalExpression();
            calExp.setParameter(expressionList);
            expression = calExp;
        }
        return expression;
    }

    /**
     * Shared by top-level and parameter parsing. The item must exist in the map for its type, and
     * a salary item must not be the formula's own item. Only after both checks pass is the
     * ItemExpression added and its unique code recorded, so a rejected item leaves no trace in the
     * FormulaInfo.
     */
    private void checkItemAndAddItemExpression(OriginalNode node, String itemType,
        FormulaInfo formula, List<Expression> expressionList, boolean isFuncParam)
        throws KDBizException {
        // The stripped text is the key for the item maps and the name compared with the formula's
        // salary item.
        String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
        Map<String, Object> tempResultMap = getResultMapByItemType(itemType, formula, nodeText);
        if (null == tempResultMap) {
            throw new KDBizException(MessageFormat.format(getItemIsNotExistMsg(itemType),
                node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
        }
        // a formula must not reference its own salary item
        if ("SL".equals(itemType) && SWCStringUtils.equals(nodeText, formula.getSalaryItem().getName())) {
            String errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u85aa\u916c\u9879\u76ee[{2}]\u7ef4\u62a4\u9519\u8bef\uff0c\u4e0d\u80fd\u4f7f\u7528\u516c\u5f0f\u57fa\u672c\u4fe1\u606f\u4e2d\u7684\u85aa\u916c\u9879\u76ee",
                    "FormulaParseHelper_27", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                    node.getStartColumnIndex() + 1, nodeText));
        }

        ItemExpression itemExpression = new ItemExpression(node);
        itemExpression.setItemInfoMap(tempResultMap);
        itemExpression.setItemType(itemType);
        expressionList.add(itemExpression);
        addUniqueCodeByItemType(tempResultMap, itemType, formula, isFuncParam);
    }

    /**
     * Picks the not-found message matching the item type. Any other type gives null; the callers
     * here pass only SD, SL, BC or BS.
     */
    private String getItemIsNotExistMsg(String itemType) {
        String errorMsg = null;
        switch (itemType) {
            case "SD":
                errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u85aa\u916c\u6807\u51c6\u9879\u76ee[{2}]\u4e0d\u5b58\u5728", "FormulaParseHelper_35",
                    "swc-hsas-business", new Object[0]);
                break;
            case "SL":
                errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u85aa\u916c\u9879\u76ee[{2}]\u4e0d\u5b58\u5728", "FormulaParseHelper_32",
                    "swc-hsas-business", new Object[0]);
                break;
            case "BC":
                errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u85aa\u916c\u57fa\u7840\u6570\u636e[{2}]\u4e0d\u5b58\u5728", "FormulaParseHelper_33",
                    "swc-hsas-business", new Object[0]);
                break;
            case "BS":
                errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u4e1a\u52a1\u9879\u76ee[{2}]\u4e0d\u5b58\u5728", "FormulaParseHelper_34",
                    "swc-hsas-business", new Object[0]);
                break;
            default:
                break;
        }
        return errorMsg;
    }

    /**
     * Each item type has its own unique-code collection. Salary items are further split by whether
     * they appeared inside a function parameter or at the top level.
     */
    private void addUniqueCodeByItemType(Map<String, Object> resultMap, String itemType,
        FormulaInfo formula, boolean isFuncParam) {
        switch (itemType) {
            case "SD":
                formula.addSdUniqueCode((String)resultMap.get("uniquecode"));
                break;
            case "BC":
                formula.addBcUniqueCode((String)resultMap.get("uniquecode"));
                break;
            case "BS":
                formula.addBsUniqueCode((String)resultMap.get("uniquecode"));
                break;
            case "SL":
                if (isFuncParam) {
                    formula.addSlForFuncUniqueCode((String)resultMap.get("uniquecode"));
                } else {
                    formula.addSlUniqueCode((String)resultMap.get("uniquecode"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the type code to the matching item map on the FormulaInfo and returns the entry for the
     * stripped node text. null means the item does not exist, or the type is unknown.
     */
    private Map<String, Object> getResultMapByItemType(String itemType, FormulaInfo formula,
        String nodeText) {
        Map<String, Object> resultMap = null;
        switch (itemType) {
            case "SD":
                resultMap = formula.getSdItemMap().get(nodeText);
                break;
            case "SL":
                resultMap = formula.getSlItemMap().get(nodeText);
                break;
            case "BC":
                resultMap = formula.getBcItemMap().get(nodeText);
                break;
            case "BS":
                resultMap = formula.getBsItemMap().get(nodeText);
                break;
            default:
                break;
        }
        return resultMap;
    }

    /**
     * Builds the signed value before the range check. A preceding - is treated as a sign only at
     * the start (index 1), or when the node before it is a comparison operator or (. Examples:
     * nodes ( - 5 give -5, and nodes a - 5 give 5, because there the minus is subtraction. The
     * range check is done by FormulaUtils against the Integer limits named in the messages.
     */
    private void checkIntegerValue(int index, List<OriginalNode> nodeList, OriginalNode node)
        throws KDBizException {
        String errorMsg = null;
        String value = node.getNodeText();
        // Index 1 with a minus at index 0 means the segment starts with a negative number. After
        // transferExp strips the result key and =, a result written as minus 5 reaches this case.
        if (index == 1 && nodeList.get(index - 1).getNodeText().equals("-")) {
            value = "-" + value;
        } else if (index > 1 && nodeList.get(index - 1).getNodeText().equals("-")) {
            OriginalNode tempNode = nodeList.get(index - 2);
            // the "-" is a sign only when it follows a comparison operator or "("
            if (isSpecialOperator(tempNode)) {
                value = "-" + value;
            }
        }

        // Errors report the raw node text, without any sign taken from the preceding minus.
        if (FormulaUtils.isGtMaxInteger(value)) {
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u6574\u6570[{2}]\u6570\u636e\u8fc7\u5927\uff0c\u6574\u6570\u6570\u636e\u4e0d\u80fd\u8d85\u51fa\u6574\u6570\u7684\u6700\u5927\u503c2147483647",
                "FormulaParseHelper_28", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, node.getNodeText()));
        }

        if (FormulaUtils.isLtMinInteger(value)) {
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u6574\u6570[-{2}]\u6570\u636e\u8fc7\u5c0f\uff0c\u6574\u6570\u6570\u636e\u4e0d\u80fd\u5c0f\u4e8e\u6574\u6570\u7684\u6700\u5c0f\u503c-2147483648",
                "FormulaParseHelper_29", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, node.getNodeText()));
        }
    }

    /**
     * Seven nodes are recognised: the six comparison operators (equal, unequal, greater, less,
     * greater-or-equal, less-or-equal) and the left parenthesis. A minus right after any of them
     * cannot be subtraction, so checkIntegerValue treats it as a sign.
     */
    private boolean isSpecialOperator(OriginalNode node) {
        if ((SWCStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias())) || (SWCStringUtils.equals(node.getNodeText(), OperatorEnum.UNEQUAL.getAlias())) || (SWCStringUtils.equals(node.getNodeText(), OperatorEnum.GT.getAlias()))
            || (SWCStringUtils.equals(node.getNodeText(), OperatorEnum.LT.getAlias())) || (SWCStringUtils.equals(node.getNodeText(), OperatorEnum.GTOREQUAL.getAlias())) || (SWCStringUtils.equals(node.getNodeText(), OperatorEnum.LTOREQUAL.getAlias())) || (SWCStringUtils.equals(node.getNodeText(), OperatorEnum.LPARENTHESES.getAlias()))) {
            return true;
        }
        return false;
    }

    /**
     * Checks that two operands do not follow each other without an operator.
     * 
     * @param previousType type of the previous node
     * @param currentType type of the current node
     * @param node current node
     */
    private String checkIsSameExpressType(String previousType, String currentType,
        OriginalNode node) throws KDBizException {
        // The first node of a segment is accepted whatever its type. After that, two operands in a
        // row are rejected, but two operators in a row pass. Example: a b fails at b, while a + -
        // b passes this check. The returned type becomes the caller's previousType.
        if (previousType == null) {
            return currentType;
        }
        if (SWCStringUtils.equals(previousType, currentType)
            && !SWCStringUtils.equals("operatorType", previousType)) {
            String errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5173\u952e\u5b57[{2}]\u7ef4\u62a4\u4e0d\u6b63\u786e\uff0c\u9879\u76ee\u3001\u51fd\u6570\u3001\u5b57\u7b26\u4e32\u3001\u6570\u5b57\u7b49\u5173\u952e\u5b57\u4e0d\u80fd\u8fde\u7eed\u51fa\u73b0\uff0c\u4e2d\u95f4\u5fc5\u987b\u6709\u8fd0\u7b97\u7b26\u53f7\u3001\u6761\u4ef6\u5173\u952e\u5b57",
                "FormulaParseHelper_14", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, node.getNodeText()));
        }
        return currentType;
    }

    /**
     * Parses the parameters of a function call.
     * 
     * @param expression
     * @param nodes
     * @param index
     * @param formula
     * @return index of the closing parenthesis
     * @throws {@link KDBizException}
     */
    private int getFunctionExpression(final FunExpression expression, final List<OriginalNode> nodes,
        int index, FormulaInfo formula) throws KDBizException {

        // index points at the function node, and the next node must be (. Inside, a parameter
        // starts either right after ( or right after a comma. getParamExp returns the index of the
        // parameter's last node, so the scan resumes on the following , or ). Example: F ( a , b )
        // at indices 0 to 5 parses a (end 2), then b (end 4), stops at ) and returns 5. Nested
        // functions recurse through getParamExp back into this method.
        OriginalNode function = nodes.get(index);
        index++;
        int endIndex = 0;
        String errorMsg = null;
        OriginalNode firstNode = nodes.get(index);
        Map<String, Object> temResultMap = null;
        // A function name not followed by ( is rejected at the position of the node after the
        // name.
        if (firstNode.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
            int i = index + 1;
            int len = nodes.size();
            while (i < len) {
                OriginalNode node = nodes.get(i);
                // ) ends the argument list. For F ( ) this happens at once, leaving zero
                // parameters for checkFuncParams to compare.
                if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                    break;
                }
                if (node.getNodeText().equals(OperatorEnum.COMMA.getAlias())) {
                    // Parsing starts after the comma. For F ( a , ), getParamExp meets )
                    // immediately and rejects the empty parameter.
                    temResultMap = this.getParamExp(nodes, i + 1, formula, function);
                    expression.addParameter((Expression)temResultMap.get(EXPRESSIONFLAG));
                    endIndex = (Integer)temResultMap.get(ENDINDEX);
                    i = endIndex + 1;
                    continue;
                } else {// only the first parameter may come without a preceding comma
                    if (i != index + 1) {
                        errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u51fd\u6570[{2}]\u5b58\u5728\u9519\u8bef\u7684\u53c2\u6570[{3}]",
                            "FormulaParseHelper_1", "swc-hsas-business", new Object[0]);
                        throw new KDBizException(MessageFormat.format(errorMsg,
                            function.getLineIndex() + 1, function.getStartColumnIndex() + 1,
                            function.getNodeText(), node.getNodeText()));
                    }
                    temResultMap = this.getParamExp(nodes, i, formula, function);
                    expression.addParameter((Expression)temResultMap.get(EXPRESSIONFLAG));
                    endIndex = (Integer)temResultMap.get(ENDINDEX);
                    i = endIndex + 1;
                    continue;
                }
            }

            // i < len means the loop stopped on a ). Running off the end of the nodes means the
            // closing parenthesis is missing.
            if (i < len) {
                OriginalNode lastNode = nodes.get(i);
                if (!lastNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                    errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u51fd\u6570[{2}]\u7f3a\u5931\u53f3\u62ec\u53f7", "FormulaParseHelper_2",
                        "swc-hsas-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg,
                        function.getLineIndex() + 1, function.getStartColumnIndex() + 1,
                        function.getNodeText()));
                }
                // The return value is the index of the closing parenthesis, so the caller
                // continues with the node after it.
                endIndex = i;
                // Arity is checked only after all parameters have been parsed.
                checkFuncParams(expression, formula);
            } else {
                errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u51fd\u6570[{2}]\u7f3a\u5931\u53f3\u62ec\u53f7", "FormulaParseHelper_2",
                    "swc-hsas-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
                    function.getStartColumnIndex() + 1, function.getNodeText()));
            }

        } else {
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u51fd\u6570[{2}]\u7f3a\u5c11\u62ec\u53f7", "FormulaParseHelper_3",
                "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1,
                firstNode.getStartColumnIndex() + 1, function.getNodeText()));
        }
        return endIndex;
    }

    /**
     * The function definition's entryentity list holds one entry per declared parameter. Only the
     * count is compared here, with the declared count reported before the supplied one. Parameter
     * types are not checked in this method.
     */
    private void checkFuncParams(FunExpression expression, FormulaInfo formula)
        throws KDBizException {
        OriginalNode funcNode = expression.getFunction();
        List<Expression> parameters = expression.getParameter();
        Map<String, Map<String, Object>> fcMap = formula.getFcMap();
        Map<String, Object> funcMap = fcMap.get(FormulaUtils.subStringNodetext(funcNode.getNodeText()));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> paramMap = (List<Map<String, Object>>)funcMap.get("entryentity");
        String errorMsg = null;
        if (parameters.size() != paramMap.size()) {
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u51fd\u6570[{2}]\u7684\u53c2\u6570\u6709{3}\u4e2a\uff0c\u7ef4\u62a4\u4e86{4}\u4e2a\uff0c\u4e0d\u6b63\u786e", "FormulaParseHelper_17",
                    "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, funcNode.getLineIndex() + 1, funcNode.getStartColumnIndex() + 1,
                    funcNode.getNodeText(), paramMap.size(), parameters.size()));
        }
    }

    /**
     * Parses one function parameter starting at the given index.
     * 
     * @param nodes
     * @param index
     * @param formula
     * @return Map<String,Object> holding the expression and its end index
     * @throws {@link KDBizException}
     */
    private Map<String, Object> getParamExp(final List<OriginalNode> nodes, int index, FormulaInfo formula,
        OriginalNode function) throws KDBizException {
        // Collects nodes from index until a ) or , at parenthesis depth zero, without consuming
        // that node. Inner parentheses are kept as OperatorExpressions, and nested function calls
        // consume their own parentheses. Example: for F ( ( a + b ) , c ), a call at index 2
        // counts ( to 1, reads a + b, counts ) to 1, then breaks at the comma (index 7) and
        // returns end index 6.
        List<Expression> subExpList = new ArrayList<>(nodes.size());
        int endIndex = 0;
        int lpress = 0;
        int rpress = 0;
        int i = index;
        // Left parentheses are kept so that an imbalance can be reported at a concrete position.
        List<OriginalNode> lParenyhesesList = new ArrayList<>(10);
        String errorMsg = null;
        Map<String, Object> tempResultMap = null;
        int len = nodes.size();
        String previousType = null;
        while (i < len) {

            OriginalNode node = nodes.get(i);
            // with balanced parentheses, ")" or "," ends the parameter
            if (lpress == rpress) {
                // This check comes before the parenthesis counting, so a ) that closes an inner
                // group is counted rather than ending the parameter.
                if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
                    || node.getNodeText().equals(OperatorEnum.COMMA.getAlias())) {
                    break;
                }
            }
            if (node.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
                lParenyhesesList.add(node);
                lpress++;
                subExpList.add(new OperatorExpression(node));
                i++;
                continue;
            }
            if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                rpress++;
                subExpList.add(new OperatorExpression(node));
                i++;
                continue;
            }
            // Same lookup as getExpression, but the unique code is added only after the nested
            // call's parameters have parsed without error.
            if (FormulaUtils.isFunction(node.getNodeText())) {
                tempResultMap = formula.getFcMap()
                    .get(FormulaUtils.subStringNodetext(node.getNodeText()));
                if (null == tempResultMap) {
                    errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u6838\u7b97\u51fd\u6570[{2}]\u4e0d\u5b58\u5728",
                        "FormulaParseHelper_31", "swc-hsas-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg,
                        node.getLineIndex() + 1, node.getStartColumnIndex() + 1,
                        FormulaUtils.subStringNodetext(node.getNodeText())));
                }
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                FunExpression expression = new FunExpression(node);
                expression.setFuncInfoMap(tempResultMap);
                int tmpEndIndex = getFunctionExpression(expression, nodes, i, formula);
                subExpList.add(expression);
                formula.addFcUniqueCode((String)tempResultMap.get("uniquecode"));
                i = tmpEndIndex + 1;
                continue;
            }
            if (FormulaUtils.isSalaryItem(node.getNodeText())) {
                // true records salary items in the function-parameter collection of the
                // FormulaInfo.
                checkItemAndAddItemExpression(node, "SL", formula, subExpList, true);
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                i++;
                continue;
            }
            if (FormulaUtils.isBusinessItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "BC", formula, subExpList, true);
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                i++;
                continue;
            }
            if (FormulaUtils.isBSItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "BS", formula, subExpList, true);
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                i++;
                continue;
            }
            if (FormulaUtils.isSDItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "SD", formula, subExpList, true);
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                i++;
                continue;
            }

            if (isString(node.getNodeText())) {
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                subExpList.add(new StrExpression(node));
                i++;
                continue;
            }
            if (FormulaUtils.isOperation(node.getNodeText())) {
                previousType =
                    checkParamsExpressionType(previousType, "operatorType", node, function);
                subExpList.add(new OperatorExpression(node));
                i++;
                continue;
            }
            if (isInteger(node.getNodeText())) {
                // Only the upper bound is checked here, and there is no look-back for a preceding
                // minus as in checkIntegerValue.
                if(FormulaUtils.isGtMaxInteger(node.getNodeText())) {
                    errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u6574\u6570[{2}]\u6570\u636e\u8fc7\u5927\uff0c\u6574\u6570\u6570\u636e\u4e0d\u80fd\u8d85\u51fa\u6574\u6570\u7684\u6700\u5927\u503c2147483647",
                            "FormulaParseHelper_28", "swc-hsas-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1, node.getNodeText()));
                }
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);

                subExpList.add(new IntExpression(node));
                i++;
                continue;
            }
            if (FormulaUtils.isNumber(node.getNodeText())) {
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);

                subExpList.add(new NumExpression(node));
                i++;
                continue;
            }
            if (isBoolean(node.getNodeText())) {
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                subExpList.add(new BooleanExpression(node));
                i++;
                continue;
            }

            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5b58\u5728\u672a\u5b9a\u4e49\u7684\u5173\u952e\u5b57[{2}]", "FormulaParseHelper_0",
                "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, node.getNodeText()));

        }

        // parentheses inside the parameter must be balanced
        if (lpress > rpress) {
            OriginalNode node = lParenyhesesList.get(0);
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\u5b58\u5728\u4e0d\u5339\u914d\u7684\u7b26\u53f7[{2}]",
                "FormulaParseHelper_30", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, node.getNodeText()));
        }
        if (lpress < rpress) {
            OriginalNode node = lParenyhesesList.get(lParenyhesesList.size() - 1);
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\u5b58\u5728\u4e0d\u5339\u914d\u7684\u7b26\u53f7[{2}]",
                "FormulaParseHelper_30", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, node.getNodeText()));
        }
        // i sits on the terminating , or ) (or at len), so the parameter's last node is one before
        // it.
        endIndex = i - 1;
        Map<String, Object> resultMap = new HashMap<String, Object>(2);
        // An empty parameter, such as the gap between two commas, is rejected at the function's
        // position. A single element is returned unwrapped, just as in getExpression.
        if (subExpList.size() == 0) {
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u51fd\u6570[{2}]\u7684\u53c2\u6570\u586b\u5199\u4e0d\u6b63\u786e", "FormulaParseHelper_11",
                "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
                function.getStartColumnIndex() + 1, function.getNodeText()));
        } else if (subExpList.size() == 1) {
            resultMap.put(EXPRESSIONFLAG, subExpList.get(0));
        } else {
            CalExpression calExp = new CalExpression();
            calExp.setParameter(subExpList);
            resultMap.put(EXPRESSIONFLAG, calExp);
        }
        resultMap.put(ENDINDEX, endIndex);
        return resultMap;
    }

    /**
     * Checks that operands or operators inside a function parameter do not follow each other.
     *
     * @param previousType
     * @param currentType
     * @param node
     * @param funcNode
     * @return
     * @throws KDBizException
     */
    private String checkParamsExpressionType(String previousType, String currentType, OriginalNode node, OriginalNode funcNode)
            throws KDBizException {
        // Stricter than checkIsSameExpressType: inside a parameter, two operators in a row are
        // also rejected, with a separate message. Parentheses do not update previousType, so a ( b
        // still fails as two adjacent operands. Errors point at the function node and name the
        // offending node.
        if (SWCStringUtils.isEmpty(previousType)) {
            return currentType;
        }

        if (SWCStringUtils.equals(previousType, currentType)) {
            String errorMsg = null;
            if (SWCStringUtils.equals(currentType, "otherType")) {
                errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u51fd\u6570[{2}]\u7684\u53c2\u6570[{3}]\u7ef4\u62a4\u4e0d\u6b63\u786e\uff0c\u9879\u76ee\u3001\u51fd\u6570\u3001\u5b57\u7b26\u4e32\u3001\u6570\u5b57\u7b49\u5173\u952e\u5b57\u4e0d\u80fd\u8fde\u7eed\u51fa\u73b0",
                        "FormulaParseHelper_23", "swc-hsas-business", new Object[0]);
            } else {
                errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u51fd\u6570[{2}]\u7684\u8fd0\u7b97\u7b26\u53f7[{3}]\u7ef4\u62a4\u4e0d\u6b63\u786e\uff0c\u8fd0\u7b97\u7b26\u53f7\u5173\u952e\u5b57\u4e0d\u80fd\u8fde\u7eed\u51fa\u73b0",
                        "FormulaParseHelper_24", "swc-hsas-business", new Object[0]);
            }
            throw new KDBizException(MessageFormat.format(errorMsg, funcNode.getLineIndex() + 1,
                    funcNode.getStartColumnIndex() + 1, funcNode.getNodeText(), node.getNodeText()));
        }
        return currentType;
    }

    /**
     * Parses the formula.
     * 
     * @param formula
     * @return FormulaInfo
     * @throws Exception
     */
    public FormulaInfo parse(FormulaInfo formula) throws Exception {

        // The order matters: the nodes must be stored on the formula before
        // getConditionExpressionList reads them, and the keyword order is validated before any
        // segment is compiled. An empty split raises a plain Exception, not a KDBizException.
        FormulaSplitHelper splitHelper = new FormulaSplitHelper();
        List<OriginalNode> nodes = splitHelper.getOriginalNodes(formula.getOriginalCode());
        if (nodes == null || nodes.size() == 0) {
            throw new Exception(
                    ResManager.loadKDString("\u6ca1\u6709\u914d\u7f6e\u6709\u6548\u7684\u516c\u5f0f\u5185\u5bb9", "FormulaParseHelper_26", "swc-hsas-business", new Object[0]));
        }
        formula.setOriginalNodes(nodes);
        List<ConditionExpression> conditionExpList = this.getConditionExpressionList(formula);
        checkCondition(conditionExpList, formula);
        this.parseAndBuildExecuteExp(formula, conditionExpList);
        return formula;
    }

    /**
     * Compiles the condition expressions and builds the executable code.
     * 
     * @param formula
     * @param conditionExpList
     * @return void
     * @throws {@link KDBizException}
     */
    public void parseAndBuildExecuteExp(FormulaInfo formula, List<ConditionExpression> conditionExpList)
        throws KDBizException {
        // Emits code that declares a variable typed after the salary item and loops over the
        // item's sections. For each section, the segments become an assignment or an if / else if
        // / else chain, followed by addResultValue, and after the loop sumItemResultValue.
        // Example: IF c THEN r1 ELSE r2 yields if(c){ X=r1; }else{ X=r2; } inside the loop, with X
        // the variable name.
        SalaryItem item = formula.getSalaryItem();

        String typeStr = getDefineType(item);
        StringBuilder resultCode = new StringBuilder();
        String itemUniqueCode = item.getUniquecode();

        // the result variable name must be a valid identifier
        String resultItemName = itemUniqueCode.replace('.', '_').replace('-', '_');
        // For prorate item formulas, the formula id replaces the item code in the section lookup
        // and in the result calls, but not in the variable name.
        if (formula.isProrateItemFormula()) {
            itemUniqueCode = formula.getId();
        }
        resultCode.append(String.format(typeStr, resultItemName)).append(NEWLINE);

        resultCode.append(String.format("List itemSectionList =  getItemSectionList(\"%s\");",itemUniqueCode)).append(NEWLINE);
        resultCode.append("String sectionKey = null;").append(NEWLINE);
        resultCode.append("for(int i=0;i<itemSectionList.size();i++) {").append(NEWLINE);
        resultCode.append("sectionKey = (String)itemSectionList.get(i);").append(NEWLINE);
        resultCode.append("setCurrentSectionKey(sectionKey);").append(NEWLINE);
        String errorMsg = null;
        for (ConditionExpression conditionExpression : conditionExpList) {
            OriginalNode conditionNode = conditionExpression.getCondition();
            // transferExp validates the segment and strips a leading result key and = before the
            // nodes are turned into an Expression.
            Expression expression = transferExp(conditionExpression, formula);
            ExpressionParseHelper calExpHelper = new ExpressionParseHelper(formula, expression, conditionNode);
            ResultExpression resultExp = calExpHelper.compile();

            ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
            if (conditionEnum == null || conditionEnum == ConditionEnum.ELSE
                || conditionEnum == ConditionEnum.THEN) {
                // A null compile result for a result segment is reported as an operator directly
                // after the result key. The message is built from the expression cast to
                // OperatorExpression.
                if (resultExp == null) {
                    OperatorExpression opExp = (OperatorExpression)expression;
                    errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u7ed3\u679c\u8868\u8fbe\u8bed\u53e5\u4e2d[{2} = {3}]\u7ef4\u62a4\u4e0d\u6b63\u786e,\"{4} =\"\u540e\u9762\u4e0d\u80fd\u662f\u8fd0\u7b97\u7b26",
                        "FormulaParseHelper_4", "swc-hsas-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg,
                        opExp.getOperation().getLineIndex() + 1,
                        opExp.getOperation().getStartColumnIndex() + 1,
                        FormulaKeyEnum.RESULT.getAlias(), opExp.getOperation().getNodeText(),
                        FormulaKeyEnum.RESULT.getAlias()));
                }

                // The only implicit conversion allowed: an integer result for a decimal item is
                // wrapped through String into a BigDecimal. Any other mismatch is an error, worded
                // with or without the keyword position.
                if (item.getType() == DataTypeEnum.NUMBERIC
                        && resultExp.getDataType() == DataTypeEnum.INTEGER) {
                    // an integer result is converted for a decimal item
                    resultExp.setCode(String.format("new BigDecimal(String.valueOf(%s))", resultExp.getCode()));
                } else if (item.getType() != resultExp.getDataType()) {
                    if (conditionNode != null) {
                        errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5173\u952e\u5b57[{2}]\u540e\u7684\u7ed3\u679c\u8868\u8fbe\u8bed\u53e5\u8fd4\u56de\u503c\u7684\u6570\u636e\u7c7b\u578b\u4e0e\u85aa\u916c\u9879\u76ee[{3}]\u7684\u6570\u636e\u7c7b\u578b\u4e0d\u5339\u914d\uff0c\u85aa\u916c\u9879\u76ee\u7684\u6570\u636e\u7c7b\u578b\u4e3a{4}\uff0c\u800c\u7ed3\u679c\u8868\u8fbe\u8bed\u53e5\u8fd4\u56de\u503c\u7684\u6570\u636e\u7c7b\u578b\u4e3a{5}",
                            "FormulaParseHelper_5", "swc-hsas-business", new Object[0]);

                        throw new KDBizException(MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                            conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText(), item.getName(),
                            FormulaParseUtils.getDataTypeDesc(item.getType()),
                            FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
                    } else {
                        errorMsg = ResManager.loadKDString("\u7ed3\u679c\u8868\u8fbe\u5f0f\u8fd4\u56de\u503c\u7684\u6570\u636e\u7c7b\u578b\u4e0e\u85aa\u916c\u9879\u76ee[{0}]\u7684\u6570\u636e\u7c7b\u578b\u4e0d\u5339\u914d\uff0c\u85aa\u916c\u9879\u76ee\u7684\u6570\u636e\u7c7b\u578b\u4e3a{1}\uff0c\u800c\u7ed3\u679c\u8868\u8fbe\u5f0f\u8fd4\u56de\u503c\u7684\u6570\u636e\u7c7b\u578b\u4e3a{2}",
                            "FormulaParseHelper_6", "swc-hsas-business", new Object[0]);
                        throw new KDBizException(MessageFormat.format(errorMsg, item.getName(),
                            FormulaParseUtils.getDataTypeDesc(item.getType()),
                            FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
                    }
                }
            } else {
                // a condition must evaluate to a boolean
                if (resultExp.getDataType() != DataTypeEnum.BOOLEAN) {

                    errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5173\u952e\u5b57[{2}]\u540e\u7684\u5224\u65ad\u8bed\u53e5\u8fd4\u56de\u503c\u7684\u6570\u636e\u7c7b\u578b\u4e0d\u6b63\u786e\uff0c\u5224\u65ad\u8bed\u53e5\u8fd4\u56de\u503c\u7684\u6570\u636e\u7c7b\u578b\u4e3a{3}\uff0c\u800c[{4}]\u540e\u7684\u8868\u8fbe\u5f0f\u8fd4\u56de\u503c\u7684\u6570\u636e\u7c7b\u578b\u5fc5\u987b\u662f\u903b\u8f91\u7c7b\u578b",
                        "FormulaParseHelper_10", "swc-hsas-business", new Object[0]);

                    throw new KDBizException(MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                        conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText(),
                        FormulaParseUtils.getDataTypeDesc(resultExp.getDataType()), conditionNode.getNodeText()));
                }
            }

            if (conditionEnum == null) {
                // A segment with no keyword is the whole formula: one plain assignment, indented
                // with a tab character.
                resultCode.append(String.format("	%s=%s;",resultItemName, resultExp.getCode()));
            } else if (conditionEnum == ConditionEnum.IF) {
                resultCode.append(String.format("    if(%s)",resultExp.getCode()));
                // Tags the keyword node with its kind, so it can be registered as a CONDITION key
                // below.
                conditionNode.setUniqueKey(ConditionEnum.IF.getName());
            } else if (conditionEnum == ConditionEnum.ELSEIF) {
                resultCode.append(String.format("else if(%s)",resultExp.getCode()));
                conditionNode.setUniqueKey(ConditionEnum.ELSEIF.getName());
            } else if (conditionEnum == ConditionEnum.ELSE) {
                resultCode.append(String.format("else{" 
                        + NEWLINE
                        +"	%s=%s;" 
                        + NEWLINE
                        +"    }",resultItemName, resultExp.getCode()));
                conditionNode.setUniqueKey(ConditionEnum.ELSE.getName());
            } else if (conditionEnum == ConditionEnum.THEN) {
                // THEN supplies the braces and the assignment that close the preceding if or else
                // if header.
                resultCode.append(String.format("{" 
                        + NEWLINE
                        +"	%s=%s;" 
                        + NEWLINE
                        +"    }",resultItemName, resultExp.getCode()));
                conditionNode.setUniqueKey(ConditionEnum.THEN.getName());
            }
            if (conditionNode != null) {
                conditionNode.setKeyType(ExpressionNodeTypeEnum.CONDITION);
                formula.addOriginalKey(conditionNode);
            }

        }
        // Closes the last statement line, stores the section's value, and closes the for loop. The
        // summing call runs once, after all sections.
        resultCode.append(NEWLINE);
        resultCode.append(String.format("    addResultValue(\"%s\",%s,sectionKey);" + NEWLINE,itemUniqueCode, resultItemName));
        resultCode.append("}" + NEWLINE);
        resultCode.append(String.format(" sumItemResultValue(\"%s\");",itemUniqueCode));

        formula.setExecuteCode(resultCode.toString());

    }

    /**
     * Returns a declaration template whose %s is the variable name, initialised to null. Any type
     * other than numeric, integer, boolean or date falls back to String.
     */
    private String getDefineType(SalaryItem item) {
        String typeStr;
        if (item.getType() == DataTypeEnum.NUMBERIC) {
            typeStr = "    BigDecimal %s=null;";
        } else if (item.getType() == DataTypeEnum.INTEGER) {
            typeStr = "    Integer %s=null;";
        } else if (item.getType() == DataTypeEnum.BOOLEAN) {
            typeStr = "    Boolean %s=null;";
        } else if (item.getType() == DataTypeEnum.DATE) {
            typeStr = "    Date %s=null;";
        } else {
            typeStr = "    String %s=null;";
        }
        return typeStr;
    }

    /**
     * Checks the order and pairing of the condition keywords.
     * 
     * @param conditionExps
     * @param formula
     * @return void
     * @throws {@link KDBizException}
     */
    private void checkCondition(List<ConditionExpression> conditionExps, FormulaInfo formula)
        throws KDBizException {
        // A single segment is valid only when it has no keyword. A lone keyword segment always
        // fails: a keyword other than IF cannot start the formula, and IF alone is unmatched. With
        // several segments, the first must be IF, the last must be THEN or ELSE, and ELSE may
        // appear only last. Only the first segment can have a null condition, by the way
        // getConditionExpressionList builds segments.
        String errorMsg = null;
        if (conditionExps.size() == 1) {
            ConditionExpression conditionExpression = conditionExps.get(0);
            OriginalNode condition = conditionExpression.getCondition();
            if (condition == null) {
                return;
            }

            if (!SWCStringUtils.equals(FormulaKeyEnum.IF.getAlias(), condition.getNodeText())) {

                errorMsg =
                    ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5224\u65ad\u8bed\u53e5\u4e0d\u80fd\u4ee5[{2}]\u5f00\u59cb", "FormulaParseHelper_8",
                        "swc-hsas-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                    condition.getStartColumnIndex() + 1, condition.getNodeText()));
            }
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5b58\u5728\u591a\u4f59\u7684[{2}]\u6ca1\u6709\u5339\u914d", "FormulaParseHelper_18",
                "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                condition.getStartColumnIndex() + 1, condition.getNodeText()));
        }
        OriginalNode previousNode = null;
        OriginalNode previousCondition = null;
        int len = conditionExps.size();
        ConditionExpression conditionExp = null;
        for (int i = 0; i < len; i++) {
            conditionExp = conditionExps.get(i);
            OriginalNode condition = conditionExp.getCondition();
            if (i == 0) {
                if (condition == null) {
                    errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5224\u65ad\u8bed\u53e5\u5fc5\u987b\u4ee5[{2}]\u5f00\u59cb", "FormulaParseHelper_7",
                        "swc-hsas-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, 1, 1, FormulaKeyEnum.IF.getAlias()));
                }
                if (!SWCStringUtils.equals(FormulaKeyEnum.IF.getAlias(), condition.getNodeText())) {
                    errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5224\u65ad\u8bed\u53e5\u4e0d\u80fd\u4ee5{2}\u5f00\u59cb", "FormulaParseHelper_8",
                        "swc-hsas-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                        condition.getStartColumnIndex() + 1, condition.getNodeText()));
                }
            } else if (i == len - 1) {
                if (!SWCStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.THEN.getAlias()) && !SWCStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ELSE.getAlias())) {
                    errorMsg =
                            ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5224\u65ad\u8bed\u53e5\u4e0d\u80fd\u4ee5[{2}]\u7ed3\u675f", "FormulaParseHelper_16",
                                    "swc-hsas-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                            condition.getStartColumnIndex() + 1, condition.getNodeText()));
                }

            }
            if (SWCStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ELSE.getAlias()) && i < len - 1) {
                errorMsg =
                        ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c[{2}]\u5728\u6761\u4ef6\u8bbe\u7f6e\u4e2d\u5fc5\u987b\u6700\u540e\u51fa\u73b0", "FormulaParseHelper_19",
                                "swc-hsas-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                        condition.getStartColumnIndex() + 1, condition.getNodeText()));
            }
            // Both helpers carry state across iterations: the previous keyword node, and the last
            // IF or ELSEIF seen.
            previousNode = checkConditionIsMatch(previousNode, condition);

            previousCondition = checkIfConditionIsMore(previousCondition, condition);
        }
    }

    /**
     * Only IF and ELSEIF update the tracked condition; THEN and ELSE return it unchanged.
     * previousCondition never returns to null, so any IF after the first IF or ELSEIF fails, which
     * limits a formula to one IF chain. Example: IF c THEN r ELSEIF d THEN s is accepted, but a
     * second IF anywhere later is rejected.
     */
    private OriginalNode checkIfConditionIsMore(OriginalNode previousCondition,
        OriginalNode condition) throws KDBizException {
        if (!SWCStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.IF.getAlias())
            && !SWCStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ELSEIF.getAlias())) {
            return previousCondition;
        }
        if (previousCondition == null) {
            return condition;
        }
        String errorMsg = null;
        if (SWCStringUtils.equals(previousCondition.getNodeText(), FormulaKeyEnum.IF.getAlias()) && SWCStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.IF.getAlias())) {
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c[{2}]\u4e0d\u80fd\u51fa\u73b0\u5728[{3}]\u540e\u9762", "FormulaParseHelper_22",
                "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.IF.getAlias()));
        } else if (SWCStringUtils.equals(previousCondition.getNodeText(), FormulaKeyEnum.ELSEIF.getAlias()) &&
                SWCStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.IF.getAlias())) {
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c[{2}]\u4e0d\u80fd\u51fa\u73b0\u5728[{3}]\u540e\u9762", "FormulaParseHelper_22",
                    "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                    condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.IF.getAlias()));
        }
        return condition;
    }

    /**
     * Checks each keyword against the one just before it. The same keyword twice in a row fails,
     * and IF or ELSEIF must be followed by THEN, with the error placed on the unmatched IF or
     * ELSEIF. Example: IF c ELSE r fails at IF, and IF c THEN r THEN s fails at the second THEN.
     */
    private OriginalNode checkConditionIsMatch(OriginalNode previousNode, OriginalNode condition)
        throws KDBizException {
        if (previousNode == null) {
            return condition;
        }
        String errorMsg = null;
        if (SWCStringUtils.equals(condition.getNodeText(), previousNode.getNodeText())) {
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5b58\u5728\u591a\u4f59\u7684[{2}]\u6ca1\u6709\u5339\u914d", "FormulaParseHelper_18",
                "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                condition.getStartColumnIndex() + 1, condition.getNodeText()));

        }
        if (SWCStringUtils.equals(previousNode.getNodeText(), FormulaKeyEnum.IF.getAlias())
            && !SWCStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.THEN.getAlias())) {
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5b58\u5728\u591a\u4f59\u7684[{2}]\u6ca1\u6709\u5339\u914d", "FormulaParseHelper_18",
                "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, previousNode.getLineIndex() + 1,
                previousNode.getStartColumnIndex() + 1, previousNode.getNodeText()));
        } else if (SWCStringUtils.equals(previousNode.getNodeText(), FormulaKeyEnum.ELSEIF.getAlias()) &&
                !SWCStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.THEN.getAlias())) {
            errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5b58\u5728\u591a\u4f59\u7684[{2}]\u6ca1\u6709\u5339\u914d", "FormulaParseHelper_18",
                    "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, previousNode.getLineIndex() + 1,
                    previousNode.getStartColumnIndex() + 1, previousNode.getNodeText()));
        }
        return condition;
    }

    /**
     * Validates the segment's node count. A keyword with no nodes fails, and one or two nodes are
     * reported as incomplete, so a condition that is a single node such as true is rejected too. A
     * result segment (no keyword, ELSE or THEN) with more nodes must start with the result key and
     * =. Those two nodes are removed, the segment's nodes are replaced, and the result key is
     * registered as an OPER key. IF and ELSEIF nodes are passed whole to getExpression.
     */
    private Expression transferExp(ConditionExpression conditionExpression, FormulaInfo formula)
        throws KDBizException {
        OriginalNode conditionNode = conditionExpression.getCondition();
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        List<OriginalNode> expressionList = conditionExpression.getExpressions();

        String msg = null;
        if (conditionEnum != null && expressionList.size() == 0) {
            msg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u6761\u4ef6\u8bed\u53e5[{2}]\u540e\u9762\u6ca1\u6709\u8868\u8fbe\u5f0f", "FormulaParseHelper_21",
                    "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(msg, conditionNode.getLineIndex() + 1,
                    conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
        } else if (expressionList.size() == 1) {
            OriginalNode node = expressionList.get(0);
            msg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u8868\u8fbe\u5f0f[{2}]\u4e0d\u5b8c\u6574", "FormulaParseHelper_13",
                "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, node.getNodeText()));
        } else if (expressionList.size() == 2) {
            OriginalNode node1 = expressionList.get(0);
            OriginalNode node2 = expressionList.get(1);
            msg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u8868\u8fbe\u5f0f[{2} {3}]\u4e0d\u5b8c\u6574", "FormulaParseHelper_12",
                "swc-hsas-business", new Object[0]);
            throw new KDBizException(
                MessageFormat.format(msg, node1.getLineIndex() + 1, node1.getStartColumnIndex() + 1,
                    node1.getNodeText(), node2.getNodeText()));
        } else if (expressionList.size() > 2
            && (conditionEnum == null || conditionEnum == ConditionEnum.ELSE || conditionEnum == ConditionEnum.THEN)) {
            OriginalNode node1 = expressionList.get(0);
            OriginalNode node2 = expressionList.get(1);

            // a result statement must start with the result key followed by "="
            if (!isResultKey(node1.getNodeText())) {
                msg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u7ed3\u679c\u8868\u8fbe\u8bed\u53e5[{2} {3}]\u4e0d\u6b63\u786e\uff0c\u8bf7\u4fee\u6539\u4e3a[{4} =]",
                    "FormulaParseHelper_20", "swc-hsas-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(msg, node1.getLineIndex() + 1,
                    node1.getStartColumnIndex() + 1, node1.getNodeText(), node2.getNodeText(),
                    FormulaKeyEnum.RESULT.getAlias()));
            }
            if (!OperatorEnum.EQUAL.getAlias().equals(node2.getNodeText())) {
                msg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u7ed3\u679c\u8868\u8fbe\u8bed\u53e5[{2} {3}]\u4e0d\u6b63\u786e\uff0c\u8bf7\u4fee\u6539\u4e3a[{4} =]",
                        "FormulaParseHelper_20", "swc-hsas-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(msg, node2.getLineIndex() + 1,
                        node2.getStartColumnIndex() + 1, node1.getNodeText(), node2.getNodeText(),
                        FormulaKeyEnum.RESULT.getAlias()));
            }

            // Example: result-key = a + b becomes a + b, which getExpression then parses.
            expressionList = this.getNewExpressionList(expressionList);

            conditionExpression.setExpressionNodes(expressionList);
            node1.setKeyType(ExpressionNodeTypeEnum.OPER);
            node1.setUniqueKey(OperatorEnum.RESULT.getName());
            formula.addOriginalKey(node1);
        }
        return getExpression(expressionList, formula);
    }

    // drops the leading result key and "=" nodes
    private List<OriginalNode> getNewExpressionList(List<OriginalNode> expressionList) {
        // Returns a new list without the first two nodes; the input list is not modified. The
        // counter only advances while skipping, so it stops at 2.
        List<OriginalNode> newExpressionList = new ArrayList<OriginalNode>(expressionList.size());
        int i = 0;
        for (OriginalNode node : expressionList) {
            if (i != 0 && i != 1) {
                newExpressionList.add(node);
            } else {
                i++;
            }
        }
        return newExpressionList;
    }

    /**
     * Exact match against the result key alias, case included.
     */
    private boolean isResultKey(String nodeText) {
        return FormulaKeyEnum.RESULT.getAlias().equals(nodeText);
    }

}
