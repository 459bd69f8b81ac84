/*
 * Mutable holder passed through cost allocation for one calculation record: maps keyed by salary
 * item id and by cost center id that callers fill, plus a save flag, a running amount and a
 * failure count. The two final maps are created here and only handed out by reference, so callers
 * add to them in place; only the salary item map can be swapped through its setter.
 */
package kd.swc.hsas.business.cal.vo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 单条核算记录的费用分摊处理信息：各薪酬项目的填报总额、剩余可分摊金额、各成本中心的分摊明细分录及处理标志
 */
public class AllotCostDealInfo {

    /**
     * 薪酬项目id -> 分摊设置中的填报总金额（totalAllotAmount）及笔数（totalAllotCount）
     */
    private final Map<String, Map<String, Object>> totalAllotInfoMap = new HashMap<>(16);

    /**
     * 薪酬项目id -> 原币（oricurrency）、总的剩余可分摊金额（totalResidueAllotAmount）、剩余可分摊金额（residueAmount）
     */
    private Map<String, Map<String, Object>> salaryitemInfoMap = new HashMap<>(16);

    /**
     * 成本中心id -> 分摊明细分录信息
     */
    private final Map<Long, Map<String, AllotDetailEntryInfo>> centerAllotInfoMap = new HashMap<>(16);

    /**
     * 为true时保存分摊明细，出现分摊失败时置为false
     */
    private Boolean updateAllotFlag = Boolean.TRUE;

    /**
     * Starts at zero rather than null, so a caller can add to it straight away.
     */
    private BigDecimal calAmountSum = BigDecimal.ZERO;

    /**
     * Count of failed allocations for this record; stays 0 until a caller sets it.
     */
    private int failedCount = 0;

    public Map<String, Map<String, Object>> getTotalAllotInfoMap() {
        return totalAllotInfoMap;
    }

    public Map<String, Map<String, Object>> getSalaryitemInfoMap() {
        return salaryitemInfoMap;
    }

    /**
     * Replaces the whole map; a reference taken earlier from the getter still points at the old
     * map and its entries.
     */
    public void setSalaryitemInfoMap(Map<String, Map<String, Object>> salaryitemInfoMap) {
        this.salaryitemInfoMap = salaryitemInfoMap;
    }

    public Map<Long, Map<String, AllotDetailEntryInfo>> getCenterAllotInfoMap() {
        return centerAllotInfoMap;
    }

    public Boolean isUpdateAllotFlag() {
        return updateAllotFlag;
    }

    public void setUpdateAllotFlag(Boolean updateAllotFlag) {
        this.updateAllotFlag = updateAllotFlag;
    }

    public BigDecimal getCalAmountSum() {
        return calAmountSum;
    }

    public void setCalAmountSum(BigDecimal calAmountSum) {
        this.calAmountSum = calAmountSum;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }
}
