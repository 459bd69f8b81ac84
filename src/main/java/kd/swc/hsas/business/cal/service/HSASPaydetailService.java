/*
 * Builds pay-detail rows from payroll calculation detail rows. The constructor reads the
 * calculation task, the pay subject, the payout items flagged in the calculation rule with their
 * column positions, and every data-precision scale. A caller must then call loadPaySettingInfo
 * with the salary file ids before checkAllPaySetting, getPaysettingv, getPaysettingvEnt or
 * checkExrate, because those read paySettingHisMap, which stays null until then. For each detail
 * row, checkPayOutItemValue, checkAllPaySetting and checkExrate return a message, or null when the
 * row passes. calAmount fills one pay-detail object per pay-setting entry, and exchange rates are
 * kept in exrateMap and mirrored into the page cache.
 */
package kd.swc.hsas.business.cal.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCExrateServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCExrateInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 生成发放明细Service
 */
public class HSASPaydetailService {

    private Log log = LogFactory.getLog(HSASPaydetailService.class);

    /**
     * Key under which the local exchange-rate map is stored in the page cache; clearExratePageCahe
     * spells the same key literally.
     */
    private final static String EXRATE_MAP = "exrateMap";
    /**
     * Field path read from each pay-setting row to group settings by salary file.
     */
    private final static String SALARYFILEID = "salaryfile.id";
    private final static String DEFAULT_DATE_FMT = "yyyy-MM-dd";
    private final static String SALARYITEM = "salaryitem";
    private final static String ALL = "0"; // 全部
    private final static String OTHER = "2"; // 其他

    private Long calTaskId;
    /**
     * Page-scoped cache for the page id given to the constructor; exchange rates found by
     * getExrate are shared through it.
     */
    private ISWCAppCache cache;

    private DynamicObject calTask;

    private DynamicObject paysubjectv; // 支付主体
    private DynamicObject calItem;

    /**
     * Positions are those of the calculation item's hsas_caltableentry, and getPayOutItemByItemId
     * reuses them on each detail row, so every detail row must list its columns in the same order.
     */
    private Map<Long, Integer> payoutitemIndexMap; // 实发项目在核算任务中的索引
    private Map<String, SWCExrateInfo> exrateMap; // 日期类型要转为排定字符串 防止同一天不同时分秒被当作不同key
    /**
     * Scale of every data-precision record keyed by its id, loaded once in the constructor;
     * calAmount uses it for the pay subject's exchange-rate scale.
     */
    private Map<Long, Integer> dataPrecisionMap;

    /**
     * Filled from the rule, so it may hold ids that have no column in the calculation item; such
     * ids have no entry in payoutitemMap or payoutitemIndexMap.
     */
    private Set<Long> payOutItemIdList; // 实发项id集合
    private Map<Long, DynamicObject> payoutitemMap;

    /**
     * Holds one setting per salary file: among the settings overlapping the task period, the one
     * with the latest bsed.
     */
    private Map<Long, DynamicObject> paySettingHisMap; // 发放设置集合 key是salaryfile id

    /**
     * Read from the task in the constructor; the setters can replace them, which only matters if
     * done before loadPaySettingInfo.
     */
    private Date taskStartdate; // 核算起始日期
    private Date taskEnddate; // 核算截止日期

    public HSASPaydetailService(Long calTaskId, DynamicObject calItem, String pageId) {
        this.init(calTaskId, calItem, pageId);
    }

    /**
     * Order matters: queryTaskById sets the task dates, and getRulePayOutItems must fill
     * payOutItemIdList before getPayOutItems filters the calculation columns against it.
     */
    private void init(Long calTaskId, DynamicObject calItem, String pageId) {
        this.calItem = calItem;
        this.calTaskId = calTaskId;
        this.cache = SWCAppCache.get(pageId);
        this.exrateMap = new HashMap<>();
        this.dataPrecisionMap = this.getDataPrecisionMap();
        this.queryTaskById(calTaskId);
        this.loadPaysubjectv();
        this.getRulePayOutItems();
        this.getPayOutItems();
    }

    private void loadPaysubjectv() {
        this.paysubjectv = calItem.getDynamicObject("paysubjectv");
    }

    /**
     * Collects the salary item of each rule entry flagged ispayoutitem; duplicate ids collapse in
     * the set.
     */
    private void getRulePayOutItems() {
        this.payOutItemIdList = new HashSet<>();
        DynamicObject rule = calItem.getDynamicObject("calrulev");
        DynamicObjectCollection calruleitementry = rule.getDynamicObjectCollection("calruleitementry");
        for (DynamicObject entry : calruleitementry) {
            boolean ispayoutitem = entry.getBoolean("ispayoutitem");
            if (ispayoutitem) {
                Long itemId = entry.getLong("salaryitem.id");
                this.payOutItemIdList.add(itemId);
            }
        }
    }

    public Map<Long, DynamicObject> getPayoutItemMap() {
        return payoutitemMap;
    }

    /**
     * Walks the calculation item's columns in order and records each column whose salary item is a
     * payout item, with its index. Example: payout items at columns 4 and 9 give two index
     * entries; a payout item with no column stays out of both maps; if one item fills two columns,
     * the later index wins.
     */
    private void getPayOutItems() {
        this.payoutitemMap = new HashMap<>();
        this.payoutitemIndexMap = new HashMap<>();
        DynamicObjectCollection caltableentry = calItem.getDynamicObjectCollection("hsas_caltableentry");
        int size = caltableentry.size();
        for (int index = 0; index < size; index++) {
            DynamicObject calEnt = (DynamicObject) caltableentry.get(index);
            DynamicObject calSalaryItem = calEnt.getDynamicObject("salaryitem");
            long itemId = calSalaryItem.getLong("id");
            if (this.payOutItemIdList.contains(itemId)) {
                this.payoutitemMap.put(itemId, calSalaryItem);
                this.payoutitemIndexMap.put(itemId, Integer.valueOf(index));
            }
        }
    }

    /**
     * 通过薪酬项id获取核算明细实发项行
     * @param salaryItemId 薪酬项id
     * @param dyobj 明细行
     * @return 核算明细实发项行
     */
    public DynamicObject getPayOutItemByItemId(Long salaryItemId, DynamicObject dyobj) {
        // Returns null for any id that is not a mapped payout item; otherwise takes the column at
        // the stored index, so the row's collection must be at least as long as the calculation
        // item's.
        DynamicObjectCollection coll = dyobj.getDynamicObjectCollection("hsas_caltableentry");
        Integer index = this.payoutitemIndexMap.get(salaryItemId);
        if (null != index) {
            return (DynamicObject) coll.get(index.intValue());
        }
        return null;
    }

    /**
     * 检查明细实发项值
     * @param dyObj 核算明细
     * @return 提示信息，全部通过时为null
     */
    public String checkPayOutItemValue(DynamicObject dyObj) {
        // Flags each payout item whose column value is zero or negative: 0 and -5 are flagged,
        // 0.01 passes. Items without a column are skipped, and the flagged names are joined with
        // commas into one message.
        List<String> inconformityItemName = new ArrayList<>(10);
        for (Long salaryItemId : this.payOutItemIdList) {
            DynamicObject calTableEntry = this.getPayOutItemByItemId(salaryItemId, dyObj);
            // 实发项目不能返回空或小于等于0
            if (calTableEntry != null) {
                BigDecimal allAmount = calTableEntry.getBigDecimal("calamountvalue");
                // 金额小于等于0
                if (BigDecimal.ZERO.compareTo(allAmount) >= 0) {
                    String itemName = this.payoutitemMap.get(salaryItemId).getLocaleString("name").getLocaleValue();
                    inconformityItemName.add(itemName);
                }
            }
        }

        if (!inconformityItemName.isEmpty()) {
            String salaryfileNumber = dyObj.getString("salaryfilev.number");
            String name = StringUtils.join(inconformityItemName, ",");
            String msg = String.format(ResManager.loadKDString("档案编号为%s的档案中实发项目（%s）的值为空或小于等于0，无法生成发放明细。",
                    "HSASPaydetailService_20", "swc-hsas-business", new Object[0]), salaryfileNumber, name);
            return msg;
        }
        return null;
    }

    /**
     * 检查是否所有引用的实发项都在发放设置存在
     * @param dyObj 核算明细
     */
    public String checkAllPaySetting(DynamicObject dyObj) {
        // With no payout columns there is nothing to match, so the row passes.
        if (this.payoutitemMap.isEmpty()) {
            return null;
        }

        boolean findQuitPaySetting = false;
        // Settings are keyed by salary file id, looked up here by the row's salaryfilev.bo.
        Long salaryfileid = dyObj.getLong("salaryfilev.bo");
        DynamicObject paySettingHis = this.paySettingHisMap.get(salaryfileid);
        if (null == paySettingHis) {
            return this.noteNoPaySetting(dyObj);
        }
        DynamicObjectCollection paySettingHisvEnt = paySettingHis.getDynamicObjectCollection("entryentity");
        if (null == paySettingHisvEnt || paySettingHisvEnt.isEmpty()) {
            return this.noteNotAllPaySetting(dyObj);
        }

        // Checks run in this order and the first failure wins: missing setting, empty entries,
        // pay-type mismatch, then incomplete coverage.
        String paysubjectPayType = this.paysubjectv.getString("paymethod");
        // 只要有不同的支付方式当作否定处理
        List<String> differentPayTypeItemName = new ArrayList<>();
        Map<Long, DynamicObject> payOutItemInPaySetting = new HashMap<>(); // 在档案发放设置中存在的实发项目
        boolean specialData = false;
        // 遍历发放设置分录
        for (DynamicObject ent : paySettingHisvEnt) {
            String salaryitemMark = ent.getString("salaryitemmark");
            // An entry marked ALL or OTHER lets payout items without an entry of their own count
            // as covered; see the size check below.
            if (ALL.equals(salaryitemMark) || OTHER.equals(salaryitemMark)) {
                specialData = true;
            }
            DynamicObject salaryitem = ent.getDynamicObject(SALARYITEM);
            // Entries without a salary item keep id 0 and no name, so they never add a mismatch
            // name; their payoutitemMap lookup uses id 0.
            long id = 0;
            String itemName = null;
            if (salaryitem != null) {
                id = salaryitem.getLong("id");
                itemName = salaryitem.getLocaleString("name").getLocaleValue();
            }

            // 支付方式
            String payType = ent.getString("paytype");
            // When the pay subject's paymethod is "3", pay types are not compared; otherwise each
            // named entry whose paytype differs is recorded once by name.
            if (!SWCStringUtils.equals(paysubjectPayType, "3")) {
                // 支付方式不一致
                if (!SWCStringUtils.equals(paysubjectPayType, payType)) {
                    if (itemName != null) {
                        if (!differentPayTypeItemName.contains(itemName)) {
                            differentPayTypeItemName.add(itemName);
                        }
                    }
                }
            }

            // Counts each distinct payout item that has at least one entry; repeated entries for
            // the same item count once.
            DynamicObject salaryitemPayout = this.payoutitemMap.get(id);
            if (null != salaryitemPayout) {
                if (!payOutItemInPaySetting.containsKey(salaryitemPayout.getLong("id"))) {
                    // 未找到就把实发薪酬项放到payOutItemInPaySetting
                    payOutItemInPaySetting.put(salaryitemPayout.getLong("id"), salaryitemPayout);
                }
            }
        }

        if (!differentPayTypeItemName.isEmpty()) {
            return this.noteNoPayType(dyObj, differentPayTypeItemName, paysubjectPayType);
        }

        // Example: three payout items with entries for two of them and no marked entry give 2 < 3
        // and the not-all message; adding one entry marked "0" or "2" lets the row pass.
        int sizePayOutItemInPaySetting = payOutItemInPaySetting.size();
        int sizePayoutitemMap = payoutitemMap.size();
        // 存在实发项没有发放设置，并且发放设置没有指定“加其他”值或者“全部”值，都当作数据无效。
        if (sizePayOutItemInPaySetting < sizePayoutitemMap && !specialData) {
            return this.noteNotAllPaySetting(dyObj);
        }

        if (findQuitPaySetting) {
            this.paySettingHisMap.put(salaryfileid, paySettingHis);
        }

        return null;
    }

    /**
     * Needs a non-empty list: the first name is appended alone and each later one after a comma,
     * so A, B, C become "A,B,C". checkAllPaySetting only calls it with at least one name.
     */
    private String noteNoPayType(DynamicObject dyObj, List<String> differentPayTypeItemName, String paysubjectPayType) {
        String salaryfileNumber = dyObj.getString("salaryfilev.number");
        dyObj.getString("id");
        StringBuilder sb = new StringBuilder();
        StringBuilder comma = new StringBuilder(",");
        sb.append(differentPayTypeItemName.get(0));
        for (int i = 1; i < differentPayTypeItemName.size(); i++) {
            String itemName = differentPayTypeItemName.get(i);
            sb.append(comma);
            sb.append(itemName);
        }
        String paysubjectTypeStr = getPayType(paysubjectPayType);
        String msg = String.format(ResManager.loadKDString(
                "档案编号为%s的档案中实发项目（%s）存在支付形式与当前核算任务中的支付主体的支付形式（%s）不匹配的情况，请前往个人发薪档案-薪资发放设置进行调整。",
                "HSASPaydetailService_8", "swc-hsas-business", new Object[0]), salaryfileNumber, sb.toString(),
                paysubjectTypeStr);

        return msg;
    }

    /**
     * Produces "calculation currency name->pay currency name", used in checkExrate's list and in
     * calAmount's log text.
     */
    private String noteNoExrate(DynamicObject calcurrency, DynamicObject paycurrency) {
        StringBuilder str = new StringBuilder();
        str.append(calcurrency.getLocaleString("name").getLocaleValue());
        str.append("->");
        str.append(paycurrency.getLocaleString("name").getLocaleValue());
        return str.toString();
    }

    private String noteNotAllPaySetting(DynamicObject dyObj) {
        String salaryfileNumber = dyObj.getString("salaryfilev.number");
        String msg = String.format(ResManager.loadKDString("档案编号为%s的档案未对当前计算规则下的所有实发项目进行发放设置，请前往个人发薪档案进行设置。",
                "HSASPaydetailService_1", "swc-hsas-business", new Object[0]), salaryfileNumber);

        return msg;
    }

    private String noteNoPaySetting(DynamicObject dyObj) {
        String salaryfileNumber = dyObj.getString("salaryfilev.number");
        String msg = String.format(
                ResManager.loadKDString("档案编号为%s的档案在无可用发放设置，请前往个人发薪档案进行设置。", "HSASPaydetailService_3",
                        "swc-hsas-business", new Object[0]),
                salaryfileNumber);
        return msg;
    }

    /**
     * 获取支付形式
     * @param type 支付形式编码
     * @return 支付形式值
     */
    private String getPayType(String type) {
        // An empty code yields an empty label. Code "1" and any unrecognised code both map to the
        // HSASPaydetailService_9 label, and code "2" maps to the HSASPaydetailService_10 label.
        if (SWCStringUtils.isEmpty(type)) {
            return "";
        }
        switch (type) {
            case "1":
                return ResManager.loadKDString("银行转账", "HSASPaydetailService_9", "swc-hsas-business",
                        new Object[0]);
            case "2":
                return ResManager.loadKDString("现金发放", "HSASPaydetailService_10", "swc-hsas-business",
                        new Object[0]);
            default:
                return ResManager.loadKDString("银行转账", "HSASPaydetailService_9", "swc-hsas-business",
                        new Object[0]);
        }
    }

    /**
     * The pay-setting window is the task start and end dates read in the constructor or set since;
     * files are filtered by salaryKeyList.
     */
    public void loadPaySettingInfo(List<Long> salaryKeyList, List<Long> quitSalaryKeyList) {
        this.getRecentPaySetting(salaryKeyList, this.taskStartdate, this.taskEnddate);
    }

    /**
     * 加载发放设置，每个档案只保留查询到的第一条
     */
    private void getRecentPaySetting(List<Long> salaryKeyList, Date startDate, Date endDate) {
        // Replaces any earlier map, so loading again drops settings of files not in the new list.
        this.paySettingHisMap = new HashMap<>();

        DynamicObject[] paySettings = this.queryRecentPaySetting(salaryKeyList, startDate, endDate);
        for (DynamicObject paySetting : paySettings) {
            long salaryfileId = paySetting.getLong(SALARYFILEID);
            // The query sorts by bsed descending, so the row kept per file is the one starting
            // latest; later rows for the same file are ignored.
            if (!this.paySettingHisMap.containsKey(salaryfileId)) {
                this.paySettingHisMap.put(salaryfileId, paySetting);
            }
        }
    }

    /**
     * 获取历史快照
     */
    public DynamicObject getPaysettingv(Long salaryfileid) {
        return this.paySettingHisMap.get(salaryfileid);
    }

    public DynamicObject getPaysettingv(Long salaryfileid, Date actualData) {
        return this.paySettingHisMap.get(salaryfileid);
    }

    /**
     * 获取发放设置快照分录
     */
    public DynamicObjectCollection getPaysettingvEnt(Long salaryfileid) {
        // Throws a NullPointerException when the file has no loaded setting, so the row should
        // first pass checkAllPaySetting.
        DynamicObject paySettingHis = this.paySettingHisMap.get(salaryfileid);
        return paySettingHis.getDynamicObjectCollection("entryentity");
    }

    /**
     * 查询薪资发放设置数据
     */
    private DynamicObject[] queryRecentPaySetting(List<Long> salaryKeyList, Date startDate, Date endDate) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysettinghis");
        String selectProperties = "id,bo,salaryfile.id,salaryfile.vid,entryentity.datasource,"
                + "entryentity.salaryitem,entryentity.salaryitemmark,entryentity.salaryitem.dataprecision.scale,entryentity.payrate,"
                + "entryentity.paytype,entryentity.currency,entryentity.socialreltypeid,entryentity.receivername,entryentity.bebank,entryentity.bankaccount";

        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryKeyList);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[] {"1", "2", "0"});
        // 生效区间与核算任务起止日期有交集，最新生效的在前
        QFilter dateFilter = new QFilter("bsed", "<=", endDate);
        // Overlap test: a setting is kept when it starts on or before the task end and its bsled
        // is strictly after the task start, so one ending exactly on the start day is dropped.
        dateFilter.and("bsled", ">", startDate);

        QFilter[] filters = new QFilter[] {dataStatusFilter, salaryFileFilter, dateFilter};
        return helper.query(selectProperties, filters, "bsed desc");
    }

    public Map<String, List<String>> checkExrate(DynamicObject dyObj) {
        List<String> noExrateList = Lists.newArrayListWithExpectedSize(10);
        Long salaryfileid = dyObj.getLong("salaryfilev.bo");
        // Reads the row's loaded setting, so loadPaySettingInfo must have run and the file must
        // have a setting.
        DynamicObject paysettingv = this.getPaysettingv(salaryfileid);
        DynamicObjectCollection paysettingEnts = paysettingv.getDynamicObjectCollection("entryentity");
        // 支付主体的汇率表
        DynamicObject exratetable = this.paysubjectv.getDynamicObject("exratetable");
        String exctype = this.paysubjectv.getString("exratetype");
        // The flag turns false at the first entry marked ALL or OTHER and stays false. Entries
        // before that mark are checked only when they map to a payout column; entries from the
        // mark on are checked regardless.
        boolean isNotspecialData = true;
        for (DynamicObject paysettingEnt : paysettingEnts) {
            String salaryitemMark = paysettingEnt.getString("salaryitemmark");
            if (ALL.equals(salaryitemMark) || OTHER.equals(salaryitemMark)) {
                isNotspecialData = false;
            }
            // 没有汇率则提示
            DynamicObject salaryitem = paysettingEnt.getDynamicObject(SALARYITEM);
            DynamicObject calEnt = null;
            if (salaryitem != null) {
                calEnt = this.getPayOutItemByItemId(salaryitem.getLong("id"), dyObj);
            }
            if (isNotspecialData && null == calEnt) {
                continue;
            }
            DynamicObject paycurrency = paysettingEnt.getDynamicObject("currency");
            DynamicObject calcurrency = dyObj.getDynamicObject("calcurrency");
            Date exratedate = dyObj.getDate("exratedate");
            // getExrate returns a rate of 1 when both currencies share an id, so only differing
            // pairs can be reported missing.
            SWCExrateInfo exrateInfo = this.getExrate(paycurrency, calcurrency, exratedate, exratetable, exctype);
            if (null == exrateInfo) {
                noExrateList.add(this.noteNoExrate(calcurrency, paycurrency));
            }
        }
        // Returns null when every checked pair has a rate. Otherwise returns a single-entry map
        // from the exchange-rate table's display name to the missing "from->to" pairs, one per
        // failing entry, duplicates included.
        if (noExrateList.isEmpty()) {
            return null;
        }

        String exratetableName = this.getExrateTableName(exratetable);
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(16);
        map.put(exratetableName, noExrateList);
        return map;
    }

    /**
     * Falls back from the localized name to the number, then to a fixed localized placeholder,
     * whenever the previous one is empty.
     */
    private String getExrateTableName(DynamicObject exratetable) {
        String showName = exratetable.getLocaleString("name").getLocaleValue();
        if (SWCStringUtils.isEmpty(showName)) {
            showName = exratetable.getString("number");
            if (SWCStringUtils.isEmpty(showName)) {
                showName = ResManager.loadKDString("未知汇率表", "HSASPaydetailService_19", "swc-hsas-business",
                        new Object[0]);
            }
        }
        return showName;
    }

    /**
     * 计算金额
     * @param dyObj 核算明细
     * @param paysettingEnt 发放设置分录
     * @param detailObj 发放明细
     * @return 是否成功
     */
    public boolean calAmount(DynamicObject dyObj, DynamicObject paysettingEnt, DynamicObject detailObj) {
        DynamicObject salaryitem = paysettingEnt.getDynamicObject(SALARYITEM);
        DynamicObject salaryitemtype = salaryitem.getDynamicObject("salaryitemtype");
        // 获取核算明细中关于此实发项的数据
        DynamicObject calEnt = this.getPayOutItemByItemId(salaryitem.getLong("id"), dyObj);
        if (null == calEnt) {
            return false;
        }
        // 发放币别
        DynamicObject paycurrency = paysettingEnt.getDynamicObject("currency");
        if (paycurrency == null) {
            return false;
        }
        DynamicObject calcurrency = dyObj.getDynamicObject("calcurrency");

        DynamicObject oricurrency = calEnt.getDynamicObject("oricurrency");
        BigDecimal allAmount = calEnt.getBigDecimal("calamountvalue"); // 全额
        Integer itemScaleInt = paycurrency.getInt("amtprecision");
        // Uses the pay currency's amount precision, or 2 when it is absent. The full amount is
        // rounded with the item's rule before the pay rate applies: 1234.567 at scale 2 with
        // HALF_UP becomes 1234.57.
        int itemScale = (itemScaleInt == null) ? 2 : itemScaleInt.intValue(); // 发放币别金额精度, 默认2位
        RoundingMode itemDataround = this.getRoundingMode(salaryitem.getLong("dataround.id")); // 实发项目舍入规则
        allAmount = allAmount.setScale(itemScale, itemDataround); // 计算精度
        BigDecimal oriamountvalue = calEnt.getBigDecimal("oriamountvalue"); // 原币金额
        Date exratedate = dyObj.getDate("exratedate"); // 汇率日期
        int exrateScale = 2; // 汇率精度
        RoundingMode exrateRoundingMode = RoundingMode.HALF_UP; // 汇率舍入规则

        // These descriptive fields are written before any rate checks, so detailObj carries them
        // even when the method later returns false.
        this.setAmountInfo(detailObj, salaryitem, salaryitemtype, oricurrency, oriamountvalue, paycurrency, calcurrency,
                exratedate);

        DynamicObject exratetable = null;
        String exctype = null;
        // 支付主体
        if (null != this.paysubjectv) {
            detailObj.set("paysubjecthis", this.paysubjectv.getLong("id"));
            exctype = this.paysubjectv.getString("exratetype");
            // 汇率表
            exratetable = this.paysubjectv.getDynamicObject("exratetable");
            detailObj.set("exratetable", exratetable);
            // 汇率精度
            DynamicObject exrateDataprecision = this.paysubjectv.getDynamicObject("dataprecision");
            if (null != exrateDataprecision) {
                long exrateDataprecisionId = exrateDataprecision.getLong("id");
                exrateScale = this.dataPrecisionMap.get(exrateDataprecisionId).intValue();
            }
            // 支付主体的汇率舍入规则
            DynamicObject exrate_dataRound = this.paysubjectv.getDynamicObject("dataround");
            if (null != exrate_dataRound) {
                long exrateDataRoundId = exrate_dataRound.getLong("id");
                exrateRoundingMode = this.getRoundingMode(exrateDataRoundId);
            }
        }

        // Returns false when the pay subject or its exchange-rate table is absent, because the
        // rate key needs the table id.
        if (null == exratetable) {
            this.log.error("获取汇率表失败，可能是脏数据:exratetable == null");
            return false;
        }

        BigDecimal calamount = null;
        BigDecimal payrate = paysettingEnt.getBigDecimal("payrate");
        if (null != payrate) {
            detailObj.set("payrate", payrate);
            if (null != allAmount) {
                // 核算金额=全额*支付比例/100
                calamount = allAmount.multiply(payrate).divide(new BigDecimal("100"));
                detailObj.set("calamount", calamount);
            }
        }
        if (null != calcurrency && null != paycurrency && null != exratedate) {

            BigDecimal exrate = null;
            SWCExrateInfo info = this.getExrate(paycurrency, calcurrency, exratedate, exratetable, exctype);
            if (null != info) {
                exrate = info.getExrateValue();
                // 汇率=汇率精度(汇率舍入规则(汇率))
                exrate = exrate.setScale(exrateScale, exrateRoundingMode);
                detailObj.set("exrate", exrate);
                detailObj.set("exrateid", info.getExrateRowId()); // 汇率行id

                if (null != calamount) {
                    // 实发金额=核算金额*汇率
                    BigDecimal payamount = calamount.multiply(exrate);
                    payamount = payamount.setScale(itemScale, itemDataround);
                    detailObj.set("payamount", payamount);
                    return true;
                } else {
                    // Reached when the entry has no pay rate or the row has no full amount.
                    String msg = String
                            .format(ResManager.loadKDString("档案编号为%s的档案获取核算金额信息失败，可能是脏数据",
                                    "HSASPaydetailService_12", "swc-hsas-business", new Object[0]),
                                    dyObj.getString("salaryfilev.number"));
                    this.log.error(msg);
                    return false;
                }
            } else {
                // A missing rate is only logged here; checkExrate is where callers get a message
                // for it.
                ILocaleString exratetableName = exratetable.getLocaleString("name");
                String curInfo = this.noteNoExrate(calcurrency, paycurrency);
                String noCurMsg = this.assembleNoExrateString(exratetableName.getLocaleValue(), curInfo);
                this.log.error("找不到汇率：" + noCurMsg);
                return false;
            }
        } else {
            // A missing calculation currency or exchange date is logged and ends in the final
            // false.
            String msg = String
                    .format(ResManager.loadKDString("档案编号为%s的档案获取币别信息失败，可能是脏数据", "HSASPaydetailService_13",
                            "swc-hsas-business", new Object[0]), dyObj.getString("salaryfilev.number"));
            this.log.error(msg);
        }
        return false;
    }

    private void setAmountInfo(DynamicObject detailObj, DynamicObject salaryitem, DynamicObject salaryitemtype,
            DynamicObject oricurrency, BigDecimal oriamountvalue, DynamicObject paycurrency, DynamicObject calcurrency,
            Date exratedate) {
        detailObj.set(SALARYITEM, salaryitem);
        detailObj.set("salaryitemtype", salaryitemtype);
        detailObj.set("oricurrency", oricurrency);
        detailObj.set("oriamount", oriamountvalue);
        detailObj.set("paycurrency", paycurrency);
        detailObj.set("calcurrency", calcurrency);
        detailObj.set("exratedate", exratedate);
    }

    /**
     * Fills the localized template with the table name and the "from->to" text from noteNoExrate.
     */
    public String assembleNoExrateString(String tableName, String currInfo) {
        String noExrateNote = String.format(
                ResManager.loadKDString("汇率表-%s中找不到%s的汇率，请前往基础资料-公共数据-汇率进行设置", "HSASPaydetailService_14",
                        "swc-hsas-business", new Object[0]),
                tableName, currInfo);
        return noExrateNote;
    }

    /**
     * 获取舍入类型
     * @param dataRoundId
     */
    public RoundingMode getRoundingMode(long dataRoundId) {
        // Maps the rounding record id to a mode, and any other id falls back to HALF_UP. Example
        // for 2.345 at two places: 1010 and 1030 give 2.35, 1020 gives 2.34.
        if (dataRoundId == 1010L) {
            return RoundingMode.HALF_UP;
        } else if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        } else if (dataRoundId == 1030L) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }

    /**
     * 查询汇率，优先从本地map中查找，若无再查询页面缓存，缓存为空时查询汇率服务并填充到本地map与缓存
     */
    public SWCExrateInfo getExrate(DynamicObject paycurrency, DynamicObject calcurrency, Date exratedate,
            DynamicObject exratetable, String exctype) {
        // The same currency id needs no lookup: a rate of 1 with row id 0 is returned directly and
        // not cached, unlike the later paths, where row id 0 means not found.
        if (SWCStringUtils.equals(paycurrency.getString("id"), calcurrency.getString("id"))) {
            SWCExrateInfo oneInfo = new SWCExrateInfo();
            oneInfo.setExrateRowId(0L);
            oneInfo.setExrateValue(new BigDecimal("1"));

            return oneInfo;
        }

        // Key order is pay currency, calculation currency, day, table, type. Ids 11 and 22, table
        // 33 and type A give exrate_11_22_, then the day as yyyyMMdd, then _33_A.
        String exrateKey =
                getExrateKey(paycurrency.getLong("id"), calcurrency.getLong("id"), exratedate, exratetable.getLong("id"), exctype);
        // A local hit goes to the final branch, which turns a stored empty placeholder (row id
        // null or 0) into null.
        SWCExrateInfo info = this.exrateMap.get(exrateKey);
        if (null == info) {
            // 若local map 中找不到汇率，查询cache中的汇率
            Map<String, Object> cacheExrateMap = (Map<String, Object>) this.cache.get(EXRATE_MAP, Map.class);
            // With an empty page cache the service is queried. A miss stores an empty placeholder,
            // so later calls with this key return null without querying again; either way the
            // whole local map is written under EXRATE_MAP.
            if (null == cacheExrateMap || cacheExrateMap.size() < 1) {
                info = SWCExrateServiceHelper.getExrate(paycurrency, calcurrency, exratedate, exratetable, exctype);
                // 未查出汇率默认填充空的汇率交换信息
                if (null == info) {
                    // 放入空的SWCExrateInfo对象，防止缓存穿透
                    info = new SWCExrateInfo();
                    this.exrateMap.put(exrateKey, info);
                    this.cache.put(EXRATE_MAP, this.exrateMap);
                    return null;
                }
                // 若查出汇率，则填充到缓存，进行后边的处理
                this.exrateMap.put(exrateKey, info);
                this.cache.put(EXRATE_MAP, this.exrateMap);
            } else {
                // 若有缓存，取出map中的数据
                Map<String, Object> infoMap = (Map<String, Object>) cacheExrateMap.get(exrateKey);
                // 缓存中无指定的汇率数据
                if (null == infoMap) {
                    info = null;
                } else {
                    info = new SWCExrateInfo();
                    Object exrateRowId = infoMap.get("exrateRowId");
                    // An entry without exrateRowId is a stored placeholder, meaning no rate was
                    // found.
                    if (null == exrateRowId) {
                        return null;
                    }
                    info.setExrateRowId(Long.valueOf(exrateRowId.toString()));
                    info.setExrateValue(new BigDecimal(infoMap.get("exrateValue").toString()));
                }
            }
        }
        // 缓存中取不到汇率对象时，再查询一次汇率
        if (null == info) {
            // Reached when the page cache holds other keys but not this one. The service result,
            // or a placeholder on a miss, is stored locally and the local map is written to the
            // cache.
            info = SWCExrateServiceHelper.getExrate(paycurrency, calcurrency, exratedate, exratetable, exctype);
            if (null == info) {
                // 放入空的SWCExrateInfo对象，防止缓存穿透
                info = new SWCExrateInfo();
                this.exrateMap.put(exrateKey, info);
                this.cache.put(EXRATE_MAP, this.exrateMap);
                return null;
            }
            this.exrateMap.put(exrateKey, info);
            this.cache.put(EXRATE_MAP, this.exrateMap);
            return info;
        } else {
            if (null == info.getExrateRowId() || 0 == info.getExrateRowId()) {
                return null;
            } else {
                return info;
            }
        }
    }

    public String getExrateKey(long calCurrencyId, long oriCurrencyId, Date exratedate, long exratetableId,
            String exratetype) {
        // Each %d slot takes an id and each %s the formatted day or the type; a null type becomes
        // the text null in the key.
        return String.format("exrate_%d_%d_%s_%d_%s", calCurrencyId, oriCurrencyId,
                SWCDateTimeUtils.format(exratedate, "yyyyMMdd"), exratetableId, exratetype);
    }

    private Map<Long, Integer> getDataPrecisionMap() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        // A filter array holding one null loads every precision record.
        DynamicObject[] dys = helper.query("id,scale", new QFilter[] {null});
        Map<Long, Integer> map = new HashMap<>(dys.length);
        for (DynamicObject dynamicObject : dys) {
            map.put(Long.valueOf(dynamicObject.getLong("id")), Integer.valueOf(dynamicObject.getInt("scale")));
        }
        return map;
    }

    /**
     * Removes only the page-cache copy; this instance's exrateMap keeps its entries, and getExrate
     * writes them back on its next store.
     */
    public void clearExratePageCahe() {
        Map exrateMapInPageCahe = this.cache.get("exrateMap", Map.class);
        if (null != exrateMapInPageCahe) {
            this.cache.remove("exrateMap");
        }
    }

    private void queryTaskById(Long calTaskId) {
        String selectProperties = "periodcategory,payrolldate,calcount,STARTDATE,ENDDATE";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The task's STARTDATE and ENDDATE become the overlap window for pay-setting queries.
        this.calTask = helper.queryOne(selectProperties, calTaskId);
        this.taskStartdate = this.getCalTask().getDate("STARTDATE");
        this.taskEnddate = this.getCalTask().getDate("ENDDATE");
    }

    public DynamicObject getCalTask() {
        return this.calTask;
    }

    public Long getCalTaskId() {
        return this.calTaskId;
    }

    protected void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public Date getTaskStartdate() {
        return this.taskStartdate;
    }

    public void setTaskStartdate(Date taskStartdate) {
        // Only affects pay settings loaded after this call.
        this.taskStartdate = taskStartdate;
    }

    public Date getTaskEnddate() {
        return this.taskEnddate;
    }

    public void setTaskEnddate(Date taskEnddate) {
        this.taskEnddate = taskEnddate;
    }

}
