/*
 * Rewrites formula source text by splicing replacement strings into the column spans recorded on
 * OriginalNode entries. replaceToUniqueKey splits the original code into lines and replaces each
 * node's span with its unique key. It then moves the node's columns to their new positions and
 * stores lines, keys and the joined code on the FormulaInfo. replaceToLocale starts from those
 * stored lines and keys to build one code string per locale, so it depends on replaceToUniqueKey
 * having run first. Both walk the nodes left to right per line and keep a running offset, so later
 * spans on a line are shifted by length changes made earlier.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;
import kd.swc.hsbp.business.formula.entity.OriginalNode;
import kd.swc.hsbp.business.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public class FormulaReplaceHelper {
    /**
     * Used to rejoin lines, so any "\r\n" in the source comes out as a single "\n".
     */
    private final static char NEWLINE = '\n';

    /**
     * 业务编码转为唯一号
     */
    public void replaceToUniqueKey(FormulaInfo formulaInfo) {
        // 获取原始编码内容
        String formulaText = formulaInfo.getOriginalCode().replace("\t", "    ");
        // Tabs were widened to four spaces before the split, so node columns must refer to the
        // tab-expanded text. split also drops trailing empty lines, which shortens the array.
        String[] originalLines = formulaText.split("\\r?\\n");//将原始代码压入originalLines变量中

        formulaInfo.setOriginalLines(originalLines);
        String[] lines = new String[originalLines.length];
        // With no keys the stored code stays the raw original, tabs included.
        String uniqueKeyCode = formulaInfo.getOriginalCode();
        // 复制一份实体内容的数据，进行排序
        List<OriginalNode> originalKeys = copyList(formulaInfo.getOriginalKeys());
        if (originalKeys == null || originalKeys.size() == 0) {
            lines = originalLines;
        }
        else {
            // 从前往后排序，防止后续处理替换字符串再计算位置的麻烦
            Collections.sort(originalKeys);

            // offset is the net growth of the current line caused by replacements made so far on
            // it; it resets on each new line.
            int lineIndex = -1, startIndex, endIndex, offset=0,newStartIndex,newEndIndex;
            StringBuffer line = null;
            String replaceKey;
            Map<Integer, String> lineMap = new HashMap<>(originalKeys.size());
            // 修正后处理
            List<OriginalNode> keys = new ArrayList<>(originalKeys.size());
            for (OriginalNode originalNode : originalKeys) {
                // 换行的时候新元素
                if (originalNode.getLineIndex() > lineIndex) {

                    // Saves the finished previous line before a new buffer is started.
                    if (line != null && line.length() > 0) {
                        lineMap.put(lineIndex, line.toString());
                    }
                    //新换一行，offset重新设为0
                    offset = 0;


                    lineIndex = originalNode.getLineIndex();
                    line = new StringBuffer(originalLines[lineIndex]);
                }

                // 获取新元素位置（中文位置）
                startIndex = originalNode.getStartColumnIndex();
                endIndex = originalNode.getEndColumnIndex();
                replaceKey = originalNode.getUniqueKey();
                // 替换后的新元素位置
                newStartIndex = startIndex + offset;
                // The stored end becomes exclusive (start plus key length), while the incoming end
                // column is inclusive; e.g. a new start of 4 and a 6-character key give end 10.
                newEndIndex = newStartIndex + replaceKey.length();

                //replace要求startIndex===>开始 endIndex+1===>结束
                line.replace(startIndex + offset, endIndex + offset + 1, replaceKey);

                // 偏移量=中文长度-对应代码长度+偏移量（最开始为0)
                offset += replaceKey.length() - (endIndex - startIndex + 1);
                // 修正新元素位置
                originalNode.setStartColumnIndex(newStartIndex);
                originalNode.setEndColumnIndex(newEndIndex);

                keys.add(originalNode);
            }

            // The last line touched is saved here because the loop only saves a line when the next
            // one starts.
            if (StringUtils.isNotBlank(line)) {
                lineMap.put(lineIndex, line.toString());
            }

            int i = 0, len = originalLines.length;
            for (; i < len; i++) {
                // A line that has no entry, or whose rewritten text is blank, falls back to its
                // original text.
                if (StringUtils.isNotBlank(lineMap.get(i))) {
                    lines[i] = lineMap.get(i);
                }
                else {
                    lines[i] = originalLines[i];
                }
            }

            formulaInfo.setKeys(keys);

            StringBuffer uniqueKeyCodeBuff = new StringBuffer();
            len = lines.length;
            String newLine;
            for (i = 0; i < len; i++) {
                newLine = lines[i];
                // Lines are joined with "\n" between them and no trailing newline.
                if (i == 0) {
                    uniqueKeyCodeBuff.append(newLine);
                }
                else {
                    uniqueKeyCodeBuff.append(NEWLINE).append(newLine);

                }
            }
            uniqueKeyCode = uniqueKeyCodeBuff.toString();

        }
        formulaInfo.setLines(lines);
        formulaInfo.setUniqueKeyCode(uniqueKeyCode);
    }

    /**
     * 转多语言
     */
    public void replaceToLocale(String locale, FormulaInfo formulaInfo) {
        // Returns at once when the target locale matches the current language, adding nothing to
        // localeCodes.
        if (SWCStringUtils.equals(locale, ResManager.getLanguage())) {
            return;
        }
        Map<String, Object> formulaKeyTypeMap = null;

        Map<Integer, String> lineMap = new HashMap<>(16);
        // 多语言目标数组
        Map<String, String> localeCodes = null;
        // Creates the locale map on first use so the put at the end is stored on the FormulaInfo.
        if (formulaInfo.getLocaleCodes() == null) {
            localeCodes = new HashMap<>();
            formulaInfo.setLocaleCodes(localeCodes);
        }
        else {
            localeCodes = formulaInfo.getLocaleCodes();
        }

        // 需要处理元素的目标数组
        String[] lines = formulaInfo.getLines();
        String[] localeLines = new String[lines.length];
        // 生成字符串并更新
        String localeCode = formulaInfo.getUniqueKeyCode();
        // 复制一份实体内容的数据，进行排序
        List<OriginalNode> keys = copyList(formulaInfo.getKeys());
        if (keys == null || keys.size() == 0) {
            localeLines = lines;
        }
        else {
            // 从前往后排序，防止后续处理替换字符串再计算位置的麻烦
            Collections.sort(keys);

            int lineIndex = -1, startIndex, endIndex, offset=0;
            StringBuffer line = null;
            String replaceKey;
            lineMap.clear();
            for (OriginalNode originalNode : keys) {
                // 换行的时候新元素
                if (originalNode.getLineIndex() > lineIndex) {

                    if (line != null && line.length() > 0) {
                        lineMap.put(lineIndex, line.toString());
                    }
                    //新换一行，offset重新设为0
                    offset = 0;

                    lineIndex = originalNode.getLineIndex();
                    line = new StringBuffer(lines[lineIndex]);
                }

                // 获取新元素位置（中文位置）
                startIndex = originalNode.getStartColumnIndex();
                endIndex = originalNode.getEndColumnIndex();
                replaceKey = getLocaleAlias(originalNode, formulaKeyTypeMap);
                // A blank replacement leaves the span and the offset untouched.
                if(StringUtils.isNotBlank(replaceKey)) {
	                // Here the end is exclusive, which matches the ends written by
	                // replaceToUniqueKey; e.g. a span from 4 to 10 replaced by a 3-character alias
	                // lowers offset by 3.
	                line.replace(startIndex + offset, endIndex + offset, replaceKey);
	
	                // 偏移量=中文长度-对应代码长度+偏移量（最开始为0)
	                offset += replaceKey.length() - (endIndex - startIndex);
                }
            }

            // 添加最后一行
            if (StringUtils.isNotBlank(line)) {
                lineMap.put(lineIndex, line.toString());
            }

            int i = 0, len = lines.length;
            for (; i < len; i++) {
                if (StringUtils.isNotBlank(lineMap.get(i))) {
                    localeLines[i] = lineMap.get(i);
                }
                else {
                    localeLines[i] = lines[i];
                }
            }

            // Column positions are not updated in this pass, so the keys still refer to the
            // unique-key lines.
            formulaInfo.setKeys(keys);

            StringBuffer uniqueKeyCodeBuff = new StringBuffer();
            len = localeLines.length;
            String newLine;
            for (i = 0; i < len; i++) {
                newLine = localeLines[i];
                if (i == 0) {
                    uniqueKeyCodeBuff.append(newLine);
                }
                else {
                    uniqueKeyCodeBuff.append(NEWLINE).append(newLine);

                }
            }
            localeCode = uniqueKeyCodeBuff.toString();

        }

        // The unique-key lines stay as they were; only localeCodes gains the text for this locale.
        formulaInfo.setLines(lines);
        localeCodes.put(locale, localeCode);
    }

    /**
     * 获取多语言别名
     */
    private String getLocaleAlias(OriginalNode originalNode, Map<String, Object> formulaKeyTypeMap) {
        // 公式条件
        String alias = null;
        if (originalNode.getKeyType() == ExpressionNodeTypeEnum.CONDITION
            || originalNode.getKeyType() == ExpressionNodeTypeEnum.OPER) {
        }
        // 薪酬项目
        else if (originalNode.getKeyType() == ExpressionNodeTypeEnum.ITEM) {
            alias = null;
        }
        // 函数
        else if (originalNode.getKeyType() == ExpressionNodeTypeEnum.FUN) {
            alias = null;
        }
        return alias;
    }

    /**
     * 复制新队列
     */
    private List<OriginalNode> copyList(List<OriginalNode> list) {
        // Returns a new list holding the same node objects, so sorting it leaves the caller's
        // order alone while column changes are seen through both lists; null stays null.
        if (list == null) {
            return null;
        }
        List<OriginalNode> result = new ArrayList<>(list.size());
        for (OriginalNode node : list) {
            result.add(node);
        }
        return result;
    }

}
