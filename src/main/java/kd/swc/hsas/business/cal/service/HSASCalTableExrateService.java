/*
 * Converts salary item amounts on pay calculation tables between an item's original currency and
 * the table's calculation currency. Callers first build a CalTableItemCurrencyInfo for each table,
 * with getCalTableItemCurrencyInfo or getCalTableItemCurrencyMap, and then call getCalAmountValue
 * for each item. getCalAmountValue gets a rate through getExrateInfo, which looks in the instance
 * exrateMap, then in a map held in the view's page cache under EXRATECACHEKEY, and only then asks
 * SWCExrateServiceHelper; it writes the result back to both caches. The rate and the converted
 * amount are each rounded, with a scale and with a rounding mode mapped from a rounding-rule id.
 * itemMap supplies each item's rounding id.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalTableExrateValueInfo;
import kd.swc.hsas.business.cal.vo.CalTableItemCurrencyInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCExrateServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.vo.SWCExrateInfo;

import org.apache.commons.collections.MapUtils;

/**
 * hsas_caltable 发放核算表金额的汇率换算
 */
public class HSASCalTableExrateService {
    /**
     * Page-cache key for the map from rate key to rate data. Instances built on the same view
     * share it until clearExrateCache removes it.
     */
    public static final String EXRATECACHEKEY = "exratedata_caltable";
    /**
     * 页面上下文
     */
    private IFormView view;
    /**
     * 存放汇率信息 key:exrate_原始币种_计算币种_汇率日期_汇率表_汇率类型 value:汇率信息
     */
    private Map<String, SWCExrateInfo> exrateMap;
    /**
     * 精度的id对应精度的值
     */
    private Map<Long, Integer> dataPrecisionMap;
    /**
     * 汇率表id对应名称
     */
    private Map<Long, String> exratetableNameMap;
    /**
     * 币别id对应名称
     */
    private Map<Long, String> currencyNameMap;
    /**
     * 存放明细行信息
     */
    private Map<String, Map<String, Object>> itemMap;

    
    /**
     * Leaves exrateMap and itemMap null, so setExrateMap and setItemMap must be called before
     * getCalAmountValue, which reads both.
     */
    public HSASCalTableExrateService(IFormView view) {
        super();
        this.view = view;
    }

    /**
     * @param view 上下文
     * @param itemMap 明细行集合
     */
    public HSASCalTableExrateService(IFormView view, Map<String, Map<String, Object>> itemMap) {
        super();
        this.view = view;
        // Per-instance rate cache. It is filled from the page cache or the helper and is never
        // cleared by this class.
        this.exrateMap = new HashMap<>();
        this.itemMap = itemMap;
    }

    /**
     * 获取汇率信息
     * @param itemKey 
     * @param itemValue
     * @param currencyType 币种类型（原始币种/计算币种）
     * @param mapInfo
     * @return 通过不同汇率转换后的计算币种值、原始币种值、汇率ID、汇率值
     * @throws KDBizException 
     */
    public CalTableExrateValueInfo getCalAmountValue(String itemKey, 
            BigDecimal itemValue,
            int currencyType, 
            CalTableItemCurrencyInfo mapInfo) throws KDBizException {
        // 获取对应汇率
        long exratetableId = mapInfo.getExratetableId();
        String exratetype = mapInfo.getExratetype();
        Date exratedate = mapInfo.getExratedate();
        // 数据精度
        int exrateScale = mapInfo.getScale();
        // 数据舍入规则
        long exrateDataRoundId = mapInfo.getDataRoundId();
        // 计算币别
        long calCurrencyId = mapInfo.getCalCurrencyId();
        //原始币别
        long oriCurrencyId = mapInfo.getOriCurrencyMap().get(itemKey);
        // Stays null when the two currencies match, so the result then carries no rate row id and
        // no rate value.
        SWCExrateInfo info = null;
        BigDecimal calAmountValue;
        BigDecimal oriAmountValue;
        Map<String, Object> itemInfo = itemMap.get(itemKey);
        int calcurrencyScale = mapInfo.getCalcurrencyScale();
        // Scale of the item's original currency, from the table entries. If the item is unknown, 0
        // is used and converted original amounts are rounded to whole units.
        Integer oricurrencyScale = mapInfo.getOricurrencyScaleMap().get(itemKey);
        // 获取不到时给默认值
        if (oricurrencyScale == null) {
            oricurrencyScale = 0;
        }
        // The converted amount is rounded with the item row's own dataroundId, while the table's
        // dataRoundId rounds only the rate. A missing key or row gives 0, and getRoundingMode
        // turns 0 into HALF_UP.
        Long dataroundId = MapUtils.getLongValue(itemInfo, "dataroundId");
        // 1、如果是原始币种
        if (SWCCurrencyType.ORICURRENCY.getCode() == currencyType) {
            oriAmountValue = itemValue;
            // 当原始币别等于计算币别时 汇率等于 1
            if (calCurrencyId == oriCurrencyId) {
                calAmountValue = oriAmountValue;
            }
            else {
                // 如果原始币种与计算币种不同，需要根据汇率表找到相应的汇率
                info = getExrateInfo(exratetableId, exratetype, exratedate, oriCurrencyId, calCurrencyId);
                // getExrateInfo caches a missing rate as an empty SWCExrateInfo whose row id is
                // null. Every later call for the same key therefore throws again without a new
                // query.
                if (info == null || info.getExrateRowId() == null || info.getExrateRowId() == 0) {
                    // The name maps are loaded only when a lookup fails, for the error message.
                    // Currency names are loaded once, and table names are added per table id.
                    if (currencyNameMap == null) {
                        currencyNameMap = getCurrencyNameMap();
                    }
                    if (exratetableNameMap == null) {
                        exratetableNameMap = getExratetableNameMap(exratetableId);
                    }else if (!exratetableNameMap.containsKey(exratetableId)) {
                            exratetableNameMap.putAll(getExratetableNameMap(exratetableId));
                    }
                    // If the table query returns no row, the name is null and the message shows
                    // "null".
                    String exratetableName = exratetableNameMap.get(exratetableId);
                    String oriCurrencyName = currencyNameMap.get(oriCurrencyId);
                    String calCurrencyName = currencyNameMap.get(calCurrencyId);
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("获取汇率表%s中%s-%s汇率失败，请检查",
                                    "HSASCalTableExrateService_0", "swc-hsas-business", new Object[0]), exratetableName, oriCurrencyName, calCurrencyName));
                }
                BigDecimal exrateValue = info.getExrateValue();
                // 汇率精度取值
                exrateValue = exrateValue.setScale(exrateScale, getRoundingMode(exrateDataRoundId));
                calAmountValue = oriAmountValue.multiply(exrateValue).setScale(calcurrencyScale, getRoundingMode(dataroundId));
            }
        }else {
            // 2、如果是计算币种
            calAmountValue = itemValue;
            // 当原始币别等于计算币别时 汇率等于 1
            if (calCurrencyId == oriCurrencyId) {
                oriAmountValue = calAmountValue;
            }else {
                // 如果原始币种与计算币种不同，需要根据汇率表找到相应的汇率
                info = getExrateInfo(exratetableId, exratetype, exratedate, calCurrencyId, oriCurrencyId);
                if (info == null || info.getExrateRowId() == null || info.getExrateRowId() == 0) {
                    if (currencyNameMap == null) {
                        currencyNameMap = getCurrencyNameMap();
                    }
                    if (exratetableNameMap == null) {
                        exratetableNameMap = getExratetableNameMap(exratetableId);
                    }else if (!exratetableNameMap.containsKey(exratetableId)) {
                        exratetableNameMap.putAll(getExratetableNameMap(exratetableId));
                    }
                    String exratetableName = exratetableNameMap.get(exratetableId);
                    String calCurrencyName = currencyNameMap.get(calCurrencyId);
                    String oriCurrencyName = currencyNameMap.get(oriCurrencyId);
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("获取汇率表%s中%s-%s汇率失败，请检查",
                                    "HSASCalTableExrateService_0", "swc-hsas-business", new Object[0]), exratetableName, calCurrencyName, oriCurrencyName));
                }
                BigDecimal exrateValue = info.getExrateValue();
                // 汇率精度取值
                exrateValue = exrateValue.setScale(exrateScale, getRoundingMode(exrateDataRoundId));
                // Rounded to the item's original-currency scale rather than the
                // calculation-currency scale.
                oriAmountValue = calAmountValue.multiply(exrateValue).setScale(oricurrencyScale, getRoundingMode(dataroundId));
            }
        }
        CalTableExrateValueInfo exrateValueInfo = new CalTableExrateValueInfo();
        exrateValueInfo.setCalAmountValue(calAmountValue);
        exrateValueInfo.setOriAmountValue(oriAmountValue);
        if(info != null) {
            exrateValueInfo.setExrateRowId(info.getExrateRowId());
            exrateValueInfo.setExrateValue(info.getExrateValue());
        }

        return exrateValueInfo;
    }

    /**
     * 获取汇率表ID对应的名称
     * @param exratetableId 汇率表ID
     * @return 汇率表ID对应的名称
     */
    private Map<Long, String> getExratetableNameMap(long exratetableId) {
        // Queries only the one table id. The result is an empty map if no row matches.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_exratetable");
        QFilter filter = new QFilter("id", "=", exratetableId);
        DynamicObject[] dys = helper.query("id,name", new QFilter[]{filter});
        Map<Long, String> map = new HashMap<Long, String>(dys.length);
        for (DynamicObject dynamicObject : dys) {
            map.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
        }
        return map;
    }

    /**
     * 获取币别ID对应的名称
     * @return 币别ID对应的名称
     */
    private Map<Long, String> getCurrencyNameMap() {
        // Builds an id-to-name map from every row the bd_currency query returns. getCalAmountValue
        // keeps it in currencyNameMap, so it runs at most once per instance.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_currency");
        DynamicObject[] dys = helper.query("id,name", new QFilter[]{null});
        Map<Long, String> map = new HashMap<Long, String>(dys.length);
        for (DynamicObject dynamicObject : dys) {
            map.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
        }
        return map;
    }

    /**
     * 获取舍入规则对应的实际舍入规则
     * @param dataRoundId 舍入规则ID
     * 1010：四舍五入
     * 1020：向下取整
     * 1030：向上取整
     * @return 舍入规则
     */
    private RoundingMode getRoundingMode(long dataRoundId) {
        // 四舍五入
        if (dataRoundId == 1010 ) {
            // 1010 is HALF_UP. For example, 1.235 at scale 2 becomes 1.24.
            return RoundingMode.HALF_UP;
        }
        // 向下取整
        else if (dataRoundId == 1020) {
            // DOWN truncates toward zero, so both 1.239 and -1.239 lose their third digit: 1.23
            // and -1.23.
            return RoundingMode.DOWN;
        }
        // 向上取整
        else if (dataRoundId == 1030) {
            // UP rounds away from zero, so 1.231 becomes 1.24 and -1.231 becomes -1.24.
            return RoundingMode.UP;
        }
        // Any other id, including the 0 given by a missing dataroundId, falls back to HALF_UP.
        return RoundingMode.HALF_UP;
    }

    /**
     * 获取汇率信息
     * @param exratetableId 汇率表Id
     * @param exratetype 汇率类型
     * @param exratedate 汇率日期
     * @param oriCurrencyId 源币别
     * @param currencyId 目标币别
     * @return 查询到的汇率信息
     */
    private SWCExrateInfo getExrateInfo(long exratetableId, String exratetype, Date exratedate, long oriCurrencyId,
            long currencyId) {
        // 获取对应汇率
        SWCExrateInfo info = null;
        // The key keeps the caller's source-then-target order, so the two directions between a
        // currency pair are cached separately.
        String exrateKey = getExrateKey(oriCurrencyId, currencyId, exratedate, exratetableId, exratetype);
        info = exrateMap.get(exrateKey);
        // 如果汇率已经取过 不需要重复取值 降低数据库访问
        if (info != null) {
            return info;
        }
        // The page cache belongs to the view, so rates found here are reused by other instances on
        // the same page.
        SWCPageCache pageCache = new SWCPageCache(view);
        // 获取缓存到pagecache的汇率信息
        Map<String,Object> cacheExrateMap = (Map<String, Object>) pageCache.get(EXRATECACHEKEY, Map.class);
        if (cacheExrateMap != null) {
            Object obj = cacheExrateMap.get(exrateKey);
            // 如果有值
            if (obj instanceof HashMap) {
                Map<String,Object> map = (Map<String,Object>) obj;
                info = new SWCExrateInfo();
                info.setExrateRowId(MapUtils.getLong(map, "exrateRowId"));
                info.setExrateValue(new BigDecimal(MapUtils.getString(map, "exrateValue")));
                exrateMap.put(exrateKey, info);
                return info;
            }
        }
        // 通过工具类查询汇率
        info = SWCExrateServiceHelper.getExrate(currencyId, oriCurrencyId, exratedate, exratetableId, exratetype);
        if (cacheExrateMap == null) {
            cacheExrateMap = new HashMap<>();
        }
        // A missing rate is stored as an empty object, so the caller's row-id check throws and the
        // miss is remembered in both caches.
        if (info == null) {
            info = new SWCExrateInfo();
        }
        cacheExrateMap.put(exrateKey, info);
        // The whole map is written back on each query, so the page-cache copy keeps every key
        // found so far.
        pageCache.put(EXRATECACHEKEY, cacheExrateMap);
        exrateMap.put(exrateKey, info);
        return info;
    }

    /**
     * 获取exrateMap中key
     * @param oriCurrencyId 源币别
     * @param currencyId 目标币别
     * @param exratedate 汇率日期
     * @param exratetableId 汇率表
     * @param exratetype 汇率类型
     * @return exrateMap中key
     */
    private String getExrateKey( long oriCurrencyId, long currencyId, Date exratedate, long exratetableId,
            String exratetype) {
        // Example: source 1, target 2, table 3 and type "A" give "exrate_1_2_<yyyyMMdd>_3_A", with
        // the rate date formatted as eight digits.
        return String.format("exrate_%d_%d_%s_%d_%s", oriCurrencyId, currencyId,
                SWCDateTimeUtils.format(exratedate, "yyyyMMdd"), exratetableId, exratetype);
    }

    /**
     * 获取发放核算表汇率所需要的信息
     * @param dynamicObject 发放核算表
     * @return 需要的汇率数据
     */
    public CalTableItemCurrencyInfo getCalTableItemCurrencyInfo(DynamicObject dynamicObject) {
        // Reads the rate settings of one loaded table. It does not set the per-item
        // original-currency and scale maps that getCalAmountValue reads.
        CalTableItemCurrencyInfo mapInfo = new CalTableItemCurrencyInfo();
        String exquotation = dynamicObject.getString("paysubjectv.exquotation");
        long exratetableId = dynamicObject.getLong("paysubjectv.exratetable.id");
        String exratetype = dynamicObject.getString("paysubjectv.exratetype");
        Date exratedate = dynamicObject.getDate("exratedate");
        long calCurrencyId = dynamicObject.getLong("calcurrency.id");
        // 数据精度ID
        long dataPrecisionId = dynamicObject.getLong("paysubjectv.dataprecision.id");
        int calcurrencyScale = dynamicObject.getInt("calcurrency.amtprecision");
        // 初始化数据精度
        if (dataPrecisionMap == null) {
            dataPrecisionMap = getDataPrecisionMap();
        }
        // A precision id that is absent from the map leaves the rate scale at 2.
        int scale = 2;
        if (dataPrecisionMap.get(dataPrecisionId) != null) {
            scale = dataPrecisionMap.get(dataPrecisionId);
        }
        // 数据舍入规则
        long dataRoundId = dynamicObject.getLong("paysubjectv.dataround.id");
        mapInfo.setExquotation(exquotation);
        mapInfo.setExratedate(exratedate);
        mapInfo.setExratetableId(exratetableId);
        mapInfo.setCalCurrencyId(calCurrencyId);
        mapInfo.setExratetype(exratetype);
        mapInfo.setScale(scale);
        mapInfo.setDataRoundId(dataRoundId);
        mapInfo.setCalcurrencyScale(calcurrencyScale);
        return mapInfo;
    }

    /**
     * 获取发放核算表的汇率数据
     * @param calIds 发放核算ID集合
     * @return 汇率数据集合
     */
    public Map<Long, CalTableItemCurrencyInfo> getCalTableItemCurrencyMap(List<Long> calIds) {

        // Loads every requested table in one query, together with its entry rows.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        String selectProperties = "id,exratedate,paysubjectv.name,paysubjectv.exratetable.id," 
            + "paysubjectv.dataprecision.id,paysubjectv.exratetype,paysubjectv.exquotation," 
            + "paysubjectv.dataround.number,salaryitem.number," 
            + "oricurrency.number,oricurrency.name,oricurrency.amtprecision," 
            + "calcurrency.number,calcurrency.name,calcurrency.amtprecision";
        QFilter filter = new QFilter("id", "in", calIds);
        DynamicObject[] dys = helper.query(selectProperties, new QFilter[] {filter});
        // Reloaded on every call, replacing any map set earlier or loaded lazily.
        dataPrecisionMap = getDataPrecisionMap();
        Map<Long, CalTableItemCurrencyInfo> map = new HashMap<Long, CalTableItemCurrencyInfo>(dys.length);
        for (DynamicObject dynamicObject : dys) {
            CalTableItemCurrencyInfo mapInfo = new CalTableItemCurrencyInfo();
            String exquotation = dynamicObject.getString("paysubjectv.exquotation");
            long exratetableId = dynamicObject.getLong("paysubjectv.exratetable.id");
            String exratetype = dynamicObject.getString("paysubjectv.exratetype");
            Date exratedate = dynamicObject.getDate("exratedate");
            long calCurrencyId = dynamicObject.getLong("calcurrency.id");
            Long dataprecisionId = dynamicObject.getLong("paysubjectv.dataprecision.id");
            // An unknown precision id gives a scale of 2, the same default as
            // getCalTableItemCurrencyInfo.
            int scale = dataPrecisionMap.getOrDefault(dataprecisionId, 2);
            long dataRoundId = dynamicObject.getLong("paysubjectv.dataround.id");
            mapInfo.setExquotation(exquotation);
            mapInfo.setExratedate(exratedate);
            mapInfo.setExratetableId(exratetableId);
            mapInfo.setCalCurrencyId(calCurrencyId);
            mapInfo.setExratetype(exratetype);
            mapInfo.setScale(scale);
            mapInfo.setDataRoundId(dataRoundId);
            mapInfo.setCalcurrencyScale(dynamicObject.getInt("calcurrency.amtprecision"));
            // Keyed by salary item number. If two entries share a number, the later entry
            // overwrites the earlier one.
            Map<String, Long> oriCurrencyMap = new HashMap<String, Long>();
            Map<String, Integer> oricurrencyScaleMap = new HashMap<String, Integer>();
            DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("hsas_caltableentry");
            for (DynamicObject entry : coll) {
                oriCurrencyMap.put(entry.getString("salaryitem.number"), entry.getLong("oricurrency.id"));
                oricurrencyScaleMap.put(entry.getString("salaryitem.number"), entry.getInt("oricurrency.amtprecision"));
            }
            mapInfo.setOriCurrencyMap(oriCurrencyMap);
            mapInfo.setOricurrencyScaleMap(oricurrencyScaleMap);
            // Keyed by table id. Ids in calIds that the query does not return have no entry, so
            // get gives null.
            map.put(dynamicObject.getLong("id"), mapInfo);
        }
        return map;
    }

    /**
     * 获取数据精度信息
     * @return 数据精度信息
     */
    public Map<Long, Integer> getDataPrecisionMap() {
        // Builds a map from precision id to scale. Both builder methods look up the rate scale in
        // it.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        DynamicObject[] dys = helper.query("id,scale", new QFilter[] {null});
        Map<Long, Integer> map = new HashMap<Long, Integer>(dys.length);
        for (DynamicObject dynamicObject : dys) {
            map.put(dynamicObject.getLong("id"), dynamicObject.getInt("scale"));
        }
        return map;
    }
    /*
     * 清除缓存中的汇率数据
     */
    public void clearExrateCache() {
        // Only the page-cache copy is removed. This instance's exrateMap keeps its rates, and so
        // still answers lookups for keys it already holds.
        if (Objects.nonNull(view)) {
            SWCPageCache pageCache = new SWCPageCache(view);
            pageCache.remove(EXRATECACHEKEY);
        }
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Map<String, SWCExrateInfo> getExrateMap() {
        return exrateMap;
    }

    /**
     * Passing the same map to several instances lets them share cached rates, including cached
     * misses.
     */
    public void setExrateMap(Map<String, SWCExrateInfo> exrateMap) {
        this.exrateMap = exrateMap;
    }

    public Map<String, Map<String, Object>> getItemMap() {
        return itemMap;
    }

    /**
     * Required before getCalAmountValue, which reads each item's dataroundId from this map.
     */
    public void setItemMap(Map<String, Map<String, Object>> itemMap) {
        this.itemMap = itemMap;
    }

    public void setDataPrecisionMap(Map<Long, Integer> dataPrecisionMap) {
        this.dataPrecisionMap = dataPrecisionMap;
    }
}
