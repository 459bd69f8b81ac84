/*
 * Provides the helpers behind the on-hold (停缓发) detail pages. The save and submit flow starts in
 * updateRelevanceOnHoldStatus. It splits the saved records into those already tied to a
 * calculation table and those tied only to a salary file. addMoreCaltableIdSet then matches the
 * salary-file records to tables by exact period dates, and it adds the matched table ids into the
 * caller's set. updateOnHoldCalInfo writes the table, task, net-salary item and amounts onto those
 * records. When submitting, OnHoldBillHelper writes the status changes as well. The amount
 * formatters combine display settings keyed "userId-caltaskId" with precision objects keyed by
 * salary item id. Further helpers build result messages, upload attachments and detect overlapping
 * periods.
 */
package kd.swc.hsas.business.onhold.helper;

import com.alibaba.fastjson.JSONArray;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.fs.util.StringUtils;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.onhold.vo.OnHoldAmountSettings;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 停缓发明细页面辅助类
 */
public class OnHoldDetailHelper {

    /**
     * Resource app name passed to the loadKDString calls in this class, so every message template
     * resolves from the same resource set.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * Used only by getEncodedUrl, to record an encoding failure.
     */
    private static final Log LOGGER = LogFactory.getLog(OnHoldDetailHelper.class);

    /**
     * 保存前生成未停缓发记录的提示信息
     *
     * @param caltableEntity caltableEntity
     * @return String
     */
    public static String getTipMsgBeforeSave(DynamicObjectCollection caltableEntity) {
        // Each row contributes at most one localized line. An empty result means every row is on
        // hold, or the collection was empty.
        StringBuilder tipBuilder = new StringBuilder();
        for (DynamicObject onHold : caltableEntity) {
            DataEntityPropertyCollection properties = onHold.getDataEntityType().getProperties();
            // A row whose entity type declares caltableinfo is a calculation-task row and is
            // judged by caltableonholdstatus. Any other row is a salary-file row and is judged by
            // salaryonholdstatus, with the salary file number in its message.
            if (properties.containsKey("caltableinfo")) {
                Boolean onholdStatus = onHold.getBoolean("caltableonholdstatus");
                if (!onholdStatus) {
                    String caltaskNumber = onHold.getString("caltableinfo.caltask.number");
                    tipBuilder.append(String.format(ResManager.loadKDString("核算任务(%s)未停缓发。",
                            "OnHoldDetailHelper_0", SWC_HSAS_BUSINESS, new Object[0]), caltaskNumber));
                    // CRLF after each message lets the caller show one unmet record per line.
                    tipBuilder.append("\r\n");
                }
            } else {
                Boolean onholdStatus = onHold.getBoolean("salaryonholdstatus");
                if (!onholdStatus) {
                    String salaryfileNumber = onHold.getString("salaryfileinfo.number");
                    tipBuilder.append(String.format(ResManager.loadKDString("发薪档案编号(%s)未停缓发。",
                            "OnHoldDetailHelper_1", SWC_HSAS_BUSINESS, new Object[0]), salaryfileNumber));
                    tipBuilder.append("\r\n");
                }
            }
        }
        return tipBuilder.toString();
    }

    /**
     * 根据解缓时间更新停缓发状态
     *
     * @param onHoldCollection onHoldCollection
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection modifyOnHoldStatus(DynamicObjectCollection onHoldCollection) {
        // One timestamp is taken before the loop, so every row is compared against the same
        // instant and gets the same modify time.
        Date currentDate = new Date();
        for (DynamicObject onholdBill : onHoldCollection) {
            Date releasedate = onholdBill.getDate("releasedate");
            // A release date strictly before now moves the row to to-pay. A missing or future
            // release date keeps it on hold. For example, a release date of yesterday gives
            // STATUS_TOPAY and one of tomorrow gives STATUS_ONHOLD.
            if (!SWCObjectUtils.isEmpty(releasedate) && releasedate.before(currentDate)) {
                onholdBill.set("status", OnHoldStatusEnum.STATUS_TOPAY.getCode());
            } else {
                onholdBill.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            }
            onholdBill.set("modifytime", currentDate);
            // The modifier is the user of the current request.
            onholdBill.set("modifier", RequestContext.get().getUserId());
        }
        // The rows are changed in place and the same collection is returned. Nothing is saved
        // here, so the caller must persist it.
        return onHoldCollection;
    }

    /**
     * 根据停缓发更新发薪档案上停缓发状态
     *
     * @param savedOnHoldArr savedOnHoldArr 已保存的停缓发对象
     * @param isSave         点击保存时，该值为true。反之，为false
     */
    public static void updateRelevanceOnHoldStatus(Object[] savedOnHoldArr, boolean isSave) {
        // The collections are presized to the input length, because at most one entry per saved
        // record goes into them.
        int savedSize = savedOnHoldArr.length;
        List<String> salaryfileIdList = new ArrayList<>(savedSize);
        Set<Long> calTableIdSet = new HashSet<>(savedSize);
        List<DynamicObject> salaryOnHoldList = new ArrayList<>(savedSize);
        List<String> salaryOnHoldIdList = new ArrayList<>(savedSize);
        // Entries that are not DynamicObject instances are ignored entirely.
        for (Object object : savedOnHoldArr) {
            if (object instanceof DynamicObject) {
                DynamicObject onHold = (DynamicObject) object;
                Long caltableId = onHold.getLong("caltableid");
                // A non-zero caltableid means the record is already bound to a calculation table.
                // A zero value marks a salary-file record, whose table is looked up later by
                // matching period dates.
                if (caltableId != 0) {
                    calTableIdSet.add(caltableId);
                } else {
                    // The salaryfile field is accepted either as a loaded object, whose id is
                    // read, or as a plain id string.
                    Object salaryfileIdObj = onHold.get("salaryfile");
                    String salaryfileId = "";
                    if (salaryfileIdObj instanceof DynamicObject) {
                        salaryfileId = ((DynamicObject) salaryfileIdObj).getString("id");
                    } else if (salaryfileIdObj instanceof String) {
                        salaryfileId = (String) salaryfileIdObj;
                    }
                    salaryfileIdList.add(salaryfileId);
                    salaryOnHoldList.add(onHold);
                    salaryOnHoldIdList.add(onHold.getString("id"));
                }
            }
        }
        // Besides returning the map of on-hold id to matched table, this call adds each matched
        // table id into calTableIdSet. The submit branch below therefore also updates tables that
        // were reached only through a salary file. It must run before the status updates.
        Map<String, DynamicObject> onHoldIdRefCaltableObjMap =
                OnHoldDetailHelper.addMoreCaltableIdSet(calTableIdSet, salaryfileIdList, salaryOnHoldList);
        // 更新停缓发基础信息
        OnHoldDetailHelper.updateOnHoldCalInfo(onHoldIdRefCaltableObjMap, salaryOnHoldIdList);

        // On save, only the basic calculation info is refreshed. The submit path (isSave false)
        // also makes the records effective and changes result-table statuses.
        if (!isSave) {
            // One time and one user id are shared by the insert and by the two detail updates
            // below, so they carry the same audit values.
            Date currDate = new Date();
            String currUserId = RequestContext.get().getUserId();
            if (!salaryOnHoldList.isEmpty()) {
                // 保存发薪档案停缓发生效
                OnHoldBillHelper.insertOnHoldFile(currDate, currUserId, salaryOnHoldList.toArray(new DynamicObject[0]));
            }
            // The set now holds both directly bound table ids and those matched by
            // addMoreCaltableIdSet.
            if (!calTableIdSet.isEmpty()) {
                // 更新核算结果表的unpayStatus和unallotStatus
                OnHoldBillHelper.updateCalTable(calTableIdSet);
                // 更新发放结果表的unpayStatus
                OnHoldBillHelper.updatePayDetail(currDate, currUserId, calTableIdSet);
                // 更新分摊结果表的unallotStatus
                OnHoldBillHelper.updateAllotDetail(currDate, currUserId, calTableIdSet);
            }
        }
    }

    /**
     * 更新停缓发基础信息
     *
     * @param onHoldIdRefCaltableObjMap onHoldIdRefCaltableObjMap
     * @param salaryOnHoldIdList        salaryOnHoldIdList 发薪档案停缓发ids
     */
    private static void updateOnHoldCalInfo(Map<String, DynamicObject> onHoldIdRefCaltableObjMap,
                                            List<String> salaryOnHoldIdList) {
        // Collects the distinct ids of the matched tables from the map values, so each table is
        // loaded once even if several records matched it.
        Set<Long> caltableIdSet = new HashSet<>(16);
        for (DynamicObject caltableObj : onHoldIdRefCaltableObjMap.values()) {
            caltableIdSet.add(caltableObj.getLong("id"));
        }
        // The tables are reloaded so that caltask.calrulev.id can be read, which the matched
        // objects may not carry.
        DynamicObject[] caltableArr = OnHoldBillHelper.queryCaltableListByIds(caltableIdSet);
        // Maps a table id to the id of its task's calculation rule version. The net-salary lookup
        // below works per rule version.
        Map<String, String> caltableIdRedcalrulevIdMap = new HashMap<>(caltableArr.length);
        for (DynamicObject caltableObj : caltableArr) {
            String caltableId = caltableObj.getString("id");
            String calrulevId = caltableObj.getString("caltask.calrulev.id");
            caltableIdRedcalrulevIdMap.put(caltableId, calrulevId);
        }
        // 查询计算规则上的实发工资项目
        Map<String, String> queryCalruleNetSalaryIdMap = OnHoldBillHelper.queryCalruleNetSalaryIdMap(
                caltableIdRedcalrulevIdMap.values());

        SWCDataServiceHelper onholdBillService = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObjectCollection onHoldCol = new DynamicObjectCollection();
        // The salary-file records are loaded by id rather than taken from the passed objects, and
        // these loaded objects are what gets updated.
        DynamicObject[] salaryOnHoldArr = OnHoldBillHelper.queryOnHoldsByIds(salaryOnHoldIdList);
        for (DynamicObject onHoldObj : salaryOnHoldArr) {
            String onHoldId = onHoldObj.getString("id");
            DynamicObject caltableObj = onHoldIdRefCaltableObjMap.get(onHoldId);
            // Records with no matched table are skipped and left out of the update.
            if (!SWCObjectUtils.isEmpty(caltableObj)) {
                // Yields the amounts and currencies under the keys calAmount, calcurrency,
                // oriAmount and oriCurrency, which are copied onto the record below.
                Map<String, String> actualSalaryInfoMap = OnHoldBillHelper.getNetSalaryId(caltableIdRedcalrulevIdMap,
                        queryCalruleNetSalaryIdMap, caltableObj);
                String caltableId = caltableObj.getString("id");
                onHoldObj.set("caltableid", caltableId);
                onHoldObj.set("caltask", caltableObj.getString("caltask.id"));
                // The net salary item is resolved in two hops: table id to rule version id, then
                // rule version id to net salary item id.
                String netSalaryId = queryCalruleNetSalaryIdMap.get(caltableIdRedcalrulevIdMap.get(caltableId));
                onHoldObj.set("payoutitem", netSalaryId);
                onHoldObj.set("calamount", actualSalaryInfoMap.get("calAmount"));
                onHoldObj.set("calcurrency", actualSalaryInfoMap.get("calcurrency"));
                onHoldObj.set("oriamount", actualSalaryInfoMap.get("oriAmount"));
                onHoldObj.set("oricurrency", actualSalaryInfoMap.get("oriCurrency"));
                onHoldCol.add(onHoldObj);
            }
        }
        // A single batch update of only the matched records. If nothing matched, the array is
        // empty.
        onholdBillService.update(onHoldCol.toArray(new DynamicObject[0]));
    }

    /**
     * 根据发薪档案和核算任务的新增停缓发时间找核算结果表记录
     *
     * @param calTableIdSet      calTableIdSet
     * @param salaryfileIdList   salaryfileIdList
     * @param salaryOnHoldList   salaryOnHoldList
     * @return 停缓发id引用的核算结果表对象map
     */
    public static Map<String, DynamicObject> addMoreCaltableIdSet(Set<Long> calTableIdSet,
                                                                   List<String> salaryfileIdList,
                                                                   List<DynamicObject> salaryOnHoldList) {
        // Salary file id to the calculation tables found for that file.
        Map<String, List<DynamicObject>> salaryIdRefCaltableObjListMap =
                OnHoldBillHelper.querySalaryIdRefCaltableListBySalaryIds(salaryfileIdList);
        int onHoldSize = salaryOnHoldList.size();
        Map<String, DynamicObject> onHoldIdRefCaltableObjMap = new HashMap<>(onHoldSize);
        for (DynamicObject salaryfileOnHold : salaryOnHoldList) {
            Object salaryfileIdObj = salaryfileOnHold.get("salaryfile");
            String salaryfileId = "";
            if (salaryfileIdObj instanceof DynamicObject) {
                salaryfileId = ((DynamicObject) salaryfileIdObj).getString("id");
            } else if (salaryfileIdObj instanceof String) {
                salaryfileId = (String) salaryfileIdObj;
            }
            // A salary file with no tables leaves its record unmatched; it is absent from the
            // returned map.
            List<DynamicObject> caltableList = salaryIdRefCaltableObjListMap.get(salaryfileId);
            if (caltableList == null || caltableList.isEmpty()) {
                continue;
            }
            // Both the on-hold period and the task period are cut to the start of the day, so
            // times of day do not prevent a match.
            Date onHoldStartDate = getDayDate(salaryfileOnHold.getDate("startdate"));
            Date onHoldEndDate = getDayDate(salaryfileOnHold.getDate("enddate"));
            for (DynamicObject caltableObj : caltableList) {
                Date caltaskStartDate = getDayDate(caltableObj.getDate("caltask.STARTDATE"));
                Date caltaskEndDate = getDayDate(caltableObj.getDate("caltask.ENDDATE"));
                // A table matches only when both its task start and task end equal the on-hold
                // start and end. For example, an on-hold from a month's first to last day matches
                // a task over that same month, but not a task over half of it. The first match
                // wins because of the break.
                if (caltaskStartDate.equals(onHoldStartDate) && onHoldEndDate.equals(caltaskEndDate)) {
                    // Adds to the caller's set; updateRelevanceOnHoldStatus relies on this side
                    // effect.
                    calTableIdSet.add(caltableObj.getLong("id"));
                    onHoldIdRefCaltableObjMap.put(salaryfileOnHold.getString("id"), caltableObj);
                    break;
                }
            }
        }
        return onHoldIdRefCaltableObjMap;
    }

    /**
     * integerListToArray
     *
     * @param delIndexList delIndexList
     * @return integerListToArray
     */
    public static int[] integerListToArray(List<Integer> delIndexList) {
        // Unboxes each index into a primitive array in the same order, for calls that take int[]
        // row indexes.
        int[] delIndexArr = new int[delIndexList.size()];
        for (int i = 0; i < delIndexList.size(); i++) {
            Integer index = delIndexList.get(i);
            delIndexArr[i] = index;
        }
        return delIndexArr;
    }

    /**
     * 从缓存获取已删除的停缓发记录id的数组
     *
     * @param pageId pageId
     * @return 已删除的停缓发记录id的数组
     */
    public static JSONArray getCacheDelOnHoldIdArr(String pageId) {
        // The deleted ids are kept in an app-level cache under the page id, so they persist across
        // requests for the same page.
        ISWCAppCache appCache = SWCAppCache.get("delonholdId_appcache");
        JSONArray delOnHoldIdArr = appCache.get(pageId, JSONArray.class);
        if (delOnHoldIdArr == null) {
            // A missing entry yields a new empty array, so callers never receive null. The new
            // array is not stored back by this method.
            delOnHoldIdArr = new JSONArray(10);
        }
        return delOnHoldIdArr;
    }

    /**
     * 根据操作标识获取其他参数(成功、失败、异常时提示语)
     *
     * @param operateKey operateKey
     * @return 根据操作标识获取其他参数(成功、失败、异常时提示语)
     */
    public static Map<String, String> getDetailContentByOperateKey(String operateKey) {
        // Keys are operateKey followed by _message, _operateName or _operateSuccessTip. An unknown
        // key still gets all three keys, each with an empty string value.
        Map<String, String> contentMap = new HashMap<>();
        String message = "";
        String operateName = "";
        String operateSuccessTip = "";
        switch (operateKey) {
            case "caltable_deleteentry":
                // The message template has three %s placeholders, filled in order with the total,
                // success and failure counts by showDetailResultMsg.
                message = ResManager.loadKDString("共选择%s条停缓发记录，%s条成功，%s条失败。",
                        "OnHoldDetailHelper_2", SWC_HSAS_BUSINESS, new Object[0]);
                operateName = ResManager.loadKDString("删除停缓发", "OnHoldDetailHelper_3",
                        SWC_HSAS_BUSINESS, new Object[0]);
                operateSuccessTip = ResManager.loadKDString("删除成功", "OnHoldDetailHelper_4",
                        SWC_HSAS_BUSINESS, new Object[0]);
                break;
            case "salaryfile_deleteentry":
                // Deleting from the salary-file list uses the same texts as deleting from the
                // calculation-task list.
                message = ResManager.loadKDString("共选择%s条停缓发记录，%s条成功，%s条失败。",
                        "OnHoldDetailHelper_2", SWC_HSAS_BUSINESS, new Object[0]);
                operateName = ResManager.loadKDString("删除停缓发", "OnHoldDetailHelper_3",
                        SWC_HSAS_BUSINESS, new Object[0]);
                operateSuccessTip = ResManager.loadKDString("删除成功", "OnHoldDetailHelper_4",
                        SWC_HSAS_BUSINESS, new Object[0]);
                break;
            case "donothing_save":
                message = ResManager.loadKDString("共%s条停缓发记录，%s条成功，%s条失败。",
                        "OnHoldDetailHelper_2", SWC_HSAS_BUSINESS, new Object[0]);
                operateName = ResManager.loadKDString("保存停缓发", "OnHoldDetailHelper_5",
                        SWC_HSAS_BUSINESS, new Object[0]);
                operateSuccessTip = ResManager.loadKDString("保存成功", "OnHoldDetailHelper_6",
                        SWC_HSAS_BUSINESS, new Object[0]);
                break;
            case "donothing_formsubmit":
                message = ResManager.loadKDString("共%s条停缓发记录，%s条成功，%s条失败。",
                        "OnHoldDetailHelper_2", SWC_HSAS_BUSINESS, new Object[0]);
                operateName = ResManager.loadKDString("生效停缓发", "OnHoldDetailHelper_7",
                        SWC_HSAS_BUSINESS, new Object[0]);
                operateSuccessTip = ResManager.loadKDString("生效成功", "OnHoldDetailHelper_8",
                        SWC_HSAS_BUSINESS, new Object[0]);
                break;
            default:
                break;
        }
        contentMap.put(operateKey + "_message", message);
        contentMap.put(operateKey + "_operateName", operateName);
        contentMap.put(operateKey + "_operateSuccessTip", operateSuccessTip);

        return contentMap;
    }

    /**
     * showResultMsg
     *
     * @param total      总条目数
     * @param operateKey operateKey
     * @param view       view
     */
    public static void showDetailResultMsg(int total, List<String> errorMsgList, String operateKey, IFormView view) {
        // The lookup runs before the error check, but it is used only on the multi-record path.
        Map<String, String> contentByOperateKey = getDetailContentByOperateKey(operateKey);
        // With no errors, this overload shows nothing at all, not even a success notice.
        if (errorMsgList == null || errorMsgList.isEmpty()) {
            return;
        }
        // A single-record operation shows its only error as a notification. Larger batches open a
        // result form with counts and the full error list.
        if (total == 1) {
            view.showErrorNotification(errorMsgList.get(0));
        } else {
            // Each error message is counted as one failed record. For example, a total of 5 with 2
            // messages gives "5, 3, 2".
            int fail = errorMsgList.size();
            int success = total - fail;
            String message = String.format(contentByOperateKey.get(operateKey + "_message"), total, success, fail);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    contentByOperateKey.get(operateKey + "_operateName"), message, errorMsgList);
            view.showForm(parameters);
        }
    }

    /**
     * @param resultMap   resultMap
     * @param operateKey  operateKey
     * @param view        view
     */
    @SuppressWarnings("unchecked")
    public static void showDetailResultMsg(Map<String, Object> resultMap, String operateKey, IFormView view) {
        // resultMap is read under three keys: errorMsgSet, successCount and totalRecordCount.
        Map<String, String> contentByOperateKey = getDetailContentByOperateKey(operateKey);
        // A null set is treated as full success and shows the success tip without reading the
        // counts.
        Set<String> errorMsgSet = (Set<String>) resultMap.get("errorMsgSet");
        if (errorMsgSet == null) {
            // 若错误信息List为null，则说明保存/停缓发/解缓/删除成功
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
            return;
        }
        // 错误信息列表
        List<String> errorMsgList = new ArrayList<>(errorMsgSet);

        // 成功条数
        Integer successCount = (Integer) resultMap.get("successCount");

        // 总条数
        Integer totalRecordCount = (Integer) resultMap.get("totalRecordCount");

        // An empty error set also counts as success.
        if (errorMsgList.isEmpty()) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
            return;
        }
        // Exactly one distinct message is shown as a notification, whatever the record count.
        // Because the messages come from a set, duplicates are merged, and the failure count is
        // taken from resultMap rather than from the list size.
        if (errorMsgList.size() == 1) {
            view.showErrorNotification(errorMsgList.get(0));
        } else {
            // Failures are the total minus successes. For example, 10 records with 7 successes
            // gives "10, 7, 3".
            int failCount = totalRecordCount - successCount;
            String message = String.format(contentByOperateKey.get(operateKey + "_message"), totalRecordCount,
                    successCount, failCount);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    contentByOperateKey.get(operateKey + "_operateName"), message, errorMsgList);
            view.showForm(parameters);
        }
    }

    /**
     * getDayDate
     *
     * @param date date
     * @return 获取具体某天的0点
     */
    public static Date getDayDate(Date date) {
        // Uses the default time zone and locale and resets hour, minute and second. This gives the
        // day-level comparisons in addMoreCaltableIdSet and validateCalDateIsRepeate.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    /**
     * changeToList
     *
     * @param primaryKeyValues primaryKeyValues
     * @return List
     */
    public static List<String> changeToList(Object[] primaryKeyValues) {
        // Only Long keys are converted to strings. Other types are dropped, so the list can be
        // shorter than the input.
        List<String> pkIds = new ArrayList<>(primaryKeyValues.length);
        for (Object pkObj : primaryKeyValues) {
            if (pkObj instanceof Long) {
                String pkId = String.valueOf(pkObj);
                pkIds.add(pkId);
            }
        }
        return pkIds;
    }

    /**
     * 根据核算任务取工资表显示设置信息配置界面
     *
     * @param calTaskIdList calTaskIdList
     * @return Map<String, DynamicObject>
     */
    public static Map<String, DynamicObject> getDisplayInfoMap(Set<Long> calTaskIdList) {
        // Reads the current user's display settings for the given tasks. The settings decide
        // whether amounts show a currency sign and in which currency.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_displaysetting");
        String userId = RequestContext.get().getUserId();
        String field = "id,caltask,isshowcurrency,currencytype,rowheight," + "operateuser";
        QFilter calTaskFilter = new QFilter("caltask.id", "in", calTaskIdList);
        // Settings are per user, so only the requesting user's rows are returned.
        QFilter userFilter = new QFilter("operateuser.id", "=", userId);
        QFilter[] filters = new QFilter[]{calTaskFilter, userFilter};
        DynamicObject[] displayInfoObjArr = helper.query(field, filters);
        Map<String, DynamicObject> displayInfoMap = new HashMap<>(displayInfoObjArr.length);
        for (DynamicObject displayObj : displayInfoObjArr) {
            // The key is "userId-caltaskId", the same form both getCaltableAmount overloads build.
            // The userId passed there must therefore be the current request user for the lookup to
            // hit.
            displayInfoMap.put(String.join("-", userId, displayObj.getString("caltask.id")), displayObj);
        }
        return displayInfoMap;
    }

    /**
     * 根据核算任务取工资表显示设置信息配置界面
     *
     * @param calTaskId calTaskId
     * @return displayInfoObj
     */
    public static DynamicObject getDisplayInfo(Long calTaskId) {
        // Single-task form of getDisplayInfoMap with the same fields and the same user filter.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_displaysetting");
        String userId = RequestContext.get().getUserId();
        String field = "id,caltask,isshowcurrency,currencytype,rowheight," + "operateuser";
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        QFilter userFilter = new QFilter("operateuser.id", "=", userId);
        QFilter[] filters = new QFilter[]{calTaskFilter, userFilter};
        DynamicObject displayInfoObj = helper.queryOne(field, filters);
        return displayInfoObj;
    }

    /**
     * 根据停缓发ID查询停缓发信息
     *
     * @param onHoldIds onHoldIds
     * @return Map<String, DynamicObject>
     */
    public static Map<String, DynamicObject> queryOnHoldInfoMapByPkIds(List<Long> onHoldIds) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Loads the bills by their primary keys.
        DynamicObject[] onHoldArr = onHoldHelper.query(onHoldIds.toArray(new Long[0]));
        // Keyed by the id as a string, matching the string ids used in the other maps of this
        // class.
        Map<String, DynamicObject> onHoldInfoMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject onHold : onHoldArr) {
            onHoldInfoMap.put(onHold.getString("id"), onHold);
        }
        return onHoldInfoMap;
    }

    /**
     * getDataPrecisionMap
     *
     * @return getDataPrecisionMap
     */
    public static Map<Long, Integer> getDataPrecisionMap() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        QFilter qFilter = null;
        // Reads only the id and scale of each data precision record.
        DynamicObject[] dys = helper.query("id,scale", new QFilter[]{qFilter});
        Map<Long, Integer> map = new HashMap<>(dys.length);
        for (DynamicObject dynamicObject : dys) {
            // Maps a precision record id to its number of decimal places.
            map.put(dynamicObject.getLong("id"), dynamicObject.getInt("scale"));
        }
        return map;

    }

    /**
     * 获取薪酬项目的数据精度
     *
     * @param salaryItemIdList salaryItemIdList
     * @return Map<String, DynamicObject>
     */
    public static Map<String, DynamicObject> getSalaryItemDataPrecisionInfoMap(Set<Long> salaryItemIdList) {
        // Loads each given salary item with its data precision reference.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter isFilter = new QFilter("id", "in", salaryItemIdList);
        DynamicObject[] salaryItemArr = helper.query("id,dataprecision", new QFilter[]{isFilter});
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = new HashMap<>(salaryItemArr.length);
        for (DynamicObject salaryItem : salaryItemArr) {
            // The value is the dataprecision reference object itself. The getCaltableAmount
            // overloads read its scale field.
            salaryItemDataPrecisionInfoMap.put(salaryItem.getString("id"), salaryItem.getDynamicObject("dataprecision"));
        }
        return salaryItemDataPrecisionInfoMap;
    }

    /**
     * 根据id获取附件url地址
     *
     * @param selectedRowsId selectedRowsId
     * @return url地址集合
     */
    public static List<String> getFileUrls(List<String> selectedRowsId) {
        // The attachment field of an on-hold bill is a collection; each entry's fbasedataid points
        // at an attachment record carrying the url.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", selectedRowsId);
        String selectedProperties = "attachment";
        DynamicObject onHoldBill = helper.queryOne(selectedProperties, new QFilter[]{qFilter});
        List<String> urlList = new ArrayList<>(10);
        // Only the one bill returned by queryOne is read.
        DynamicObjectCollection attachmentCol = onHoldBill.getDynamicObjectCollection("attachment");
        for (DynamicObject attachment : attachmentCol) {
            urlList.add(attachment.getDynamicObject("fbasedataid").getString("url"));
        }
        return urlList;
    }

    /**
     * 上传附件并关联到当前停缓发记录
     *
     * @param evt  evt
     * @param view view
     */
    @SuppressWarnings("unchecked")
    public static void uploadFiles(UploadEvent evt, IListView view) {
        // The event supplies the uploaded file urls.
        Object[] urls = evt.getUrls();
        int urlSize = urls.length;
        // Returns when nothing was uploaded, before touching the bill or the page cache.
        if (urlSize == 0) {
            return;
        }
        DynamicObject[] saveAttObjArr = new DynamicObject[urlSize];
        int index = 0;
        // The bill that receives the files is the row focused in the list view.
        DynamicObject onHoldObj = BusinessDataServiceHelper.loadSingle((view.getFocusRowPkId()), "hsas_onholdbill");
        // 获取附件列
        DynamicObjectCollection attachmentCol = onHoldObj.getDynamicObjectCollection("attachment");
        SWCPageCache pageCache = new SWCPageCache(view);
        // The page cache entry attacheInfoMap maps each file name to its size and uid, and the
        // attachment records need both.
        Map<String, Map<String, Object>> attacheInfoMap = pageCache.get("attacheInfoMap", Map.class);
        DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        ORM orm = ORM.create();
        // All ids are generated in one batch. index advances only for files that have cached info,
        // so ids are used in order without gaps.
        long[] attachmentIds = orm.genLongIds(attObj.getDataEntityType(), urls.length);
        for (Object urlObj : urls) {
            String url = String.valueOf(urlObj);
            // The file name is the last path segment of the url. For a url ending in
            // "/docs/report.pdf", this gives "report.pdf", and the type set below is "pdf".
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            Map<String, Object> attachInfo = attacheInfoMap.get(fileName);
            // A url whose file name has no cached info is skipped, leaving its slots in both
            // arrays unused.
            if (MapUtils.isNotEmpty(attachInfo)) {
                Integer size = (Integer) attachInfo.get("size");
                String uid = (String) attachInfo.get("uid");
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                Date currDate = new Date();
                attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
                long attachmentId =  attachmentIds[index];
                attObj.set("name", fileName);
                attObj.set("id", attachmentId);
                attObj.set("size", size);
                attObj.set("uid", uid);
                // The whole url is stored percent-encoded through getEncodedUrl.
                attObj.set("url", getEncodedUrl(url));
                attObj.set("type", fileName.substring(fileName.lastIndexOf('.') + 1));
                attObj.set("creator", userId);
                attObj.set("createtime", currDate);
                attObj.set("modifytime", currDate);
                attObj.set("pageid", view.getPageId());
                attObj.set("tempfile", 1);
                attObj.set("status", "B");
                saveAttObjArr[index++] = attObj;
                // A new entry on the bill's attachment collection points at the new attachment id,
                // linking the file to the bill.
                DynamicObject attacheObj = attachmentCol.addNew();
                attacheObj.set("fbasedataid_id", attachmentId);
            }
        }
        AttachmentFieldServiceHelper.saveTempAttachments(view.getPageId());
        // The array length always equals urlSize here, which is above zero. Arrays.copyOf trims it
        // to the index records actually filled before saving. The attachments are saved before the
        // bill that refers to them.
        if (saveAttObjArr.length > 0) {
            SaveServiceHelper.save(Arrays.copyOf(saveAttObjArr, index));
            SaveServiceHelper.save(new DynamicObject[]{onHoldObj});
        }
        // 清除缓存
        pageCache.remove("attacheInfoMap");
    }

    /**
     * 编码url
     *
     * @param url url
     * @return 编码url
     */
    public static String getEncodedUrl(String url) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        try {
            // The entire string is form-encoded, separators included. For example, "/a b" becomes
            // "%2Fa+b".
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("附件上传地址编码出错：" + e.getMessage());
        }
        return url;
    }

    /**
     * getScaleFormatValue
     *
     * @param value value
     * @param scale scale
     * @return getScaleFormatValue
     */
    public static BigDecimal getScaleFormatValue(BigDecimal value, int scale) {
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. At scale 2, 12.345 becomes 12.35 and 12.344
        // becomes 12.34.
        return value.setScale(scale, 4);
    }

    /**
     * 获取核算任务的显示金额
     *
     * @param displayInfoMap                displayInfoMap
     * @param salaryItemDataPrecisionInfoMap salaryItemDataPrecisionInfoMap
     * @param caltableJson                  caltableJson
     * @param userId                        userId
     * @return caltableAmount
     */
    public static String getCaltableAmount(Map<String, DynamicObject> displayInfoMap,
                                           Map<String, DynamicObject> salaryItemDataPrecisionInfoMap,
                                           LinkedHashMap caltableJson, String userId) {
        // All inputs are read as strings from the row map. The payout item id selects the
        // precision and the caltask id selects the display setting.
        String calpayoutitem = (String) caltableJson.get("payoutitem");
        String calAmount = (String) caltableJson.get("caltablecalamount");
        String oriAmount = (String) caltableJson.get("caltableoriamount");
        String calcurrencySign = (String) caltableJson.get("caltablecalcurrencySign");
        String oriCurrencySign = (String) caltableJson.get("caltableoriCurrencySign");
        String caltaskId = (String) caltableJson.get("caltask");
        // Built the same way as the keys of getDisplayInfoMap.
        String key = String.join("-", userId, caltaskId);
        String caltableAmount = "";
        DynamicObject scaleObj = salaryItemDataPrecisionInfoMap.get(calpayoutitem);
        // Without a precision for the payout item, or with either amount missing, the cell stays
        // empty.
        if (scaleObj == null || SWCStringUtils.isEmpty(calAmount) || SWCStringUtils.isEmpty(oriAmount)) {
            return caltableAmount;
        }
        int scale = scaleObj.getInt("scale");
        BigDecimal calAmountDecimal = new BigDecimal(calAmount);
        BigDecimal oriAmountDecimal = new BigDecimal(oriAmount);
        calAmountDecimal = getScaleFormatValue(calAmountDecimal, scale);
        oriAmountDecimal = getScaleFormatValue(oriAmountDecimal, scale);
        // An original amount that rounds to zero shows as empty. At scale 2, "0.004" becomes 0.00,
        // so nothing is shown.
        if (oriAmountDecimal.signum() == 0) {
            return caltableAmount;
        }
        DynamicObject displayInfo = displayInfoMap.get(key);
        // Without a display setting, the raw original amount string is returned, not the rounded
        // value.
        if (displayInfo == null) {
            caltableAmount = oriAmount;
            return caltableAmount;
        }
        boolean isShowCurrency = displayInfo.getBoolean("isshowcurrency");
        int currencyType = displayInfo.getInt("currencytype");
        // Four outcomes follow: calculation or original currency, each with or without its sign.
        // For example, sign "$" with calAmount "1234.5" at scale 2 gives "$1234.50". toPlainString
        // avoids exponent notation, and a null sign is treated as no sign.
        if (isShowCurrency) {
            if (currencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                caltableAmount = String.join("", calcurrencySign == null ? "" : calcurrencySign,
                        calAmountDecimal.toPlainString());
            } else {
                caltableAmount = String.join("", oriCurrencySign == null ? "" : oriCurrencySign,
                        oriAmountDecimal.toPlainString());
            }
        } else {
            if (currencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                caltableAmount = calAmountDecimal.toPlainString();
            } else {
                caltableAmount = oriAmountDecimal.toPlainString();
            }
        }
        return caltableAmount;
    }

    /**
     * 获取实发工资项目的idSet
     *
     * @param queryCalruleNetSalaryIdMap queryCalruleNetSalaryIdMap
     * @return salaryItemIdSet
     */
    public static Set<Long> getSalaryIdSet(Map<String, String> queryCalruleNetSalaryIdMap) {
        // Converts the non-null net salary item ids to Long. Rule versions with no item are
        // skipped, and shared items collapse into one entry.
        Set<Long> salaryItemIdSet = new HashSet<>(16);
        for (Map.Entry<String, String> entry : queryCalruleNetSalaryIdMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            Long salaryItemId = Long.valueOf(entry.getValue());
            salaryItemIdSet.add(salaryItemId);
        }
        return salaryItemIdSet;
    }
    
    /**
     * 获取实发工资项目的idSet
     *
     * @param queryCalruleNetSalaryIdMap queryCalruleNetSalaryIdMap
     * @return salaryItemIdSet
     */
    public static Set<Long> getCaltableSalaryIdSet(Map<String, DynamicObject> queryCalruleNetSalaryIdMap) {
        // Same as getSalaryIdSet, except that the map values are item objects whose id is read.
        Set<Long> salaryItemIdSet = new HashSet<>(16);
        for (Map.Entry<String, DynamicObject> entry : queryCalruleNetSalaryIdMap.entrySet()) {
            DynamicObject netSalaryObj = entry.getValue();
            if (netSalaryObj == null) {
                continue;
            }
            Long salaryItemId = netSalaryObj.getLong("id");
            salaryItemIdSet.add(salaryItemId);
        }
        return salaryItemIdSet;
    }

    /**
     * getCaltableAmount
     *
     * @param actualSalaryInfoMap           actualSalaryInfoMap
     * @param salaryItemDataPrecisionInfoMap salaryItemDataPrecisionInfoMap
     * @param displayInfoMap                displayInfoMap
     * @param caltableObj                   caltableObj
     * @param userId                        userId
     * @param netSalaryId                   netSalaryId 实发工资项目ID
     * @return getCaltableAmount
     */
    public static String getCaltableAmount(Map<String, String> actualSalaryInfoMap,
                                           Map<String, DynamicObject> salaryItemDataPrecisionInfoMap,
                                           Map<String, DynamicObject> displayInfoMap, DynamicObject caltableObj,
                                           String userId, String netSalaryId) {
        String caltaskId = caltableObj.getString("caltask.id");
        // Built the same way as the keys of getDisplayInfoMap, so the display setting is found per
        // user and task.
        String key = String.join("-", userId, caltaskId);
        DynamicObject displayInfo = displayInfoMap.get(key);
        String calAmount = actualSalaryInfoMap.get("calAmount");
        // This overload tests the calculation amount, unlike the map-based one, which tests the
        // original amount. A null or zero calAmount gives an empty string.
        if (calAmount != null && new BigDecimal(calAmount).signum() != 0) {
            String oriAmount = actualSalaryInfoMap.get("oriAmount");
            String calCurrencySign = actualSalaryInfoMap.get("calcurrencySign");
            String oriCurrencySign = actualSalaryInfoMap.get("oriCurrencySign");
            BigDecimal calAmountDecimal = new BigDecimal(calAmount);
            BigDecimal oriAmountDecimal = new BigDecimal(oriAmount);
            String caltableAmount = "";
            // The precision comes from the net salary item passed by the caller.
            DynamicObject scaleObj = salaryItemDataPrecisionInfoMap.get(netSalaryId);
            if (scaleObj == null) {
                return caltableAmount;
            }
            int scale = scaleObj.getInt("scale");
            calAmountDecimal = getScaleFormatValue(calAmountDecimal, scale);
            oriAmountDecimal = getScaleFormatValue(oriAmountDecimal, scale);
            // Without a display setting, the raw original amount string is returned without
            // rounding.
            if (displayInfo == null) {
                caltableAmount = oriAmount;
            } else {
                boolean isShowCurrency = displayInfo.getBoolean("isshowcurrency");
                int currencyType = displayInfo.getInt("currencytype");
                if (isShowCurrency) {
                    if (currencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                        caltableAmount = String.join("", calCurrencySign == null ? "" : calCurrencySign,
                                calAmountDecimal.toPlainString());
                    } else {
                        caltableAmount = String.join("", oriCurrencySign == null ? "" : oriCurrencySign,
                                oriAmountDecimal.toPlainString());
                    }
                } else {
                    // Without a currency sign, only the rounded amount of the chosen currency is
                    // shown.
                    if (currencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                        caltableAmount = calAmountDecimal.toPlainString();
                    } else {
                        caltableAmount = oriAmountDecimal.toPlainString();
                    }
                }
            }
            return caltableAmount;
        }
        return "";
    }

    /**
     * 获取停缓发金额
     *
     * @param onHoldAmountSettings onHoldAmountSettings
     * @return onHoldAmount
     */
    public static String getOnHoldAmount(OnHoldAmountSettings onHoldAmountSettings) {
        // Takes amounts that are already strings and does no rounding, unlike the
        // getCaltableAmount overloads.
        String onHoldAmount = "";
        boolean isExistSetting = onHoldAmountSettings.isExistSetting();
        String oriAmount = onHoldAmountSettings.getOriAmount();
        String calAmount = onHoldAmountSettings.getCalAmount();
        String oriCurrencySign = onHoldAmountSettings.getOriCurrencySign();
        String calCurrencySign = onHoldAmountSettings.getCalCurrencySign();
        // Without a display setting, the original amount is shown as given.
        if (!isExistSetting) {
            onHoldAmount = oriAmount;
            return onHoldAmount;
        }
        // 获取显示设置信息
        boolean isShowCurrency = onHoldAmountSettings.isShowCurrency();
        int showCurrencyType = onHoldAmountSettings.getShowCurrencyType();
        // A currency sign is prefixed only when the setting asks for it. The setting's currency
        // type then picks the calculation or the original pair.
        if (isShowCurrency) {
            if (showCurrencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                onHoldAmount = String.join("", calCurrencySign, calAmount);
            } else {
                onHoldAmount = String.join("", oriCurrencySign, oriAmount);
            }
        } else {
            if (showCurrencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                onHoldAmount = calAmount;
            } else {
                onHoldAmount = oriAmount;
            }
        }
        return onHoldAmount;
    }

    /**
     * validateCalDateIsRepeate
     *
     * @param onHoldObjMap          onHoldObjMap
     * @param errorMsgSet errorMsgSet
     * @param isSave                保存校验还是停缓发校验
     * @return validateResultMap
     */
    public static Map<String, List<DynamicObject>> validateCalDateIsRepeate(
            Map<String, DynamicObjectCollection> onHoldObjMap, boolean isSave, Set<String> errorMsgSet) {
        // The map must hold the calculation-task rows under caltableList and the salary-file rows
        // under salaryfileList.
        DynamicObjectCollection caltableOnHoldList = onHoldObjMap.get("caltableList");
        DynamicObjectCollection salaryfileOnHoldList = onHoldObjMap.get("salaryfileList");
        Map<String, List<DynamicObject>> validateResultMap = new HashMap<>(2);
        DynamicObjectCollection errorCaltableList = new DynamicObjectCollection();
        DynamicObjectCollection errorSalaryfileList = new DynamicObjectCollection();
        // An overlap needs rows on both sides, so an empty or missing side returns two empty
        // result lists at once.
        if (caltableOnHoldList == null || caltableOnHoldList.isEmpty() || salaryfileOnHoldList == null
                || salaryfileOnHoldList.isEmpty()) {
            validateResultMap.put("caltableList", errorCaltableList);
            validateResultMap.put("salaryfileList", errorSalaryfileList);
            return validateResultMap;
        }
        for (DynamicObject caltableOnholdObj : caltableOnHoldList) {
            Boolean calOnholdStatus = caltableOnholdObj.getBoolean("caltableonholdstatus");
            int caltableStatus = caltableOnholdObj.getInt("caltablestatus");
            Date caltaskStartDate = caltableOnholdObj.getDate("caltaskstartdate");
            Date caltaskEndDate = caltableOnholdObj.getDate("caltaskenddate");
            // Task rows not flagged on hold, with a status code above the release code, or with no
            // start date are not checked.
            if (!calOnholdStatus || caltableStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode() || caltaskStartDate == null) {
                continue;
            }
            // Every eligible task row is compared with every eligible salary-file row.
            for (DynamicObject salaryOnoldObj : salaryfileOnHoldList) {
                Boolean salaryFileOnholdStatus = salaryOnoldObj.getBoolean("salaryonholdstatus");
                int salaryfileStatus = salaryOnoldObj.getInt("salaryfilestatus");
                Date salaryStartDate = salaryOnoldObj.getDate("startdate");
                Date salaryEndDate = salaryOnoldObj.getDate("enddate");
                if (!salaryFileOnholdStatus || salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()
                        || salaryStartDate == null) {
                    continue;
                }
                // 如果核算任务的开始日期早于发薪档案的开始日期 或者 发薪档案的结束日期早于核算任务的结束日期，就不重复
                if (getDayDate(caltaskStartDate).before(salaryStartDate) || salaryEndDate.before(getDayDate(caltaskEndDate))) {
                    continue;
                }

                // A row that conflicts with several partners is added once per conflict, so the
                // lists can hold repeats.
                errorCaltableList.add(caltableOnholdObj);
                errorSalaryfileList.add(salaryOnoldObj);
                String salaryfileNumber = salaryOnoldObj.getString("salaryfileinfo.number");
                String errorContent = "";
                if (isSave) {
                    errorContent =
                            ResManager.loadKDString("发薪档案编号(%s)在%s~%s存在重复，无法保存。", "OnHoldBillService_24", SWC_HSAS_BUSINESS, new Object[0]);
                } else {
                    errorContent =
                            ResManager.loadKDString("发薪档案编号(%s)在%s~%s存在重复，无法停缓发。", "OnHoldBillService_25", SWC_HSAS_BUSINESS, new Object[0]);
                }
                // The message names the salary file and shows the task period as yyyy/MM/dd.
                String errorMsg = String.format(errorContent, salaryfileNumber,
                        SWCDateTimeUtils.format(caltaskStartDate, "yyyy/MM/dd"),
                        SWCDateTimeUtils.format(caltaskEndDate, "yyyy/MM/dd"));
                // Identical messages merge in the caller's set.
                errorMsgSet.add(errorMsg);
            }
        }
        validateResultMap.put("caltableList", errorCaltableList);
        validateResultMap.put("salaryfileList", errorSalaryfileList);
        return validateResultMap;
    }

    /**
     * 核算任务返回信息
     *
     * @param isSave       true/false 表示 是否在保存
     * @param isDetail     true/false 表示 是否在详情界面
     * @param onHoldStatus 停缓发状态
     * @return errorContent
     */
    public static String getCalSalaryFileErrorMsg(boolean isSave, boolean isDetail, int onHoldStatus) {
        // The template depends on save versus submit, on the existing status, and on the page.
        // Detail-page variants drop the leading "%s(%s)：" part, so they take two fewer arguments,
        // for example six against four.
        String errorContent = "";
        if (isSave) {
            if (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus) {
                errorContent =
                        ResManager.loadKDString("%s(%s)：核算任务编号(%s)在%s~%s已%s，请勿重复保存。", "OnHoldBillService_17", SWC_HSAS_BUSINESS, new Object[0]);
                if (isDetail) {
                    errorContent =
                            ResManager.loadKDString("核算任务编号(%s)在%s~%s已%s，请勿重复保存。", "OnHoldDetailHelper_10", SWC_HSAS_BUSINESS, new Object[0]);
                }
            } else if (OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
                errorContent = ResManager.loadKDString("%s(%s)：核算任务编号(%s)在%s~%s已存在，请核实停缓发及解薪列表再进行相应操作。", "OnHoldBillService_20",
                        SWC_HSAS_BUSINESS, new Object[0]);
                if (isDetail) {
                    errorContent =
                            ResManager.loadKDString("核算任务编号(%s)在%s~%s已存在，请核实停缓发及解薪列表再进行相应操作。", "OnHoldDetailHelper_13", SWC_HSAS_BUSINESS, new Object[0]);
                }
            } else if (OnHoldStatusEnum.STATUS_TOPAY.getCode() == onHoldStatus) {
                errorContent =
                        ResManager.loadKDString("%s(%s)：核算任务编号(%s)在%s~%s为%s，无法保存。", "OnHoldBillService_18", SWC_HSAS_BUSINESS, new Object[0]);
                if (isDetail) {
                    errorContent =
                            ResManager.loadKDString("核算任务编号(%s)在%s~%s为%s，无法保存。", "OnHoldDetailHelper_11", SWC_HSAS_BUSINESS, new Object[0]);
                }
            } else {
                errorContent =
                        ResManager.loadKDString("%s(%s)：核算任务编号(%s)在%s~%s已%s，无法保存。",
                                "OnHoldBillService_19", SWC_HSAS_BUSINESS, new Object[0]);
                if (isDetail) {
                    errorContent =
                            ResManager.loadKDString("核算任务编号(%s)在%s~%s已%s，无法保存。", "OnHoldDetailHelper_12", SWC_HSAS_BUSINESS, new Object[0]);
                }
            }
        } else {
            // On submit, the save and release statuses share the "already exists" message.
            if (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus
                    || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
                errorContent =
                        ResManager.loadKDString("%s(%s)：核算任务编号(%s)在%s~%s已存在，请核实停缓发及解薪列表再进行相应操作。", "OnHoldBillService_20",
                                SWC_HSAS_BUSINESS, new Object[0]);
                if (isDetail) {
                    errorContent = ResManager.loadKDString("核算任务编号(%s)在%s~%s已存在，请核实停缓发及解薪列表再进行相应操作。",
                            "OnHoldDetailHelper_13", SWC_HSAS_BUSINESS, new Object[0]);
                }
            } else {
                errorContent =
                        ResManager.loadKDString("%s(%s)：核算任务编号(%s)在%s~%s已%s，无法提交。",
                                "OnHoldBillService_21", SWC_HSAS_BUSINESS, new Object[0]);
                if (isDetail) {
                    errorContent =
                            ResManager.loadKDString("核算任务编号(%s)在%s~%s已%s，无法提交。", "OnHoldDetailHelper_14", SWC_HSAS_BUSINESS, new Object[0]);
                }
            }
        }
        return errorContent;
    }

    /**
     * 发薪档案返回信息
     *
     * @param isSave       true/false 表示 是否在保存
     * @param isDetail     true/false 表示 是否在详情界面
     * @param onHoldStatus 停缓发状态
     * @return errorContent
     */
    public static String getSalaryFileErrorMsg(boolean isSave, boolean isDetail, int onHoldStatus) {
        // Switches on raw status codes 0, 1 and 3. The default branch is listed first, but it
        // still applies only to codes no case names.
        String errorContent = "";
        if (isSave) {
            switch (onHoldStatus) {
                default:
                    errorContent =
                            ResManager.loadKDString("%s(%s)：发薪档案编号(%s)在%s~%s已%s，无法保存。", "OnHoldBillService_15", SWC_HSAS_BUSINESS, new Object[0]);
                    if (isDetail) {
                        errorContent =
                                ResManager.loadKDString("发薪档案编号(%s)在%s~%s已%s，无法保存。", "OnHoldDetailHelper_17", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
                case 0:
                    errorContent =
                            ResManager.loadKDString("%s(%s)：发薪档案编号(%s)在%s~%s已%s，请勿重复保存。", "OnHoldBillService_13", SWC_HSAS_BUSINESS, new Object[0]);
                    if (isDetail) {
                        errorContent =
                                ResManager.loadKDString("发薪档案编号(%s)在%s~%s已%s，请勿重复保存。", "OnHoldDetailHelper_15", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
                case 1:
                    errorContent = ResManager.loadKDString("%s(%s)：发薪档案编号(%s)在%s~%s已存在，请核实停缓发及解薪列表再进行相应操作。", "OnHoldBillService_16",
                            SWC_HSAS_BUSINESS, new Object[0]);
                    if (isDetail) {
                        errorContent =
                                ResManager.loadKDString("发薪档案编号(%s)在%s~%s已存在，请核实停缓发及解薪列表再进行相应操作。", "OnHoldDetailHelper_18", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
                case 3:
                    errorContent =
                            ResManager.loadKDString("%s(%s)：发薪档案编号(%s)在%s~%s为%s，无法保存。", "OnHoldBillService_14", SWC_HSAS_BUSINESS, new Object[0]);
                    if (isDetail) {
                        errorContent =
                                ResManager.loadKDString("发薪档案编号(%s)在%s~%s为%s，无法保存。", "OnHoldDetailHelper_16", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
            }
        } else {
            switch (onHoldStatus) {
                default:
                    errorContent =
                            ResManager.loadKDString("%s(%s)：发薪档案编号(%s)在%s~%s已%s，无法提交。", "OnHoldBillService_7", SWC_HSAS_BUSINESS, new Object[0]);
                    if (isDetail) {
                        errorContent =
                                ResManager.loadKDString("发薪档案编号(%s)在%s~%s已%s，无法提交。", "OnHoldDetailHelper_19", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
                // On submit, codes 0 and 1 share one "already exists" message. Its templates have
                // a space before the first date placeholder.
                case 0:
                case 1:
                    errorContent = ResManager.loadKDString("%s(%s)：发薪档案编号(%s)在 %s~%s已存在，请核实停缓发及解薪列表再进行相应操作。", "OnHoldBillService_16",
                            SWC_HSAS_BUSINESS, new Object[0]);
                    if (isDetail) {
                        errorContent =
                                ResManager.loadKDString("发薪档案编号(%s)在 %s~%s已存在，请核实停缓发及解薪列表再进行相应操作。", "OnHoldDetailHelper_18", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
            }
        }
        return errorContent;
    }
}
