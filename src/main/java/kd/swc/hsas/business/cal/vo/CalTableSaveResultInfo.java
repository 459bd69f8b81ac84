/*
 * Outcome of saving edited cells in the calculation list: a success flag and error messages
 * grouped by record id and then by item key.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 核算列表编值保存结果：是否保存成功及各单元格的错误信息
 */
public class CalTableSaveResultInfo {

    /**
     * Defaults to false until a caller sets it.
     */
    private boolean success;

    /**
     * 核算结果ID -> 薪酬项目编码 -> 错误信息
     */
    private final Map<Long, Map<String, List<String>>> errorMsgMap = new LinkedHashMap<>(16);

    /**
     * Creates the inner map and list on first use, so messages for the same record and item pile
     * up in the order added, and records and items also keep insertion order.
     */
    public void addErrorMsgList(Long calId, String itemKey, String msg) {
        errorMsgMap.computeIfAbsent(calId, k -> new LinkedHashMap<>(16))
            .computeIfAbsent(itemKey, k -> new ArrayList<>(10)).add(msg);
    }

    public Map<Long, Map<String, List<String>>> getErrorMsgMap() {
        return errorMsgMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
