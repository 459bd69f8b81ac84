/*
 * Accumulator for one cost allocation batch: a salary item lookup given at construction,
 * collections of allocation detail and feedback objects to save, calculation records to update,
 * warning keys, and warning and failure totals. Callers add to the collections in place through
 * the getters; only the feedback collection, the warning set and the two totals can be replaced.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 费用分摊批次处理信息：待保存的分摊明细、反馈及待更新的核算结果，警告及失败数
 */
public class AllotDetailDealInfo {

    /**
     * Salary item objects keyed by id, kept exactly as passed in; this class never changes the
     * map.
     */
    private final Map<Long, DynamicObject> salaryitemMap;

    private DynamicObjectCollection saveFeedbackDetailColl = new DynamicObjectCollection();

    private final DynamicObjectCollection saveAllotDetailColl = new DynamicObjectCollection();

    private final List<DynamicObject> updateCaltableList = new ArrayList<>(10);

    /**
     * A set, so recording the same warning key twice keeps a single entry.
     */
    private Set<String> salaryWarningSet = new HashSet<>(16);

    /**
     * Both totals start at 0 and change only through their setters, so a caller adds by reading,
     * summing and setting the result back.
     */
    private Integer totalWarningCount = 0;

    private Integer totalFailedCount = 0;

    public AllotDetailDealInfo(Map<Long, DynamicObject> salaryitemMap) {
        this.salaryitemMap = salaryitemMap;
    }

    public Map<Long, DynamicObject> getSalaryitemMap() {
        return salaryitemMap;
    }

    public DynamicObjectCollection getSaveFeedbackDetailColl() {
        return saveFeedbackDetailColl;
    }

    /**
     * Replaces the collection; objects added to the old one through an earlier getter call are no
     * longer held here.
     */
    public void setSaveFeedbackDetailColl(DynamicObjectCollection saveFeedbackDetailColl) {
        this.saveFeedbackDetailColl = saveFeedbackDetailColl;
    }

    public DynamicObjectCollection getSaveAllotDetailColl() {
        return saveAllotDetailColl;
    }

    public List<DynamicObject> getUpdateCaltableList() {
        return updateCaltableList;
    }

    public Set<String> getSalaryWarningSet() {
        return salaryWarningSet;
    }

    public void setSalaryWarningSet(Set<String> salaryWarningSet) {
        this.salaryWarningSet = salaryWarningSet;
    }

    public Integer getTotalWarningCount() {
        return totalWarningCount;
    }

    public void setTotalWarningCount(Integer totalWarningCount) {
        this.totalWarningCount = totalWarningCount;
    }

    public Integer getTotalFailedCount() {
        return totalFailedCount;
    }

    public void setTotalFailedCount(Integer totalFailedCount) {
        this.totalFailedCount = totalFailedCount;
    }
}
