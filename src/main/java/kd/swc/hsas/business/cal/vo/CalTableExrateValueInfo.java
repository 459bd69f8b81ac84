/*
 * Result bean for one currency conversion: amounts in the calculation and original currencies, the
 * rate row id and the rate value.
 */
package kd.swc.hsas.business.cal.vo;

import java.math.BigDecimal;

/**
 * 汇率换算结果：计算币别金额、原始币别金额、汇率行ID及汇率值（币别相同时无汇率，汇率行ID为0）
 */
public class CalTableExrateValueInfo {

    private BigDecimal calAmountValue;

    private BigDecimal oriAmountValue;

    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long exrateRowId;

    private BigDecimal exrateValue;

    public BigDecimal getCalAmountValue() {
        return calAmountValue;
    }

    public void setCalAmountValue(BigDecimal calAmountValue) {
        this.calAmountValue = calAmountValue;
    }

    public BigDecimal getOriAmountValue() {
        return oriAmountValue;
    }

    public void setOriAmountValue(BigDecimal oriAmountValue) {
        this.oriAmountValue = oriAmountValue;
    }

    public long getExrateRowId() {
        return exrateRowId;
    }

    /**
     * Takes a boxed Long and stores null as 0L, so the getter can return a primitive with no
     * unboxing failure and a null id reads back as 0.
     */
    public void setExrateRowId(Long exrateRowId) {
        this.exrateRowId = exrateRowId == null ? 0L : exrateRowId;
    }

    public BigDecimal getExrateValue() {
        return exrateValue;
    }

    public void setExrateValue(BigDecimal exrateValue) {
        this.exrateValue = exrateValue;
    }
}
