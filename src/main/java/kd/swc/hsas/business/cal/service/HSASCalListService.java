/*
 * Backs the payroll calculation-table list. It reads hsas_caltable rows with their item entries,
 * flattens them into grid rows with status colours, and writes edited item values back in one
 * transaction along with change logs. getPackageData and getDataList store per-page lookup maps in
 * an app cache keyed "calTableList_" plus the page id. saveCalData and updateCalTableState read
 * those maps back, so a page must be loaded before its edits are saved. Audit and unaudit move
 * main rows and their proration children between calculation states and tidy pay and allotment
 * details. The remaining methods serve export, display settings, dynamic item columns and
 * permission filters.
 */
package kd.swc.hsas.business.cal.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.thread.CalItemOperateLogSaveTask;
import kd.swc.hsas.business.cal.vo.CalTableExrateValueInfo;
import kd.swc.hsas.business.cal.vo.CalTableItemCurrencyInfo;
import kd.swc.hsas.business.cal.vo.CalTableSaveResultInfo;
import kd.swc.hsas.common.dto.HSASPager;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsas.common.sql.HSASCalListSql;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCMultithreadedQueryService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.enums.SWCFieldType;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * The only mutable instance state is currencyIds. An instance that packs several pages keeps the
 * currencies seen on earlier pages unless setCurrencyIds resets them.
 */
public class HSASCalListService {
    /**
     * Holds the distinct non-zero currency ids met while packing rows: each row's calculation
     * currency and, in original-currency mode, each entry's original currency. getPackageData
     * stores the list in the page cache, where setCurrencyFormat later reads it.
     */
    private List<Long> currencyIds = new ArrayList<>();
    public final Log log = LogFactory.getLog(HSASCalListService.class);

    /**
     * 保存核算表的编值
     */
    public CalTableSaveResultInfo saveCalData(Map<String, Map<String, Object>> changeData, int currencyType, long taskId,
                                              IFormView view) {
        // These three maps come from the page cache filled by getDataList and getPackageData. They
        // hold parent id to the row ids listed under it, row id to parent id ("0" for a main row),
        // and the "rowId_itemNumber" keys of cells that carry item proration.
        Map<String, List<String>> pidAndCalIdsMap = this.getPidAndCalIdsMap(view.getPageId());
        Map<String, String> calIdAndPidMap = this.getCalIdAndPidMap(view.getPageId());
        Map<String, Boolean> ItemProrMap = this.getItemProrMap(view.getPageId());
        CalTableSaveResultInfo resultInfo = new CalTableSaveResultInfo();
        HSASCalListHelper helper = new HSASCalListHelper();
        // Item metadata is keyed by item number. columnMapping turns a grid column key (the item
        // number with dots replaced by underscores) back into that number.
        Map<String, Map<String, Object>> itemMap = helper.getGridItemInfo(taskId, view.getPageId());
        // Encryption is set on here and never switched off, so the amount branch always sends
        // encoded strings and zeroes the plain amount columns.
        boolean isEncryp = true;
        Map<String, String> columnMapping = helper.getColumnMapping(itemMap);
        Set<Entry<String, Map<String, Object>>> entrySet = changeData.entrySet();
        // Main rows are processed before child rows. A column that fails validation on a main row
        // is then already recorded in calMainErrorMap when its child rows are reached, and those
        // rows skip it.
        List<Entry<String, Map<String, Object>>> changeDataList = this.sortBeforeMainCal(pidAndCalIdsMap, entrySet);
        Iterator<Entry<String, Map<String, Object>>> it = changeDataList.iterator();
        // These per-cell flags go into the update parameters. resultcover is "1" for a value the
        // user entered and "0" when the cell is cleared; isNull becomes "1" only for a cleared
        // number or amount. Both are reset at the top of each cell.
        String resultcover = "1";
        // There is one parameter list per value type. Each Object[] must follow the placeholder
        // order of the matching statement from HSASCalListSql, which runs as one batch per type
        // after the loop.
        List<Object[]> textParams = new ArrayList<>();
        List<Object[]> amountParams = new ArrayList<>();
        List<Object[]> numParams = new ArrayList<>();
        List<Object[]> dateParams = new ArrayList<>();
        List<Object[]> itemProrParams = new ArrayList<>();
        // Maps row id to the new description. Insertion order is kept, and a later description for
        // the same row replaces an earlier one.
        Map<Long, String> descParams = Maps.newLinkedHashMapWithExpectedSize(16);
        SWCDataServiceHelper logServiceHelper = new SWCDataServiceHelper("hsas_calitemoperatelog");
        // Collects one change-log record per accepted cell. compeleteLogInfo adds the stored
        // before-values, and a background task saves the records.
        DynamicObjectCollection logs = new DynamicObjectCollection();
        DynamicObject logObj = null;
        Encrypter encrypter = EncrypterFactory.getEncrypter();
        String isNull = BigDecimal.ZERO.toString();
        long exrateRowId = 0;
        BigDecimal exrateValue = new BigDecimal(BigDecimal.ZERO.toString());
        HSASCalTableExrateService exrateService = new HSASCalTableExrateService(view, itemMap);
        exrateService.clearExrateCache();
        // Currency information for every edited row is fetched at once before the loop; each
        // amount conversion is given its row's entry.
        List<Long> calIds = this.getCalIds(entrySet);
        Map<Long, CalTableItemCurrencyInfo> dyMap = exrateService.getCalTableItemCurrencyMap(calIds);
        String description = null;
        // Column keys that failed on a row, keyed by that row's id as a string. A child row looks
        // here under its parent id.
        Map<String, List<String>> calMainErrorMap = new HashMap<String, List<String>>(16);
        List<String> calMainErrorItemList = null;
        // Rows arrive main rows first; within a row, each edited column is handled on its own and
        // either adds one parameter array or records an error.
        while (it.hasNext()) {
            Entry<String, Map<String, Object>> next = it.next();
            Long calId = Long.valueOf(next.getKey());
            CalTableItemCurrencyInfo mapInfo = dyMap.get(calId);
            Map<String, Object> itemDataMap = next.getValue();
            for (Entry<String, Object> itemEntry : itemDataMap.entrySet()) {
                resultcover = "1";
                isNull = "0";
                String columnKey = itemEntry.getKey();
                // A cell is skipped only if its row's parent recorded an error on this column.
                // Example: main row 100 fails on column SI_001, so child row 101 with parent "100"
                // skips SI_001, while a main row looks under key "0".
                calMainErrorItemList = calMainErrorMap.get(calIdAndPidMap.get(String.valueOf(calId)));
                if (calMainErrorItemList != null && calMainErrorItemList.contains(columnKey)) {
                    continue;
                }
                // The description column is not an item. It is stored in descParams and also kept
                // in description, which later cells copy into their log records until
                // compeleteLogInfo sets each record's description from descParams.
                if ("description".equals(columnKey)) {
                    description = itemEntry.getValue() == null ? "" : String.valueOf((itemEntry.getValue()));
                    descParams.put(calId, description);
                    continue;
                }
                String itemKey = columnMapping.get(columnKey);
                Object itemValue = itemEntry.getValue();
                Map<String, Object> itemValueMap = itemMap.get(itemKey);
                Long itemId = MapUtils.getLongValue(itemValueMap, "id");
                String fieldType = MapUtils.getString(itemValueMap, "dataType");
                String showType = MapUtils.getString(itemValueMap, "showType");
                int length = MapUtils.getIntValue(itemValueMap, "dataLength");
                // Each cell starts a log record as a "cover" action; the branches below change it
                // to "clear" when the cell is emptied.
                logObj = logServiceHelper.generateEmptyDynamicObject();
                logObj.set("caltask", taskId);
                logObj.set("caltableid", calId);
                logObj.set("salaryitem", itemId);
                logObj.set("description", description);
                logObj.set("actiontype", "cover");
                switch (fieldType) {
                    // Text: an empty or null value clears the cell, writing an empty string with
                    // resultcover "0".
                    case "text":
                        if (itemValue == null || SWCStringUtils.isEmpty(itemValue.toString())) {
                            itemValue = "";
                            resultcover = "0";
                            logObj.set("actiontype", "clear");
                        }
                        Object[] param = new Object[] {itemValue, resultcover, calId, itemId};
                        textParams.add(param);
                        logObj.set("atextvalue", itemValue);
                        // For a boolean column the logged text is normalised: empty becomes "0", a
                        // Boolean becomes "1" or "0", and any other value is logged as entered.
                        if (SWCShowType.BOOL.getCode().equals(showType)) {
                            if (SWCStringUtils.isEmpty(itemValue.toString())) {
                                logObj.set("atextvalue", "0");
                            } else if (itemValue instanceof Boolean) {
                                logObj.set("atextvalue", ((Boolean) itemValue).booleanValue() ? "1" : "0");
                            }
                        }
                        break;
                    case "amount":
                        BigDecimal calAmountValue;
                        BigDecimal oriAmountValue;
                        String calAmountEnp;
                        String oriAmountEnp;
                        // A cleared amount writes zero amounts, empty encoded strings, exchange
                        // row 0 and rate 0 with isNull "1", so a cleared cell can be told apart
                        // from an entered zero.
                        if (itemValue == null || SWCStringUtils.isEmpty(itemValue.toString())) {
                            isNull = "1";
                            itemValue = 0;
                            calAmountValue = new BigDecimal(BigDecimal.ZERO.toString());
                            oriAmountValue = new BigDecimal(BigDecimal.ZERO.toString());
                            calAmountEnp = "";
                            oriAmountEnp = "";
                            exrateRowId = 0;
                            exrateValue = new BigDecimal(BigDecimal.ZERO.toString());
                            resultcover = "0";
                            logObj.set("actiontype", "clear");
                            logObj.set("aisnull", isNull);
                        } else {
                            String tempItemValue = itemValue.toString();
                            // A non-numeric entry reports an error and marks the column for child
                            // rows. The continue also skips the proration check and the log
                            // record, so nothing is written for this cell.
                            if (!SWCNumberValidateUtils.isRealNumber(tempItemValue)) {
                                resultInfo.addErrorMsgList(calId, itemKey, String.format(ResManager.loadKDString("输入的值%s不合法，请输入数值。",
                                    "HSASCalListService_16", "swc-hsas-business"), tempItemValue));
                                this.addCalMainErrorItemList(calMainErrorMap, calId, columnKey);
                                continue;
                            }
                            try {
                                // getCalAmountValue turns the entered value into both the
                                // calculation-currency and the original-currency amounts, based on
                                // currencyType and the row's currency info. It also returns the
                                // exchange-rate row and the rate it used.
                                CalTableExrateValueInfo exrateValueInfo = exrateService.getCalAmountValue(itemKey,
                                    new BigDecimal(tempItemValue), currencyType, mapInfo);
                                calAmountValue = exrateValueInfo.getCalAmountValue();
                                oriAmountValue = exrateValueInfo.getOriAmountValue();
                                exrateRowId = exrateValueInfo.getExrateRowId();
                                exrateValue = exrateValueInfo.getExrateValue();
                                BigDecimal tranferValue = null;
                                // The integer length is checked on one amount: the
                                // calculation-currency amount when currencyType is 2, otherwise
                                // the original-currency amount. Example: 1234567.89 truncates to
                                // 1234567, length 7, which fails a column whose dataLength is 6.
                                if (currencyType == 2) {
                                    tranferValue = calAmountValue;
                                } else {
                                    tranferValue = oriAmountValue;
                                }
                                int dataLength = this.getBigDecimalLen(tranferValue);
                                if (dataLength > length) {
                                    resultInfo.addErrorMsgList(calId, itemKey,
                                        String.format(ResManager.loadKDString("金额换算之后数值%s超长，整数位最长为%d位，请修改。",
                                            "HSASCalListService_17", "swc-hsas-business"), tranferValue.toString(), length));
                                    this.addCalMainErrorItemList(calMainErrorMap, calId, columnKey);
                                    continue;
                                }
                                // The plain amounts are logged before encryption replaces them
                                // with zeros, so the log record keeps the readable values.
                                logObj.set("acalamountvalue", calAmountValue);
                                logObj.set("aoriamountvalue", oriAmountValue);
                                logObj.set("aisnull", isNull);
                                // With encryption on, the amounts travel only as encoded strings
                                // and the numeric columns receive zero.
                                if (isEncryp) {
                                    calAmountEnp = encrypter.encode(calAmountValue + "");
                                    oriAmountEnp = encrypter.encode(oriAmountValue + "");
                                    calAmountValue = new BigDecimal(BigDecimal.ZERO.toString());
                                    oriAmountValue = new BigDecimal(BigDecimal.ZERO.toString());
                                } else {
                                    calAmountEnp = "";
                                    oriAmountEnp = "";
                                }
                            } catch (KDBizException e) {
                                // A conversion error is reported for this cell only. Unlike the
                                // validation errors, it is not added to calMainErrorMap, so child
                                // rows are still processed for this column.
                                resultInfo.addErrorMsgList(calId, itemKey, e.getMessage());
                                continue;
                            }
                        }
                        // Parameter order: calculation amount, its encoded form, original amount,
                        // its encoded form, exchange row, rate, isNull, resultcover, row id, item
                        // id.
                        Object[] param1 =
                            new Object[] {calAmountValue, calAmountEnp, oriAmountValue, oriAmountEnp, exrateRowId,
                                exrateValue, isNull, resultcover, calId, itemId};
                        amountParams.add(param1);
                        break;
                    case "num":
                        // A cleared number stores 0 with isNull "1" and resultcover "0".
                        if (itemValue == null || SWCStringUtils.isEmpty(itemValue.toString())) {
                            isNull = "1";
                            itemValue = 0;
                            resultcover = "0";
                            logObj.set("actiontype", "clear");
                        } else {
                            String tempItemValue = itemValue.toString();
                            if (!SWCNumberValidateUtils.isRealNumber(tempItemValue)) {
                                resultInfo.addErrorMsgList(calId, itemKey, String.format(ResManager.loadKDString("输入的值%s不合法，请输入数值。",
                                    "HSASCalListService_16", "swc-hsas-business"), tempItemValue));
                                this.addCalMainErrorItemList(calMainErrorMap, calId, columnKey);
                                continue;
                            }
                            // Length is checked on the entered number itself. For example,
                            // "-1234.5" truncates to -1234 and counts as 5 characters, because the
                            // sign is included.
                            int dataLength = this.getBigDecimalLen(new BigDecimal(tempItemValue));
                            if (dataLength > length) {
                                resultInfo.addErrorMsgList(calId, itemKey, String
                                    .format(ResManager.loadKDString("数值%s超长，整数位最长为%d位，请修改。",
                                        "HSASCalListService_17", "swc-hsas-business"), tempItemValue, length));
                                this.addCalMainErrorItemList(calMainErrorMap, calId, columnKey);
                                continue;
                            }
                        }
                        Object[] param2 = new Object[] {itemValue, isNull, resultcover, calId, itemId};
                        numParams.add(param2);
                        logObj.set("anumvalue", itemValue);
                        logObj.set("aisnull", isNull);
                        break;
                    case "date":
                        // Date: handleDateField converts the entered value, and its KDBizException
                        // becomes a cell error. An empty value writes null with resultcover "0".
                        if (itemValue != null && !(SWCStringUtils.isEmpty(itemValue.toString()))) {
                            try {
                                itemValue = helper.handleDateField(itemValue);
                            } catch (KDBizException e) {
                                resultInfo.addErrorMsgList(calId, itemKey, e.getMessage());
                                continue;
                            }
                        } else {
                            itemValue = null;
                            resultcover = "0";
                            logObj.set("actiontype", "clear");
                        }
                        Object[] param3 = new Object[] {itemValue, resultcover, calId, itemId};
                        dateParams.add(param3);
                        logObj.set("adatevalue", itemValue);
                        break;
                    // Other data types add no update parameters but still reach the proration and
                    // log steps below.
                    default:
                        break;
                }
                // The key format matches the one addEntryValueMap writes into itemPror, e.g. row
                // 100 and item SI.001 give "100_SI.001". Clearing such a cell also queues a reset
                // of its item-proration flag.
                String key = String.valueOf(calId) + "_" + itemKey;
                if ("clear".equals(logObj.getString("actiontype")) && ItemProrMap.containsKey(key)) {
                    Object[] param = new Object[] {calId, itemId};
                    itemProrParams.add(param);
                }
                // 主核算行数据不用写日志
                if (!pidAndCalIdsMap.containsKey(String.valueOf(calId))) {
                    // Rows listed as a parent in pidAndCalIdsMap get no log record. Child rows and
                    // main rows without children are logged.
                    logs.add(logObj);
                }
            }
        }
        // 补充日志数据
        this.compeleteLogInfo(logs, descParams);
        boolean isItemSuccess = false;
        // compeleteLogInfo has already read the stored before-values, because it runs before these
        // updates. All value batches, the proration reset, description changes and the state reset
        // share one new transaction; an exception marks it for rollback and is rethrown, and the
        // handle is closed in every case.
        TXHandle txHandle = TX.requiresNew();
        try {
            /*
             * 执行sql语句，将更改的核算数据编值到数据库
             */
            if (!textParams.isEmpty()) {
                // Each batch runs only when its list has entries, and a successful value batch
                // sets isItemSuccess.
                String updateSql = HSASCalListSql.updateTextSql("text");
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateSql, textParams);
                isItemSuccess = true;
            }

            if (!amountParams.isEmpty()) {
                // The amount statement depends on currencyType and on whether encrypted columns
                // are written.
                String updateSql = HSASCalListSql.updateAmountSql(currencyType, isEncryp);
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateSql, amountParams);
                isItemSuccess = true;
            }

            if (!numParams.isEmpty()) {
                String updateSql = HSASCalListSql.updateNumSql("num");
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateSql, numParams);
                isItemSuccess = true;
            }

            if (!dateParams.isEmpty()) {
                String updateSql = HSASCalListSql.updateDateSql("date");
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateSql, dateParams);
                isItemSuccess = true;
            }

            // Proration-flag resets do not count toward isItemSuccess.
            if (!itemProrParams.isEmpty()) {
                String updateSql = HSASCalListSql.updateItemProrSql();
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateSql, itemProrParams);
            }

            boolean isDescSuccess = false;
            if (!descParams.isEmpty()) {
                this.updateCalTableDesc(descParams);
                isDescSuccess = true;
            }
            // Success is true when at least one value batch or description was written. Per-cell
            // errors stay in resultInfo either way.
            resultInfo.setSuccess(isItemSuccess || isDescSuccess);
            // Edited rows return to the uncalculated state only when an item value was written, so
            // a description-only edit leaves states alone. calIds holds every row in changeData,
            // including rows whose cells all failed.
            if (isItemSuccess) {
                this.updateCalTableState(taskId, calIds, CalStateEnum.UNCAL.getCode(), view);
            }
            // The log task is submitted to a thread pool before commit, so it is already queued if
            // the commit later fails.
            CalItemOperateLogSaveTask task = new CalItemOperateLogSaveTask(logs);
            ThreadPools.executeOnce("CalItemOperateLogSaveTask", task);
            txHandle.commit();
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        return resultInfo;
    }

    /**
     * 添加编值失败的主薪酬核算行，以免影响子核算行编值
     */
    private void addCalMainErrorItemList(Map<String, List<String>> calMainErrorMap, Long calId, String columnKey) {
        // Keyed by the failing row's id string so that child rows find it through their parent id.
        // Repeated column keys are kept.
        List<String> calMainErrorItemList = calMainErrorMap.get(String.valueOf(calId));
        if (calMainErrorItemList == null) {
            calMainErrorItemList = new ArrayList<>(10);
            calMainErrorMap.put(String.valueOf(calId), calMainErrorItemList);
        }
        calMainErrorItemList.add(columnKey);
    }

    /**
     * 主核算行在前，子核算行在后
     */
    private List<Entry<String, Map<String, Object>>>
        sortBeforeMainCal(Map<String, List<String>> pidAndCalIdsMap, Set<Entry<String, Map<String, Object>>> entrySet) {
        // Performs a stable partition. Rows that appear as a parent id come first in their
        // original order, then all others; entries 101, 100, 102 with 100 a parent give 100, 101,
        // 102.
        List<Entry<String, Map<String, Object>>> changeDataList = new ArrayList<>(entrySet.size());
        List<Entry<String, Map<String, Object>>> changeDataListTemp = new ArrayList<>(entrySet.size());
        Set<String> pids = pidAndCalIdsMap.keySet();
        for (Entry<String, Map<String, Object>> entry : entrySet) {
            if (pids.contains(entry.getKey())) {
                changeDataList.add(entry);
            } else {
                changeDataListTemp.add(entry);
            }
        }
        changeDataList.addAll(changeDataListTemp);
        return changeDataList;
    }

    /**
     * 编值日志记录 - 补充数据
     */
    private void compeleteLogInfo(DynamicObjectCollection logs, Map<Long, String> descParams) {
        // Reads the stored values of the logged cells so that each record gets b-prefixed
        // before-values next to the a-prefixed new ones.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        Set<Long> itemIds = new HashSet<>(16);
        Set<Long> calIds = new HashSet<>(16);
        for (DynamicObject log : logs) {
            calIds.add(log.getLong("caltableid"));
            itemIds.add(log.getLong("salaryitem"));
        }
        Map<String, DynamicObject> itemMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // The filter matches every row id with every item id in the two sets, so it can return
        // more pairs than were edited. The map lookup below uses only the pairs that have a log
        // record.
        QFilter filters = new QFilter("id", "in", calIds);
        filters.and("hsas_caltableentry.salaryitem.id", "in", itemIds);
        String selectProperties = "id,belongperiod,belongstartdate,belongenddate,index,prorationtask.id,caltask.id,"
            + "personv.id,hsas_caltableentry.salaryitem,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,"
            + "hsas_caltableentry.datevalue,hsas_caltableentry.calamountvalue,hsas_caltableentry.oriamountvalue,"
            + "hsas_caltableentry.oricurrency,hsas_caltableentry.isnull,hsas_caltableentry.isitemproration,description";
        DynamicObjectCollection calObjs =
            calTableHelper.queryOriginalCollection(selectProperties, new QFilter[] {filters});
        String key = null;
        // Each result row carries one entry's fields, so the row id and item id key identifies one
        // stored cell; for duplicate pairs the last row wins.
        for (DynamicObject calObj : calObjs) {
            key = this.getKey(calObj.getLong("id"), calObj.getLong("hsas_caltableentry.salaryitem"));
            itemMap.put(key, calObj);
        }
        DynamicObject tempObj = null;
        Long calTableId = null;
        // All records of one save share one creator and one timestamp.
        String userId = RequestContext.get().getUserId();
        Date currTime = new Date();
        for (DynamicObject log : logs) {
            log.set("resultcovertype", "manual");
            log.set("createtime", currTime);
            log.set("creator", userId);
            log.set("modifytime", currTime);
            log.set("modifier", userId);
            calTableId = log.getLong("caltableid");
            // A description entered in this save takes priority. When none was entered and the
            // stored cell is found, the stored description is used instead. Records whose cell is
            // not found keep only the fields already set.
            log.set("description", descParams.get(calTableId));

            key = this.getKey(calTableId, log.getLong("salaryitem"));
            tempObj = itemMap.get(key);
            if (tempObj == null) {
                continue;
            }

            if (!descParams.containsKey(calTableId)) {
                log.set("description", tempObj.getString("description"));
            }

            log.set("personv", tempObj.getLong("personv.id"));
            log.set("belongperiod", tempObj.getDate("belongperiod"));
            log.set("belongstartdate", tempObj.getDate("belongstartdate"));
            log.set("belongenddate", tempObj.getDate("belongenddate"));
            log.set("index", tempObj.getLong("index"));
            log.set("prorationtask", tempObj.getLong("prorationtask.id"));
            log.set("btextvalue", tempObj.getString("hsas_caltableentry.textvalue"));
            log.set("bnumvalue", tempObj.getBigDecimal("hsas_caltableentry.numvalue"));
            log.set("bdatevalue", tempObj.getDate("hsas_caltableentry.datevalue"));
            log.set("bcalamountvalue", tempObj.get("hsas_caltableentry.calamountvalue"));
            log.set("boriamountvalue", tempObj.get("hsas_caltableentry.oriamountvalue"));
            log.set("oricurrency", tempObj.get("hsas_caltableentry.oricurrency"));
            log.set("bisnull", tempObj.getString("hsas_caltableentry.isnull"));
            log.set("isitemproration", tempObj.getString("hsas_caltableentry.isitemproration"));
        }
    }

    /**
     * Builds "calTableId_itemId"; for example, 1001 and 2002 give "1001_2002".
     */
    private String getKey(Long calTableId, Long itemId) {
        String format = "%d_%d";
        return String.format(format, calTableId, itemId);
    }

    /**
     * Loads the rows named in descParams and stamps the modifier and time. It replaces each
     * description with the new text as a LocaleString, then saves all rows in one update.
     */
    private void updateCalTableDesc(Map<Long, String> descParams) {
        QFilter filter = new QFilter("id", "in", descParams.keySet());
        QFilter[] qFilters = new QFilter[] {filter};
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] objs = helper.query("id,modifytime,modifier,description", qFilters);
        for (DynamicObject dynamicObject : objs) {
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getUserId());
            LocaleString desc = new LocaleString(descParams.get(dynamicObject.get("id")));
            dynamicObject.set("description", desc);
        }
        helper.update(objs);
    }

    /*
     * 更新核算状态
     */
    public void updateCalTableState(Long taskId, List<Long> calIds, int state, IFormView view) {
        String userId = RequestContext.get().getUserId();
        Map<String, String> calIdAndPidMap = this.getCalIdAndPidMap(view.getPageId());
        Map<String, List<String>> pidAndCalIdMap = this.getPidAndCalIdsMap(view.getPageId());
        List<String> needUpdateCalIds = new ArrayList<>(10);
        for (Long calId : calIds) {
            String id = String.valueOf(calId);
            String pid = calIdAndPidMap.get(id);
            needUpdateCalIds.add(id);
            if (pid.equals("0")) {
                continue;
            }
            List<String> childCalIds = pidAndCalIdMap.get(pid);
            if (childCalIds == null) {
                continue;
            }
            needUpdateCalIds.addAll(childCalIds);
        }

        Object[] ids = needUpdateCalIds.toArray();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Rows are loaded by id, each stamped with the current user and time, and saved in one
        // update.
        DynamicObject[] objs = helper.query(ids);
        for (DynamicObject dynamicObject : objs) {
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", userId);
            dynamicObject.set("calstate", state);
        }
        helper.update(objs);
    }

    /**
     * Counts the characters of the integer part after truncation toward zero. 99.99 gives "99"
     * with length 2; -5.2 gives "-5", also length 2, since the sign is counted.
     */
    private int getBigDecimalLen(BigDecimal value) {
        return String.valueOf(value.setScale(0, RoundingMode.DOWN)).length();
    }

    /**
     * Parses each changeData key as a row id. A key that is not a number makes Long.valueOf throw
     * NumberFormatException.
     */
    private List<Long> getCalIds(Set<Entry<String, Map<String, Object>>> entrySet) {
        List<Long> calIds = new ArrayList<>(10);
        for (Entry<String, Map<String, Object>> entry : entrySet) {
            calIds.add(Long.valueOf(entry.getKey()));
        }
        return calIds;
    }

    /**
     * Loads calculation-table rows without packing them. With no pager, the multithreaded query
     * gets 100 as its last argument instead of page bounds; with a pager, the 1-based page index
     * is turned into the 0-based index the query takes. An interrupted query restores the
     * interrupt flag and yields an empty array.
     */
    public DynamicObject[] getProrationRowsData(HSASPager pager, QFilter[] filters,
        Map<String, Map<String, Object>> gridItemInfo, String pageId, int currencyType,
        IClientViewProxy clientViewProxy, Map<String, DynamicObject> calSchemeViewMap) {
        HSASCalListHelper helper = new HSASCalListHelper();
        String field = helper.queryFields();
        log.info("step2-->dataquery-start");
        long st = System.currentTimeMillis();
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();
        DynamicObject[] coll = null;
        try {
            if (pager == null) {
                coll = SWCMultithreadedQueryService.getInstance().getData("hsas_caltable", field, filters,
                    helper.getQueryOrderBySql(calSchemeViewMap, currencyType, gridItemInfo), 100);
            } else {
                coll = SWCMultithreadedQueryService.getInstance().getData("hsas_caltable", field, filters,
                    helper.getQueryOrderBySql(calSchemeViewMap, currencyType, gridItemInfo),
                    pager.getPageIndex() - 1, pager.getPageRows());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        stopwatch.stop();
        log.info("核算列表查询时长:" + stopwatch);
        if (coll == null) {
            coll = new DynamicObject[0];
        }

        long ed = System.currentTimeMillis();
        log.info("step2-->dataquery-end");
        log.info("query time:" + (ed - st));
        return coll;
    }

    /**
     * Queries one page and packs it through getPackageData with no section map, so no proration
     * section rows are added here. pager must not be null.
     */
    public List<List<Object>> getRowsData(HSASPager pager, QFilter[] filters,
        Map<String, Map<String, Object>> gridItemInfo, String pageId, int currencyType,
        IClientViewProxy clientViewProxy, Map<String, DynamicObject> calSchemeViewMap) {
        HSASCalListHelper helper = new HSASCalListHelper();
        String field = helper.queryFields();
        Map<Long, Map<String, Object>> map = new LinkedHashMap<>(16);
        log.info("step2-->dataquery-start");
        long st = System.currentTimeMillis();
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();
        DynamicObject[] coll = null;
        try {
            coll = SWCMultithreadedQueryService.getInstance().getData("hsas_caltable", field, filters,
                helper.getQueryOrderBySql(calSchemeViewMap, currencyType, gridItemInfo),
                pager.getPageIndex() - 1, pager.getPageRows());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        stopwatch.stop();
        log.info("核算列表查询时长:" + stopwatch);
        if (coll == null) {
            coll = new DynamicObject[0];
        }

        long ed = System.currentTimeMillis();
        log.info("step2-->dataquery-end");
        log.info("query time:" + (ed - st));
        return this.getPackageData(pager, gridItemInfo, pageId, currencyType, clientViewProxy, map, coll, null);
    }

    /**
     * Turns each row into a value map in map; for a proration row, the section rows found in
     * sectionDetailMap under its id are added too. When map keeps insertion order, as the
     * LinkedHashMap from getRowsData does, sections follow their main row, the order getDataList
     * numbers by. The page's currencies, salary file numbers and item-proration flags are then
     * cached before the grid rows are built.
     */
    public List<List<Object>> getPackageData(HSASPager pager, Map<String, Map<String, Object>> gridItemInfo,
        String pageId, int currencyType, IClientViewProxy clientViewProxy, Map<Long, Map<String, Object>> map,
        DynamicObject[] coll, Map<String, List<DynamicObject>> sectionDetailMap) {
        Map<String, Map<String, Object>> calInfoMap = Maps.newHashMapWithExpectedSize(16);
        log.info("step2-->datapackage-0");
        Map<Integer, String> calStateMap = Maps.newHashMapWithExpectedSize(16);
        PayStateService payStateService = new PayStateService();
        Map<String, Boolean> itemPror = new HashMap<>(16);
        for (DynamicObject calData : coll) {
            this.getValueMap(gridItemInfo, currencyType, map, calInfoMap, calStateMap, payStateService, calData,
                itemPror);
            // 拼装分段记录
            String isproration = calData.getString("isproration");
            // Only a non-empty isproration other than "0" brings in section rows. A null or empty
            // sectionDetailMap, or a missing list for this id, adds none.
            if (SWCStringUtils.isNotEmpty(isproration) && !SWCStringUtils.equals("0", isproration)) {
                if (!SWCObjectUtils.isEmpty(sectionDetailMap)) {
                    List<DynamicObject> sectionList = sectionDetailMap.get(String.valueOf(calData.getLong("id")));
                    if (!SWCObjectUtils.isEmpty(sectionList)) {
                        for (DynamicObject sectionObj : sectionList) {
                            this.getValueMap(gridItemInfo, currencyType, map, calInfoMap, calStateMap, payStateService,
                                sectionObj, itemPror);
                        }
                    }
                }
            }
        }

        log.info("step2-->datapackage-1");

        // The instance field is cached here, and it accumulates across calls, so the cached list
        // can include currencies from earlier pages of the same instance.
        this.putCurrencyList(pageId, currencyIds);
        this.putCalInfoMap(pageId, calInfoMap);
        this.putItemProrMap(pageId, itemPror);

        List<List<Object>> dataList = this.getDataList(pager, map, gridItemInfo, pageId, clientViewProxy);

        log.info("step2-->datapackage-2");

        return dataList;
    }

    /**
     * Keys are "rowId_itemNumber" for cells whose entry has isitemproration set; saveCalData reads
     * them back through getItemProrMap.
     */
    private void putItemProrMap(String pageId, Map<String, Boolean> itemPror) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.put("itemProrMap", itemPror);
    }

    public void clearItemProrMap(String pageId) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.remove("itemProrMap");
    }

    /**
     * The empty map only supplies a class for the lookup; the method returns whatever the cache
     * holds under "itemProrMap".
     */
    public Map<String, Boolean> getItemProrMap(String pageId) {
        Map<String, Boolean> calInfoMap = Maps.newHashMapWithExpectedSize(16);
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        calInfoMap = appCache.get("itemProrMap", calInfoMap.getClass());
        return calInfoMap;
    }

    /**
     * Flattens one calculation-table row into map under its id. It adds display strings for
     * people, organisations, dates and states, keeps the raw codes beside them (keys ending in
     * Code) for getDataList's colouring, and adds item values through addEntryValueMap. It also
     * records the row's currency and puts its salary file number into calInfoMap.
     */
    private void getValueMap(Map<String, Map<String, Object>> gridItemInfo, int currencyType,
        Map<Long, Map<String, Object>> map, Map<String, Map<String, Object>> calInfoMap,
        Map<Integer, String> calStateMap, PayStateService payStateService, DynamicObject calData,
        Map<String, Boolean> itemPror) {
        String entryDateStr = "";
        String regularDateStr = "";
        String actualquitDateStr = "";
        String paydateStr = "";
        String exratedateStr = "";
        String calStateStr = "";
        String isProration = "";
        String belongStartDateStr = "";
        String belongEndDateStr = "";
        String indexStr = "";
        String description = "";
        // 获取数据并处理数据
        Long id = calData.getLong("id");
        Long pid = calData.getLong("calmainid");
        String salaryfileNum = calData.getString("salaryfile.number");
        String onholdstatus = calData.getString("onholdstatus");
        String personNum = calData.getString("personv.empnumber");
        String personName = calData.getString("personv.name");
        String idType = calData.getString("credentialstype.name");
        String idNo = calData.getString("credentialsnumber");
        String org = calData.getString("org.name");
        String adminorg = calData.getString("adminorg.name");
        String company = calData.getString("company.name");
        String dept = calData.getString("department.name");
        String position = calData.getString("position.name");
        String job = calData.getString("job.name");
        String laborType = calData.getString("laborreltype.name");
        String laborstatus = calData.getString("laborrelstatus.name");
        String allotstatus = calData.getString("allotstatus");
        isProration = calData.getString("isproration");
        int index = calData.getInt("index");
        String prorationtask = calData.getString("prorationtask.number");
        String calperiod = calData.getString("calperiod.name");
        String salaryStatus = calData.getString("salarystatus");
        description = calData.getString("description");
        if (calData.getDate("entrydate") != null) {
            entryDateStr = SWCDateTimeUtils.formatDate(calData.getDate("entrydate"));
        }
        if (calData.getDate("regulardate") != null) {
            regularDateStr = SWCDateTimeUtils.formatDate(calData.getDate("regulardate"));
        }
        if (calData.getDate("actualquitdate") != null) {
            actualquitDateStr = SWCDateTimeUtils.formatDate(calData.getDate("actualquitdate"));
        }
        if (calData.getDate("paydate") != null) {
            paydateStr = SWCDateTimeUtils.formatDate(calData.getDate("paydate"));
        }
        if (calData.getDate("exratedate") != null) {
            exratedateStr = SWCDateTimeUtils.formatDate(calData.getDate("exratedate"));
        }
        // The belong dates are tested with getString but formatted from getDate.
        if (calData.getString("belongstartdate") != null) {
            belongStartDateStr = SWCDateTimeUtils.formatDate(calData.getDate("belongstartdate"));
        }
        if (calData.getString("belongenddate") != null) {
            belongEndDateStr = SWCDateTimeUtils.formatDate(calData.getDate("belongenddate"));
        }

        // State descriptions are memoised in calStateMap, which one getPackageData call shares
        // across all its rows.
        int calstate = calData.getInt("calstate");
        calStateStr = calStateMap.get(calstate);
        if (SWCStringUtils.isEmpty(calStateStr)) {
            calStateStr = CalStateEnum.getDesc(calstate);
            calStateMap.put(calstate, calStateStr);
        }
        String paystate = calData.getString("paystate");
        String paystateStr = payStateService.getDescByCode(paystate);
        String allotstatusCode = allotstatus;
        // Only "A" shows as not generated; any other value, including null, shows as generated.
        // The export differs: there, codes other than "A" and "B" show blank.
        if ("A".equals(allotstatus)) {
            allotstatus =
                ResManager.loadKDString("未生成", "HSASCalListService_3", "swc-hsas-business");
        } else {
            allotstatus =
                ResManager.loadKDString("已生成", "HSASCalListService_4", "swc-hsas-business");
        }

        String salaryStatusCode = salaryStatus;
        salaryStatus = this.getSalaryStatus(salaryStatusCode);

        String onHoldSimpleDesc = this.getOnHoldSimpleDesc(onholdstatus);
        indexStr = this.setIndexStr(index, isProration);
        // isProration is replaced by a yes/no/blank label below, so the raw code is kept first as
        // prorationStatus.
        String prorationStatus = isProration;
        isProration = this.setProrationStatus(isProration, pid);
        String calCurrencyNum = calData.getString("calcurrency.number");
        String calCurrencyName = calData.getString("calcurrency.name");
        // The salary-file version may be absent; then the dependency type and payroll region stay
        // null.
        DynamicObject salaryfileDy = calData.getDynamicObject("salaryfilev");
        String depcyTypeName = null;
        String payrollRegionName = null;
        if (salaryfileDy != null) {
            depcyTypeName = salaryfileDy.getString("depcytype.name");
            payrollRegionName = salaryfileDy.getString("payrollregion.name");
        }
        Map<String, Object> valueMap = new HashMap<String, Object>(16);
        valueMap.put("id", id.toString());
        valueMap.put("pid", pid.toString());
        valueMap.put("onholdstatus", onHoldSimpleDesc);
        valueMap.put("onholdstatusCode", onholdstatus);
        valueMap.put("salaryfileNum", salaryfileNum);
        valueMap.put("personNum", personNum);
        valueMap.put("personName", personName);
        valueMap.put("idType", idType);
        valueMap.put("idNo", idNo);
        valueMap.put("org", org);
        valueMap.put("adminorg", adminorg);
        valueMap.put("company", company);
        valueMap.put("department", dept);
        valueMap.put("position", position);
        valueMap.put("job", job);
        valueMap.put("laborreltype", laborType);
        valueMap.put("laborrelstatus", laborstatus);
        valueMap.put("entrydate", entryDateStr);
        valueMap.put("regulardate", regularDateStr);
        valueMap.put("actualquitdate", actualquitDateStr);
        valueMap.put("calperiod", calperiod);
        valueMap.put("paydate", paydateStr);
        valueMap.put("exratedate", exratedateStr);
        valueMap.put("calstate", calStateStr);
        valueMap.put("paystate", paystateStr);
        valueMap.put("allotstatus", allotstatus);
        valueMap.put("allotstatusCode", allotstatusCode);
        valueMap.put("salarystatus", salaryStatus);
        valueMap.put("salarystatusCode", salaryStatusCode);
        valueMap.put("calstateCode", calstate);
        valueMap.put("paystateCode", paystate);
        // The currency cell value is number, name, number, the same shape as the "_c"
        // original-currency entries.
        valueMap.put("calcurrency", new Object[] {calCurrencyNum, calCurrencyName, calCurrencyNum});
        valueMap.put("depcytype", depcyTypeName);
        valueMap.put("payrollregion", payrollRegionName);
        valueMap.put("isproration", isProration);
        valueMap.put("prorationstatus", prorationStatus);
        valueMap.put("prorationIndex", index);
        valueMap.put("index", indexStr);
        valueMap.put("belongstartdate", belongStartDateStr);
        valueMap.put("belongenddate", belongEndDateStr);
        valueMap.put("prorationtask", prorationtask);
        valueMap.put("description", description);
        // The row's calculation currency joins currencyIds before the entries' original currencies
        // do.
        this.addCurrency(calData.getLong("calcurrency.id"));
        this.addEntryValueMap(calData, valueMap, gridItemInfo, currencyType, id.toString(), itemPror);
        map.put(id, valueMap);
        Map<String, Object> info = Maps.newHashMapWithExpectedSize(16);
        info.put("number", salaryfileNum);
        calInfoMap.put(id.toString(), info);
    }

    /**
     * Index 0 marks the summary row of a prorated person and shows the summary label, unless
     * isproration is "0", which shows "-". Any other index shows as its number, e.g. 2 gives "2".
     */
    private String setIndexStr(int index, String isProration) {
        String indexStr;
        if (index == 0) {
            if (!SWCStringUtils.equals("0", isProration)) {
                indexStr =
                    ResManager.loadKDString("汇总", "HSASCalListService_34", "swc-hsas-business");
            } else {
                indexStr = "-";
            }
        } else {
            indexStr = String.valueOf(index);
        }
        return indexStr;
    }

    /**
     * Maps the on-hold code to a one-character label for release, on hold or stop pay. Empty or
     * unmatched codes give an empty string.
     */
    private String getOnHoldSimpleDesc(String onholdstatusCode) {
        if (SWCStringUtils.isEmpty(onholdstatusCode)) {
            return "";
        }

        String onholdstatus;
        if (onholdstatusCode.equals(String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
            onholdstatus = ResManager.loadKDString("解", "HSASCalListService_22", "swc-hsas-business");
        } else if (onholdstatusCode.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))) {
            onholdstatus = ResManager.loadKDString("停", "HSASCalListService_23", "swc-hsas-business");
        } else if (onholdstatusCode.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))) {
            onholdstatus = ResManager.loadKDString("止", "HSASCalListService_24", "swc-hsas-business");
        } else {
            onholdstatus = "";
        }
        return onholdstatus;
    }

    /**
     * Returns the cached description for the state, or loads it from CalStateEnum and caches it.
     * An empty description is looked up again each time.
     */
    private String setCalStateStr(Map<Integer, String> calStateMap, int calstate) {
        String calStateStr = calStateMap.get(calstate);
        if (SWCStringUtils.isEmpty(calStateStr)) {
            calStateStr = CalStateEnum.getDesc(calstate);
            calStateMap.put(calstate, calStateStr);
        }
        return calStateStr;
    }

    /**
     * Prorated rows (a non-empty code other than "0") show "yes". Otherwise child rows (pid not 0)
     * show blank and main rows show "no".
     */
    private String setProrationStatus(String isProration, Long pid) {
        if (!SWCStringUtils.equals("0", isProration) && SWCStringUtils.isNotEmpty(isProration)) {
            isProration = ResManager.loadKDString("是", "HSASCalListService_32", "swc-hsas-business");
        } else {
            if (!pid.equals(0L)) {
                isProration = "";
            } else {
                isProration = ResManager.loadKDString("否", "HSASCalListService_33", "swc-hsas-business");
            }
        }
        return isProration;
    }

    /**
     * Adds the id only if it is non-null, non-zero and not yet present; the lookup set is rebuilt
     * from the list on every call.
     */
    private void addCurrency(Long currencyId) {
        if (currencyIds == null) {
            currencyIds = new ArrayList<>();
        }
        Set<Long> currencySets = new HashSet<>(currencyIds);
        if (currencyId != null && currencyId != 0L && !currencySets.contains(currencyId)) {
            currencyIds.add(currencyId);
        }
    }

    /**
     * The unpaged variant reads page 0 with Integer.MAX_VALUE rows, i.e. every matching row.
     */
    private List<Map<String, Object>> queryExportData(QFilter[] filters,
        Map<String, Map<String, Object>> gridItemInfo, int currencyType) {
        return this.queryExportData(filters, gridItemInfo, currencyType, 0, Integer.MAX_VALUE);
    }

    /**
     * Builds export rows, one LinkedHashMap per row so columns keep insertion order, loaded sorted
     * by employee number and index. Unlike the grid, it keeps id as a Long, shows allotment codes
     * other than "A" and "B" as blank, adds the currency sign and an isallowedit flag, and leaves
     * cleared zero item values as null.
     */
    private List<Map<String, Object>> queryExportData(QFilter[] filters,
        Map<String, Map<String, Object>> gridItemInfo, int currencyType, int pageIndex, int pageSize) {
        HSASCalListHelper helper = new HSASCalListHelper();
        String field = helper.queryFields();
        Long id = 0L;
        String salaryfileNum = "";
        String personNum = "";
        String personName = "";
        String idType = "";
        String idNo = "";
        String org = "";
        String adminorg = "";
        String company = "";
        String dept = "";
        String position = "";
        String job = "";
        String laborType = "";
        String laborstatus = "";
        String entryDateStr = "";
        String regularDateStr = "";
        String calPeriod = "";
        String paydateStr = "";
        String exratedateStr = "";
        String actualquitDateStr = "";
        String calStateStr = "";
        String calCurrencySign = "";
        String paystateStr = "";
        String allotstatusStr = "";
        String onHoldStatus = "";
        String belongstartdateStr = "";
        String belongenddateStr = "";
        String isprorationStr = "";
        String prorationtaskNum = "";
        String indexStr = "";
        String salaryStatus = "";
        String description = "";
        Map<String, Object> valueMap = null;
        boolean isAllowEdit = false;
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        PayStateService payStateService = new PayStateService();
        Map<Integer, String> calstateMap = new HashMap<>(16);
        DynamicObject[] coll = BusinessDataServiceHelper.load("hsas_caltable", field, filters,
            "person.empnumber asc,index asc", pageIndex, pageSize);
        int size = coll.length;
        for (int i = 0; i < size; i++) {
            // Fields are reset at the top of each row so that a row with a null date does not
            // inherit the previous row's date text.
            salaryfileNum = "";
            personNum = "";
            personName = "";
            idType = "";
            idNo = "";
            org = "";
            adminorg = "";
            company = "";
            dept = "";
            position = "";
            job = "";
            laborType = "";
            laborstatus = "";
            entryDateStr = "";
            regularDateStr = "";
            calPeriod = "";
            paydateStr = "";
            exratedateStr = "";
            actualquitDateStr = "";
            calStateStr = "";
            calCurrencySign = "";
            paystateStr = "";
            allotstatusStr = "";
            onHoldStatus = "";
            belongstartdateStr = "";
            belongenddateStr = "";
            isprorationStr = "";
            prorationtaskNum = "";
            indexStr = "";
            salaryStatus = "";
            description = "";
            isAllowEdit = false;
            // 获取数据并处理数据
            DynamicObject calData = coll[i];
            id = calData.getLong("id");
            salaryfileNum = calData.getString("salaryfile.number");
            personNum = calData.getString("personv.empnumber");
            personName = calData.getString("personv.name");
            idType = calData.getString("credentialstype.name");
            idNo = calData.getString("credentialsnumber");
            org = calData.getString("org.name");
            adminorg = calData.getString("adminorg.name");
            company = calData.getString("company.name");
            dept = calData.getString("department.name");
            position = calData.getString("position.name");
            job = calData.getString("job.name");
            laborType = calData.getString("laborreltype.name");
            laborstatus = calData.getString("laborrelstatus.name");
            onHoldStatus = calData.getString("onholdstatus");
            prorationtaskNum = calData.getString("prorationtask.number");
            calPeriod = calData.getString("calperiod.name");
            if (calData.getDate("entrydate") != null) {
                entryDateStr = SWCDateTimeUtils.formatDate(calData.getDate("entrydate"));
            }
            if (calData.getDate("regulardate") != null) {
                regularDateStr = SWCDateTimeUtils.formatDate(calData.getDate("regulardate"));
            }
            if (calData.getDate("actualquitdate") != null) {
                actualquitDateStr = SWCDateTimeUtils.formatDate(calData.getDate("actualquitdate"));
            }
            if (calData.getDate("paydate") != null) {
                paydateStr = SWCDateTimeUtils.formatDate(calData.getDate("paydate"));
            }
            if (calData.getDate("exratedate") != null) {
                exratedateStr = SWCDateTimeUtils.formatDate(calData.getDate("exratedate"));
            }
            if (calData.getDate("belongstartdate") != null) {
                belongstartdateStr = SWCDateTimeUtils.formatDate(calData.getDate("belongstartdate"));
            }
            if (calData.getDate("belongenddate") != null) {
                belongenddateStr = SWCDateTimeUtils.formatDate(calData.getDate("belongenddate"));
            }

            // State descriptions are memoised in calstateMap for the whole export.
            int calstate = calData.getInt("calstate");
            calStateStr = this.setCalStateStr(calstateMap, calstate);
            calStateStr = calstateMap.get(calstate);
            if (SWCStringUtils.isEmpty(calStateStr)) {
                calStateStr = CalStateEnum.getDesc(calstate);
                calstateMap.put(calstate, calStateStr);
            }
            String isProration = calData.getString("isproration");
            // Editability: child rows (calmainid not 0) are editable. Main rows are editable when
            // isproration is " ", "0" or "2"; with any other code they show "yes" but stay
            // read-only.
            long calMainId = calData.getLong("calmainid");
            if (calMainId != 0) {
                isprorationStr = "";
                isAllowEdit = true;
            } else {
                if (SWCStringUtils.equals(isProration, " ") || SWCStringUtils.equals(isProration, "0")) {
                    isprorationStr =
                        ResManager.loadKDString("否", "HSASCalListService_33", "swc-hsas-business");
                    isAllowEdit = true;
                } else if (SWCStringUtils.equals(isProration, "2")) {
                    isprorationStr =
                        ResManager.loadKDString("是", "HSASCalListService_32", "swc-hsas-business");
                    isAllowEdit = true;
                } else {
                    isprorationStr =
                        ResManager.loadKDString("是", "HSASCalListService_32", "swc-hsas-business");
                }
            }
            // Index 0 shows the summary label for codes "1", "2" and "3" and "-" for "0" or " ".
            // Index 0 with any other code falls through and shows "0".
            int index = calData.getInt("index");
            if (index == 0
                && (SWCStringUtils.equals(isProration, "1") || SWCStringUtils.equals(isProration, "3")
                    || SWCStringUtils.equals(isProration, "2"))) {
                indexStr =
                    ResManager.loadKDString("汇总", "HSASCalListService_34", "swc-hsas-business");
            } else if (index == 0 && (SWCStringUtils.equals(isProration, "0") || SWCStringUtils.equals(isProration, " "))) {
                indexStr = "-";
            } else {
                indexStr = String.valueOf(index);
            }

            String paystate = calData.getString("paystate");
            paystateStr = payStateService.getDescByCode(paystate);
            String allotstatus = calData.getString("allotstatus");
            if (SWCStringUtils.equals("A", allotstatus)) {
                allotstatusStr =
                    ResManager.loadKDString("未生成", "HSASCalListService_3", "swc-hsas-business");
            } else if (SWCStringUtils.equals("B", allotstatus)) {
                allotstatusStr =
                    ResManager.loadKDString("已生成", "HSASCalListService_4", "swc-hsas-business");
            } else {
                allotstatusStr = "";
            }

            // The salary file is read directly here, rather than its version as in getValueMap.
            calCurrencySign = calData.getString("calcurrency.sign");
            DynamicObject salaryfileDy = calData.getDynamicObject("salaryfile");
            String depcyTypeName = salaryfileDy.getString("depcytype.name");
            String payrollRegionName = salaryfileDy.getString("payrollregion.name");
            String onHoldStatusStr = this.getOnHoldSimpleDesc(onHoldStatus);

            salaryStatus = calData.getString("salarystatus");
            String salaryStatusStr = getSalaryStatus(salaryStatus);
            description = calData.getString("description");
            valueMap = new LinkedHashMap<>(16);
            valueMap.put("id", id);
            valueMap.put("salaryfileNum", salaryfileNum);
            valueMap.put("personNum", personNum);
            valueMap.put("personName", personName);
            valueMap.put("idType", idType);
            valueMap.put("idNo", idNo);
            valueMap.put("org", org);
            valueMap.put("adminorg", adminorg);
            valueMap.put("company", company);
            valueMap.put("department", dept);
            valueMap.put("position", position);
            valueMap.put("job", job);
            valueMap.put("laborreltype", laborType);
            valueMap.put("laborrelstatus", laborstatus);
            valueMap.put("entrydate", entryDateStr);
            valueMap.put("regulardate", regularDateStr);
            valueMap.put("actualquitdate", actualquitDateStr);
            valueMap.put("calperiod", calPeriod);
            valueMap.put("paydate", paydateStr);
            valueMap.put("exratedate", exratedateStr);
            valueMap.put("calstate", calStateStr);
            valueMap.put("paystate", paystateStr);
            valueMap.put("allotstatus", allotstatusStr);
            valueMap.put("salarystatus", salaryStatusStr);
            valueMap.put("onholdstatus", onHoldStatusStr);
            valueMap.put("depcytype", depcyTypeName);
            valueMap.put("payrollregion", payrollRegionName);
            valueMap.put("calcurrency_sign", calCurrencySign);
            valueMap.put("belongstartdate", belongstartdateStr);
            valueMap.put("belongenddate", belongenddateStr);
            valueMap.put("prorationtask", prorationtaskNum);
            valueMap.put("isproration", isprorationStr);
            valueMap.put("index", indexStr);
            valueMap.put("isallowedit", isAllowEdit);
            valueMap.put("description", description);
            this.addExportEntryValueMap(calData, valueMap, gridItemInfo, currencyType);
            dataList.add(valueMap);
        }
        return dataList;
    }

    /**
     * Copies entry values for items present in gridItemInfo, keyed by the raw item number with
     * dots kept. In original-currency mode it also adds "<number>_sign". A number or amount stored
     * as zero with isnull set becomes null, while a non-zero value is kept even if isnull is set.
     */
    private void addExportEntryValueMap(DynamicObject calData, Map<String, Object> valueMap,
        Map<String, Map<String, Object>> gridItemInfo, int currencyType) {
        DynamicObjectCollection entryColl = calData.getDynamicObjectCollection("hsas_caltableentry");
        DynamicObject entry = null;
        String itemNumber = "";
        String itemType = "";
        String oriCurrencySign = "";
        Object itemValue = null;
        Map<String, Object> itemMap = new HashMap<>();
        int entrySize = entryColl.size();
        if (entrySize > 0) {
            for (int j = 0; j < entrySize; j++) {
                entry = entryColl.get(j);
                // The item number comes from the loaded salaryitem object, so every entry must
                // reference an item.
                itemNumber = entry.getDynamicObject("salaryitem").getString("number");
                if (gridItemInfo.containsKey(itemNumber)) {
                    if (SWCCurrencyType.ORICURRENCY.getCode() == currencyType) {
                        DynamicObject oriCurrency = entry.getDynamicObject("oricurrency");
                        if (oriCurrency != null) {
                            oriCurrencySign = oriCurrency.getString("sign");
                        }
                        valueMap.put(itemNumber + "_sign", oriCurrencySign);
                    }
                    itemMap = gridItemInfo.get(itemNumber);
                    itemType = (String)itemMap.get("dataType");
                    if (itemType.equals(SWCFieldType.TEXT.name().toLowerCase())) {
                        itemValue = entry.getString(SWCFieldType.TEXT.name().toLowerCase() + "value");
                        valueMap.put(itemNumber, itemValue);
                    } else if (itemType.equals(SWCFieldType.NUM.name().toLowerCase())) {
                        itemValue = entry.getBigDecimal(SWCFieldType.NUM.name().toLowerCase() + "value");
                        if (entry.getBoolean("isnull") && BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                            itemValue = null;
                        }
                        valueMap.put(itemNumber, itemValue);
                    } else if (itemType.equals("amount")) {
                        // The calculation or original amount is chosen by currencyType.
                        if (SWCCurrencyType.CALCURRENCY.getCode() == currencyType) {
                            itemValue = entry.getBigDecimal("calamountvalue");
                        } else if (SWCCurrencyType.ORICURRENCY.getCode() == currencyType) {
                            itemValue = entry.getBigDecimal("oriamountvalue");
                        }
                        if (entry.getBoolean("isnull") && BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                            itemValue = null;
                        }
                        valueMap.put(itemNumber, itemValue);
                    } else if (itemType.equals(SWCFieldType.DATE.name().toLowerCase())) {
                        itemValue = entry.getDate(SWCFieldType.DATE.name().toLowerCase() + "value");
                        valueMap.put(itemNumber, itemValue);
                    }
                }
            }
        }
    }

    /**
     * Copies entry values for items present in gridItemInfo into valueMap under a column key with
     * dots turned into underscores, e.g. "SI.001" becomes "SI_001". Beside each value it adds
     * helper keys: "_c" with the original currency in original-currency mode, plus "_resultcover"
     * and "_itempror", which getDataList consumes and removes.
     */
    private void addEntryValueMap(DynamicObject calData, Map<String, Object> valueMap,
        Map<String, Map<String, Object>> gridItemInfo, int currencyType, String calId, Map<String, Boolean> itemPror) {
        DynamicObjectCollection entryColl = calData.getDynamicObjectCollection("hsas_caltableentry");
        DynamicObject entry = null;
        String itemNumber = "";
        String itemType = "";
        String oriCurrencyNum = "";
        String oriCurrencyName = "";
        String columnKey = "";
        boolean resultcover = false;
        boolean isItempror = false;
        Object itemValue = null;
        Map<String, Object> itemMap = new HashMap<>();
        int entrySize = entryColl.size();
        if (entrySize > 0) {
            for (int j = 0; j < entrySize; j++) {
                entry = entryColl.get(j);
                itemNumber = entry.getString("salaryitem.number");
                resultcover = entry.getBoolean("resultcover");
                isItempror = entry.getBoolean("isitemproration");
                if (gridItemInfo.containsKey(itemNumber)) {
                    itemMap = gridItemInfo.get(itemNumber);
                    columnKey = itemNumber.replace('.', '_');
                    if (SWCCurrencyType.ORICURRENCY.getCode() == currencyType) {
                        DynamicObject oriCurrency = entry.getDynamicObject("oricurrency");
                        if (oriCurrency != null) {
                            oriCurrencyNum = oriCurrency.getString("number");
                            oriCurrencyName = oriCurrency.getString("name");
                            addCurrency(oriCurrency.getLong("id"));
                        }
                        // The original-currency cell is number, name, number, and its currency
                        // joins currencyIds.
                        valueMap.put(columnKey + "_c", new Object[] {oriCurrencyNum, oriCurrencyName, oriCurrencyNum});
                    }
                    valueMap.put(columnKey + "_resultcover", resultcover);
                    valueMap.put(columnKey + "_itempror", isItempror);
                    if (isItempror) {
                        // Only flagged cells enter itemPror, keyed by row id and the raw item
                        // number, which is the key saveCalData rebuilds.
                        itemPror.put(calId + "_" + itemNumber, isItempror);
                    }

                    itemType = (String)itemMap.get("dataType");
                    if (itemType.equals(SWCFieldType.TEXT.name().toLowerCase())) {
                        itemValue = entry.getString(SWCFieldType.TEXT.name().toLowerCase() + "value");
                        valueMap.put(columnKey, itemValue);
                    } else if (itemType.equals(SWCFieldType.NUM.name().toLowerCase())) {
                        // A stored zero becomes "" when isnull is set and "0" otherwise. Other
                        // numbers keep their BigDecimal text, e.g. 12.50 gives "12.50".
                        itemValue = entry.getBigDecimal(SWCFieldType.NUM.name().toLowerCase() + "value");
                        if (BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                            if (entry.getBoolean("isnull")) {
                                itemValue = null;
                            } else {
                                itemValue = 0;
                            }
                        }
                        valueMap.put(columnKey, itemValue == null ? "" : itemValue.toString());
                    } else if (itemType.equals("amount")) {
                        if (SWCCurrencyType.CALCURRENCY.getCode() == currencyType) {
                            itemValue = entry.getBigDecimal("calamountvalue");
                        } else if (SWCCurrencyType.ORICURRENCY.getCode() == currencyType) {
                            itemValue = entry.getBigDecimal("oriamountvalue");
                        }
                        // Same zero handling as for numbers: a cleared amount shows blank and an
                        // entered zero shows "0".
                        if (BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                            if (entry.getBoolean("isnull")) {
                                itemValue = null;
                            } else {
                                itemValue = 0;
                            }
                        }
                        valueMap.put(columnKey, itemValue == null ? "" : itemValue.toString());
                    } else if (itemType.equals(SWCFieldType.DATE.name().toLowerCase())) {
                        itemValue = entry.getDate(SWCFieldType.DATE.name().toLowerCase() + "value");
                        // Dates are sent as formatted strings; null stays null.
                        if (itemValue != null) {
                            itemValue = SWCDateTimeUtils.formatDate((Date)itemValue);
                        }
                        valueMap.put(columnKey, itemValue);
                    }
                }
            }
        }
    }

    /**
     * Turns the packed rows into grid row lists in map order and, in the same pass, builds the
     * page lookup maps and the cell-style and cell-lock maps. Each row list holds the absolute row
     * index, that index plus one, and the displayed sequence. Then come the fixed columns whose
     * position is at least 3, then for each item an amount's currency cell before its value, and
     * finally the row style.
     */
    private List<List<Object>> getDataList(HSASPager pager, Map<Long, Map<String, Object>> map,
        Map<String, Map<String, Object>> gridItemInfo, String pageId, IClientViewProxy clientViewProxy) {
        List<List<Object>> dataList = new ArrayList<>(10);
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Integer> fixDataIndexMap = helper.getFixDataIndexMap();
        Set<Entry<String, Integer>> fixSet = fixDataIndexMap.entrySet();
        Iterator<Entry<String, Integer>> it = null;
        Entry<String, Integer> next = null;
        Map<String, String> calIdMap = new LinkedHashMap<>(16);
        Map<String, String> calIdAndIndexMap = new HashMap<String, String>(16);
        Map<String, String> calIdAndPidMap = new HashMap<String, String>(16);
        Map<String, String> isProrationMap = new HashMap<String, String>(16);
        Map<String, List<String>> pidAndCalIdsMap = new HashMap<String, List<String>>(16);
        Map<String, Map<String, Object>> rowDataMap = new HashMap<String, Map<String, Object>>(16);
        Map<String, Map<String, List<Integer>>> cellStyleMap = new HashMap<>(16);
        Map<String, int[]> colLockMap = new HashMap<>(16);
        List<Object> rowList = null;
        Set<Entry<Long, Map<String, Object>>> entrySet = map.entrySet();
        Iterator<Entry<Long, Map<String, Object>>> entryValueIte = entrySet.iterator();
        // Row indexes are absolute across pages: page 3 with 20 rows per page starts at 40.
        int pageRows = pager.getPageRows();
        int pageIndex = pager.getPageIndex() - 1;
        int index = pageRows * pageIndex;
        Integer calstateCode = 0;
        String pid = "";
        String id = "";
        String colNum = "";
        String itemType = "";
        String payStateCode = "";
        String allotstatusCode = "";
        String onholdstatusCode = "";
        String salaryStatusCode = "";
        String prorationStatus = "";

        // The approval status and preview flag are read from the cache under the bare page id, not
        // the "calTableList_" key.
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        String approveStatus = (String)appCache.get("approveStatus", String.class);
        String ispreview = (String)appCache.get("ispreview", String.class);
        String approveBillStatusColor = "";
        if (approveStatus != null && !approveStatus.isEmpty()) {
            approveBillStatusColor = this.getApproveBillStatusColor(approveStatus);
        }

        int rowIndex = index;
        while (entryValueIte.hasNext()) {
            Entry<Long, Map<String, Object>> entry = entryValueIte.next();
            Map<String, Object> entryMap = entry.getValue();
            Map<String, Object> itemValueMap = new HashMap<>(16);
            pid = (String)entryMap.get("pid");
            id = (String)entryMap.get("id");
            calstateCode = (Integer)entryMap.get("calstateCode");
            payStateCode = (String)entryMap.get("paystateCode");
            allotstatusCode = (String)entryMap.get("allotstatusCode");
            onholdstatusCode = (String)entryMap.get("onholdstatusCode");
            salaryStatusCode = (String)entryMap.get("salarystatusCode");
            Integer prorationIndex = (Integer)entryMap.get("prorationIndex");
            prorationStatus = (String)entryMap.get("prorationstatus");
            rowList = new ArrayList<>(10);
            rowList.add(index);
            rowList.add(index + 1);
            // Main rows get the next sequence number, and child rows reuse the last main number
            // with their proration index. Starting at index 40, a main row shows 41, its sections
            // show "  41.1" and "  41.2", and the next main row shows 42. This relies on sections
            // following their main row in map.
            if (Long.parseLong(pid) == 0) {
                rowList.add(++rowIndex);
            } else {
                rowList.add("  " + rowIndex + "." + prorationIndex);
            }

            // Fixed columns with positions 0 to 2 are the three index values already added, so
            // only positions from 3 on are copied from the row map.
            it = fixSet.iterator();
            while (it.hasNext()) {
                next = it.next();
                if (next.getValue() >= 3) {
                    rowList.add(entryMap.get(next.getKey()));
                }
            }
            calIdMap.put(String.valueOf(index), id);
            calIdAndIndexMap.put(id, String.valueOf(index));
            calIdAndPidMap.put(id, pid);
            // Every row is listed under its parent id, so main rows collect under "0" and children
            // under their main row's id.
            List<String> prorationIds = pidAndCalIdsMap.getOrDefault(pid, new ArrayList<>(10));
            prorationIds.add(id);
            pidAndCalIdsMap.put(pid, prorationIds);
            isProrationMap.put(id, prorationStatus);

            for (Entry<String, Map<String, Object>> itemMap : gridItemInfo.entrySet()) {
                colNum = itemMap.getKey();
                colNum = colNum.replace('.', '_');
                itemType = (String)itemMap.getValue().get("dataType");
                if (itemType.equals("amount")) {
                    rowList.add(entryMap.get(colNum + "_c"));
                }
                rowList.add(entryMap.get(colNum));
                itemValueMap.put(colNum, entryMap.get(colNum));

                // Both checks read the "_resultcover" and "_itempror" helper keys and then remove
                // them from the row map.
                this.checkResultCoverItem(colNum, index, cellStyleMap, entryMap);
                this.checkItemProrItem(colNum, index, colLockMap, entryMap);
            }
            // rowDataMap keeps each row's item values plus its id and belong start date, for later
            // lookup by row id.
            itemValueMap.put("id", String.valueOf(entryMap.get("id")));
            itemValueMap.put("belongstartdate", String.valueOf(entryMap.get("belongstartdate")));
            rowDataMap.put(id, itemValueMap);

            rowList.add(this.addRowStyle(calstateCode));

            // Without an approval status, the state cell is coloured by calculation state. With
            // one, every row takes the approval colour, except in preview, which keeps the
            // calculation-state colours.
            if (approveBillStatusColor.isEmpty()) {
                this.setCalStateStyle(calstateCode, index, cellStyleMap);
            } else {
                if (ispreview != null && "true".equals(ispreview)) { // 审批单预览不显示审批中和审批完成的状态，显示核算中，设置背景色和核算中保持一致
                    this.setCalStateStyle(calstateCode, index, cellStyleMap);
                } else {
                    this.setCalStateStyleForApproveBill(approveBillStatusColor, index, cellStyleMap);
                }

            }

            this.setPayStateStyle(payStateCode, index, cellStyleMap);
            this.setAllotStatusStyle(allotstatusCode, index, cellStyleMap);
            this.setOnHoldStatusStyle(onholdstatusCode, index, cellStyleMap);
            this.setSalaryStatusStyle(salaryStatusCode, index, cellStyleMap);

            dataList.add(rowList);
            index++;
        }

        // The page maps are cached only when non-empty, so an empty page leaves the previous
        // page's maps in the cache.
        if (calIdMap.size() > 0) {
            this.putCalIdMap(pageId, calIdMap);
        }
        if (calIdAndIndexMap.size() > 0) {
            this.putCalIdAndIndexMap(pageId, calIdAndIndexMap);
        }
        if (calIdAndPidMap.size() > 0) {
            this.putCalIdAndPidMap(pageId, calIdAndPidMap);
        }
        if (isProrationMap.size() > 0) {
            this.putProrationStatusMap(pageId, isProrationMap);
        }
        if (pidAndCalIdsMap.size() > 0) {
            this.putPidAndCalIdsMap(pageId, pidAndCalIdsMap);
        }

        // Styles go to the entryentity grid in one call, and cells with item proration are locked
        // there.
        this.setCellStyle(clientViewProxy, "fc", cellStyleMap);
        SWCGridUtils.lockCell(clientViewProxy, "entryentity", colLockMap, true);
        if (!SWCObjectUtils.isEmpty(rowDataMap)) {
            this.putRowDataMap(pageId, rowDataMap);
        }
        return dataList;
    }

    /**
     * 记录分段项目所在行，用于锁定单元格
     *
     */
    private void checkItemProrItem(String itemNumber, int index, Map<String, int[]> colLockMap,
        Map<String, Object> entryMap) {
        // Appends the row index to the column's lock list, growing the array by one each time:
        // hits on rows 40 and 42 give [40, 42]. A missing flag counts as false, and the helper key
        // is removed either way.
        String colKey = itemNumber + "_itempror";
        Object isItemPror = entryMap.get(colKey);

        if (isItemPror == null) {
            isItemPror = Boolean.FALSE;
        }

        if (!(boolean)isItemPror) {
            entryMap.remove(colKey);
            return;
        }

        int[] rowIndexs = colLockMap.get(itemNumber);
        if (rowIndexs == null) {
            rowIndexs = new int[1];
            colLockMap.put(itemNumber, rowIndexs);
        } else {
            rowIndexs = Arrays.copyOf(rowIndexs, rowIndexs.length + 1);
            colLockMap.put(itemNumber, rowIndexs);
        }

        rowIndexs[rowIndexs.length - 1] = index;
        entryMap.remove(colKey);
        return;
    }

    private void setCellStyle(IClientViewProxy clientViewProxy, String styleName,
        Map<String, Map<String, List<Integer>>> cellStyleMap) {
        this.setCellStyle(clientViewProxy, "entryentity", styleName, cellStyleMap);
    }

    /**
     * Flattens column → colour → row indexes into style entries via SWCGridUtils.setGridStyle and
     * sends them in a single setCellStyle call. An empty map sends nothing.
     */
    public void setCellStyle(IClientViewProxy clientViewProxy, String entityKey, String styleName,
        Map<String, Map<String, List<Integer>>> cellStyleMap) {
        if (cellStyleMap.isEmpty()) {
            return;
        }

        List<Map<String, Object>> rowStyle = new ArrayList<>(10);
        List<Map<String, Object>> rowStyleTemp = null;
        for (Entry<String, Map<String, List<Integer>>> columnEntry : cellStyleMap.entrySet()) {
            String columnKey = columnEntry.getKey();
            Map<String, List<Integer>> colorRowIndexMap = columnEntry.getValue();
            for (Entry<String, List<Integer>> colorRowIndexEntry : colorRowIndexMap.entrySet()) {
                String color = colorRowIndexEntry.getKey();
                List<Integer> rowIndexs = colorRowIndexEntry.getValue();
                int[] rowIdxArr = rowIndexs.stream().mapToInt(Integer::valueOf).toArray();
                rowStyleTemp = SWCGridUtils.setGridStyle(rowIdxArr, columnKey, color, styleName);
                rowStyle.addAll(rowStyleTemp);
            }
        }
        clientViewProxy.invokeControlMethod(entityKey, "setCellStyle", new Object[] {rowStyle});
    }

    /**
     * Maps approval-bill status letters to a colour. Any other letter returns "", which makes
     * getDataList fall back to calculation-state colours.
     */
    public String getApproveBillStatusColor(String approvestatus) {
        String approveColorNumber = "";
        if ("A".equals(approvestatus) || "B".equals(approvestatus)) { // 草稿或提交
            approveColorNumber = "#55A0F5";
        } else if ("C".equals(approvestatus) || "D".equals(approvestatus)) { // 审批中
            approveColorNumber = "#FF9400";
        } else if ("E".equals(approvestatus)) { // 驳回
            approveColorNumber = "#E1453E";
        } else if ("F".equals(approvestatus)) { // 审批完成
            approveColorNumber = "#26B175";
        }
        return approveColorNumber;
    }

    /**
     * Puts the row under the bill's colour in the calstate column.
     */
    private void setCalStateStyleForApproveBill(String approveBillStatusColor, int rowIndex,
        Map<String, Map<String, List<Integer>>> cellStyleMap) {
        Map<String, List<Integer>> colorRowIndexMap = cellStyleMap.get("calstate");
        if (colorRowIndexMap == null) {
            colorRowIndexMap = new HashMap<>();
            cellStyleMap.put("calstate", colorRowIndexMap);
        }

        this.assembleColorRowIndexRelMap(rowIndex, approveBillStatusColor, colorRowIndexMap);
    }

    // 根据核算状态设置行背景
    private Map<String, Object> addRowStyle(Integer calstateCode) {
        // Builds {"s": {"bc": colour}}. Audited, approved and settled rows get a different
        // background from rows in every other state.
        CalStateEnum calStateEnum = CalStateEnum.getCalState(calstateCode);
        String backgroundColor = null;
        switch (calStateEnum) {
            case AUDIT:
            case APPROVAL:
            case SETTLE_ACCOUNTS:
                backgroundColor = "#F9F9F9";
                break;
            default:
                backgroundColor = "#FFFFFF";
                break;
        }

        Map<String, Object> backgroundColorMap = new HashMap<>();
        backgroundColorMap.put("bc", backgroundColor);

        Map<String, Object> rowStyleMap = new HashMap<>();
        rowStyleMap.put("s", backgroundColorMap);
        return rowStyleMap;
    }

    // 设置编值结果可覆盖字段为橘红色
    private void checkResultCoverItem(String itemNumber, int rowIndex,
        Map<String, Map<String, List<Integer>>> cellStyleMap, Map<String, Object> entryMap) {
        // Rows whose cell holds a user-entered value get a highlight colour in that column. The
        // column entry is created even when no row is flagged, and the helper key is removed
        // afterwards.
        String colKey = itemNumber + "_resultcover";
        Object isResultCover = entryMap.get(colKey);
        if (isResultCover == null) {
            isResultCover = Boolean.FALSE;
        }

        Map<String, List<Integer>> colorRowIndexMap = cellStyleMap.get(itemNumber);
        if (colorRowIndexMap == null) {
            colorRowIndexMap = new HashMap<>();
            cellStyleMap.put(itemNumber, colorRowIndexMap);
        }

        if ((boolean)isResultCover) {
            this.assembleColorRowIndexRelMap(rowIndex, "#FF682B", colorRowIndexMap);
        }
        entryMap.remove(colKey);
    }

    // 设置状态背景颜色
    private void setCalStateStyle(int calStateCode, int rowIndex,
        Map<String, Map<String, List<Integer>>> cellStyleMap) {
        // Each calculation state adds the row under its colour in the calstate column. Audit,
        // approval and calculated share one colour, and unmatched states use the uncalculated
        // colour.
        Map<String, List<Integer>> colorRowIndexMap = cellStyleMap.get("calstate");
        if (colorRowIndexMap == null) {
            colorRowIndexMap = new HashMap<>();
            cellStyleMap.put("calstate", colorRowIndexMap);
        }

        CalStateEnum calStateEnum = CalStateEnum.getCalState(calStateCode);
        switch (calStateEnum) {
            case AUDIT:
            case APPROVAL:
            case CALED:
                this.assembleColorRowIndexRelMap(rowIndex, "#18BC71", colorRowIndexMap);
                break;
            case SETTLE_ACCOUNTS:
                this.assembleColorRowIndexRelMap(rowIndex, "#999999", colorRowIndexMap);
                break;
            case UNCAL:
                this.assembleColorRowIndexRelMap(rowIndex, "#666666", colorRowIndexMap);
                break;
            case AUDITING:
                this.assembleColorRowIndexRelMap(rowIndex, "#5582F3", colorRowIndexMap);
                break;
            case APPROVALING:
                this.assembleColorRowIndexRelMap(rowIndex, "#FF9400", colorRowIndexMap);
                break;
            case WAIT_APPROVALED:
                this.assembleColorRowIndexRelMap(rowIndex, "#55A0F5", colorRowIndexMap);
                break;
            case APPROVALED:
                this.assembleColorRowIndexRelMap(rowIndex, "#26B175", colorRowIndexMap);
                break;
            case APPROVALED_NOT_PASS:
                this.assembleColorRowIndexRelMap(rowIndex, "#E1453E", colorRowIndexMap);
                break;
            default:
                this.assembleColorRowIndexRelMap(rowIndex, "#666666", colorRowIndexMap);
                break;
        }
    }

    /**
     * 组装 <br>
     * Key: 颜色 <br>
     * Value: 行索引
     *
     */
    private void assembleColorRowIndexRelMap(int rowIndex, String color,
        Map<String, List<Integer>> colorRowIndexMap) {
        // Appends the row to the list for that colour, creating the list on first use.
        List<Integer> rowIndexs = colorRowIndexMap.get(color);
        if (rowIndexs == null) {
            rowIndexs = new ArrayList<>();
            rowIndexs.add(rowIndex);
        } else {
            rowIndexs.add(rowIndex);
        }
        colorRowIndexMap.put(color, rowIndexs);
    }

    // 设置发放状态背景
    private void setPayStateStyle(String payStateCode, int rowIndex,
        Map<String, Map<String, List<Integer>>> cellStyleMap) {
        // Pay state "1" and unmatched codes share one colour; "2" and "3" each have their own.
        Map<String, List<Integer>> colorRowIndexMap = cellStyleMap.get("paystate");
        if (colorRowIndexMap == null) {
            colorRowIndexMap = new HashMap<>();
            cellStyleMap.put("paystate", colorRowIndexMap);
        }

        switch (payStateCode) {
            case "1":
                this.assembleColorRowIndexRelMap(rowIndex, "#666666", colorRowIndexMap);
                break;
            case "2":
                this.assembleColorRowIndexRelMap(rowIndex, "#5582F3", colorRowIndexMap);
                break;
            case "3":
                this.assembleColorRowIndexRelMap(rowIndex, "#18BC71", colorRowIndexMap);
                break;
            default:
                this.assembleColorRowIndexRelMap(rowIndex, "#666666", colorRowIndexMap);
                break;
        }
    }

    // 设置分摊状态背景
    private void setAllotStatusStyle(String allotStatusCode, int rowIndex,
        Map<String, Map<String, List<Integer>>> cellStyleMap) {
        // Allotment code "A" and unmatched codes share one colour; "B" has its own.
        Map<String, List<Integer>> colorRowIndexMap = cellStyleMap.get("allotstatus");
        if (colorRowIndexMap == null) {
            colorRowIndexMap = new HashMap<>();
            cellStyleMap.put("allotstatus", colorRowIndexMap);
        }

        switch (allotStatusCode) {
            case "A":
                // 未生成（灰色）
                this.assembleColorRowIndexRelMap(rowIndex, "#666666", colorRowIndexMap);
                break;
            case "B":
                // 已生成（绿色）
                this.assembleColorRowIndexRelMap(rowIndex, "#18BC71", colorRowIndexMap);
                break;
            default:
                // 未生成（灰色）
                this.assembleColorRowIndexRelMap(rowIndex, "#666666", colorRowIndexMap);
                break;
        }
    }

    /**
     * An empty code is coloured like NORELEASE, and a state not listed below adds no colour.
     */
    private void setSalaryStatusStyle(String salaryStatusCode, int rowIndex,
        Map<String, Map<String, List<Integer>>> cellStyleMap) {
        Map<String, List<Integer>> colorRowIndexMap = cellStyleMap.get("salarystatus");
        if (colorRowIndexMap == null) {
            colorRowIndexMap = new HashMap<>();
            cellStyleMap.put("salarystatus", colorRowIndexMap);
        }

        if (SWCStringUtils.isEmpty(salaryStatusCode)) {
            this.assembleColorRowIndexRelMap(rowIndex, "#bbbbbb", colorRowIndexMap);
            return;
        }

        ReleaseStateEnum stateEnum = ReleaseStateEnum.getByStatus(salaryStatusCode);
        switch (stateEnum) {
            case NORELEASE:
                // 不发布，灰色#bbbbbb
                this.assembleColorRowIndexRelMap(rowIndex, "#bbbbbb", colorRowIndexMap);
                break;
            case UNRELEASE:
                // 未发布，深灰色#666666
                this.assembleColorRowIndexRelMap(rowIndex, "#666666", colorRowIndexMap);
                break;
            case RELEASEING:
                // 发布中，蓝色#55A0F5
                this.assembleColorRowIndexRelMap(rowIndex, "#55A0F5", colorRowIndexMap);
                break;
            case RELEASED:
                // 已发布，绿色#26B175
                this.assembleColorRowIndexRelMap(rowIndex, "#26B175", colorRowIndexMap);
                break;
            case INVALID:
                // 已失效，橙色#FF903D
                this.assembleColorRowIndexRelMap(rowIndex, "#FF903D", colorRowIndexMap);
                break;
            case RECOVERED:
                // 已回收，橙色#FF903D
                this.assembleColorRowIndexRelMap(rowIndex, "#FF903D", colorRowIndexMap);
                break;
            case RELEASEFAILED:
                // 发布失败: 红色#E1453E
                this.assembleColorRowIndexRelMap(rowIndex, "#E1453E", colorRowIndexMap);
                break;
            case RECOVEREING:
                // 回收中: #55A0F5
                this.assembleColorRowIndexRelMap(rowIndex, "#55A0F5", colorRowIndexMap);
                break;
            default:
                break;
        }
    }

    // 设置解停止状态背景
    private void setOnHoldStatusStyle(String onholdstatusCode, int rowIndex,
        Map<String, Map<String, List<Integer>>> cellStyleMap) {
        // Compares the code with each on-hold enum code as a string; other codes get the default
        // colour.
        Map<String, List<Integer>> colorRowIndexMap = cellStyleMap.get("onholdstatus");
        if (colorRowIndexMap == null) {
            colorRowIndexMap = new HashMap<>();
            cellStyleMap.put("onholdstatus", colorRowIndexMap);
        }

        if (onholdstatusCode.equals(String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
            // 解，蓝色#276FF5
            this.assembleColorRowIndexRelMap(rowIndex, "#276FF5", colorRowIndexMap);
        } else if (onholdstatusCode.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))) {
            // 停，橙色#FF991C
            this.assembleColorRowIndexRelMap(rowIndex, "#FF991C", colorRowIndexMap);
        } else if (onholdstatusCode.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))) {
            // 止，红色#FD6C6A
            this.assembleColorRowIndexRelMap(rowIndex, "#FD6C6A", colorRowIndexMap);
        } else {
            // 深灰色
            this.assembleColorRowIndexRelMap(rowIndex, "#666666", colorRowIndexMap);
        }
    }

    /**
     * Moves uncalculated or calculated rows to AUDIT with pay state UNCREATE, then does the same
     * for their proration children; rows in other states are saved unchanged. Children of rows
     * that changed are set to AUDIT whatever their own state.
     */
    public void doAudit(DynamicObject[] checkedDyObjs) {
        List<Long> rows = new ArrayList<>(10);
        for (DynamicObject dynamicObject : checkedDyObjs) {
            int calState = dynamicObject.getInt("calstate");
            long id = dynamicObject.getLong("id");
            if (calState == CalStateEnum.UNCAL.getCode() || calState == CalStateEnum.CALED.getCode()) {
                dynamicObject.set("calstate", CalStateEnum.AUDIT.getCode());
                dynamicObject.set("paystate", PayStateEnum.UNCREATE.getCode());
                rows.add(id);
            }
        }

        DynamicObject[] childObjs = this.getAuditChildStatus(rows);
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        calTableHelper.update(checkedDyObjs);
        calTableHelper.update(childObjs);
    }

    /**
     * Children are looked up by parent id through HandleProrationHelper; parents without children
     * are skipped.
     */
    private DynamicObject[] getAuditChildStatus(List<Long> rows) {
        Map<Long, List<DynamicObject>> prorationMap = HandleProrationHelper.getCaltableProrationData(rows);
        List<DynamicObject> rslist = new ArrayList<>(10);
        for (Long id : rows) {
            List<DynamicObject> childObjs = prorationMap.get(id);
            if (childObjs == null) {
                continue;
            }
            for (DynamicObject obj : childObjs) {
                obj.set("calstate", CalStateEnum.AUDIT.getCode());
                obj.set("paystate", PayStateEnum.UNCREATE.getCode());
                rslist.add(obj);
            }
        }
        DynamicObject[] rsObjs = new DynamicObject[rslist.size()];
        rslist.toArray(rsObjs);
        return rsObjs;
    }

    /**
     * Reverses audit for the checked rows and their children. APPROVALED_NOT_PASS rows go to CALED
     * and their ids are queued for approval-bill entry reset; AUDIT rows, and released rows in
     * APPROVALED, also go to CALED. Released rows with pay state UNPAY have their pay details
     * abandoned. For allotElimiIds, non-released rows' allotment details are deleted, released
     * rows get their on-hold status updated, and all those rows and their children return to
     * allotment status "A".
     */
    public void doUnAudit(DynamicObject[] checkedDyObjs, String[] allotElimiIds) {
        Set<Long> needUpdateApproveEntId = new HashSet<>(16);
        List<String> delPayDetailIdsList = new ArrayList<>(checkedDyObjs.length);
        List<Long> parentIds = new ArrayList<>(10);
        for (DynamicObject dynamicObject : checkedDyObjs) {
            int calState = dynamicObject.getInt("calstate");
            String onholdstatus = dynamicObject.getString("onholdstatus");
            String paystate = dynamicObject.getString("paystate");
            long id = dynamicObject.getLong("id");
            if (calState == CalStateEnum.APPROVALED_NOT_PASS.getCode()) {
                needUpdateApproveEntId.add(dynamicObject.getLong("id"));
                dynamicObject.set("calstate", CalStateEnum.CALED.getCode());
            }
            // && binds tighter than ||, so the condition reads: AUDIT, or released and APPROVALED.
            if (calState == CalStateEnum.AUDIT.getCode()
                || String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onholdstatus)
                    && calState == CalStateEnum.APPROVALED.getCode()) {
                dynamicObject.set("calstate", CalStateEnum.CALED.getCode());
            }
            // Every checked row is passed on as a parent, whatever its state became.
            parentIds.add(id);
            // 反审核人员发放为解的行，删除发放明细
            if (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onholdstatus)
                && String.valueOf(PayStateEnum.UNPAY.getCode()).equals(paystate)) {
                delPayDetailIdsList.add(dynamicObject.getString("id"));
            }
        }

        DynamicObject[] childRows = this.getUnAuditChildRows(needUpdateApproveEntId, parentIds);
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        calTableHelper.update(checkedDyObjs);
        calTableHelper.update(childRows);

        this.abandonPayDetail(delPayDetailIdsList, calTableHelper);

        if (!SWCArrayUtils.isEmpty(allotElimiIds)) {
            List<String> releaseObjIds = this.queryReleaseStatusByIds(Arrays.asList(allotElimiIds));
            List<String> allObjsIds = Arrays.asList(allotElimiIds);
            List<String> notReleaseObjsIds = new ArrayList<>(allotElimiIds.length);
            for (String obj : allObjsIds) {
                if (!releaseObjIds.contains(obj)) {
                    notReleaseObjsIds.add(obj);
                }
            }
            QFilter filter_allotDetailId = new QFilter("caltableid", "in", notReleaseObjsIds);
            DeleteServiceHelper.delete("hsas_allotdetail", new QFilter[] {filter_allotDetailId});
            if (!releaseObjIds.isEmpty()) {
                AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
                allotDetailHelper.updateOnHoldStatus(releaseObjIds);
            }
            this.updateCalAllotStatus(allotElimiIds);
        }

        this.updateApproveBillEnt(needUpdateApproveEntId);
    }

    /**
     * Applies the same state rules to each child row. Not-passed children are added to
     * needUpdateApproveEntId, which the caller then hands to updateApproveBillEnt.
     */
    private DynamicObject[] getUnAuditChildRows(Set<Long> needUpdateApproveEntId, List<Long> parentIds) {
        Map<Long, List<DynamicObject>> prorationMap = HandleProrationHelper.getCaltableProrationData(parentIds);
        List<DynamicObject> rslist = new ArrayList<>(10);
        for (Long id : parentIds) {
            List<DynamicObject> childObjs = prorationMap.get(id);
            if (childObjs == null) {
                continue;
            }
            for (DynamicObject obj : childObjs) {
                int calState = obj.getInt("calstate");
                String onholdstatus = obj.getString("onholdstatus");
                if (calState == CalStateEnum.APPROVALED_NOT_PASS.getCode()) {
                    needUpdateApproveEntId.add(obj.getLong("id"));
                    obj.set("calstate", CalStateEnum.CALED.getCode());
                }
                if (calState == CalStateEnum.AUDIT.getCode()
                    || String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onholdstatus)
                        && calState == CalStateEnum.APPROVALED.getCode()) {
                    obj.set("calstate", CalStateEnum.CALED.getCode());
                }
                rslist.add(obj);
            }
        }
        DynamicObject[] rsObjs = new DynamicObject[rslist.size()];
        rslist.toArray(rsObjs);
        return rsObjs;
    }

    /**
     * 作废发放明细
     */
    private void abandonPayDetail(List<String> delPayDetailIdsList, SWCDataServiceHelper calTableHelper) {
        // Only a non-empty list reaches HSASCalListHelper.updateOnHoldStatus. The listed rows' pay
        // state is then set to UNCREATE.
        if (!delPayDetailIdsList.isEmpty()) {
            HSASCalListHelper hsasCalListHelper = new HSASCalListHelper();
            hsasCalListHelper.updateOnHoldStatus(delPayDetailIdsList);
        }
        QFilter caltableFilter = new QFilter("id", "in", delPayDetailIdsList);
        DynamicObject[] caltableDelArr = calTableHelper.query("paystate", new QFilter[] {caltableFilter});
        for (DynamicObject dynamicObject : caltableDelArr) {
            dynamicObject.set("paystate", PayStateEnum.UNCREATE.getCode());
        }
        calTableHelper.update(caltableDelArr);
    }

    public void updateApproveBillEnt(Set<Long> updateEntIds) {
        // An empty set returns before any statement is built.
        if (updateEntIds.isEmpty()) {
            return;
        }
        // One placeholder per id, so three ids give "(?,?,?)"; fauditstatus is set to '1' on each
        // matching entry.
        StringBuilder stateSql =
            new StringBuilder("update t_hsas_approvebillent set fauditstatus = '1' where fcaltableid in (");
        Object[] entryIds = updateEntIds.toArray();
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }

    /**
     * Matching by id or calmainid covers the listed rows and their children in one query.
     */
    private void updateCalAllotStatus(String[] allotElimiIds) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // 需要将主核算行以及子核算行的分摊状态全部重置为未生成
        QFilter caltableFilter = new QFilter("id", "in", allotElimiIds).or("calmainid", "in", allotElimiIds);
        DynamicObject[] caltableDelArr = calTableHelper.query("allotstatus", new QFilter[] {caltableFilter});
        for (int i = 0; i < caltableDelArr.length; i++) {
            caltableDelArr[i].set("allotstatus", "A");
        }
        calTableHelper.update(caltableDelArr);
    }

    /**
     * Falls back to the original-currency code when no setting is loaded.
     */
    public int getCurrencyType(long calTaskId, IFormView formView) {
        Map<String, Object> settingMap = this.getDisplaySetting(calTaskId, formView);
        int currencyType = SWCCurrencyType.ORICURRENCY.getCode();
        if (settingMap.size() > 0) {
            currencyType = (Integer)settingMap.get("currencytype");
        }
        return currencyType;
    }

    public DynamicObject queryCalTask(String selPros, long calTaskId) {
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return calTaskHelper.queryOne(selPros, calTaskId);
    }

    /**
     * Returns false unless a loaded setting says otherwise.
     */
    public boolean isShowCurrency(long calTaskId, IFormView formView) {
        Map<String, Object> settingMap = this.getDisplaySetting(calTaskId, formView);
        boolean isshowcurrency = false;
        if (settingMap.size() > 0) {
            isshowcurrency = (boolean)settingMap.get("isshowcurrency");
        }
        return isshowcurrency;
    }

    /**
     * Uses the currency ids cached for the page by getPackageData.
     */
    public void setCurrencyFormat(IClientViewProxy clientViewProxy, long calTaskId, String key, IFormView formView) {
        List<Long> currencyIds = this.getCurrencyList(formView.getPageId());
        boolean isShowCurrency = this.isShowCurrency(calTaskId, formView);
        this.setCurrencyFormat(clientViewProxy, key, isShowCurrency, currencyIds);
    }

    /**
     * For each currency, sends the amount and price precision to the grid control under the
     * currency number, plus the sign only when currencies are shown; "scs" is always TRUE.
     */
    public void setCurrencyFormat(IClientViewProxy clientViewProxy, String key, boolean isShowCurrency,
        List<Long> currencyIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_currency");
        QFilter filter = new QFilter("id", "in", currencyIds);
        DynamicObject[] dys = helper.query("id,number,amtprecision,priceprecision,sign", new QFilter[] {filter});
        for (DynamicObject dynamicObject : dys) {
            String number = dynamicObject.getString("number");
            Map<String, Object> currencyMap = new HashMap<>();
            String amtprecision = String.valueOf(dynamicObject.getInt("amtprecision"));
            String sign = "";
            if (isShowCurrency) {
                sign = dynamicObject.getString("sign");
            }
            String priceprecision = String.valueOf(dynamicObject.getInt("priceprecision"));
            currencyMap.put("ap", amtprecision);
            currencyMap.put("cs", sign);
            currencyMap.put("pp", priceprecision);
            currencyMap.put("scs", Boolean.TRUE);
            clientViewProxy.invokeControlMethod(key, "setCurrencyFmtInfo", new Object[] {number, currencyMap});
        }
    }

    /**
     * Reads the page cache first and the database only when the cache is empty. A database miss is
     * cached as {isLoad: false}, so later calls find a non-empty cache, skip the database and
     * return an empty map until updateDisplaySettingCache stores a loaded setting.
     */
    public Map<String, Object> getDisplaySetting(long calTaskId, IFormView view) {
        Map<String, Object> settingMap = this.getDisplaySettingCache(calTaskId, view);
        if (settingMap == null || settingMap.size() == 0) {
            Map<String, Object> settingFromDB = this.getDisplaySettingFromDB(calTaskId);
            if (settingFromDB == null) {
                settingFromDB = new HashMap<>();
                settingFromDB.put("isLoad", Boolean.FALSE);
            }
            this.updateDisplaySettingCache(calTaskId, view, settingFromDB);
            settingMap = settingFromDB;
        }
        if (settingMap != null && settingMap.get("isLoad") != null && (boolean)settingMap.get("isLoad")) {
            return settingMap;
        }
        return new HashMap<>();
    }

    public void updateDisplaySettingCache(long calTaskId, IFormView view, boolean isShowCurrency, int currencyType,
        int rowHeight) {
        Map<String, Object> map = new HashMap<>();
        map.put("isshowcurrency", isShowCurrency);
        map.put("currencytype", currencyType);
        map.put("rowheight", rowHeight);
        map.put("isLoad", Boolean.TRUE);
        this.updateDisplaySettingCache(calTaskId, view, map);
    }

    /**
     * The key is per user and task, e.g. user 7 and task 99 give "dispalySetting_7_99".
     */
    public void updateDisplaySettingCache(long calTaskId, IFormView view, Map<String, Object> map) {
        SWCPageCache pageCache = new SWCPageCache(view);
        String userId = RequestContext.get().getUserId();
        String key = "dispalySetting_" + userId + "_" + calTaskId;
        pageCache.put(key, map);
    }

    public Map<String, Object> getDisplaySettingCache(long calTaskId, IFormView view) {
        String userId = RequestContext.get().getUserId();
        String key = "dispalySetting_" + userId + "_" + calTaskId;
        SWCPageCache pageCache = new SWCPageCache(view);
        Map<String, Object> settingMap = new HashMap<>();
        settingMap = pageCache.get(key, settingMap.getClass());
        return settingMap;
    }

    /**
     * An empty user id queries as user 0.
     */
    public Map<String, Object> getDisplaySettingFromDB(Long calTaskId) {
        String userIdStr = RequestContext.get().getUserId();
        Long userId = SWCStringUtils.isEmpty(userIdStr) ? 0L : Long.valueOf(userIdStr);
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        QFilter userFilter = new QFilter("operateuser.id", "=", userId);
        QFilter[] filters = new QFilter[] {taskFilter, userFilter};
        String fields = "isshowcurrency,currencytype,rowheight";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_displaysetting");
        DynamicObject info = helper.queryOne(fields, filters);
        Map<String, Object> map = new HashMap<>();
        if (info == null) {
            map.put("isLoad", Boolean.FALSE);
            return map;
        }
        map.put("isshowcurrency", info.getBoolean("isshowcurrency"));
        map.put("currencytype", info.getInt("currencytype"));
        map.put("rowheight", info.getInt("rowheight"));
        map.put("isLoad", Boolean.TRUE);
        return map;
    }

    /**
     * Starts from the fixed columns and adds item columns by number and name; for import, only
     * items allowing result cover are added. Internal columns are removed. description is removed
     * and re-added so that it follows the item columns when the map keeps insertion order; if it
     * was absent, it is added with a null name.
     */
    public Map<String, String> getExportHeaders(long calTaskId, String pageId, boolean isImport) {
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, String> headerMap = helper.getFixColumnMap();
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, pageId);
        Iterator<Map<String, Object>> it = gridItemInfo.values().iterator();
        String number = "";
        String name = "";
        boolean allowResultCover = false;
        while (it.hasNext()) {
            Map<String, Object> itemMap = it.next();
            number = MapUtils.getString(itemMap, "number");
            name = MapUtils.getString(itemMap, "name");
            if (isImport) {
                allowResultCover = MapUtils.getBooleanValue(itemMap, "allowresultcover");
                if (allowResultCover) {
                    headerMap.put(number, name);
                }
            } else {
                headerMap.put(number, name);
            }
        }
        headerMap.remove("id");
        headerMap.remove("rowseq");
        headerMap.remove("pid");
        headerMap.remove("onholdstatus");
        headerMap.remove("prorationstatus");
        String descriptionValue = headerMap.remove("description");
        headerMap.put("description", descriptionValue);
        return headerMap;
    }

    /**
     * With selected rows, grid indexes become row ids through calIdMap and are matched on id or
     * calmainid, so children of a selected main row are exported too. Only the first caller filter
     * is kept beside that match, and the result is unpaged. Without a selection, the caller's
     * filters are used with paging.
     */
    public List<Map<String, Object>> getExportData(int[] selectRows, QFilter[] filters, int currencyType,
        Map<String, Map<String, Object>> gridItemInfo, Map<String, String> calIdMap, int pageIndex, int pageSize) {
        // 用户选择的行
        if (selectRows.length > 0) {
            List<Long> idList = new ArrayList<>(selectRows.length);
            String calId = "";
            for (int i = 0; i < selectRows.length; i++) {
                calId = calIdMap.get(selectRows[i] + "");
                idList.add(Long.valueOf(calId));
            }
            QFilter selectFilter = new QFilter("id", "in", idList);
            selectFilter.or(new QFilter("calmainid", "in", idList));
            List<QFilter> list = Lists.newArrayList();
            list.add(selectFilter);
            list.add(filters[0]);
            QFilter[] allFilter = list.toArray(new QFilter[list.size()]);
            logger.info(String.format("select-filter: %s", ImmutableList.copyOf(allFilter)));

            return this.queryExportData(allFilter, gridItemInfo, currencyType);
        } else {
            List<Map<String, Object>> exportData =
                this.queryExportData(filters, gridItemInfo, currencyType, pageIndex, pageSize);
            return exportData;
        }
    }

    /**
     * Static logger used by the selected-row export; the instance field log serves the other
     * methods.
     */
    private static final Log logger = LogFactory.getLog(HSASCalListService.class);

    /**
     * Selected rows are ANDed into filters[0] in place, which changes the caller's array. They are
     * matched on id only, so children of a selected main row are not added.
     */
    public List<Map<String, Object>> getExportData(long calTaskId, String pageId, int[] selectRows, QFilter[] filters,
        int currencyType) {
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, pageId);
        Map<String, String> calIdMap = this.getCalIdMap(pageId);
        if (selectRows.length > 0) { // 用户选择的行
            List<Long> idList = new ArrayList<>(selectRows.length);
            String calId = "";
            for (int i = 0; i < selectRows.length; i++) {
                calId = calIdMap.get(selectRows[i] + "");
                idList.add(Long.valueOf(calId));
            }
            QFilter selectFilter = new QFilter("id", "in", idList);
            filters[0] = filters[0].and(selectFilter);
        }
        List<Map<String, Object>> exportData = this.queryExportData(filters, gridItemInfo, currencyType);

        return exportData;
    }

    public List<Map<String, Object>> getExportData(long calTaskId, String pageId, int currencyType, List<Long> idList) {
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, pageId);
        QFilter selectFilter = new QFilter("id", "in", idList);
        List<Map<String, Object>> exportData =
            this.queryExportData(new QFilter[] {selectFilter}, gridItemInfo, currencyType);

        return exportData;
    }

    /**
     * Returns null for a super user, meaning no org restriction; callers must handle the null.
     */
    public QFilter getUserPermOrgsFilter() {
        if (SWCPermissionServiceHelper.isSuperUser()) {
            return null;
        }
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_caltablelist");
        List<Long> list = permOrgResult.getHasPermOrgs();
        QFilter orgPermFilter = new QFilter("org.id", "in", list);
        return orgPermFilter;
    }

    /**
     * Returns null for a super user, as the org filter does; otherwise it restricts rows to the
     * permitted administrative orgs.
     */
    public QFilter getUserAdminPermFilter() {
        if (SWCPermissionServiceHelper.isSuperUser()) {
            return null;
        }
        Set<Long> parmAdminOrgs = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist");
        QFilter adminOrgPermFilter = new QFilter("adminorg.id", "in", parmAdminOrgs);
        return adminOrgPermFilter;
    }

    public DynamicObject[] queryCalTableForApprove(QFilter[] filters) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        String selectProperties = "id, calstate,paystate,salaryfilev.number";
        return helper.query(selectProperties, filters);
    }

    public DynamicObject[] queryCalTableForShowDetail(QFilter[] filters) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        String selectProperties = "id,personv.empnumber,caltask.number,paystate,onholdstatus";
        return helper.query(selectProperties, filters);
    }

    /**
     * Deletes the pay details of non-released rows, except ABANDON ones, and updates the on-hold
     * status of released rows' details. A null or empty list does nothing and returns false.
     */
    public boolean deletePayDetail(List<Long> pkList) {
        if (null != pkList && pkList.size() >= 1) {
            // 过滤出未解的发放明细
            List<String> allObjsIds = pkList.stream().map(String::valueOf).collect(Collectors.toList());
            List<String> releaseObjsIds = this.queryReleaseStatusByIds(allObjsIds);
            List<String> notReleaseObjsIds = new ArrayList<>(allObjsIds.size());
            for (String allObjsId : allObjsIds) {
                if (!releaseObjsIds.contains(allObjsId)) {
                    notReleaseObjsIds.add(allObjsId);
                }
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            QFilter filter = new QFilter("caltableid", "in", notReleaseObjsIds);
            filter.and(new QFilter("onholdstatus", "!=",
                String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
            helper.deleteByFilter(new QFilter[] {filter});
            if (!releaseObjsIds.isEmpty()) {
                HSASCalListHelper hsasCalListHelper = new HSASCalListHelper();
                hsasCalListHelper.updateOnHoldStatus(releaseObjsIds);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns a copy so callers cannot change the collected list.
     */
    public List<Long> getCurrencyIds() {
        return new ArrayList<>(this.currencyIds);
    }

    /**
     * null clears the list; otherwise the given contents are copied in.
     */
    public void setCurrencyIds(List<Long> currencyIds) {
        if (currencyIds == null) {
            currencyIds = new ArrayList<>();
        }
        this.currencyIds.clear();
        this.currencyIds.addAll(currencyIds);
    }

    /**
     * All page getters and putters below use the "calTableList_" plus page id cache. Each getter
     * returns whatever the cache holds under its key, and the initial empty map only names the
     * type.
     */
    public Map<String, String> getCalIdMap(String pageId) {
        Map<String, String> calIdMap = new HashMap<>();
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        calIdMap = appCache.get("calIdMap", Map.class);
        return calIdMap;
    }

    public Map<String, String> getCalIdAndIndexMap(String pageId) {
        Map<String, String> calIdAndIndexMap = new HashMap<String, String>();
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        calIdAndIndexMap = appCache.get("calIdAndIndexMap", Map.class);
        return calIdAndIndexMap;
    }

    public Map<String, String> getCalIdAndPidMap(String pageId) {
        Map<String, String> calIdAndPidMap = new HashMap<String, String>();
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        calIdAndPidMap = appCache.get("calIdAndPidMap", Map.class);
        return calIdAndPidMap;
    }

    public Map<String, String> getProrationStatusMap(String pageId) {
        Map<String, String> prorationStatusMap = new HashMap<String, String>();
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        prorationStatusMap = appCache.get("prorationStatusMap", Map.class);
        return prorationStatusMap;
    }

    public Map<String, List<String>> getPidAndCalIdsMap(String pageId) {
        Map<String, List<String>> pidAndCalIdsMap = new HashMap<String, List<String>>();
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        pidAndCalIdsMap = appCache.get("pidAndCalIdsMap", Map.class);
        return pidAndCalIdsMap;
    }

    public Map<String, Map<String, Object>> getRowDataMap(String pageId) {
        Map<String, Map<String, Object>> rowDataMap = new HashMap<String, Map<String, Object>>();
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        rowDataMap = appCache.get("rowDataMap", Map.class);
        return rowDataMap;
    }

    public void putCalIdMap(String pageId, Map<String, String> value) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.put("calIdMap", value);
    }

    public void putCalIdAndIndexMap(String pageId, Map<String, String> value) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.put("calIdAndIndexMap", value);
    }

    public void putCalIdAndPidMap(String pageId, Map<String, String> value) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.put("calIdAndPidMap", value);
    }

    public void putPidAndCalIdsMap(String pageId, Map<String, List<String>> value) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.put("pidAndCalIdsMap", value);
    }

    public void putProrationStatusMap(String pageId, Map<String, String> value) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.put("prorationStatusMap", value);
    }

    public void putRowDataMap(String pageId, Map<String, Map<String, Object>> rowDataMap) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.put("rowDataMap", rowDataMap);
    }

    public void clearCalIdMap(String pageId) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.remove("calIdMap");
    }

    public List<Long> getCurrencyList(String pageId) {
        List<Long> currencyList = new ArrayList<>();
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        currencyList = appCache.get("currencyList", List.class);
        return currencyList;
    }

    public void putCurrencyList(String pageId, List<Long> currencyList) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.put("currencyList", currencyList);
    }

    public void clearCurrencyList(String pageId) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.remove("currencyList");
    }

    private void putCalInfoMap(String pageId, Map<String, Map<String, Object>> calInfoMap) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.put("calInfoMap", calInfoMap);
    }

    public void clearCalInfoMap(String pageId) {
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        appCache.remove("calInfoMap");
    }

    public Map<String, Map<String, Object>> getCalInfoMap(String pageId) {
        Map<String, Map<String, Object>> calInfoMap = Maps.newHashMapWithExpectedSize(16);
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        calInfoMap = appCache.get("calInfoMap", Map.class);
        return calInfoMap;
    }

    /**
     * Clones the virtual calculation-table entity and appends one property per grid item, with the
     * property class chosen by showType and the name taken from the lowercase item number with
     * dots as underscores. Ordinals continue from the base property count. An amount item also
     * gets a currency base-data column "_c" and a long id column "_c_id". If cloning fails, the
     * unmodified base type is returned.
     */
    public MainEntityType getNewEntityType(long taskId, String pageId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_caltablevirtual");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType)mainType.clone();
        } catch (CloneNotSupportedException e1) {
            this.log.error("getNewEntityType: ", e1);
        }
        if (mainEntityType == null) {
            return mainType;
        }

        HSASCalListHelper helper = new HSASCalListHelper();
        Long calTaskId = taskId;
        Map<String, Map<String, Object>> itemMap = helper.getGridItemInfo(calTaskId, pageId);

        DynamicProperty prop = null;
        int index = mainType.getProperties().size();
        // index advances once per added property, so an amount item uses three ordinals and every
        // other item uses one.
        for (Entry<String, Map<String, Object>> itemEntry : itemMap.entrySet()) {
            Map<String, Object> itemData = itemEntry.getValue();
            String showType = MapUtils.getString(itemData, "showType");
            String number = MapUtils.getString(itemData, "number").toLowerCase();
            String name = MapUtils.getString(itemData, "name").toLowerCase();

            String columnKey = number.replace('.', '_');

            if (SWCShowType.TEXT.getCode().equals(showType)) {
                prop = this.createTextProp(index, columnKey, name);
            } else if (SWCShowType.INT.getCode().equals(showType)) {
                prop = this.createIntegerProp(index, columnKey, name);
            } else if (SWCShowType.AMOUNT.getCode().equals(showType)) {
                prop = this.createAmountProp(index, columnKey, name);
            } else if (SWCShowType.NUM.getCode().equals(showType)) {
                prop = this.createDecimalProp(index, columnKey, name);
            } else if (SWCShowType.BOOL.getCode().equals(showType)) {
                prop = this.createBooleanProp(index, columnKey, name);
            } else if (SWCShowType.DATE.getCode().equals(showType)) {
                prop = this.createDateProp(index, columnKey, name);
            }
            mainEntityType.addProperty(prop);
            index++;

            if (SWCShowType.AMOUNT.getCode().equals(showType)) {
                // 币别基础资料列
                prop = this.createBaseDateProp(index, columnKey + "_c",
                    name + ResManager.loadKDString("币别", "HSASCalListService_15", "swc-hsas-business"),
                    "bd_currency");
                mainEntityType.addProperty(prop);
                index++;
                // 币别Id列
                prop = this.createLongProp(index, columnKey + "_c_id",
                    name + ResManager.loadKDString("币别", "HSASCalListService_15", "swc-hsas-business"));
                mainEntityType.addProperty(prop);
                index++;
            }
        }
        return mainEntityType;
    }

    /**
     * A long property whose alias is set to "Fid".
     */
    private DynamicProperty createLongProp(int index, String number, String name) {
        LongProp prop = new LongProp();
        prop.setName(number);
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(name);
        prop.setDisplayName(displayName);
        prop.setOrdinal(index);
        prop.setAlias("Fid");
        return prop;
    }

    /**
     * A base-data property whose complex type is the metadata of the given entity;
     * getNewEntityType passes the currency entity.
     */
    private DynamicProperty createBaseDateProp(int index, String number, String name, String baseEntityId) {
        BasedataProp prop = new BasedataProp();
        prop.setName(number);
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(name);
        prop.setDisplayName(displayName);
        prop.setOrdinal(index);
        prop.setBaseEntityId(baseEntityId);
        prop.setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        return prop;
    }

    private DynamicProperty createDateProp(int index, String number, String name) {
        DateProp prop = new DateProp();
        prop.setName(number);
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(name);
        prop.setDisplayName(displayName);
        prop.setOrdinal(index);
        return prop;
    }

    private DynamicProperty createBooleanProp(int index, String number, String name) {
        BooleanProp prop = new BooleanProp();
        prop.setName(number);
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(name);
        prop.setDisplayName(displayName);
        prop.setOrdinal(index);
        return prop;
    }

    private DynamicProperty createDecimalProp(int index, String number, String name) {
        DecimalProp prop = new DecimalProp();
        prop.setName(number);
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(name);
        prop.setDisplayName(displayName);
        prop.setOrdinal(index);
        return prop;
    }

    private DynamicProperty createAmountProp(int index, String number, String name) {
        AmountProp prop = new AmountProp();
        prop.setName(number);
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(name);
        prop.setDisplayName(displayName);
        prop.setOrdinal(index);
        return prop;
    }

    private DynamicProperty createIntegerProp(int index, String number, String name) {
        IntegerProp prop = new IntegerProp();
        prop.setName(number);
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(name);
        prop.setDisplayName(displayName);
        prop.setOrdinal(index);
        return prop;
    }

    private DynamicProperty createTextProp(int index, String number, String name) {
        TextProp prop = new TextProp();
        prop.setName(number);
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(name);
        prop.setDisplayName(displayName);
        prop.setOrdinal(index);
        return prop;
    }

    /**
     * Returns the allotment details of the given rows, leaving out released and abandoned ones.
     */
    private DynamicObject[] queryAllotDetailBycalPkIds(String properties, List<Long> calPkIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_allotdetail");
        QFilter allotDetailFilter = new QFilter("caltableid", "in", calPkIds);
        allotDetailFilter
            .and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())));
        allotDetailFilter
            .and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] allotDetailArr = helper.query(properties, new QFilter[] {allotDetailFilter});
        return allotDetailArr;
    }

    private DynamicObject[] queryAllotDetailByTaskPkId(String properties, Long taskPkId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_allotdetail");
        QFilter allotDetailFilter = new QFilter("caltask", "=", taskPkId);
        allotDetailFilter
            .and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())));
        allotDetailFilter
            .and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] allotDetailArr = helper.query(properties, new QFilter[] {allotDetailFilter});
        return allotDetailArr;
    }

    /**
     * 返回true允许删除, false不允许删除
     *
     */
    public boolean isDeleteAllotDetailConfirm(boolean isAll, List<Long> calPkIds, Long taskPkId) {
        // Returns false when no such details exist or when any has allotbillstatus "B"; otherwise
        // returns true.
        boolean flag = true;
        DynamicObject[] allotDetailArr = null;
        if (isAll) {
            allotDetailArr = this.queryAllotDetailByTaskPkId("allotbillstatus", taskPkId);
        } else {
            allotDetailArr = this.queryAllotDetailBycalPkIds("allotbillstatus", calPkIds);
        }
        if (allotDetailArr == null || allotDetailArr.length == 0) {
            return false;
        } else {
            for (DynamicObject obj : allotDetailArr) {
                String allotbillStatus = obj.getString("allotbillstatus");
                if ("B".equals(allotbillStatus)) {
                    flag = false;
                    break;
                }
            }
            return flag;
        }
    }

    /**
     * Returns the ids, as strings, of rows whose onholdstatus equals the release code.
     */
    public List<String> queryReleaseStatusByIds(List<String> idList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter idsFilter = new QFilter("id", "in", idList);
        DynamicObject[] dynamicObjects = calTableHelper.query("id,onholdstatus", new QFilter[] {idsFilter});
        List<String> releaseList = new ArrayList<>(idList.size());
        // 解的核算行卡状态
        String ReleaseStatus = OnHoldStatusEnum.STATUS_RELEASE.getCode() + "";
        for (DynamicObject dynamicObject : dynamicObjects) {
            String id = dynamicObject.getString("id");
            String onholdstatus = dynamicObject.getString("onholdstatus");
            if (ReleaseStatus.equals(onholdstatus)) {
                releaseList.add(id);
            }
        }
        return releaseList;
    }

    /**
     * Checks released rows for allotment status "B" and pay state UNPAY and sets the two flags,
     * stopping once both are true. With isAll, the task and the extra filters select the rows;
     * otherwise the given ids do.
     */
    public Map<String, Boolean> releaseAndRelevantStateConfirm(boolean isAll, List<Long> calPkIds, Long taskPkId,
        QFilter[] queryFilters) {
        Map<String, Boolean> result = new HashMap<>(16);
        result.put("releaseAndAllotDetail", false);
        result.put("releaseAndPayDetail", false);
        DynamicObject[] resultArr = null;
        if (isAll) {
            resultArr = this.queryByTaskPkId("id,paystate,allotstatus", taskPkId, queryFilters);
        } else {
            resultArr = this.queryBycalPkIds("id,paystate,allotstatus", calPkIds);
        }
        if (resultArr == null || resultArr.length == 0) {
            return result;
        } else {
            for (DynamicObject obj : resultArr) {
                String paystate = obj.getString("paystate");
                String allotstatus = obj.getString("allotstatus");
                if ("B".equals(allotstatus)) {
                    result.put("releaseAndAllotDetail", true);
                }
                if (PayStateEnum.UNPAY.getCode().equals(paystate)) {
                    result.put("releaseAndPayDetail", true);
                }
                if (!result.containsValue(false)) {
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Returns the released rows among the given ids.
     */
    private DynamicObject[] queryBycalPkIds(String properties, List<Long> calPkIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter qFilter = new QFilter("id", "in", calPkIds);
        qFilter.and(new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())));
        DynamicObject[] resArr = helper.query(properties, new QFilter[] {qFilter});
        return resArr;
    }

    /**
     * Combines the caller's filters with the task and release conditions.
     */
    private DynamicObject[] queryByTaskPkId(String properties, Long taskPkId, QFilter[] queryFilters) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        List<QFilter> qFilters = new ArrayList<>(Arrays.asList(queryFilters));
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter qFilter = new QFilter("caltask", "=", taskPkId);
        qFilter.and(new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())));
        filterList.addAll(qFilters);
        filterList.add(qFilter);
        QFilter[] filtersArr = new QFilter[filterList.size()];
        DynamicObject[] resArr = helper.query(properties, filterList.toArray(filtersArr));
        return resArr;
    }

    /**
     * Maps the release code to its label. An empty code gives the "not released" label, and an
     * unmatched state gives null.
     */
    public String getSalaryStatus(String salaryStatusCode) {
        String salaryStatus = null;
        if (SWCStringUtils.isEmpty(salaryStatusCode)) {
            salaryStatus =
                ResManager.loadKDString("不发布", "HSASCalListService_25", "swc-hsas-business");
            return salaryStatus;
        }

        ReleaseStateEnum stateEnum = ReleaseStateEnum.getByStatus(salaryStatusCode);
        switch (stateEnum) {
            case NORELEASE:
                salaryStatus =
                    ResManager.loadKDString("不发布", "HSASCalListService_25", "swc-hsas-business");
                break;
            case UNRELEASE:
                salaryStatus =
                    ResManager.loadKDString("未发布", "HSASCalListService_26", "swc-hsas-business");
                break;
            case RELEASEING:
                salaryStatus =
                    ResManager.loadKDString("发布中", "HSASCalListService_27", "swc-hsas-business");
                break;
            case RELEASED:
                salaryStatus =
                    ResManager.loadKDString("已发布", "HSASCalListService_28", "swc-hsas-business");
                break;
            case INVALID:
                salaryStatus = ResManager.loadKDString("已失效", "HSASCalListService_29", "swc-hsas-business");
                break;
            case RECOVERED:
                salaryStatus = ResManager.loadKDString("已回收", "HSASCalListService_30", "swc-hsas-business");
                break;
            case RELEASEFAILED:
                salaryStatus =
                    ResManager.loadKDString("发布失败", "HSASCalListService_31", "swc-hsas-business");
                break;
            case RECOVEREING:
                salaryStatus = ResManager.loadKDString("回收中", "HSASCalListService_35", "swc-hsas-business");
                break;
            default:
                break;
        }
        return salaryStatus;
    }

}
