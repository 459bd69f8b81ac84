package kd.swc.hsas.business.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;
import kd.swc.hsbp.business.formula.entity.OriginalNode;
import kd.swc.hsbp.business.formula.entity.expression.ConditionExpression;
import kd.swc.hsbp.business.formula.enums.ConditionEnum;
import kd.swc.hsbp.business.formula.enums.FormulaKeyEnum;
import kd.swc.hsbp.business.formula.utils.FormulaUtils;

/**
 * @Description 薪酬项目计算口径格式化
 */
public class FormulaFormatService {

	/**
	 * 格式化原发薪酬计算口径
	 * @param formula
	 * @return
	 * @throws Exception
	 */
	public String formatFormulaExp(DynamicObject formula) throws Exception {

		FormulaInfo formulaInfo = getFormulaInfo(formula);
		String formulaText = formulaInfo.getOriginalCode();
		// Both \n and \r\n endings are split, and each line is trimmed before scanning, so
		// indentation is lost in the output.
		String[] lines = formulaText.split("\\r?\\n");
		StringBuilder formatSb = new StringBuilder();
		// true代表注释状态，false反之
		boolean isCommentStatement = false;
		// 计数标识
		Integer count = 0;

		for (int i = 0; i < lines.length; i++) {
			// Input lines are rejoined with a newline, and no newline is placed before the first
			// output.
			if (formatSb.length() > 0) {
				formatSb.append('\n');
			}
			for (int j = 0; j < lines[i].trim().length(); j++) {

				// 获取计算口径中的长度为 1 的字符串
				String tmpStr = lines[i].trim().substring(j, j + 1);

                // A character found in no keyword alias, comment marker or quote is copied as is.
                // Any other character goes through the checks below, even when it is only part of
                // an alias.
                if (!StringUtils.contains(FormulaKeyEnum.AND.getAlias(),
					tmpStr)
					&& !StringUtils.contains(FormulaKeyEnum.ELSEIF.getAlias(), tmpStr)
					&& !StringUtils.contains(FormulaKeyEnum.ELSE.getAlias(), tmpStr)
					&& !StringUtils.contains(FormulaKeyEnum.IF.getAlias(), tmpStr)
					&& !StringUtils.contains(FormulaKeyEnum.THEN.getAlias(), tmpStr)
					&& !StringUtils.contains("/*", tmpStr)
					&& !StringUtils.contains("*/", tmpStr)
					&& !StringUtils.contains("//", tmpStr)
					&& !StringUtils.contains("\"", tmpStr)) {
					// 普通字符直接保存
					formatSb.append(tmpStr);
				} else {

					if (StringUtils.equals("\"", tmpStr)) {
						count++;
					}
					// count tracks quotes and carries across lines. After the first quote it is 1,
					// so special characters are copied literally until the second quote. For
					// a"x"b, the opening quote sets 1, x passes through, and the closing quote
					// makes 2, which is then reset to 0.
					if (count > 0 && count <= 2) {
						// 当识别到"时，直接保存，跳过其它字段除了"在内
						formatSb.append(tmpStr);
						if (count == 2) {
							// 第二个"，计数清零
							count = 0;
						}
					} else {
						// 获取两个字符
						String temp = "";
						// At the last character only that one character is compared, so a
						// two-character alias matches only when both characters fit on the line.
						if (j < lines[i].trim().length() - 1) {
							temp = lines[i].trim().substring(j, j + 2);
						} else {
							temp = tmpStr;
						}
						if (StringUtils.equals(FormulaKeyEnum.AND.getAlias(), temp)
								|| StringUtils.equals(FormulaKeyEnum.ELSEIF.getAlias(),
										temp)
								|| StringUtils.equals(FormulaKeyEnum.ELSE.getAlias(),
										temp)
								|| StringUtils.equals(FormulaKeyEnum.IF.getAlias(),
										temp)
								|| StringUtils.equals(FormulaKeyEnum.THEN.getAlias(),
										temp)) {
							// 换行符
							if (formatSb.length() > 0 && j > 0 && !isCommentStatement) {
								formatSb.append('\n');
							}
							formatSb.append(temp);
							// 跳过并存入下一个字符
							j++;
						} else {
							// 识别到/*或*/时，标记不换行
							if (StringUtils.equals("/*", temp)) {
								isCommentStatement = true;
								formatSb.append(temp);
								// 跳过下一个字符串
								j++;
							} else if (StringUtils.equals("*/", temp)) {
								isCommentStatement = false;
								formatSb.append(temp);
								// 跳过下一个字符串
								j++;
							} else if (StringUtils.equals("//", temp)) {
								// A line comment copies the rest of the line. Setting j to the
								// last index lets the loop's own j++ end the line.
								formatSb.append(lines[i].trim().substring(j));
								// 结束这一行的循环
								j = lines[i].trim().length() - 1;

							} else {
								// 默认符号或空格
								formatSb.append(tmpStr);
							}
						}
					}

				}
			}
		}
		return formatSb.toString();
	}

	/**
	 * Only originalexp is copied into a new FormulaInfo, and no other field is filled.
	 */
	private FormulaInfo getFormulaInfo(DynamicObject formula) {

		FormulaInfo formulaInfo = new FormulaInfo();

		formulaInfo.setOriginalCode(formula.getString("originalexp"));

		return formulaInfo;
	}

	/**
	 * 获取格式化后的自然语言
	 *
	 * @param formula
	 * @return String
	 */
	public String getFormattedFormula(FormulaInfo formula) throws Exception {
		// List存储原始拆分的"词组"
		List<OriginalNode> nodes = formula.getOriginalNodes();
		// 解析变量/项间的层级关系
		List<ConditionExpression> conExpList = getConditionExpression(nodes, formula);

		StringBuilder formattedFormula = new StringBuilder();

		// Groups whose condition node is empty print only their expressions. Every token is
		// followed by a space, so each line ends with a space before its newline.
		for (ConditionExpression conditionExpression : conExpList) {
			OriginalNode node = conditionExpression.getCondition();
			if (!ObjectUtils.isEmpty(node)) {
				formattedFormula.append(node.getNodeText());
				formattedFormula.append(' ');
			}

			List<OriginalNode> expressions = conditionExpression.getExpressions();
			for (OriginalNode originalNode : expressions) {
				formattedFormula.append(originalNode.getNodeText());
				formattedFormula.append(' ');
			}
			formattedFormula.append('\n');

		}

		return formattedFormula.toString();
	}

    /**
     * 解析变量/项间的层级关系
     *
     * @param nodes
	 *            节点集合
     * @param formula
     * @return List
     */
    public List<ConditionExpression> getConditionExpression(List<OriginalNode> nodes, FormulaInfo formula) {

        List<ConditionExpression> conditionExpressionList = new ArrayList<>();
        // This first group has no condition and collects the nodes seen before any condition
        // keyword.
        ConditionExpression conditionExpression = new ConditionExpression(null);

		// IF/THEN/ELSE、AND/ELSEIF/ELSE的Map集合
		Map<String, ConditionEnum> conditionKeyMap = FormulaUtils.getConditionMap();
        ConditionEnum conditionEnum = null;

        for (OriginalNode node : nodes) {
            conditionEnum = conditionKeyMap.get(node.getNodeText());
			// 条件表达式的头尾
            if (null != conditionEnum) {
                // The leading group is added only when the first keyword arrives, and only if it
                // holds nodes. For nodes a, K, b, where K is a map key, the result is [no
                // condition: a], [K: b].
                if (conditionExpressionList.isEmpty() && !conditionExpression.getExpressions().isEmpty()) {
                    conditionExpressionList.add(conditionExpression);
                }
                conditionExpression = new ConditionExpression(node);
                conditionExpressionList.add(conditionExpression);
            } else {
                conditionExpression.addExpression(node);
            }
        }

        // With no keyword at all, the single condition-less group is returned, even when nodes is
        // empty.
        if (conditionExpressionList.isEmpty()) {
            conditionExpressionList.add(conditionExpression);
        }
        return conditionExpressionList;
    }
}
