/*
 * Converts payroll amounts between currencies for one calculation task. Construction loads the
 * scale of each data-precision record, then reads the task's pay subject to fix the decimal scale
 * and rounding mode for exchange rates. getExrate fetches rates through SWCExrateServiceHelper,
 * rounds them to that scale and caches them by currency pair, day, table and type.
 * getExratedAmount multiplies an amount by such a rate. The cache lives until clearPageCache drops
 * it.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCExrateServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.vo.SWCExrateInfo;

public class HSASAllotExrateService {

    public final Log   logger = LogFactory.getLog(HSASAllotExrateService.class);
    /**
     * 精度定义
     */
    private  int scale;
    /**
     * 尾差取整 默认进位
     */
    private  int round;
    /**
     * Holds rates already rounded to the scale, keyed by the string built in getExrate; only
     * successful lookups are stored.
     */
    private  Map<String, SWCExrateInfo> exrateMap = new HashMap<>();

    /**
     * Field initializers run before the constructor body, so this map is filled before
     * setScaleInfo needs it.
     */
    private  Map<Long, Integer> dataPrecisionMap = getDataPrecisionMap();

    public HSASAllotExrateService(Long  calTaskId){
        setScaleInfo(calTaskId);
    }

    private void setScaleInfo(Long calTaskId){
        Map<String, Object> scaleInfo = getScaleInfoByTaskId(calTaskId);
        // The scale is cast to a primitive int, so the map must hold it.
        int scale = (int)scaleInfo.get("scale");
        String roundStr = (String)scaleInfo.get("dataround");
        int round = exchangeDataround(roundStr);
        this.round=round;
        this.scale =scale;
    }

    /**
     * 获取原始货币的折算本位币金额
     *
     * @param oriCurId
     *            原始货币
     * @param targetCurId
     *            目标货币
     * @param exratedate
     *            汇率日期
     * @param exratetable
     *            汇率表
     * @param oriAmount
     *            原始货币金额
     * @param exratetype
     *            汇率类型
     * @return 折算后的金额
     */
    public  BigDecimal getExratedAmount(Long oriCurId, Long targetCurId, Date exratedate, Long exratetable, BigDecimal oriAmount ,String exratetype) {
        if(oriCurId.equals(targetCurId)){
            //同币别不需要折算
            return oriAmount;
        }
        SWCExrateInfo exrateInfo = getExrate(oriCurId, targetCurId, exratedate, exratetable,exratetype);
        if (exrateInfo == null) {
            //找不到汇率直接返回NULL
             return null;
        }
        BigDecimal exrate = exrateInfo.getExrateValue();
        // The rate is already at the configured scale, but the product is not rescaled. For
        // example, 100.50 times 6.4568 gives 648.90840.
        BigDecimal resultAmount = oriAmount.multiply(exrate);
        return resultAmount;
    }

    /**
     *
     * @param oriCurId  原币种
     * @param targetCurId 目标币种
     * @param exratedate 日期
     * @param exratetable 汇率表
     * @param exratetype 汇率类型
     * @return
     */
    public  SWCExrateInfo getExrate(Long oriCurId,Long targetCurId, Date exratedate, Long exratetable ,String exratetype){
        if(oriCurId.equals(targetCurId)){
            //同币别不需要折算
            SWCExrateInfo exrateInfo = new SWCExrateInfo();
            exrateInfo.setExrateValue(getScaleFormatValue(BigDecimal.ONE,scale,round));
            return  exrateInfo;
        }
        // The date is formatted to yyyyMMdd, so two times on the same day share one cache entry.
        String exrateKey = String.format("exrate_%d_%d_%s_%s_%s", oriCurId, targetCurId,
            SWCDateTimeUtils.format(exratedate, "yyyyMMdd"), exratetable, exratetype);
        SWCExrateInfo exrateInfo =  exrateMap.get(exrateKey);
        if (exrateInfo == null) {
            try {
                // Passes the target currency first and the original currency second.
                exrateInfo =   SWCExrateServiceHelper.getExrate(targetCurId, oriCurId, exratedate, exratetable ,exratetype);
            } catch (Exception e) {
                // A failed lookup is only logged and then handled like a missing rate.
                logger.error("获取汇率失败："+e.getMessage());
            }
            if (exrateInfo == null) {
                // Misses are not cached, so a later call for the same key queries again.
                return null;
            }
            BigDecimal exrate = exrateInfo.getExrateValue();
            // With scale 4 and "1010_S", a rate of 6.45678 is stored as 6.4568; with "1020_S" it
            // is stored as 6.4567.
            exrateInfo.setExrateValue(getScaleFormatValue(exrate,scale,round));
            exrateMap.put(exrateKey, exrateInfo);
        }
        return  exrateInfo;
    }

    /**
     * 批量计算完后清空汇率缓存
     */
    public  void clearPageCache() {
        if (exrateMap != null) {
            exrateMap.clear();
            // getExrate reads this map without a null check, so call this only after all lookups
            // for the batch.
            exrateMap = null;
        }
    }

    private Map<String,Object> getScaleInfoByTaskId(Long taskId) {
        logger.info("开始获取汇率小数位、汇率尾差处理");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter calTaskFilter = new QFilter("id", "=", taskId);
        String properties = "paysubjectv";
        DynamicObject calTaskObj = helper.queryOne(properties, new QFilter[]{calTaskFilter});
        // Maps the pay subject's precision id to its scale. An id missing from the map yields
        // null, which fails when unboxed to int.
        int scale = dataPrecisionMap.get(calTaskObj.getLong("paysubjectv.dataprecision.id"));
        String dataround = calTaskObj.getString("paysubjectv.dataround.number");
        Map<String,Object> scaleInfo = new HashMap<>();
        scaleInfo.put("scale", scale);
        scaleInfo.put("dataround", dataround);
        logger.info("获取汇率小数位、汇率尾差处理成功："+scaleInfo);
        return scaleInfo;
    }

    private Map<Long, Integer> getDataPrecisionMap(){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        // The filter array holds only null, so rows are not narrowed by any condition here.
        DynamicObject[] dys = helper.query("id,scale", new QFilter[]{null});
        Map<Long, Integer> map = new HashMap<>(dys.length);
        for (DynamicObject dynamicObject : dys) {
            map.put (dynamicObject.getLong("id"),dynamicObject.getInt("scale"));
        }
        return map;
    }

    public  int exchangeDataround(String dataround){
        //默认进位
        int round = 0;
        // Switching on a String throws NullPointerException if dataround is null.
        switch (dataround){
            case "1010_S":
                round=BigDecimal.ROUND_HALF_UP;
                break;
            case "1030_S":
                round=BigDecimal.ROUND_CEILING;
                break;
            case "1020_S":
                round=BigDecimal.ROUND_FLOOR;
                break;
            default:
                break;
        }
        return round;
    }

    /**
     *
     * @param value  需要格式化的值
     * @param scale  精度
     * @param round  计算类型
     * @return
     */
    public BigDecimal getScaleFormatValue(BigDecimal value  ,int scale ,int round){
        // For example, BigDecimal.ONE with scale 2 gives 1.00.
        return  value.setScale(scale,round);
    }

    public int getScale() {
        return scale;
    }

    /**
     * Changing scale or round later affects only rates fetched afterward; cached rates keep their
     * old scale.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }
}
