/*
 * Holds one proration item entry as a serializable value object. It carries the ids of the entry,
 * its parent, the calculation, person, salary file, department and position, plus the proration
 * task and date range, the salary item and its value, and flags for editability, calculation state
 * and result override. All seventeen fields are private, are reached through getter and setter
 * pairs, and are printed by toString.
 */
package kd.swc.hsas.business.proration.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 分摊项目分录信息
 */
public class ItemProrationEntryInfo implements Serializable {

    /**
     * Fixed serialization version, so streams written by this class stay readable after field
     * changes only while this number is kept unchanged.
     */
    private static final long serialVersionUID = -6095211577450650238L;
    // ID
    private long id;

    // 上级ID
    private long pid;

    // 任务
    private String prorationTask;

    // 开始日期
    private Date startDate;

    // 截至日期
    private Date endDate;

    // 薪资项目
    private Object salaryItem;

    //薪酬核算ID
    private long calId;

    //薪资项目编码
    private String index;

    //人员id
    private long person;

    //算薪档案id
    private long salaryFile;

    //部门
    private long department;

    // 职务
    private long position;

    // 计算状态
    private String calState;

    // 是否可编辑
    private char isEdit;

    // 项目值
    private Object itemValue;

    // 类型
    private String fieldType;

    // 结果覆盖
    private String resultcover;

    /**
     * Prints all seventeen fields in an order that differs from the declaration order. A null
     * reference prints as "null", and the Object-typed fields use their own toString.
     */
    @Override
    public String toString() {
        return "ItemProrationEntryInfo [id=" + id + ", pid=" + pid
                + ", startDate=" + startDate + ", endDate=" + endDate
                + ", salaryItem=" + salaryItem + ", prorationTask="
                + prorationTask + ", isEdit=" + isEdit + ", itemValue="
                + itemValue + ", fieldType=" + fieldType + ", calId=" + calId
                + ", index=" + index + ", person=" + person + ", salaryFile="
                + salaryFile + ", department=" + department + ", position="
                + position + ", calState=" + calState + ", resultcover="
                + resultcover + "]";
    }

    /**
     * The id fields are primitive longs, so a value that was never set reads back as 0 rather than
     * null.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Object getSalaryItem() {
        return salaryItem;
    }

    /**
     * The salary item is typed as Object, and nothing here checks what kind of value is stored.
     */
    public void setSalaryItem(Object salaryItem) {
        this.salaryItem = salaryItem;
    }

    public String getProrationTask() {
        return prorationTask;
    }

    public void setProrationTask(String prorationTask) {
        this.prorationTask = prorationTask;
    }

    public char getIsEdit() {
        return isEdit;
    }

    public void setIsEdit(char isEdit) {
        this.isEdit = isEdit;
    }

    public Object getItemValue() {
        return itemValue;
    }

    /**
     * The stored value is untyped, and fieldType is kept separately; nothing in this class checks
     * that the two agree, so callers must cast by what they stored.
     */
    public void setItemValue(Object itemValue) {
        this.itemValue = itemValue;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public long getCalId() {
        return calId;
    }

    public void setCalId(long calId) {
        this.calId = calId;
    }

    public long getSalaryFile() {
        return salaryFile;
    }

    public void setSalaryFile(long salaryFile) {
        this.salaryFile = salaryFile;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public long getPerson() {
        return person;
    }

    public void setPerson(long person) {
        this.person = person;
    }

    public long getDepartment() {
        return department;
    }

    public void setDepartment(long department) {
        this.department = department;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * This getter uses a lower-case s in its name. Both setCalState and setCalstate below write
     * the same calState field, so either spelling sets what this returns.
     */
    public String getCalstate() {
        return calState;
    }

    public void setCalState(String calState) {
        this.calState = calState;
    }

    public void setCalstate(String calState) {
        this.calState = calState;
    }

    public String getResultcover() {
        return resultcover;
    }

    public void setResultcover(String resultcover) {
        this.resultcover = resultcover;
    }

}
