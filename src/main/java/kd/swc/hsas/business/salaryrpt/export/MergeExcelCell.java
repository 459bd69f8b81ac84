/*
 * Holds one header cell's text, which cannot change after construction, and a merged flag that the
 * merge scan can set through setMerged.
 */
package kd.swc.hsas.business.salaryrpt.export;

/**
 * 表头合并扫描用的单元格：单元格的值及是否已合并
 */
public class MergeExcelCell {
    // 是否已合并
    boolean isMerged = false;

    // 单元格的值
    private String value;

    public MergeExcelCell(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setMerged(boolean merged) {
        this.isMerged = merged;
    }
}
