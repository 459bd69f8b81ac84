/*
 * Builds the data behind the payroll calculation result list. This covers the task header text,
 * the per-task salary item metadata, the fixed column labels, widths, alignment and indexes, the
 * view-driven hide, freeze, color and sort settings, and the ORDER BY string for the result query.
 * Item metadata for a task is read by SQL and stored in an app cache keyed by task and page. A
 * separate cache keyed the same way holds a per-page edit flag, and getGridItemInfo reads that
 * flag only on a cache miss. So setListEditFlag must come before the first load for a page, and a
 * later flag change needs clearPageGridItemCache before it takes effect. The map from
 * getCalSchemeViewMap is the shared input that the width, hide, freeze, color, sort-list and
 * order-by helpers read.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.common.enums.AfterCalEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.sql.HSASCalListSql;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class HSASCalListHelper {

    /**
     * Per-instance logger for this helper, declared public.
     */
    public final Log log = LogFactory.getLog(HSASCalListHelper.class);

    /**
     * 获取薪酬核算项目的编码和ID的映射
     * @return
     */
    public Map<String,Map<String,Object>> getCmpItemNumMap() {
        // The statement takes no parameters, which is why null is passed as the argument array at
        // the query call below.
        String sql = HSASCalListSql.getCmpItemNumSql();
        // Each row becomes a small map of id and dataType keyed by fnumber. If two rows share a
        // number, the later row replaces the earlier one.
        ResultSetHandler<Map<String, Map<String,Object>>> handler = rs -> {
            Map<String,Map<String,Object>> map = new HashMap<>(16);
            while (rs.next()) {
                Map<String,Object> tempMap = new HashMap<>();
                String number = rs.getString("fnumber");
                long id = rs.getLong("id");
                String fieldType = rs.getString("dataType");
                tempMap.put("id",id);
                tempMap.put("dataType",fieldType);
                map.put(number, tempMap);
            }
            return map;
        };
        // Runs on the SWC route and hands the result set to the handler above. The handler builds
        // the whole map inside the callback.
        Map<String, Map<String,Object>> resultMap = SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql, null, handler);
        return resultMap;
    }

    /**
     * Returns an empty map when no task matches the id, so callers must not assume any key is
     * present. Otherwise every name, version id and period key below is filled from one task row.
     */
    public Map<String,Object> getCalMessage(Long calTaskId){
        Map<String,Object> map = new HashMap<>();
        DynamicObject taskInfo = getTaskInfo(calTaskId);
        if (taskInfo == null) {
            return map;
        }
        String taskName = taskInfo.getString("name");
        String periodCategory = taskInfo.getString("periodcategory");
        String payRollGroupName = taskInfo.getString("payrollgroupv.name");
        String periodName = taskInfo.getString("period.name");
        Date groupbred = taskInfo.getDate("payrollgroupv.bsed");
        // Each version start date is formatted as an eight-digit year-month-day string, which is
        // appended after a space to its name further down.
        String groupbredStr = SWCDateTimeUtils.format(groupbred,"yyyyMMdd");
        String paySubjectName = taskInfo.getString("paysubjectv.name");
        Date paySubjectBred = taskInfo.getDate("paysubjectv.bsed");
        String paySubjectBredStr = SWCDateTimeUtils.format(paySubjectBred,"yyyyMMdd");
        String calRuleName = taskInfo.getString("calrulev.name");
        Date rulebred = taskInfo.getDate("calrulev.bsed");
        String rulebredStr = SWCDateTimeUtils.format(rulebred,"yyyyMMdd");
        Date payRollDate = taskInfo.getDate("payrolldate");
        int calCount = taskInfo.getInt("calcount");
        String aftercal = taskInfo.getString("aftercal");
        // Year and month are the first and second dash-separated parts of the formatted payroll
        // date. The payroll date must therefore be set on the task.
        String payRollDateStr = SWCDateTimeUtils.formatDate(payRollDate);
        String year = payRollDateStr.split("-")[0];
        String month = payRollDateStr.split("-")[1];
        // The resulting display text is the name, a space, then the version start date. This lets
        // two versions of the same group, rule or subject be told apart.
        payRollGroupName = String.format("%s %s",payRollGroupName,groupbredStr);
        calRuleName = String.format("%s %s", calRuleName,rulebredStr);
        paySubjectName = String.format("%s %s",paySubjectName,paySubjectBredStr);
        String periodInfo = "";
        // Period category "0" builds the text from the payroll date's year and month plus the
        // calculation count. Any other category uses the period's own name plus the count.
        if("0".equals(periodCategory)){
            periodInfo = String.format(ResManager.loadKDString("%s年%s月第%d次",
                    "HSASCalListHelper_27", "swc-hsas-business",new Object[0]),year,month,calCount);
        }else {
            periodInfo = String.format(ResManager.loadKDString("%s第%d次",
                    "HSASCalListHelper_43", "swc-hsas-business",new Object[0]),periodName,calCount);
        }
        // Replaces the raw comma-separated codes with a labelled, readable list. It yields an
        // empty string when no after-calculation handling is set.
        aftercal = showAfterCal(aftercal);
        map.put("taskName",taskName);
        map.put("payRollGroupName",payRollGroupName);
        //薪资组织迭代版本ID
        map.put("payRollGroupVid",taskInfo.getLong("payrollgroupv.id"));
        map.put("calRuleName",calRuleName);
        //核算规则迭代版本ID
        map.put("calRuleVid",taskInfo.getLong("calrulev.id"));
        map.put("paySubjectName",paySubjectName);
        //薪资主体迭代版本
        map.put("paySubjectVid",taskInfo.getLong("paysubjectv.id"));
        map.put("periodInfo",periodInfo);
        map.put("aftercal",aftercal);
        map.put("periodCategory",periodCategory);
        map.put("payRollDateStr", payRollDateStr);
        return map;
    }

    /**
     * Turns a comma-separated list of after-calculation codes into a localized label followed by
     * their AfterCalEnum descriptions. Empty or null input returns "" without the label.
     */
    private String showAfterCal(String aftercal) {
        if (SWCStringUtils.isEmpty(aftercal)) {
            return "";
        }
        // String.split drops trailing empty strings, so a value ending in a comma yields no extra
        // element.
        String[] aftercalArray = aftercal.split(",");
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("核算后处理方式：", "HSASCalListHelper_28",
                "swc-hsas-business", new Object[0]));
        // Counts the non-empty codes appended so far. The separator is written before the current
        // element is checked, once at least one code has been counted.
        int i = 0;
        for (String afterCalTemp : aftercalArray) {
            if (i > 0) {
                // Uses a full-width comma to match the label's punctuation. For example, "a,b"
                // becomes the label, the description of a, a full-width comma, then the
                // description of b.
                sb.append('，');
            }
            if (SWCStringUtils.isNotEmpty(afterCalTemp)) {
                sb.append(AfterCalEnum.getDesc(afterCalTemp));
                ++i;
            }
        }
        return sb.toString();
    }

    /**
     * Reads one hsas_calpayrolltask row by id with the name, version, period and date fields that
     * getCalMessage uses. It returns null when nothing matches, and getCalMessage checks for that.
     */
    public DynamicObject getTaskInfo(Long calTaskId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String field = "name,simplename,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled," +
                "calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.bsled," +
                "paysubjectv.name,paysubjectv.bsed,paysubjectv.bsled," +
                "payrolldate,calcount,aftercal,periodcategory,period.name";
        QFilter taskFilter = new QFilter("id","=",calTaskId);
        QFilter[] filters = {taskFilter};
        DynamicObject taskInfo = helper.queryOne(field,filters);
        return taskInfo;
    }

    /**
     * 获取编辑列表中薪酬核算项目相关数据
     * 根据本次核算任务ID获取薪酬项目，不能修改的过滤掉
     * @param taskId
     * @return
     */
    public Map<String, Map<String,Object>> getGridItemInfo(long taskId,String pageId){
        // The app cache is scoped per task and the entry per task and page. This lets
        // clearGridItemCache drop every page of a task at once, while clearPageGridItemCache drops
        // one page.
        String appKey = String.format("gridItem_%d",taskId);
        String cacheKey = String.format("gridItem_%d_%s",taskId,pageId);
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        Map<String, Map<String,Object>> itemMap = new LinkedHashMap<>();
        // A null result means a cache miss. A hit is returned as stored, without rereading the
        // database or the edit flag.
        itemMap = appCache.get(cacheKey,itemMap.getClass());
        if (itemMap != null) {
            return itemMap;
        }else {
            itemMap = getGridItemFromDB(taskId);
            // The edit flag is consulted only when the map is first built. If the flag changes
            // later, the cached map keeps its old filtering until the page entry is cleared.
            boolean isEdit = getListEditFlag(taskId,pageId);
            if (isEdit) {
                itemMap = getEditItemMap(itemMap);
            }
            // The cached map is the filtered one when the page was in edit mode. The same page key
            // then always serves that filtered set.
            appCache.put(cacheKey,itemMap);
        }
        return itemMap;
    }

    /**
     * Keeps only items whose allowresultcover flag is true, in their original order. The cast
     * relies on every entry carrying that Boolean, which getGridItemFromDB always puts.
     */
    private Map<String, Map<String,Object>> getEditItemMap(Map<String, Map<String, Object>> itemMap) {
        Map<String, Map<String,Object>> itemMapEdit = new LinkedHashMap<>(16);
        boolean allowresultcover;
        for (Map.Entry<String, Map<String, Object>> item : itemMap.entrySet()) {
            allowresultcover = (Boolean) item.getValue().get("allowresultcover");
            if (allowresultcover) {
                itemMapEdit.put(item.getKey(),item.getValue());
            }
        }
        return itemMapEdit;
    }

    /**
     * 设置页面是否可编辑状态
     * @param taskId
     * @param pageId
     * @param isEdit
     */
    public void setListEditFlag(long taskId,String pageId,boolean isEdit){
        // Uses the same task-scoped app key and page-scoped entry key pattern as the grid item
        // cache. getListEditFlag and clearListEditFlag must build identical keys.
        String appKey = String.format("listEditFlag_%d",taskId);
        String cacheKey = String.format("listEditFlag_%d_%s",taskId,pageId);
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        appCache.put(cacheKey,isEdit);
    }

    /**
     * 获取页面是否可编辑状态标识
     * 返回值为true，可编辑
     * @param taskId
     * @param pageId
     * @return
     */
    public boolean getListEditFlag(long taskId,String pageId){
        String appKey = String.format("listEditFlag_%d",taskId);
        String cacheKey = String.format("listEditFlag_%d_%s",taskId,pageId);
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        // The initial false only supplies the Boolean class for the typed cache lookup. The cached
        // value then overwrites it.
        Boolean isEdit = false;
        isEdit = appCache.get(cacheKey, isEdit.getClass());
        // A page that never had its flag set reads as not editable.
        if (isEdit == null) {
            isEdit = false;
        }
        return isEdit;
    }

    /**
     * 清理页面是否可编辑标识缓存
     * @param taskId
     * @param pageId
     */
    public void clearListEditFlag(long taskId,String pageId) {
        String appKey = String.format("listEditFlag_%d", taskId);
        String cacheKey = String.format("listEditFlag_%d_%s", taskId, pageId);
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        // Removes only this page's flag. Other pages of the same task keep theirs.
        appCache.remove(cacheKey);
    }

    /**
     * Maps each grid column key back to the item number it came from. For example, item "SI.001"
     * becomes key "SI_001" with value "SI.001". Two numbers that differ only by a dot versus an
     * underscore would collide, and the later one wins.
     */
    public Map<String,String> getColumnMapping(Map<String, Map<String, Object>> itemMap) {
        //将点号替换为下划线，不然获取列的ID会报错
        Map<String,String> columnMap = new HashMap<>(itemMap.size());
        for (String item : itemMap.keySet()) {
            String columnKey = item.replace('.','_');
            columnMap.put(columnKey, item);
        }
        return columnMap;
    }

    /**
     * 清理页面缓存
     * @param taskId
     * @param pageId
     */
    public void clearPageGridItemCache(long taskId,String pageId){
        String appKey = String.format("gridItem_%d",taskId);
        String cacheKey = String.format("gridItem_%d_%s",taskId,pageId);
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        // Forces the next getGridItemInfo call for this page to reload from the database and
        // re-read the edit flag.
        appCache.remove(cacheKey);
    }

    /**
     * 清理任务的所有页面缓存
     * @param taskId
     */
    public void clearGridItemCache(long taskId){
        String appKey = String.format("gridItem_%d",taskId);
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        // Clearing the task-level app cache removes the cached item maps of every page of this
        // task.
        appCache.clear();
    }

    /**
     * 从数据库中获取项目数据
     * @param taskId
     * @return
     */
    private Map<String, Map<String,Object>> getGridItemFromDB(long taskId) {
        // Loads the salary items of the task's calculation rule, keyed by item number in SQL row
        // order. Each entry holds id, number, name, storage type, display type, data type, length,
        // scale, rounding id, flags and the proration summary type.
        String sql = HSASCalListSql.getRuleItemSql();

        ResultSetHandler<Map<String, Map<String,Object>>> res = rs -> {
            Map<String,Map<String,Object>> tempMap = new LinkedHashMap<>(16);
            // The per-row variables are declared once and overwritten on each row. The item map
            // itself is recreated per row at the new HashMap line, so entries do not share one
            // map.
            int dataLength = 0;int scale = 0;
            Long id = 0L; Long dataroundId = 0L; Long dataTypeId = 0L;
            String number = "",name = "";
            String storagetype = "",showType = "",dataTypeName = "";
            String proratesummarytype = "";
            boolean ispayoutitem = false;
            boolean allowResultCover = false;
            Map<String,Object> itemData = new HashMap<>();
            while (rs.next()) {
                id = rs.getLong("itemId");
                number = rs.getString("itemNum");
                name = rs.getString("itemName");
                storagetype = rs.getString("storagetype");
                showType = rs.getString("showType");
                dataLength = rs.getInt("dataLen");
                scale = rs.getInt("scale");
                dataroundId = rs.getLong("dataroundid");
                proratesummarytype = rs.getString("proratesummarytype");
                // The payout and result-cover flags arrive as strings, and only "1" counts as
                // true.
                ispayoutitem = SWCStringUtils.equals(rs.getString("ispayoutitem"), "1");
                allowResultCover = SWCStringUtils.equals(rs.getString("allowresultcover"), "1");
                dataTypeId = rs.getLong("dataTypeId");
                dataTypeName = rs.getString("dataTypeName");
                itemData = new HashMap<>();
                itemData.put("id",id);
                itemData.put("number",number);
                itemData.put("name",name);
                // The storage type is stored under the key "dataType", the same key
                // getCmpItemNumMap and the other getGridItemInfo use for it.
                itemData.put("dataType",storagetype);
                itemData.put("showType",showType);
                itemData.put("dataTypeId",dataTypeId);
                itemData.put("dataTypeName",dataTypeName);
                itemData.put("dataLength",dataLength);
                itemData.put("scale",scale);
                itemData.put("dataroundId", dataroundId);
                itemData.put("ispayoutitem",ispayoutitem);
                // The total-salary and net-salary flags are true only for the item whose id equals
                // the totalsalary or netsalary id returned on its own row.
                itemData.put("istotalsalary",id.equals(rs.getLong("totalsalary")));
                itemData.put("isnetsalary",id.equals(rs.getLong("netsalary")));
                itemData.put("allowresultcover",allowResultCover);
                itemData.put("proratesummarytype",proratesummarytype);
                // LinkedHashMap keeps the SQL row order. A repeated number replaces the value but
                // keeps its first position.
                tempMap.put(number,itemData);
            }
            return tempMap;
        };

        // The request locale is bound twice, for localized names, followed by the task id. This
        // order must match the placeholders in getRuleItemSql.
        String locale = String.valueOf(RequestContext.get().getLang().getLocale());
        Map<String,Map<String,Object>> itemMap = SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql, new Object[] { locale,locale,taskId }, res);
        return itemMap;
    }

    /**
     * Reads salary items from hsbs_salaryitem by the given filters. Rows are fetched ordered by
     * id, but they are collected into a HashMap, so that order is not kept. These entries lack the
     * allowresultcover, showType and flag keys that getGridItemFromDB provides.
     */
    public Map<String, Map<String,Object>> getGridItemInfo(QFilter[] filters){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String field = "id,number,name,datalength,datatype.storagetype, dataprecision.example";
        String order = "id";
        DynamicObjectCollection coll = helper.queryColl(field, filters, order);
        int dataLength = 0; int scale = 0; long id = 0; String number = "",name = "",dataType = "",scaleStr = "";
        DynamicObject itemInfo = null;
        Map<String, Object> itemData = new HashMap<>();
        Map<String, Map<String, Object>> itemMap = new HashMap<>(coll.size());
        for (int i = 0, size = coll.size(); i < size; i++) {
            itemInfo = coll.get(i);
            id = itemInfo.getLong("id");
            number = itemInfo.getString("number");
            name = itemInfo.getString("name");
            dataType = itemInfo.getString("datatype.storagetype");
            dataLength = itemInfo.getInt("datalength");
            scaleStr = itemInfo.getString("dataprecision.example");
            // Reset per row, so an item without a precision example gets scale 0 and does not
            // inherit the previous item's scale.
            scale = 0;
            // Scale is the number of characters after the dot in the precision example. For
            // example, "0.00" gives 2, and a value without a dot gives 0.
            if (SWCStringUtils.isNotEmpty(scaleStr) && scaleStr.contains(".")) {
                scale = scaleStr.split("\\.")[1].length();
            }
            itemData = new HashMap<>();
            itemData.put("number",number);
            itemData.put("name",name);
            itemData.put("id",id);
            itemData.put("dataType",dataType);
            itemData.put("dataLength",dataLength);
            itemData.put("scale",scale);
            itemMap.put(number, itemData);
        }
        return itemMap;
    }

    /**
     * Parses the value's string form with SWCDateTimeUtils.parseDate and returns a java.sql.Date
     * with the same millisecond time. A ParseException becomes a KDBizException whose localized
     * message includes the offending value.
     */
    public java.sql.Date  handleDateField(Object itemValue) {
        java.sql.Date sqlDate = null;
        try {
            Date date = SWCDateTimeUtils.parseDate(itemValue.toString());
            sqlDate = new java.sql.Date(date.getTime());
            return sqlDate;
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s格式不正确,请输入日期",
                    "HSASCalListHelper_5", "swc-hsas-business",new Object[0]),itemValue.toString()));
        }
    }

    /**
     * 获取前置文本列的字典
     * key:字段标识key
     * value:字段名称
     * @return
     */
    public Map<String,String> getFixColumnMap(){
        // Insertion order here defines the fixed column order. getFixDataIndexMap numbers the
        // columns in exactly this order, so inserting or moving an entry shifts the data index of
        // every column after it.
        LinkedHashMap<String,String> map = new LinkedHashMap<>();
        map.put("rowseq", ResManager.loadKDString("序号", "HSASCalListHelper_34",
                "swc-hsas-business",new Object[0]));
        // id and pid use their own key as the label.
        map.put("id","id");
        map.put("pid","pid");
        // The on-hold status column is given an empty label.
        map.put("onholdstatus","");
        map.put("salaryfileNum",ResManager.loadKDString("档案编号",  "HSASCalListHelper_6",
                "swc-hsas-business",new Object[0]));
        map.put("personName",ResManager.loadKDString("姓名",  "HSASCalListHelper_7",
                "swc-hsas-business",new Object[0]));
        map.put("personNum",ResManager.loadKDString("人员编号",  "HSASCalListHelper_8",
                "swc-hsas-business",new Object[0]));
        map.put("idType",ResManager.loadKDString("证件类型",  "HSASCalListHelper_9",
                "swc-hsas-business",new Object[0]));
        map.put("idNo",ResManager.loadKDString("证件号码",  "HSASCalListHelper_10",
                "swc-hsas-business",new Object[0]));
        map.put("org",ResManager.loadKDString("薪资业务单元",  "HSASCalListHelper_11",
                "swc-hsas-business",new Object[0]));
        map.put("payrollregion",ResManager.loadKDString("发薪管理属地",  "HSASCalListHelper_29",
                "swc-hsas-business",new Object[0]));
        map.put("depcytype",ResManager.loadKDString("属地员工类别",  "HSASCalListHelper_30",
                "swc-hsas-business",new Object[0]));
        map.put("adminorg",ResManager.loadKDString("挂靠行政组织",  "HSASCalListHelper_12",
                "swc-hsas-business",new Object[0]));
        map.put("company",ResManager.loadKDString("公司",  "HSASCalListHelper_13",
                "swc-hsas-business",new Object[0]));
        map.put("department",ResManager.loadKDString("部门",  "HSASCalListHelper_14",
                "swc-hsas-business",new Object[0]));
        map.put("position",ResManager.loadKDString("岗位",  "HSASCalListHelper_15",
                "swc-hsas-business",new Object[0]));
        map.put("job",ResManager.loadKDString("职位",  "HSASCalListHelper_16",
                "swc-hsas-business",new Object[0]));
        map.put("laborreltype",ResManager.loadKDString("用工关系类型",  "HSASCalListHelper_17",
                "swc-hsas-business",new Object[0]));
        map.put("laborrelstatus",ResManager.loadKDString("用工关系状态",  "HSASCalListHelper_18",
                "swc-hsas-business",new Object[0]));
        map.put("entrydate",ResManager.loadKDString("入职日期",  "HSASCalListHelper_19",
                "swc-hsas-business",new Object[0]));
        map.put("regulardate",ResManager.loadKDString("转正日期",  "HSASCalListHelper_20",
                "swc-hsas-business",new Object[0]));
        map.put("actualquitdate",ResManager.loadKDString("离职/退休日期",  "HSASCalListHelper_21",
                "swc-hsas-business",new Object[0]));
        map.put("calperiod",ResManager.loadKDString("期间",  "HSASCalListHelper_41",
                "swc-hsas-business",new Object[0]));
        map.put("paydate",ResManager.loadKDString("支付日期",  "HSASCalListHelper_42",
                "swc-hsas-business",new Object[0]));
        map.put("exratedate",ResManager.loadKDString("汇率日期",  "HSASCalListHelper_22",
                "swc-hsas-business",new Object[0]));
        map.put("calstate",ResManager.loadKDString("核算状态",  "HSASCalListHelper_23",
                "swc-hsas-business",new Object[0]));
        map.put("paystate",ResManager.loadKDString("发放状态",  "HSASCalListHelper_24",
                "swc-hsas-business",new Object[0]));
        map.put("allotstatus",ResManager.loadKDString("分摊状态",  "HSASCalListHelper_25",
                "swc-hsas-business",new Object[0]));
        map.put("salarystatus",ResManager.loadKDString("工资条状态",  "HSASCalListHelper_32",
                "swc-hsas-business",new Object[0]));
        map.put("isproration",ResManager.loadKDString("是否分段",  "HSASCalListHelper_35",
                "swc-hsas-business",new Object[0]));
        map.put("index",ResManager.loadKDString("分段号",  "HSASCalListHelper_36",
                "swc-hsas-business",new Object[0]));
        map.put("belongstartdate",ResManager.loadKDString("起始日期",  "HSASCalListHelper_37",
                "swc-hsas-business",new Object[0]));
        map.put("belongenddate",ResManager.loadKDString("截止日期",  "HSASCalListHelper_38",
                "swc-hsas-business",new Object[0]));
        map.put("prorationtask",ResManager.loadKDString("分段任务编号",  "HSASCalListHelper_39",
                "swc-hsas-business",new Object[0]));
        map.put("prorationstatus",ResManager.loadKDString("是否分段状态",  "HSASCalListHelper_40",
                "swc-hsas-business",new Object[0]));
        map.put("calcurrency",ResManager.loadKDString("核算币别",  "HSASCalListHelper_26",
                "swc-hsas-business",new Object[0]));
        map.put("description",ResManager.loadKDString("备注",  "HSASCalListHelper_33",
                "swc-hsas-business",new Object[0]));
        return map;
    }

    /**
     * 前置文本列与固定列的DataIndex
     * @param dataIndex
     * @return
     */
    public int buildFixDataIndex(Map<String, Integer> dataIndex) {
        // Copies the fixed indexes into the caller's map, overwriting any same-named keys. It
        // returns the number of entries copied. Because the indexes run from 0 without gaps, the
        // count is one past the highest index written: 39 with the current 37 fixed columns plus
        // rk and seq.
        Map<String,Integer> dataIndexMap = getFixDataIndexMap();
        Set<Map.Entry<String, Integer>> entrySet = dataIndexMap.entrySet();
        Iterator<Map.Entry<String, Integer>> it = entrySet.iterator();
        int i = 0;
        while(it.hasNext()) {
            Map.Entry<String,Integer> next = it.next();
            dataIndex.put(next.getKey(),next.getValue());
            i++;
        }
        return i;
    }

    /**
     * 核算结果需要查询的字段
     * @return
     */
    public String queryFields() {
        // Field list for the result query in queryAllData. Each append ends with a comma, or the
        // next one starts with one, so the pieces join into a single comma-separated list.
        StringBuilder sb = new StringBuilder();
        sb.append("id,salaryfile.number,salaryfilev.depcytype.name,salaryfilev.payrollregion.name,personv.empnumber,personv.name,credentialstype.name,credentialsnumber," +
                "org.name,adminorg.name,company.name,department.name,position.name,job.name,laborreltype.name,laborrelstatus.name," +
                "entrydate,regulardate,actualquitdate,calperiod,paydate,exratedate,calstate,paystate,allotstatus,onholdstatus,salarystatus,description,");
        //核算主体
        sb.append("paysubjectv.name,paysubjectv.exratetable.id,paysubjectv.exratetype,paysubjectv.exquotation,");
        sb.append("paysubjectv.dataprecision.id,paysubjectv.dataround.id,paysubjectv.dataprecision.id,");
        //核算币别数据的精度
        sb.append("calamountvalue,oriamountvalue,calcurrency.number,calcurrency.name,calcurrency.amtprecision,");
        // The salary item reference and its text, number, date, amount and exchange-rate values
        // are read together with the person fields, so each returned row carries one item's value.
        sb.append("salaryitem,textvalue,numvalue,datevalue,calamountvalue,oriamountvalue,exrate,exratevalue,resultcover,isitemproration,");
        sb.append("oricurrency.number,oricurrency.name,oricurrency.amtprecision,payrollcurrency.number,payrollcurrency.name,payrollamountvalue");
        //其他辅助字段
        sb.append(",calmainid,isnull,allotstatus,isproration,index,belongperiod,belongstartdate,belongenddate,prorationtask,salarystatus,description");
        return sb.toString();
    }

    public Map<String,Integer> getFixDataIndexMap() {
        Map<String, Integer> map = new LinkedHashMap<>(16);
        map.put("rk",0);
        map.put("seq",1);
        Map<String, String> fixColumnMap = getFixColumnMap();
        int index = 2;
        for (String key : fixColumnMap.keySet()) {
            map.put(key, index);
            index++;
        }
        return map;
    }

    /**
     * 查询当次核算所有数据
     * @param helper
     * @param salaryFileNums 档案编号（salaryfile.number）
     * @param calTaskId 核算任务ID
     * @return
     */
    public DynamicObject[] queryAllData(SWCDataServiceHelper helper, List<String> salaryFileNums, Long calTaskId) {
        // Restricts results to one calculation task and the given file numbers, using queryFields
        // for the selected fields. Rows come back ordered by belongstartdate.
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("salaryfile.number","in",salaryFileNums);
        DynamicObject[] dbDys = helper.query(queryFields(),new QFilter[]{filter},"belongstartdate");
        return dbDys;
    }

    /**
     * Builds pixel widths for the fixed columns. The width comes from the view entry when it has
     * one, otherwise from a default; for example, a view width "80" gives "80px", and no entry
     * gives "120px" for salaryfileNum. id, pid, prorationstatus, calcurrency and description get
     * no width here.
     */
    public Map<String,LocaleString> getFixColumnWidthMap(Map<String, DynamicObject> calSchemeViewMap) {
        LinkedHashMap<String,LocaleString> map = new LinkedHashMap<>();
        String rowSeqWidth = getColumnWidth(calSchemeViewMap,"rowseq");
        String onHoldStatusWidth = getColumnWidth(calSchemeViewMap,"onholdstatus");
        String salaryfileNumWidth = getColumnWidth(calSchemeViewMap,"salaryfileNum");
        String personNameWidth = getColumnWidth(calSchemeViewMap,"personName");
        String personNumWidth = getColumnWidth(calSchemeViewMap,"personNum");
        String idTypeWidth = getColumnWidth(calSchemeViewMap,"idType");
        String idNoWidth = getColumnWidth(calSchemeViewMap,"idNo");
        String orgWidth = getColumnWidth(calSchemeViewMap,"org");
        String adminorgWidth = getColumnWidth(calSchemeViewMap,"adminorg");
        String companyWidth = getColumnWidth(calSchemeViewMap,"company");
        String departmentWidth = getColumnWidth(calSchemeViewMap,"department");
        String positionWidth = getColumnWidth(calSchemeViewMap,"position");
        String jobWidth = getColumnWidth(calSchemeViewMap,"job");
        String laborreltypeWidth = getColumnWidth(calSchemeViewMap,"laborreltype");
        String laborrelstatusWidth = getColumnWidth(calSchemeViewMap,"laborrelstatus");
        String entrydateWidth = getColumnWidth(calSchemeViewMap,"entrydate");
        String regulardateWidth = getColumnWidth(calSchemeViewMap,"regulardate");
        String actualquitdateWidth = getColumnWidth(calSchemeViewMap,"actualquitdate");
        String calperiodWidth = getColumnWidth(calSchemeViewMap,"calperiod");
        String paydateWidth = getColumnWidth(calSchemeViewMap,"paydate");
        String exratedateWidth = getColumnWidth(calSchemeViewMap,"exratedate");
        String calstateWidth = getColumnWidth(calSchemeViewMap,"calstate");
        String paystateWidth = getColumnWidth(calSchemeViewMap,"paystate");
        String allotstatusWidth = getColumnWidth(calSchemeViewMap,"allotstatus");
        String salarystatusWidth = getColumnWidth(calSchemeViewMap,"salarystatus");
        String payrollregion = getColumnWidth(calSchemeViewMap,"payrollregion");
        String depcytype = getColumnWidth(calSchemeViewMap,"depcytype");
        String isprorationWidth = getColumnWidth(calSchemeViewMap,"isproration");
        String indexWidth = getColumnWidth(calSchemeViewMap,"index");
        String belongstartdateWidth = getColumnWidth(calSchemeViewMap,"belongstartdate");
        String belongenddateWidth = getColumnWidth(calSchemeViewMap,"belongenddate");
        String prorationtaskWidth = getColumnWidth(calSchemeViewMap,"prorationtask");
        // The output key is "rowSeq", while the view lookup above uses "rowseq".
        map.put("rowSeq",rowSeqWidth.isEmpty() ? new LocaleString("10px") : new LocaleString(rowSeqWidth));
        map.put("onholdstatus",onHoldStatusWidth.isEmpty() ? new LocaleString("35px") : new LocaleString(onHoldStatusWidth));
        map.put("salaryfileNum",salaryfileNumWidth.isEmpty() ? new LocaleString("120px") : new LocaleString(salaryfileNumWidth));
        map.put("personName",personNameWidth.isEmpty() ? new LocaleString("90px") : new LocaleString(personNameWidth));
        map.put("personNum",personNumWidth.isEmpty() ? new LocaleString("120px") : new LocaleString(personNumWidth));
        map.put("idType",idTypeWidth.isEmpty() ? new LocaleString("120px") : new LocaleString(idTypeWidth));
        map.put("idNo",idNoWidth.isEmpty() ? new LocaleString("200px") : new LocaleString(idNoWidth));
        map.put("org",orgWidth.isEmpty() ? new LocaleString("200px") : new LocaleString(orgWidth));
        map.put("adminorg",adminorgWidth.isEmpty() ? new LocaleString("200px") : new LocaleString(adminorgWidth));
        map.put("company",companyWidth.isEmpty() ? new LocaleString("200px") : new LocaleString(companyWidth));
        map.put("department",departmentWidth.isEmpty() ? new LocaleString("200px") : new LocaleString(departmentWidth));
        map.put("position",positionWidth.isEmpty() ? new LocaleString("150px") : new LocaleString(positionWidth));
        map.put("job",jobWidth.isEmpty() ? new LocaleString("150px") : new LocaleString(jobWidth));
        map.put("laborreltype",laborreltypeWidth.isEmpty() ? new LocaleString("120px") : new LocaleString(laborreltypeWidth));
        map.put("laborrelstatus",laborrelstatusWidth.isEmpty() ? new LocaleString("120px") : new LocaleString(laborrelstatusWidth));
        map.put("entrydate",entrydateWidth.isEmpty() ? new LocaleString("90px") : new LocaleString(entrydateWidth));
        map.put("regulardate",regulardateWidth.isEmpty() ? new LocaleString("90px") : new LocaleString(regulardateWidth));
        map.put("actualquitdate",actualquitdateWidth.isEmpty() ? new LocaleString("130px") : new LocaleString(actualquitdateWidth));
        map.put("calperiod",calperiodWidth.isEmpty() ? new LocaleString("120px") : new LocaleString(calperiodWidth));
        map.put("paydate",paydateWidth.isEmpty() ? new LocaleString("90px") : new LocaleString(paydateWidth));
        map.put("exratedate",exratedateWidth.isEmpty() ? new LocaleString("90px") : new LocaleString(exratedateWidth));
        map.put("calstate",calstateWidth.isEmpty() ? new LocaleString("100px") : new LocaleString(calstateWidth));
        map.put("paystate",paystateWidth.isEmpty() ? new LocaleString("90px") : new LocaleString(paystateWidth));
        map.put("allotstatus",allotstatusWidth.isEmpty() ? new LocaleString("90px") : new LocaleString(allotstatusWidth));
        map.put("salarystatus",salarystatusWidth.isEmpty() ? new LocaleString("90px") : new LocaleString(salarystatusWidth));
        map.put("isproration",isprorationWidth.isEmpty() ? new LocaleString("120px") : new LocaleString(isprorationWidth));
        map.put("index",indexWidth.isEmpty() ? new LocaleString("90px") : new LocaleString(indexWidth));
        map.put("belongstartdate",belongstartdateWidth.isEmpty() ? new LocaleString("100px") : new LocaleString(belongstartdateWidth));
        map.put("belongenddate",belongenddateWidth.isEmpty() ? new LocaleString("100px") : new LocaleString(belongenddateWidth));
        map.put("prorationtask",prorationtaskWidth.isEmpty() ? new LocaleString("120px") : new LocaleString(prorationtaskWidth));
        map.put("payrollregion",payrollregion.isEmpty() ? new LocaleString("120px") : new LocaleString(payrollregion));
        map.put("depcytype",depcytype.isEmpty() ? new LocaleString("120px") : new LocaleString(depcytype));
        return map;
    }

    /**
     * Returns the view's width with "px" appended. It returns "" when the key has no view entry or
     * the entry's width is empty, which lets the caller fall back to its default.
     */
    public String getColumnWidth(Map<String, DynamicObject> calSchemeViewMap,String key) {
        DynamicObject dynamicObject = calSchemeViewMap.get(key);
        if (dynamicObject == null) {
            return "";
        }
        String columnwidth = dynamicObject.getString("columnwidth");
        if (columnwidth.isEmpty()) {
            return "";
        }
        return columnwidth + "px";
    }

    /**
     * 字段对齐方式
     * @return
     */
    public Map<String,String> getFixColumnTextAlignMap() {
        // Only these six date or flag columns are center-aligned. Columns absent from the map keep
        // the grid's default alignment.
        LinkedHashMap<String,String> map = new LinkedHashMap<>();
        map.put("entrydate", "center");
        map.put("regulardate","center");
        map.put("actualquitdate","center");
        map.put("paydate","center");
        map.put("exratedate","center");
        map.put("isproration","center");
        return map;
    }

    /**
     * 获取需要隐藏的列
     * @param calSchemeViewMap
     * @return
     */
    public List<String> getNeedHideColumnList(Map<String, DynamicObject> calSchemeViewMap) {
        // Collects the keys whose view entry has isdisplay false. Salary item columns appear under
        // their item number, because that is how getCalSchemeViewMap keys them.
        Iterator<Map.Entry<String, DynamicObject>> iterator = calSchemeViewMap.entrySet().iterator();
        List<String> list = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<String,DynamicObject> entry = iterator.next();
            String fieldKey = entry.getKey();
            DynamicObject dynamicObject = entry.getValue();
            boolean isdisplay = dynamicObject.getBoolean("isdisplay");
            if(!isdisplay){
                list.add(fieldKey);
            }
        }
        return list;
    }

    /**
     * 获取冻结列的字段标识
     * @param calSchemeViewMap
     * @return
     */
    public List<String> getFreezeColumnList(Map<String, DynamicObject> calSchemeViewMap) {
        // Collects the keys whose view entry has isfreezecolumn true, in the view map's iteration
        // order.
        Iterator<Map.Entry<String, DynamicObject>> iterator = calSchemeViewMap.entrySet().iterator();
        List<String> list = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<String,DynamicObject> entry = iterator.next();
            String fieldKey = entry.getKey();
            DynamicObject dynamicObject = entry.getValue();
            boolean isdisplay = dynamicObject.getBoolean("isfreezecolumn");
            if(isdisplay){
                list.add(fieldKey);
            }
        }
        return list;
    }

    /**
     * 获取薪酬项目的颜色
     * @return key,字段标识；value,颜色代表的数字
     */
    public Map<String,String> getColumnColorMap(Map<String, DynamicObject> calSchemeViewMap) {
        // Maps each column to the number of its configured color. A key equal to "salaryitem" is
        // re-keyed by its referenced item's number. Every other key, including the item numbers
        // produced by getCalSchemeViewMap, is kept as-is.
        Iterator<Map.Entry<String, DynamicObject>> iterator = calSchemeViewMap.entrySet().iterator();
        Map<String,String> colorMap = new HashMap<>();
        while (iterator.hasNext()) {
            Map.Entry<String,DynamicObject> entry = iterator.next();
            String fieldKey = entry.getKey();
            DynamicObject dynamicObject = entry.getValue();
            DynamicObject colorDynamicObject = dynamicObject.getDynamicObject("calcolor");
            String colorNumber = colorDynamicObject.getString("number");
            if("salaryitem".equals(fieldKey)) {
                DynamicObject salaryItemDy = dynamicObject.getDynamicObject("salaryitem");
                // A salaryitem entry without a referenced item adds no color.
                if (salaryItemDy != null) {
                    String salaryItemNumber = salaryItemDy.getString("number");
                    colorMap.put(salaryItemNumber, colorNumber);
                }
            }else {
                colorMap.put(fieldKey,colorNumber);
            }
        }
        return colorMap;
    }

    /**
     * Returns the view keys in iteration order. For a map from getCalSchemeViewMap, that is the
     * order of the view's column entries.
     */
    public List<String> getColumnSortList(Map<String, DynamicObject> calSchemeViewMap) {
        Iterator<Map.Entry<String, DynamicObject>> iterator = calSchemeViewMap.entrySet().iterator();
        List<String> columnSortList = new ArrayList<>(10);
        while (iterator.hasNext()) {
            Map.Entry<String,DynamicObject> entry = iterator.next();
            String fieldKey = entry.getKey();
            columnSortList.add(fieldKey);
        }
        return columnSortList;
    }

    /**
     * 获取核算结果视图
     * @param calRuleId
     * @return fieldKey:字段标识
     *              columnwidth：字段显示的宽度
     *              isdisplay：是否显示，true：显示；false：隐藏；，
     *              isfreezecolumn：是否冻结列，true：冻结；false：不冻结；
     *              sort：排序属性，0:未排序；1升序；2降序
     *              sortpriority：排序优先级
     *              calcolor：薪酬项目颜色
     *              salaryitem：薪酬项目
     */
    public Map<String,DynamicObject> getCalSchemeViewMap(Long calRuleId,Long viewselectId,Long calRuleVId) {
        // Chooses one hsas_calschemeview record. If a nonzero view id is given, that view is used.
        // Otherwise the current user's default view for this rule and rule version is used. If
        // neither is found, the system default for the rule and version is used. Without any match
        // it returns an empty map.
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calschemeview");
        // The user id is parsed from the request context and is only used in the user-default
        // branch.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter filter = null;
        if (viewselectId != null && viewselectId != 0) {
            filter = new QFilter("id","=",viewselectId);
        }else {
            filter = new QFilter("calrule.id", "=", calRuleId);
            filter.and("calrulev.id", "=", calRuleVId);
            filter.and("owner.id", "=", userId);
            filter.and("isdefault", "=", "1");
        }
        DynamicObject dynamicObject = swcDataServiceHelper.queryOne(
                "id,number,columnwidth,isfreezecolumn,sort,sortpriority,isdisplay,fieldkey,calcolor,salaryitem,caltask",
                new QFilter[]{filter});
        // This fallback also runs when an explicitly selected view id matched nothing.
        if (dynamicObject == null) {
            QFilter sysFilter = new QFilter("calrule.id", "=", calRuleId);
            sysFilter.and("calrulev.id","=",calRuleVId);
            sysFilter.and("issysdefault", "=", "1");
            dynamicObject = swcDataServiceHelper.queryOne(
                    "id,number,columnwidth,isfreezecolumn,sort,sortpriority,isdisplay,fieldkey,calcolor,salaryitem,caltask",
                    new QFilter[]{sysFilter});
        }
        // LinkedHashMap keeps the view's column entry order, which getColumnSortList and the other
        // iteration-based helpers expose.
        Map<String,DynamicObject> calSchemeViewMap = new LinkedHashMap<>();
        if (dynamicObject != null) {
            DynamicObjectCollection entryEntityCollection = dynamicObject.getDynamicObjectCollection("columnentryentity");
            for (DynamicObject entryentity : entryEntityCollection) {
                String fieldkey = entryentity.getString("fieldkey");
                // Salary item entries are keyed by the item's number rather than by "salaryitem".
                // Entries without an item number are dropped, and a repeated key replaces the
                // earlier entry.
                if("salaryitem".equals(fieldkey)) {
                    String salaryItemNumber = entryentity.getString("salaryitem.number");
                    if (salaryItemNumber != null) {
                        calSchemeViewMap.put(salaryItemNumber, entryentity);
                    }
                }else {
                    calSchemeViewMap.put(fieldkey,entryentity);
                }

            }
        }
        return calSchemeViewMap;
    }

    /**
     * 根据排序设置生成SQL语句
     * @param calSchemeViewMap
     * @return
     */
    public String getQueryOrderBySql(Map<String, DynamicObject> calSchemeViewMap,int currencyType
                                    ,Map<String, Map<String, Object>> gridItemInfo) {
        // Builds an ORDER BY list from the view's sort settings. Sort "1" means asc, "2" means
        // desc, and "0" means no sort. A non-zero sortpriority orders the columns. The result
        // always ends with calmainid and index.
        Iterator<Map.Entry<String, DynamicObject>> iterator = calSchemeViewMap.entrySet().iterator();
        Map<String,String> sortMap = new HashMap<>();//排序map(薪酬项目number ,升序/降序)
        Map<String,String> sortpriorityMap = new HashMap<>();//排序map(薪酬项目number ,优先级)
        Map<String,String> queryColumnMap = getQueryColumn();
        Map<String,String> needSortColumn = new HashMap<>();//需要排序的key(薪酬项目number ,字段标识)
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> entry = iterator.next();
            String fieldKey = entry.getKey();
            DynamicObject dynamicObject = entry.getValue();
            String sort = dynamicObject.getString("sort");
            String sortpriority = dynamicObject.getString("sortpriority");
            // Keys known to getQueryColumn are sorted by their entity field path. Any other key is
            // recorded under its own name, with "salaryitem" as its column.
            if (!"0".equals(sort)) {
                //判断是否为薪酬项目
                String queryColumn = queryColumnMap.get(fieldKey);
                if (queryColumn != null && !queryColumn.isEmpty()) {
                    sortMap.put(queryColumn,sort);
                    needSortColumn.put(fieldKey,queryColumn);
                }else {
                    sortMap.put(fieldKey,sort);
                    needSortColumn.put(fieldKey,"salaryitem");
                }
            }
            // Only keys with a non-zero priority are emitted later. A column with a sort direction
            // but priority "0" is left out of the ORDER BY.
            if (!"0".equals(sortpriority)) {
                sortpriorityMap.put(fieldKey,sortpriority);
            }
        }
        Map<String,String> resultSortPriorityMap = new LinkedHashMap<>();
        // Priorities are compared as strings, so "10" sorts before "2".
        sortpriorityMap.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEachOrdered(e -> resultSortPriorityMap.put(e.getKey(),e.getValue()));
        Iterator<Map.Entry<String, String>> it = resultSortPriorityMap.entrySet().iterator();
        StringBuilder sb = new StringBuilder();
        while(it.hasNext()) {
            Map.Entry<String,String> next = it.next();
            String key = next.getKey();
            // The direction is looked up by the key's query column, so the key must have passed
            // through the sort branch above to produce output.
            String queryColumn = needSortColumn.get(key);
            String value = sortMap.get(queryColumn);
            // For example, personName with sort 1 and priority 1, and department with sort 2 and
            // priority 2, produce "person.name asc , department.name desc , ".
            if ("1".equals(value)) {
                sb = sb.append(queryColumn).append(" asc , ");
            }
            if ("2".equals(value)) {
                sb = sb.append(queryColumn).append(" desc , ");
            }
        }
        // These two tie-breakers are always appended, so rows with equal configured keys keep a
        // stable order.
        sb.append("calmainid asc , ");
        sb.append("index").append(" asc , ");
        String sql = "";
        String buildSql = sb.toString();
        if (buildSql == null || buildSql.isEmpty()) {
            sql = "person.empnumber asc";
        }else {
            // Cutting the last two characters removes the trailing ", ". The example above ends as
            // "... calmainid asc , index asc ".
            sql = buildSql.substring(0,buildSql.length() - 2);
        }
        return sql;
    }

    /**
     * 查询的字段名称和实际对应的字段
     * @return
     */
    public Map<String,String> getQueryColumn() {
        // Maps grid column keys to the entity field paths used in the ORDER BY. Keys not listed
        // here are treated as salary item columns by getQueryOrderBySql.
        LinkedHashMap<String,String> map = new LinkedHashMap<>();
        map.put("salaryfileNum","salaryfile.number");
        map.put("personName","person.name");
        map.put("personNum","person.empnumber");
        map.put("idType","credentialstype.name");
        map.put("idNo","credentialsnumber");
        map.put("org","org.name");
        map.put("adminorg","adminorg.name");
        map.put("company","company.name");
        map.put("department","department.name");
        map.put("position","position.name");
        map.put("job","job.name");
        map.put("laborreltype","laborreltype.name");
        map.put("laborrelstatus","laborrelstatus.name");
        map.put("entrydate","entrydate");
        map.put("regulardate","regulardate");
        map.put("actualquitdate","actualquitdate");
        map.put("exratedate","exratedate");
        map.put("calstate","calstate");
        map.put("paystate","paystate");
        map.put("allotstatus","allotstatus");
        map.put("salarystatus","salarystatus");
        map.put("payrollregion","salaryfilev.payrollregion.name");
        map.put("depcytype","salaryfilev.depcytype.name");
        return map;
    }

    /**
     * 批量解封
     * @param releaseObjs
     */
    public void updateOnHoldStatus(List<String> releaseObjs) {
        // The timestamp and user id are taken once and passed with the whole list and the ABANDON
        // status code in a single call.
        Date currDate = new Date();
        String currUserId = RequestContext.get().getUserId();
        OnHoldBillHelper onHoldBillHelper = new OnHoldBillHelper();
        // 把对应记录的状态改成已放弃
        onHoldBillHelper.updatePayDetailStatus(releaseObjs, currDate, currUserId,OnHoldStatusEnum.ABANDON.getCode());
    }
}
