/*
 * Immutable value object for one column of a scheme view: every field is final and set once in the
 * constructor, and there are only getters. Freeze and display flags are ints rather than booleans,
 * and the color and salary item references are boxed Longs that may be null.
 */
package kd.swc.hsas.business.cal.vo;

/**
 * 方案视图栏位明细信息
 */
public class CalViewEntryInfo {

    private final String fieldname;

    private final String type;

    private final String color;

    private final int isfreezecolumn;

    private final int columnwidth;

    private final String sort;

    private final String sortpriority;

    private final int isdisplay;

    private final String fieldkey;

    private final Long calcolor;

    private final Long salaryitem;

    /**
     * Arguments are stored in the given order with no checks; several neighbouring parameters
     * share a type (String, int), so swapping two of them still compiles.
     */
    public CalViewEntryInfo(String fieldname, String type, String color, int isfreezecolumn, int columnwidth,
        String sort, String sortpriority, int isdisplay, String fieldkey, Long calcolor, Long salaryitem) {
        this.fieldname = fieldname;
        this.type = type;
        this.color = color;
        this.isfreezecolumn = isfreezecolumn;
        this.columnwidth = columnwidth;
        this.sort = sort;
        this.sortpriority = sortpriority;
        this.isdisplay = isdisplay;
        this.fieldkey = fieldkey;
        this.calcolor = calcolor;
        this.salaryitem = salaryitem;
    }

    public String getFieldname() {
        return fieldname;
    }

    public String getType() {
        return type;
    }

    public String getColor() {
        return color;
    }

    public int getIsfreezecolumn() {
        return isfreezecolumn;
    }

    public int getColumnwidth() {
        return columnwidth;
    }

    public String getSort() {
        return sort;
    }

    public String getSortpriority() {
        return sortpriority;
    }

    public int getIsdisplay() {
        return isdisplay;
    }

    public String getFieldkey() {
        return fieldkey;
    }

    public Long getCalcolor() {
        return calcolor;
    }

    public Long getSalaryitem() {
        return salaryitem;
    }
}
