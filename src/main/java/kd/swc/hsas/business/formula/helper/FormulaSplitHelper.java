/*
 * Splits formula text into atomic token nodes, each holding its text, zero-based line index and
 * start and end columns. getOriginalNodes expands tabs, splits the text into lines and passes each
 * line in order to getOriginalNodeByLine. That method scans character by character and emits the
 * pending text whenever it meets a delimiter, handing quoted text, bracketed items and block
 * comments to getQuotNode, getBracketNode and getBlockAnnotation. Those helpers only report text
 * and bounds; each node that goes into the result list is built by addOriginalNode. The
 * isBlockAnnotation field carries an open block comment from one line to the next, and bad quotes
 * or brackets raise an Exception with one-based line and column.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.formula.entity.OriginalNode;
import kd.swc.hsbp.business.formula.enums.OperatorEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 公式拆分获取原子节点<br>
 * 
 */
public class FormulaSplitHelper {

    private boolean isBlockAnnotation = false; // 是否块状注释

    /**
     * Treated as a separator exactly like the ordinary space, so tokens never contain it.
     */
    private static final String SPECIAL_EMPTY = "\u00A0"; // 不间断空白符

    private static final String NOT = "!"; // 非号

    /**
     * 根据公式文本获取原子节点<br>
     * 公式文本按换行符拆分为多行后逐行处理
     * 
     * @param formulaText 公式文本
     * @return 原子节点信息
     * @throws Exception
     */
    public List<OriginalNode> getOriginalNodes(String formulaText) throws Exception {
        // Tabs become four spaces before anything else, so every reported column counts a tab as
        // four positions.
        formulaText = formulaText.replace("\t", "    ");
        // Accepts both LF and CRLF endings; the array position becomes each node's line index.
        String[] lines = formulaText.split("\\r?\\n");
        List<OriginalNode> nodes = new ArrayList<>();
        for (int i = 0, len = lines.length; i < len; i++) {
            String lineText = lines[i];
            // Lines must be scanned in order because an open block comment carries over through
            // isBlockAnnotation.
            List<OriginalNode> lineNodes = getOriginalNodeByLine(lineText, i);
            nodes.addAll(lineNodes);
        }
        return nodes;
    }

    /**
     * 根据公式文本行获取原子节点<br>
     * 
     * @param formulaText 公式文本
     * @param lineIndex 行索引（第一行从0开始）
     * @return 原子节点信息
     * @throws Exception
     */
    public List<OriginalNode> getOriginalNodeByLine(String formulaText, int lineIndex) throws Exception {
        List<OriginalNode> nodes = new ArrayList<>();
        int len = formulaText.length();
        // fromIndex marks the start of the pending token not yet emitted, while i is the scan
        // position; characters matched by no branch fall through to i++ and stay in the pending
        // token.
        int fromIndex = 0;
        int toIndex = 0;
        int currFromIndex = 0;
        int currToIndex = 0;
        String nodeText = "";
        String tmp = "";
        int i = 0;
        // Last valid index, used to guard the one-character lookahead after '/'.
        int reduceLen = len - 1;

        while (i < len) {
            // 已处于块状注释内，则过滤到注释结束
            if (isBlockAnnotation) {
                OriginalNode blockAnnotationNode = getBlockAnnotation(i, formulaText, lineIndex);
                nodeText = blockAnnotationNode.getNodeText();
                currFromIndex = blockAnnotationNode.getStartColumnIndex();
                currToIndex = blockAnnotationNode.getEndColumnIndex();
                i = blockAnnotationNode.getEndColumnIndex() + 1;
                fromIndex = i;
                toIndex = i;
                continue;
            }
            String ch = String.valueOf(formulaText.charAt(i));
            // 引号处理：取到下一个引号为止（前提是成对出）
            if (ch.equals(OperatorEnum.QUOT.getAlias())) {
                // Emits the pending text before the quote; its end column is recorded as the
                // quote's own index.
                if (fromIndex < i) {
                    toIndex = i;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                }
                // The quoted text, with both quotes, becomes one node, so spaces, operators and
                // brackets inside it are not split; the next quote character always closes it.
                OriginalNode node = getQuotNode(i, formulaText, lineIndex);
                nodeText = node.getNodeText();
                currFromIndex = node.getStartColumnIndex();
                currToIndex = node.getEndColumnIndex();
                addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                i = node.getEndColumnIndex() + 1;
                fromIndex = i;
                toIndex = i;
                continue;
            }

            // 左中括号处理：取到下一个右中括号为止（前提是成对出现，中括号内不允许嵌套中括号）
            if (ch.equals(OperatorEnum.LBRACKET.getAlias())) {
                // Example "SL[base]+1": at i=2 the pending "SL" is an item prefix, so fromIndex
                // stays 0 and a single node "SL[base]" with start 0 and end 7 is emitted. A
                // non-prefix such as "AB" is emitted on its own, and the bracket node then starts
                // at the '['.
                if (fromIndex < i) {
                    toIndex = i;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    // 如果结果是项的关键字前缀，需与中括号内容合为一个原子节点
                    if (!isItemPrefix(nodeText)) {
                        currFromIndex = fromIndex;
                        currToIndex = toIndex;
                        fromIndex = toIndex;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    }
                }
                OriginalNode node = getBracketNode(i, formulaText, lineIndex);
                currFromIndex = fromIndex;
                currToIndex = node.getEndColumnIndex();
                i = node.getEndColumnIndex() + 1;
                // Taking the substring from fromIndex, not from the bracket, is what joins a kept
                // prefix to the bracket text.
                nodeText = formulaText.substring(fromIndex, node.getEndColumnIndex() + 1);
                addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                fromIndex = i;
                toIndex = i;
                continue;
            }

            // 右中括号处理：单独出现的右中括号是多余的，直接报错
            if (ch.equals(OperatorEnum.RBRACKET.getAlias())) {
                // Matched brackets are consumed whole by getBracketNode, so a ']' seen here has no
                // opening bracket on this line.
                throw new Exception(MessageFormat.format(
                        ResManager.loadKDString("第{0}行，第{1}列，存在多余的右中括号[{2}]", "FormulaSplitHelper_4",
                                "swc-hsas-business", new Object[0]),
                        lineIndex + 1, i + 1, OperatorEnum.RBRACKET.getAlias()));
            }

            // 左右小括号、逗号、四则运算符、等号处理：单独成为一个节点（除号需先判断是否为注释）
            if (ch.equals(OperatorEnum.LPARENTHESES.getAlias()) || ch.equals(OperatorEnum.RPARENTHESES.getAlias())
                    || ch.equals(OperatorEnum.COMMA.getAlias()) || ch.equals(OperatorEnum.PLUS.getAlias())
                    || ch.equals(OperatorEnum.SUBTRACT.getAlias()) || ch.equals(OperatorEnum.MULTIPLY.getAlias())
                    || ch.equals(OperatorEnum.DIVIDE.getAlias()) || ch.equals(OperatorEnum.EQUAL.getAlias())) {
                // Pending text here gets end column toIndex - 1, the index of its last character;
                // fromIndex is reset below by each path that leaves this branch.
                if (fromIndex < i) {
                    toIndex = i;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex - 1;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                }
                // 行注释直接到换行为止
                boolean isRowAnnotation = false;
                // The i < reduceLen guard keeps the lookahead inside the line; a '/' in the last
                // column is a plain divide node.
                if (i < reduceLen && ch.equals(OperatorEnum.DIVIDE.getAlias())) {
                    String nextCh = String.valueOf(formulaText.charAt(i + 1));
                    if (nextCh.equals(OperatorEnum.DIVIDE.getAlias())) {
                        isRowAnnotation = true;
                    } else if (nextCh.equals(OperatorEnum.MULTIPLY.getAlias())) {
                        isBlockAnnotation = true;
                    }
                }
                // A row comment discards the rest of the line with no node; fromIndex set to len
                // makes the final flush after the loop empty.
                if (isRowAnnotation) {
                    fromIndex = i;
                    toIndex = len;
                    i = len;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    fromIndex = i;
                    toIndex = i;
                    continue;
                }
                // 块状注释到结束为止
                if (isBlockAnnotation) {
                    OriginalNode blockAnnotationNode = getBlockAnnotation(i, formulaText, lineIndex);
                    nodeText = blockAnnotationNode.getNodeText();
                    currFromIndex = blockAnnotationNode.getStartColumnIndex();
                    currToIndex = blockAnnotationNode.getEndColumnIndex();
                    i = blockAnnotationNode.getEndColumnIndex() + 1;
                    fromIndex = i;
                    toIndex = i;
                    continue;
                }
                // Example "price*2": at i=5 the pending "price" is emitted with start 0 and end 4,
                // then "*" with start 5 and end 6. Scanning resumes at 6, so "2" is emitted after
                // the loop with start 6 and end 7.
                fromIndex = i;
                toIndex = i + 1;
                nodeText = formulaText.substring(fromIndex, toIndex);
                currFromIndex = fromIndex;
                currToIndex = toIndex;
                fromIndex = toIndex;
                addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                i++;
                continue;
            }

            // 大于等于/小于等于/不等于/大于/小于处理：单独成为一个节点
            if (ch.equals(OperatorEnum.GT.getAlias()) || ch.equals(OperatorEnum.LT.getAlias())) {
                if (fromIndex < i) {
                    toIndex = i;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                }

                // fromIndex equals i here because the pending text was just emitted, so tmp is the
                // operator plus at most one following character; at the end of the line tmp is the
                // operator alone.
                if (len >= i + 2) {
                    tmp = formulaText.substring(fromIndex, i + 2);
                } else {
                    tmp = formulaText.substring(fromIndex, len);
                }

                // A two-character operator consumes both characters, and i advances by two so the
                // second one is not scanned again as a new operator.
                if (tmp.equals(OperatorEnum.GTOREQUAL.getAlias())) { // 大于等于
                    toIndex = i + 2;
                    nodeText = tmp;
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    i++;
                    i++;
                    continue;
                } else if (tmp.equals(OperatorEnum.LTOREQUAL.getAlias())) { // 小于等于
                    toIndex = i + 2;
                    nodeText = tmp;
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    i++;
                    i++;
                    continue;
                } else if (tmp.equals(OperatorEnum.UNEQUAL.getAlias())) { // 不等于
                    toIndex = i + 2;
                    nodeText = tmp;
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    i++;
                    i++;
                    continue;
                } else {
                    // With no two-character match, the operator alone becomes a one-character node
                    // and the next character is scanned normally.
                    toIndex = i + 1;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    i++;
                }
                continue;
            }

            // 非号：先判断是否是不等于，否则单独成为一个节点
            if (ch.equals(NOT)) {
                if (fromIndex < i) {
                    toIndex = i;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                }

                if (len >= i + 2) {
                    tmp = formulaText.substring(fromIndex, i + 2);
                } else {
                    tmp = formulaText.substring(fromIndex, len);
                }

                // 不等于：单独成为一个节点
                if (tmp.equals(OperatorEnum.UNEQUAL.getAlias())) {
                    toIndex = i + 2;
                    nodeText = tmp;
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    i++;
                    i++;
                } else { // 单独的非号也成为一个节点
                    // A lone '!' becomes its own one-character node.
                    toIndex = i + 1;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    i++;
                }
                continue;
            }

            // 空格（含不间断空白符）作为分隔符
            if (ch.equals(OperatorEnum.EMPTY.getAlias()) || SPECIAL_EMPTY.equals(ch)) {
                // Spaces end a token and never join one. The pending token's end column is its
                // last character, and fromIndex moves past the space. Runs of spaces only keep
                // advancing fromIndex.
                if (fromIndex < i) {
                    toIndex = i;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex - 1;
                    fromIndex = toIndex + 1;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                } else {
                    fromIndex = i + 1;
                }
                i++;
                continue;
            }
            i++;
        }
        if (fromIndex < len + 1) {
            // Text after the last delimiter is emitted with end column len, one past its last
            // character.
            toIndex = len;
            nodeText = formulaText.substring(fromIndex, toIndex);
            currFromIndex = fromIndex;
            currToIndex = toIndex;
            // 剩余的非空文本作为最后一个节点
            if (SWCStringUtils.isNotEmpty(nodeText)) {
                addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
            }
        }
        return nodes;
    }

    /**
     * 获取块状注释
     * 
     * @param i 开始索引
     * @param formulaText 公式文本
     * @param lineIndex 行索引
     * @return 原子节点信息
     */
    private OriginalNode getBlockAnnotation(int i, String formulaText, int lineIndex) {
        int fromIndex = i;
        int len = formulaText.length();
        String nodeText = "";
        while (i < len) {
            String ch = String.valueOf(formulaText.charAt(i));
            // A close needs '*' immediately before '/'; the i >= 1 check avoids reading before
            // column 0, so a '/' opening a new line cannot close with a '*' that ended the
            // previous line.
            if (i >= 1 && ch.equals(OperatorEnum.DIVIDE.getAlias())
                    && String.valueOf(formulaText.charAt(i - 1)).equals(OperatorEnum.MULTIPLY.getAlias())) {
                isBlockAnnotation = false;
                // The extra step makes the substring include the '/' and leaves end column i - 1
                // pointing at it, so the caller resumes just after the comment.
                i++;// 多加跳过注释结束符
                break;
            }
            i++;
        }
        nodeText = formulaText.substring(fromIndex, i);
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        node.setEndColumnIndex(i - 1);
        return node;
    }

    /**
     * 获取引号节点<br>
     * 
     * @param fromIndex 起始引号的位置
     * @param formulaText 公式文本
     * @param lineIndex 行索引
     * @return 原子节点信息
     * @throws Exception
     */
    private OriginalNode getQuotNode(int fromIndex, String formulaText, int lineIndex) throws Exception {
        int i = fromIndex + 1;
        int len = formulaText.length();
        String nodeText = "";

        // A quote in the last column has nothing after it to close it.
        if (fromIndex + 1 == len) {
            throw new Exception(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，存在多余的引号[{2}]", "FormulaSplitHelper_3",
                            "swc-hsas-business", new Object[0]),
                    lineIndex + 1, i + 1, OperatorEnum.QUOT.getAlias()));
        }

        // Scans forward to the first following quote; there is no escape handling, so no quote
        // character can appear inside quoted text.
        while (i < len) {
            String ch = String.valueOf(formulaText.charAt(i));
            if (ch.equals(OperatorEnum.QUOT.getAlias())) {
                nodeText = formulaText.substring(fromIndex, i + 1);
                break;
            }
            i++;
        }

        // nodeText is still empty only when no closing quote was found, since a found pair is
        // always at least two characters.
        if (nodeText.equals("")) {
            throw new Exception(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，存在多余的引号[{2}]", "FormulaSplitHelper_3",
                            "swc-hsas-business", new Object[0]),
                    lineIndex + 1, fromIndex + 1, OperatorEnum.QUOT.getAlias()));
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        // The end column is the closing quote's index, so the caller resumes at end + 1.
        node.setEndColumnIndex(i);
        return node;
    }

    /**
     * 获取中括号节点<br>
     * 
     * @param fromIndex 若循环走到左中括号,fromIndex是左中括号位置
     * @param formulaText 公式文本
     * @param lineIndex 行索引
     * @return 原子节点信息
     * @throws Exception
     */
    private OriginalNode getBracketNode(int fromIndex, String formulaText, int lineIndex) throws Exception {
        int i = fromIndex + 1;
        int len = formulaText.length();
        String nodeText = "";

        // A '[' in the last column cannot be closed on this line.
        if (fromIndex + 1 == len) {
            throw new Exception(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，存在多余的左中括号\"{2}\"", "FormulaSplitHelper_0",
                            "swc-hsas-business", new Object[0]),
                    lineIndex + 1, i + 1, OperatorEnum.LBRACKET.getAlias()));
        }

        while (i < len) {
            String ch = String.valueOf(formulaText.charAt(i));
            // 中括号内部出现左中括号
            if (ch.equals(OperatorEnum.LBRACKET.getAlias())) {
                throw new Exception(MessageFormat.format(
                        ResManager.loadKDString("第{0}行，第{1}列，中括号内不能出现左中括号\"{2}\"", "FormulaSplitHelper_1",
                                "swc-hsas-business", new Object[0]),
                        lineIndex + 1, i + 1, OperatorEnum.LBRACKET.getAlias()));
            }
            // 中括号内部出现右中括号
            else if (ch.equals(OperatorEnum.RBRACKET.getAlias())) {
                // The node text keeps both brackets; the caller rebuilds it from its own fromIndex
                // so that an item prefix can be included.
                nodeText = formulaText.substring(fromIndex, i + 1);
                // 中括号为空
                if (nodeText.equals("")) {
                    throw new Exception(MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，中括号内不能为空", "FormulaSplitHelper_2",
                                    "swc-hsas-business", new Object[0]),
                            lineIndex + 1, fromIndex + 1));
                }
                break;
            }
            i++;
        }
        // Reaching the end of the line without a ']' leaves nodeText empty and is reported at the
        // opening bracket's column.
        if (nodeText.equals("")) {
            throw new Exception(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，存在多余的左中括号\"{2}\"", "FormulaSplitHelper_0",
                            "swc-hsas-business", new Object[0]),
                    lineIndex + 1, fromIndex + 1, OperatorEnum.LBRACKET.getAlias()));
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        // The end column is the index of ']', and the caller continues scanning from end + 1.
        node.setEndColumnIndex(i);
        return node;
    }

    /**
     * 添加原子节点<br>
     * 
     * @param nodes 原子节点列表
     * @param nodeText 节点文本
     * @param fromIndex 起始索引
     * @param toIndex 结束索引
     * @param lineIndex 行索引
     */
    private void addOriginalNode(List<OriginalNode> nodes, String nodeText, int fromIndex, int toIndex, int lineIndex) {
        // 空节点不加入
        if (nodeText == null || nodeText.trim().length() <= 0) {
            return;
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        // Only nodes built here carry a line index; nodes returned by the helpers are used just
        // for their text and bounds.
        node.setLineIndex(lineIndex);
        node.setStartColumnIndex(fromIndex);
        node.setEndColumnIndex(toIndex);
        nodes.add(node);
    }

    /**
     * 是否是项的关键字前缀<br>
     * SL、BS、BC、SD、FC
     * 
     * @param nodeText 节点文本
     * @return 是否为项的关键字前缀
     */
    private boolean isItemPrefix(String nodeText) {
        // The match is exact and case-sensitive, so "sl" is not a prefix; pending text never holds
        // spaces because spaces split tokens first.
        boolean flag = false;
        switch (nodeText) {
            case "SL":
                flag = true;
                break;
            case "BS":
                flag = true;
                break;
            case "BC":
                flag = true;
                break;
            case "SD":
                flag = true;
                break;
            case "FC":
                flag = true;
                break;
            default:
                flag = false;
                break;
        }
        return flag;
    }

}
