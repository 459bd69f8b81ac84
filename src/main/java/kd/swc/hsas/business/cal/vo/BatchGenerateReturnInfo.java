/*
 * Parameter bean that carries the batch generation choices for calculation periods to the code
 * that builds them. It has only getters and setters with no checks; int fields read as 0 and
 * object fields as null until set, so a reader must treat 0 and null as not supplied. The rate
 * date and pay date settings each come as a field, rule and day count triple that a consumer reads
 * together.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.Date;

/**
 * 核算期间批量生成参数：批量生成界面返回的开始日期、行数、频率及计薪日、发薪日规则
 */
public class BatchGenerateReturnInfo {

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 生成行数
     */
    private int createRowCount;

    /**
     * 核算频率主键
     */
    private Object calFrequencyPkValue;

    /**
     * 核算频率类型（CalFrequencyEnum 名称）
     */
    private String calFrequencyType;

    /**
     * 计薪日：参照字段（startdate 或 enddate）、规则（add、sub）、天数
     */
    private String rateDateUseField;

    /**
     * The rule string is stored as given; nothing here checks it against the values listed above,
     * so an unknown rule passes through unchanged.
     */
    private String rateDateRule;

    /**
     * Day count defaults to 0, which a reader cannot tell apart from an explicit 0.
     */
    private int rateDateDay;

    /**
     * 发薪日：参照字段、规则、天数
     */
    private String payDateUseField;

    private String payDateRule;

    /**
     * Same as the rate date day count: default 0, with no sign or range check.
     */
    private int payDateDay;

    /**
     * 期间所属日期参照字段
     */
    private String periodDateUseField;

    /**
     * The three day settings below are plain ints with no range check, 0 until set.
     */
    private int monthDay;

    private int halfMonthFirstDay;

    private int halfMonthSecDay;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Zero or negative row counts are stored as given; no check happens here.
     */
    public int getCreateRowCount() {
        return createRowCount;
    }

    public void setCreateRowCount(int createRowCount) {
        this.createRowCount = createRowCount;
    }

    /**
     * Typed as Object, so any primary key type is accepted and a caller must cast it to the type
     * it expects.
     */
    public Object getCalFrequencyPkValue() {
        return calFrequencyPkValue;
    }

    public void setCalFrequencyPkValue(Object calFrequencyPkValue) {
        this.calFrequencyPkValue = calFrequencyPkValue;
    }

    /**
     * Kept as a plain string; nothing here checks that it names a constant of the enum mentioned
     * on the field.
     */
    public String getCalFrequencyType() {
        return calFrequencyType;
    }

    public void setCalFrequencyType(String calFrequencyType) {
        this.calFrequencyType = calFrequencyType;
    }

    public String getRateDateUseField() {
        return rateDateUseField;
    }

    public void setRateDateUseField(String rateDateUseField) {
        this.rateDateUseField = rateDateUseField;
    }

    public String getRateDateRule() {
        return rateDateRule;
    }

    public void setRateDateRule(String rateDateRule) {
        this.rateDateRule = rateDateRule;
    }

    public int getRateDateDay() {
        return rateDateDay;
    }

    public void setRateDateDay(int rateDateDay) {
        this.rateDateDay = rateDateDay;
    }

    public String getPayDateUseField() {
        return payDateUseField;
    }

    public void setPayDateUseField(String payDateUseField) {
        this.payDateUseField = payDateUseField;
    }

    public String getPayDateRule() {
        return payDateRule;
    }

    public void setPayDateRule(String payDateRule) {
        this.payDateRule = payDateRule;
    }

    public int getPayDateDay() {
        return payDateDay;
    }

    public void setPayDateDay(int payDateDay) {
        this.payDateDay = payDateDay;
    }

    public String getPeriodDateUseField() {
        return periodDateUseField;
    }

    public void setPeriodDateUseField(String periodDateUseField) {
        this.periodDateUseField = periodDateUseField;
    }

    public int getMonthDay() {
        return monthDay;
    }

    public void setMonthDay(int monthDay) {
        this.monthDay = monthDay;
    }

    public int getHalfMonthFirstDay() {
        return halfMonthFirstDay;
    }

    public void setHalfMonthFirstDay(int halfMonthFirstDay) {
        this.halfMonthFirstDay = halfMonthFirstDay;
    }

    public int getHalfMonthSecDay() {
        return halfMonthSecDay;
    }

    public void setHalfMonthSecDay(int halfMonthSecDay) {
        this.halfMonthSecDay = halfMonthSecDay;
    }
}
