/*
 * Bean gathering exchange rate settings for converting calculation results: rate table and date,
 * quotation and rate type strings, the calculation currency and its scale, a rounding id, and per
 * salary item maps of original currency and scale. Id fields are primitive longs, so unset ids
 * read as 0, and the two maps start empty but can be replaced.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 核算结果的汇率换算信息：汇率表、汇率日期、计算币别及各薪酬项目的原始币别
 */
public class CalTableItemCurrencyInfo {

    private String exquotation;

    private Date exratedate;

    /**
     * The primitive long ids here (rate table, calculation currency, rounding) read as 0 when
     * never set, never null.
     */
    private long exratetableId;

    private long calCurrencyId;

    private String exratetype;

    /**
     * 汇率精度
     */
    private int scale;

    private long dataRoundId;

    /**
     * Scale of the calculation currency, kept apart from the rate scale above; both are plain ints
     * that default to 0.
     */
    private int calcurrencyScale;

    /**
     * 薪酬项目编码对应的原始币别
     */
    private Map<String, Long> oriCurrencyMap = new HashMap<>(16);

    /**
     * 薪酬项目编码对应的原始币别精度
     */
    private Map<String, Integer> oricurrencyScaleMap = new HashMap<>(16);

    public String getExquotation() {
        return exquotation;
    }

    public void setExquotation(String exquotation) {
        this.exquotation = exquotation;
    }

    public Date getExratedate() {
        return exratedate;
    }

    public void setExratedate(Date exratedate) {
        this.exratedate = exratedate;
    }

    public long getExratetableId() {
        return exratetableId;
    }

    public void setExratetableId(long exratetableId) {
        this.exratetableId = exratetableId;
    }

    public long getCalCurrencyId() {
        return calCurrencyId;
    }

    public void setCalCurrencyId(long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
    }

    public String getExratetype() {
        return exratetype;
    }

    public void setExratetype(String exratetype) {
        this.exratetype = exratetype;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public long getDataRoundId() {
        return dataRoundId;
    }

    public void setDataRoundId(long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }

    public int getCalcurrencyScale() {
        return calcurrencyScale;
    }

    public void setCalcurrencyScale(int calcurrencyScale) {
        this.calcurrencyScale = calcurrencyScale;
    }

    /**
     * Returns the live map, so callers add entries per salary item code directly.
     */
    public Map<String, Long> getOriCurrencyMap() {
        return oriCurrencyMap;
    }

    /**
     * Replacing a map drops entries added to the previous one; the two maps are separate and
     * nothing keeps their keys in step.
     */
    public void setOriCurrencyMap(Map<String, Long> oriCurrencyMap) {
        this.oriCurrencyMap = oriCurrencyMap;
    }

    public Map<String, Integer> getOricurrencyScaleMap() {
        return oricurrencyScaleMap;
    }

    public void setOricurrencyScaleMap(Map<String, Integer> oricurrencyScaleMap) {
        this.oricurrencyScaleMap = oricurrencyScaleMap;
    }
}
