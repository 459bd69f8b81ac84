/*
 * Plain bean for one allocation detail entry: a salary item id, three currency ids, three amounts
 * and three exchange rate objects, each set on its own through a setter. Nothing here converts
 * amounts or checks that they match the rates; the class only stores what callers compute.
 */
package kd.swc.hsas.business.cal.vo;

import java.math.BigDecimal;

import kd.swc.hsbp.common.vo.SWCExrateInfo;

/**
 * 分摊明细分录信息：一个成本中心下一个薪酬项目的分摊金额及汇率
 */
public class AllotDetailEntryInfo {

    /**
     * Boxed id, so null means the salary item has not been set.
     */
    private Long salaryitem;

    /**
     * The three currency ids are boxed Longs and may be null until set.
     */
    private Long calcurrency;

    private Long oricurrency;

    private Long assucurrency;

    /**
     * Each amount shares its prefix with a currency field above; nothing in this class keeps an
     * amount consistent with its currency or rate.
     */
    private BigDecimal calamount;

    private BigDecimal oriamount;

    private BigDecimal assuamount;

    /**
     * 计算币别到原始币别的汇率
     */
    private SWCExrateInfo coexrate;

    /**
     * 计算币别到分摊币别的汇率
     */
    private SWCExrateInfo caexrate;

    /**
     * 分摊币别到计算币别的汇率
     */
    private SWCExrateInfo acexrate;

    public Long getSalaryitem() {
        return salaryitem;
    }

    public void setSalaryitem(Long salaryitem) {
        this.salaryitem = salaryitem;
    }

    public Long getCalcurrency() {
        return calcurrency;
    }

    public void setCalcurrency(Long calcurrency) {
        this.calcurrency = calcurrency;
    }

    public Long getOricurrency() {
        return oricurrency;
    }

    public void setOricurrency(Long oricurrency) {
        this.oricurrency = oricurrency;
    }

    public Long getAssucurrency() {
        return assucurrency;
    }

    public void setAssucurrency(Long assucurrency) {
        this.assucurrency = assucurrency;
    }

    public BigDecimal getCalamount() {
        return calamount;
    }

    public void setCalamount(BigDecimal calamount) {
        this.calamount = calamount;
    }

    public BigDecimal getOriamount() {
        return oriamount;
    }

    public void setOriamount(BigDecimal oriamount) {
        this.oriamount = oriamount;
    }

    public BigDecimal getAssuamount() {
        return assuamount;
    }

    public void setAssuamount(BigDecimal assuamount) {
        this.assuamount = assuamount;
    }

    public SWCExrateInfo getCoexrate() {
        return coexrate;
    }

    public void setCoexrate(SWCExrateInfo coexrate) {
        this.coexrate = coexrate;
    }

    public SWCExrateInfo getCaexrate() {
        return caexrate;
    }

    public void setCaexrate(SWCExrateInfo caexrate) {
        this.caexrate = caexrate;
    }

    public SWCExrateInfo getAcexrate() {
        return acexrate;
    }

    public void setAcexrate(SWCExrateInfo acexrate) {
        this.acexrate = acexrate;
    }
}
