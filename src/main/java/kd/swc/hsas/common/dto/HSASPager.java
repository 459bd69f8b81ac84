/*
 * Immutable page request that holds a page index and a row count per page; the constructor stores
 * both exactly as given, so any range check falls to the caller.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 分页信息，页码从1开始
 */
public class HSASPager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int pageIndex;

    private final int pageRows;

    public HSASPager(int pageIndex, int pageRows) {
        this.pageIndex = pageIndex;
        this.pageRows = pageRows;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageRows() {
        return pageRows;
    }
}
