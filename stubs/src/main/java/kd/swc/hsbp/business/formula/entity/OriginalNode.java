// Working replacement of the salary base module's formula node (kd.swc.hsbp.business.formula.entity): one word of the
// formula text with its line and columns (0-based, end inclusive); key words carry their type and language-neutral
// key. Nodes sort by line, then start column.
package kd.swc.hsbp.business.formula.entity;

import java.io.Serializable;

import kd.swc.hsbp.business.formula.enums.ExpressionNodeTypeEnum;

public class OriginalNode implements Comparable<OriginalNode>, Serializable {
    private static final long serialVersionUID = 1L;
    private String nodeText;
    private int lineIndex;
    private int startColumnIndex;
    private int endColumnIndex;
    private ExpressionNodeTypeEnum keyType;
    private String uniqueKey;

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public int getStartColumnIndex() {
        return startColumnIndex;
    }

    public void setStartColumnIndex(int startColumnIndex) {
        this.startColumnIndex = startColumnIndex;
    }

    public int getEndColumnIndex() {
        return endColumnIndex;
    }

    public void setEndColumnIndex(int endColumnIndex) {
        this.endColumnIndex = endColumnIndex;
    }

    public ExpressionNodeTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(ExpressionNodeTypeEnum keyType) {
        this.keyType = keyType;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    @Override
    public int compareTo(OriginalNode o) {
        return lineIndex != o.lineIndex ? Integer.compare(lineIndex, o.lineIndex)
            : Integer.compare(startColumnIndex, o.startColumnIndex);
    }
}
