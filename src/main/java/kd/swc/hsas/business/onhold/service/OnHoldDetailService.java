/*
 * Saves or submits on-hold bills of the hsas_onholdbill entity edited on a page, taken from two
 * row groups: calculation-table rows under "caltableList" and salary-file rows under
 * "salaryfileList". saveOnHold and submitOnHold both run validateOnholdInfo first. It sorts
 * checked rows into new bills to create and existing bill ids to update, puts unchecked rows' bill
 * ids into a delete list, and collects error texts and counts. The bill objects are then built,
 * and inside one new transaction bills are created, deleted and updated, with the resulting ids
 * and statuses written back into the page rows. The pageId given to the constructor keys the
 * cached list of bill ids the page has already marked for deletion, which both the delete step and
 * the calc-table conflict check read.
 */
package kd.swc.hsas.business.onhold.service;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.service.PayStateService;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class OnHoldDetailService {
    private static final Log LOGGER = LogFactory.getLog(OnHoldDetailService.class);
    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class, so all
     * localized messages come from one resource group.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";
    /**
     * Key under which OnHoldDetailHelper.getCacheDelOnHoldIdArr finds the page's cached
     * deleted-bill ids; read both when deleting and when deciding whether an existing bill still
     * blocks a calculation-table row.
     */
    private String pageId = "";

    /**
     * Each instance is bound to one page, so a service is needed per page whose deletion cache it
     * should read.
     */
    public OnHoldDetailService(String pageId) {
        this.pageId = pageId;
    }

    /**
     * Saves without submitting: new bills keep STATUS_SAVE and related records are refreshed
     * through updateRelevanceOnHoldStatus with true. Returns a map with errorMsgSet, failCount,
     * totalRecordCount and successCount, where successCount is bills created plus bills updated;
     * rows rejected by validation are only reported and never written. onHoldObjMap must hold both
     * list keys, because later steps iterate them without a null check.
     */
    public Map<String, Object> saveOnHold(Map<String, DynamicObjectCollection> onHoldObjMap,
        Map<String, Object> publicFieldValMap) {
        LOGGER.info("#######starting saving onhold datas#######");
        long startTime = System.currentTimeMillis();
        Map<String, Object> resultMap = new HashMap<String, Object>(16);
        // Both id lists start empty and are filled by validateOnholdInfo as a side effect, so they
        // must be created and passed in before the collections below are built from them.
        List<String> onHoldToDeleteIdList = new ArrayList<>(10);
        List<String> onHoldToUpdateIdList = new ArrayList<>(10);

        Map<String, Object> validateResultMap = validateOnholdInfo(onHoldObjMap, onHoldToUpdateIdList,
            onHoldToDeleteIdList, publicFieldValMap, true);
        // The validation map is keyed by strings; these casts rely on validateOnholdInfo storing a
        // Set and two Integers under exactly these keys.
        Set<String> errorMsgSet = (Set<String>)validateResultMap.get("errorMsgSet");
        Integer failCount = (Integer)validateResultMap.get("failCount");
        Integer totalRecordCount = (Integer)validateResultMap.get("totalRecordCount");

        SWCDataServiceHelper onholdBillService = new SWCDataServiceHelper("hsas_onholdbill");
        // Both collections are built before the transaction opens, so the bill lookup done in
        // getOnHoldToUpdateCollection runs outside it and only the writes are covered by the
        // rollback.
        DynamicObjectCollection onHoldToSaveCollection = getOnHoldToSaveCollection(validateResultMap, publicFieldValMap);
        DynamicObjectCollection onHoldToUpdateColllection =
            getOnHoldToUpdateCollection(onHoldObjMap, onHoldToUpdateIdList, publicFieldValMap);
        // requiresNew gives these writes a transaction of their own; an exception anywhere in the
        // try marks it for rollback, and the finally block closes it on every path.
        TXHandle txHandle = TX.requiresNew();
        Integer successCount = 0;
        try {
            // New bills are saved first so that retrographyOnHoldId can copy their generated ids
            // and statuses from the returned array back into the matching page rows.
            Object[] savedOnHoldArr = onholdBillService.save(onHoldToSaveCollection);
            if (savedOnHoldArr != null && savedOnHoldArr.length > 0) {
                successCount += savedOnHoldArr.length;
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(savedOnHoldArr, true);
                retrographyOnHoldId(onHoldObjMap, savedOnHoldArr);
            }
            // Deleted ids are the page's cached deletions plus the unchecked rows that validation
            // found still backed by a bill; after deleting, clearOnHoldId blanks the id and status
            // in any page row that pointed at one of them.
            JSONArray delOnHoldIdArr = OnHoldDetailHelper.getCacheDelOnHoldIdArr(pageId);
            delOnHoldIdArr.addAll(onHoldToDeleteIdList);
            if (!delOnHoldIdArr.isEmpty()) {
                onholdBillService.delete(delOnHoldIdArr.toArray());
                clearOnHoldId(onHoldObjMap, delOnHoldIdArr);
            }
            // Updates run after deletions; on save every update id was read from a page row, so
            // here only the success count and the related records are refreshed.
            Object[] updatedOnHoldArr = onholdBillService.save(onHoldToUpdateColllection.toArray(new DynamicObject[0]));
            if (updatedOnHoldArr != null && updatedOnHoldArr.length > 0) {
                successCount += updatedOnHoldArr.length;
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(updatedOnHoldArr, true);
            }
        } catch (Exception e) {
            LOGGER.error("error occurred during saving：" + e.getMessage());
            // Any failure replaces all validation messages with one generic system error and
            // reports every counted row as failed, e.g. 5 counted rows give failCount 5 whatever
            // validation had found.
            errorMsgSet.clear();
            errorMsgSet.add(ResManager.loadKDString("保存停缓发出错：系统异常", "OnHoldDetailService_14", SWC_HSAS_BUSINESS,
                new Object[0]));
            failCount = totalRecordCount;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        resultMap.put("errorMsgSet", errorMsgSet);
        resultMap.put("failCount", failCount);
        resultMap.put("totalRecordCount", totalRecordCount);
        resultMap.put("successCount", successCount);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] total time:%s(ms)", endTime - startTime));
        return resultMap;
    }

    /**
     * Same flow as saveOnHold with four differences: both collections pass through
     * OnHoldDetailHelper.modifyOnHoldStatus before saving, related records are refreshed with
     * false instead of true, ids are also written back after the update save, and a submit message
     * is sent afterwards. Validation runs with isSave false, which lets a row adopt an existing
     * saved or released bill of the same calc table or the same period into the update list.
     */
    public Map<String, Object> submitOnHold(Map<String, DynamicObjectCollection> onHoldObjMap,
        Map<String, Object> publicFieldValMap) {
        LOGGER.info("#######starting sumbiting onhold datas#######");
        long startTime = System.currentTimeMillis();
        Map<String, Object> resultMap = new HashMap<String, Object>(16);
        List<String> onHoldToDeleteIdList = new ArrayList<>(10);
        List<String> onHoldToUpdateIdList = new ArrayList<>(10);

        Map<String, Object> validateResultMap = validateOnholdInfo(onHoldObjMap, onHoldToUpdateIdList,
            onHoldToDeleteIdList, publicFieldValMap, false);
        Set<String> errorMsgSet = (Set<String>)validateResultMap.get("errorMsgSet");
        Integer failCount = (Integer)validateResultMap.get("failCount");
        Integer totalRecordCount = (Integer)validateResultMap.get("totalRecordCount");
        SWCDataServiceHelper onholdBillService = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObjectCollection onHoldToSaveCollection = getOnHoldToSaveCollection(validateResultMap, publicFieldValMap);
        DynamicObjectCollection onHoldToUpdateColllection =
            getOnHoldToUpdateCollection(onHoldObjMap, onHoldToUpdateIdList, publicFieldValMap);

        Integer successCount = 0;
        TXHandle txHandle = TX.requiresNew();
        try {
            // The array returned by save, not the input collection, feeds the write-back, so page
            // rows receive the status the stored bills have after modifyOnHoldStatus.
            Object[] savedOnHoldArr =
                onholdBillService.save(OnHoldDetailHelper.modifyOnHoldStatus(onHoldToSaveCollection));
            if (savedOnHoldArr != null && savedOnHoldArr.length > 0) {
                successCount += savedOnHoldArr.length;
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(savedOnHoldArr, false);
                retrographyOnHoldId(onHoldObjMap, savedOnHoldArr);
            }
            // The cache is read after the new bills are saved; deletion of cached and unchecked
            // bills follows the same rule as in saveOnHold.
            JSONArray delOnHoldIdArr = OnHoldDetailHelper.getCacheDelOnHoldIdArr(pageId);
            delOnHoldIdArr.addAll(onHoldToDeleteIdList);

            if (!delOnHoldIdArr.isEmpty()) {
                onholdBillService.delete(delOnHoldIdArr.toArray());
                clearOnHoldId(onHoldObjMap, delOnHoldIdArr);
            }
            Object[] updatedOnHoldArr =
                onholdBillService.save(OnHoldDetailHelper.modifyOnHoldStatus(onHoldToUpdateColllection).toArray(new DynamicObject[0]));
            if (updatedOnHoldArr != null && updatedOnHoldArr.length > 0) {
                successCount += updatedOnHoldArr.length;
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(updatedOnHoldArr, false);
                // Updated bills are written back here as well; on submit validation can put an
                // adopted bill's id into the update list, and this copies that bill's submitted
                // status into the row.
                retrographyOnHoldId(onHoldObjMap, updatedOnHoldArr);
            }
        } catch (Exception e) {
            LOGGER.error("error occurred during submiting：" + e.getMessage());
            errorMsgSet.clear();
            errorMsgSet.add(ResManager.loadKDString("提交停缓发出错：系统异常", "OnHoldDetailService_15", SWC_HSAS_BUSINESS,
                new Object[0]));
            failCount = totalRecordCount;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        // Sent after the transaction has closed, whether it committed or rolled back, using the
        // same two collections; a failure is only logged and never changes the result map.
        try {
            OnHoldMsgHelper.sendOnHoldMsgByBillCollection("onholdbillsubmit", onHoldToSaveCollection,
                onHoldToUpdateColllection);
        } catch (Exception e) {
            LOGGER.error("error occurred during sending message：" + e.getMessage());
        }

        resultMap.put("errorMsgSet", errorMsgSet);
        resultMap.put("failCount", failCount);
        resultMap.put("totalRecordCount", totalRecordCount);
        resultMap.put("successCount", successCount);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] sumbit onhold data end total time:%s(ms)", endTime - startTime));
        return resultMap;
    }

    /**
     * Copies ids and statuses of just-saved bills into the page rows. The saved bills are grouped
     * two ways by OnHoldBillService: a list of calculation-table bills, and salary-file bills
     * keyed by salary file id. Both page lists must be non-null, since isEmpty is called on them
     * directly.
     */
    private void retrographyOnHoldId(Map<String, DynamicObjectCollection> onHoldObjMap, Object[] onHoldArr) {
        Map<String, List<DynamicObject>> savedOnHoldObjMap = OnHoldBillService.savedOnHoldAssembleDataMap(onHoldArr);
        Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap =
            OnHoldBillService.packageSalaryfileSavedOnHoldInfo(onHoldArr);
        DynamicObjectCollection caltableOnHoldList = onHoldObjMap.get("caltableList");
        if (!caltableOnHoldList.isEmpty()) {
            List<DynamicObject> caltableObjList = savedOnHoldObjMap.get("caltableObjList");
            setCaltableOnHoldId(caltableOnHoldList, caltableObjList);
        }
        DynamicObjectCollection salaryOnHoldList = onHoldObjMap.get("salaryfileList");
        if (!salaryOnHoldList.isEmpty()) {
            setSalaryfileOnHoldId(salaryOnHoldList, salaryfileIdRefOnHoldMap);
        }
    }

    /**
     * Blanks the bill id and status of every page row, in either list, whose bill id is among the
     * deleted ids, so the page no longer points at removed bills. Matching uses List.indexOf and
     * therefore equals, so the deleted ids must be strings like the ids read here for a row to be
     * cleared.
     */
    private void clearOnHoldId(Map<String, DynamicObjectCollection> onHoldObjMap, List<Object> onHoldToDeleteIdList) {
        DynamicObjectCollection caltableOnHoldList = onHoldObjMap.get("caltableList");
        for (DynamicObject caltableOnHold : caltableOnHoldList) {
            String onHoldId = caltableOnHold.getString("caltableonhold");
            if (onHoldToDeleteIdList.indexOf(onHoldId) >= 0) {
                caltableOnHold.set("caltableonhold", "");
                caltableOnHold.set("caltablestatus", "");
            }
        }
        DynamicObjectCollection salaryOnHoldList = onHoldObjMap.get("salaryfileList");
        for (DynamicObject salaryOnHold : salaryOnHoldList) {
            String onHoldId = salaryOnHold.getString("salaryfileonhold");
            if (onHoldToDeleteIdList.indexOf(onHoldId) >= 0) {
                salaryOnHold.set("salaryfileonhold", "");
                salaryOnHold.set("salaryfilestatus", "");
            }
        }
    }

    /**
     * For each page row, scans the saved bills of the same salary file and copies id and status
     * from the one whose salary file id, start date and end date all equal the row's. A file may
     * have several bills, e.g. one for March and one for May, so the dates decide which bill
     * belongs to which row; rows without any saved bill are skipped.
     */
    private void setSalaryfileOnHoldId(DynamicObjectCollection salaryOnHoldCol,
                                       Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap) {

        for (DynamicObject pageOnHoldInfo : salaryOnHoldCol) {
            String pageSalaryfileId = pageOnHoldInfo.getString("salaryfileinfo.id");
            List<DynamicObject> salaryfileOnHoldSavedList = salaryfileIdRefOnHoldMap.get(pageSalaryfileId);
            if (salaryfileOnHoldSavedList == null) {
                continue;
            }
            for (DynamicObject salaryfileSavedObj : salaryfileOnHoldSavedList) {
                // The saved bill's salaryfile value may be a loaded object or a raw id; both are
                // turned into a string id for the comparison below.
                Object salaryfileObj = salaryfileSavedObj.get("salaryfile");
                String dbSalaryfileId = "";
                if (salaryfileObj instanceof DynamicObject) {
                    dbSalaryfileId = ((DynamicObject) salaryfileObj).getString("id");
                } else {
                    dbSalaryfileId = String.valueOf(salaryfileObj);
                }

                // Unchecked rows and rows without a start date are never given a bill id, matching
                // the rows validation would not have created bills for.
                Boolean onholdStatus = pageOnHoldInfo.getBoolean("salaryonholdstatus");
                Date pageStartDate = pageOnHoldInfo.getDate("startdate");
                if (!onholdStatus || pageStartDate == null) {
                    continue;
                }

                Date pageEndDate = pageOnHoldInfo.getDate("enddate");
                Date startDate = salaryfileSavedObj.getDate("startdate");
                Date enddate = salaryfileSavedObj.getDate("enddate");
                // Dates are compared with Date.equals, so the row's and the saved bill's dates
                // must match to the millisecond for the id to be copied.
                if ((pageSalaryfileId.equals(dbSalaryfileId)) && (pageStartDate.equals(startDate)) && pageEndDate
                    .equals(enddate)) {
                    pageOnHoldInfo.set("salaryfileonhold", salaryfileSavedObj.getString("id"));
                    pageOnHoldInfo.set("salaryfilestatus", salaryfileSavedObj.getString("status"));
                }
            }
        }
    }

    /**
     * Copies id and status from saved calculation-table bills into checked page rows with the same
     * calc-table id. Every saved bill is compared with every row; if several bills carry one
     * calc-table id, the last in the list wins.
     */
    private void setCaltableOnHoldId(DynamicObjectCollection onHoldCollection,
        List<DynamicObject> savedOnHoldObjList) {

        for (DynamicObject pageOnHoldInfo : onHoldCollection) {
            for (DynamicObject dbOnHoldObj : savedOnHoldObjList) {
                String pageCaltableId = pageOnHoldInfo.getString("caltableinfo.id");
                String dbCaltableId = dbOnHoldObj.getString("caltableid");
                Boolean onholdStatus = pageOnHoldInfo.getBoolean("caltableonholdstatus");
                // Unchecked rows keep whatever id they had; only checked rows are given the new
                // bill.
                if (!onholdStatus || !pageCaltableId.equals(dbCaltableId)) {
                    continue;
                }
                pageOnHoldInfo.set("caltableonhold", dbOnHoldObj.getString("id"));
                pageOnHoldInfo.set("caltablestatus", dbOnHoldObj.getString("status"));
            }
        }
    }

    /**
     * Turns the rows validation accepted as new into unsaved bill objects, calculation-table bills
     * first and then salary-file bills. A missing or empty list adds nothing, so the result may be
     * empty and the later save gets an empty collection.
     */
    private DynamicObjectCollection getOnHoldToSaveCollection(Map<String, Object> validateResultMap,
        Map<String, Object> publicFieldValMap) {
        DynamicObjectCollection onHoldToSaveColl = new DynamicObjectCollection();
        List<DynamicObject> correctCaltableOnHoldList =
            (List<DynamicObject>)validateResultMap.get("correctCaltableOnHoldList");
        if (correctCaltableOnHoldList != null && !correctCaltableOnHoldList.isEmpty()) {
            DynamicObjectCollection caltableOnholdColl = saveCaltableOnHoldInfo(correctCaltableOnHoldList, publicFieldValMap);
            onHoldToSaveColl.addAll(caltableOnholdColl);
        }
        List<DynamicObject> correctSalaryOnHoldList =
            (List<DynamicObject>)validateResultMap.get("correctSalaryOnHoldList");
        if (correctSalaryOnHoldList != null && !correctSalaryOnHoldList.isEmpty()) {
            DynamicObjectCollection salaryOnholdColl = saveSalaryOnHoldInfo(correctSalaryOnHoldList, publicFieldValMap);
            onHoldToSaveColl.addAll(salaryOnholdColl);
        }
        return onHoldToSaveColl;
    }

    /**
     * Builds one new bill per accepted calculation-table row, with current user as creator and
     * modifier, status STATUS_SAVE and msgstatus "0". The period is the calc task's start and end
     * dates held on the row, amounts and currencies come from the row, and attachment, remark and
     * releasedate come from publicFieldValMap and are the same for every bill.
     */
    private DynamicObjectCollection saveCaltableOnHoldInfo(List<DynamicObject> caltableOnHoldList,
        Map<String, Object> publicFieldValMap) {
        DynamicObjectCollection onholdColl = new DynamicObjectCollection();
        for (DynamicObject onHold : caltableOnHoldList) {
            // A helper is created per row only to produce an empty object of the hsas_onholdbill
            // type.
            SWCDataServiceHelper onholdBillService = new SWCDataServiceHelper("hsas_onholdbill");
            DynamicObject onholdBill = onholdBillService.generateEmptyDynamicObject();
            onholdBill.set("createtime", new Date());
            onholdBill.set("creator", RequestContext.get().getUserId());
            onholdBill.set("billstatus", "C");
            onholdBill.set("status", OnHoldStatusEnum.STATUS_SAVE.getCode());
            onholdBill.set("modifier",  RequestContext.get().getUserId());
            onholdBill.set("modifytime", new Date());
            onholdBill.set("person", onHold.getString("caltableinfo.person.id"));
            onholdBill.set("org", onHold.getString("caltableinfo.org.id"));
            onholdBill.set("adminorg", onHold.getString("caltableinfo.adminorg.id"));
            onholdBill.set("payrollgroup", onHold.getString("caltableinfo.payrollgroupv.id"));
            onholdBill.set("company", onHold.getString("caltableinfo.company.id"));
            onholdBill.set("department", onHold.getString("caltableinfo.department.id"));
            onholdBill.set("position", onHold.getString("caltableinfo.position.id"));
            onholdBill.set("salaryfile", onHold.getString("caltableinfo.salaryfile.id"));
            onholdBill.set("caltableid", onHold.getString("caltableinfo.id"));
            onholdBill.set("caltask", onHold.getString("caltableinfo.caltask.id"));
            onholdBill.set("payoutitem", onHold.getString("calpayoutitem.id"));
            onholdBill.set("calamount", onHold.getString("caltablecalamount"));
            onholdBill.set("calcurrency", onHold.getString("caltablecalcurrency.id"));
            onholdBill.set("oriamount", onHold.getString("caltableoriamount"));
            onholdBill.set("oricurrency", onHold.getString("caltableoricurrency.id"));
            onholdBill.set("msgstatus", "0");
            onholdBill.set("startdate", onHold.getDate("caltaskstartdate"));
            onholdBill.set("enddate", onHold.getDate("caltaskenddate"));
            onholdBill.set("cause", onHold.getString("caltableonholdreason.id"));
            onholdBill.set("phoneno", onHold.getString("caltablephoneno"));
            // getAttachmentColl runs once per bill, so each bill receives its own newly built
            // attachment entries rather than shared objects.
            onholdBill.set("attachment", getAttachmentColl((DynamicObjectCollection)publicFieldValMap.get("attachment")));
            onholdBill.set("remark", publicFieldValMap.get("remark"));
            onholdBill.set("releasedate", (Date)publicFieldValMap.get("releasedate"));
            onholdColl.add(onholdBill);
        }
        return onholdColl;
    }

    /**
     * Builds one new bill per accepted salary-file row. Unlike the calc-table variant, the period
     * is the row's own start and end date, company, position and department are read as long
     * values from the row, and the payroll group value comes from a lookup instead of the row.
     */
    private DynamicObjectCollection saveSalaryOnHoldInfo(List<DynamicObject> correctSalaryOnHoldList,
        Map<String, Object> publicFieldValMap) {
        DynamicObjectCollection onholdColl = new DynamicObjectCollection();
        // One query for all rows; the map is keyed by the row's payroll group id string, and a
        // group missing from it leaves the bill's payrollgroup null.
        Map<String, Long> payrollgroupIdRefVidMap =
            OnHoldBillHelper.queryPayrollgroupVidById(correctSalaryOnHoldList);
        for (DynamicObject onHold : correctSalaryOnHoldList) {
            SWCDataServiceHelper onholdBillService = new SWCDataServiceHelper("hsas_onholdbill");
            DynamicObject onholdBill = onholdBillService.generateEmptyDynamicObject();
            onholdBill.set("createtime", new Date());
            onholdBill.set("creator", RequestContext.get().getUserId());
            onholdBill.set("billstatus", "C");
            onholdBill.set("status", OnHoldStatusEnum.STATUS_SAVE.getCode());
            onholdBill.set("modifier", RequestContext.get().getUserId());
            onholdBill.set("modifytime", new Date());
            onholdBill.set("person", onHold.getString("salaryfileinfo.person.id"));
            onholdBill.set("org",  onHold.getString("salaryfileinfo.org.id"));
            onholdBill.set("payrollgroup",  payrollgroupIdRefVidMap.get(onHold.getString("payrollgroup.id")));
            onholdBill.set("adminorg", onHold.getString("salaryfileinfo.adminorg.id"));
            onholdBill.set("company", onHold.getLong("company"));
            onholdBill.set("position", onHold.getLong("position"));
            onholdBill.set("department", onHold.getLong("department"));
            onholdBill.set("salaryfile", onHold.getString("salaryfileinfo.id"));
            onholdBill.set("startdate", onHold.getDate("startdate"));
            onholdBill.set("enddate", onHold.getDate("enddate"));
            onholdBill.set("cause", onHold.getString("salaryonholdreason.id"));
            onholdBill.set("phoneno", onHold.getString("salaryfilephoneno"));
            onholdBill.set("msgstatus", "0");
            onholdBill.set("attachment", getAttachmentColl((DynamicObjectCollection)publicFieldValMap.get("attachment")));
            onholdBill.set("remark", publicFieldValMap.get("remark"));
            onholdBill.set("releasedate", (Date)publicFieldValMap.get("releasedate"));
            onholdColl.add(onholdBill);
        }
        return onholdColl;
    }

    /**
     * Copies each attachment entry into a new object of the same entity type carrying only
     * fbasedataid and fbasedataid_id. Returns null for a null or empty input, which callers store
     * unchanged as the bill's attachment value.
     */
    private DynamicObjectCollection getAttachmentColl(DynamicObjectCollection attachment) {
        if(attachment == null || attachment.isEmpty()){
            return null;
        }
        DynamicObjectCollection attachmentColl = new DynamicObjectCollection();
        for (DynamicObject attachmentObj : attachment) {
            DynamicObject fileObj = new DynamicObject((DynamicObjectType)attachmentObj.getDataEntityType());
            fileObj.set("fbasedataid", attachmentObj.get("fbasedataid"));
            fileObj.set("fbasedataid_id", attachmentObj.get("fbasedataid_id"));
            attachmentColl.add(fileObj);
        }
        return attachmentColl;
    }

    /**
     * Refreshes existing bills for checked rows whose bill id is present in onHoldIdRefObjMap and
     * whose status code is below STATUS_ONHOLD; rows missing from the map are skipped, so the map
     * decides what is updated. Modifier, time, cause, shared public fields and msgstatus are
     * changed, and the bill's period is left as stored.
     */
    private DynamicObjectCollection updateCaltableOnHoldInfo(List<DynamicObject> caltableOnHoldList,
        Map<String, DynamicObject> onHoldIdRefObjMap, Map<String, Object> publicFieldValMap) {
        DynamicObjectCollection onHoldToUpdateObjColl = new DynamicObjectCollection();
        for (DynamicObject caltableOnHold : caltableOnHoldList) {
            Boolean onHoldStatus = (Boolean)caltableOnHold.get("caltableonholdstatus");
            String onHoldId = caltableOnHold.getString("caltableonhold");
            int caltableStatus = caltableOnHold.getInt("caltablestatus");
            // Rows at or above STATUS_ONHOLD keep their bill untouched; the same threshold is used
            // in the salary-file variant.
            if (!onHoldStatus || onHoldId == null
                    || caltableStatus >= OnHoldStatusEnum.STATUS_ONHOLD.getCode()) {
                continue;
            }
            DynamicObject onHoldObj = onHoldIdRefObjMap.get(onHoldId);
            if (onHoldObj == null) {
                continue;
            }
            onHoldObj.set("modifier", RequestContext.get().getUserId());
            onHoldObj.set("modifytime", new Date());
            onHoldObj.set("cause", caltableOnHold.getString("caltableonholdreason.id"));
            onHoldObj.set("attachment",
                getAttachmentColl((DynamicObjectCollection)publicFieldValMap.get("attachment")));
            onHoldObj.set("remark", publicFieldValMap.get("remark"));
            onHoldObj.set("releasedate", (Date)publicFieldValMap.get("releasedate"));
            // msgstatus is reset to "0" on every edit, the same value new bills start with.
            onHoldObj.set("msgstatus", "0");
            onHoldToUpdateObjColl.add(onHoldObj);
        }
        return onHoldToUpdateObjColl;
    }

    /**
     * Same filter and fields as updateCaltableOnHoldInfo, but the row's start and end date are
     * also copied, so a changed salary-file period reaches the stored bill.
     */
    private DynamicObjectCollection updateSalaryOnHoldInfo(List<DynamicObject> salaryOnHoldList,
        Map<String, DynamicObject> onHoldIdRefObjMap, Map<String, Object> publicFieldValMap) {
        DynamicObjectCollection onHoldToUpdateObjColl = new DynamicObjectCollection();
        for (DynamicObject salaryfileOnHold : salaryOnHoldList) {
            Boolean onHoldStatus = salaryfileOnHold.getBoolean("salaryonholdstatus");
            String onHoldId = salaryfileOnHold.getString("salaryfileonhold");
            int salaryfileStatus = salaryfileOnHold.getInt("salaryfilestatus");
            if (!onHoldStatus || onHoldId == null
                    || salaryfileStatus >= OnHoldStatusEnum.STATUS_ONHOLD.getCode()) {
                continue;
            }
            DynamicObject onHoldObj = onHoldIdRefObjMap.get(onHoldId);
            if (onHoldObj == null) {
                continue;
            }
            onHoldObj.set("modifier", RequestContext.get().getUserId());
            onHoldObj.set("modifytime", new Date());
            onHoldObj.set("startdate", salaryfileOnHold.getDate("startdate"));
            onHoldObj.set("enddate", salaryfileOnHold.getDate("enddate"));
            onHoldObj.set("cause", salaryfileOnHold.getString("salaryonholdreason.id"));
            onHoldObj.set("attachment",
                getAttachmentColl((DynamicObjectCollection)publicFieldValMap.get("attachment")));
            onHoldObj.set("remark", publicFieldValMap.get("remark"));
            onHoldObj.set("releasedate", (Date)publicFieldValMap.get("releasedate"));
            onHoldObj.set("msgstatus", "0");
            onHoldToUpdateObjColl.add(onHoldObj);
        }
        return onHoldToUpdateObjColl;
    }

    /**
     * Loads the bills named in onHoldToUpdateIdList in one lookup, then lets both update builders
     * pick their rows from all page rows; a row is updated only when its bill id is among the
     * loaded ones. An empty lookup result returns an empty collection at once, without touching
     * the page lists.
     */
    private DynamicObjectCollection getOnHoldToUpdateCollection(Map<String, DynamicObjectCollection> onHoldObjMap,
        List<String> onHoldToUpdateIdList, Map<String, Object> publicFieldValMap) {
        DynamicObjectCollection onHoldToUpdateColl = new DynamicObjectCollection();
        Map<String, DynamicObject> onHoldIdRefObjMap =
            OnHoldBillHelper.queryOnholdIdRefObjByIdList(onHoldToUpdateIdList);
        if (onHoldIdRefObjMap.isEmpty()) {
            return onHoldToUpdateColl;
        }
        DynamicObjectCollection caltableOnHoldList = onHoldObjMap.get("caltableList");
        if (caltableOnHoldList != null && !caltableOnHoldList.isEmpty()) {
            DynamicObjectCollection updateCaltableOnHoldInfo =
                updateCaltableOnHoldInfo(caltableOnHoldList, onHoldIdRefObjMap, publicFieldValMap);
            onHoldToUpdateColl.addAll(updateCaltableOnHoldInfo);
        }
        DynamicObjectCollection salaryOnHoldList = onHoldObjMap.get("salaryfileList");
        if (salaryOnHoldList != null && !salaryOnHoldList.isEmpty()) {
            DynamicObjectCollection updateSalaryOnHoldInfo =
                updateSalaryOnHoldInfo(salaryOnHoldList, onHoldIdRefObjMap, publicFieldValMap);
            onHoldToUpdateColl.addAll(updateSalaryOnHoldInfo);
        }
        return onHoldToUpdateColl;
    }

    /**
     * Runs validation in a fixed order. First the duplicate-period check across the page, whose
     * failing rows go to validateCaltable and validateSalary so they count as failed without
     * further checks; then each list is validated; finally the release date is checked against the
     * earliest start date. Counts add across both lists: 3 calc-table rows with 1 failure and 2
     * salary rows with 2 failures give totalRecordCount 5 and failCount 3.
     */
    private Map<String, Object> validateOnholdInfo(Map<String, DynamicObjectCollection> onHoldObjMap,
        List<String> onHoldToUpdateIdList, List<String> onHoldToDeleteIdList, Map<String, Object> publicFieldValMap,
        boolean isSave) {
        Map<String, Object> validateResultMap = new HashMap<String, Object>(16);
        Set<String> errorMsgSet = new HashSet<String>(16);
        Map<String, List<DynamicObject>> validateResultLObjMap =
            OnHoldDetailHelper.validateCalDateIsRepeate(onHoldObjMap, isSave, errorMsgSet);
        DynamicObjectCollection errorCaltableList = (DynamicObjectCollection)validateResultLObjMap.get("caltableList");
        DynamicObjectCollection errorSalaryfileList =
            (DynamicObjectCollection)validateResultLObjMap.get("salaryfileList");

        // validateCaltable and validateSalary call size on their lists, so both keys must be
        // present in onHoldObjMap.
        DynamicObjectCollection caltableOnHoldList = onHoldObjMap.get("caltableList");
        Map<String, Object> validateCaltableResultMap = validateCaltable(caltableOnHoldList, errorCaltableList,
            onHoldToUpdateIdList, onHoldToDeleteIdList, isSave);
        Set<String> caltableErrorMsgSet = (Set<String>)validateCaltableResultMap.get("errorMsgSet");
        Integer caltableFailCount = (Integer)validateCaltableResultMap.get("failCount");
        Integer caltableTotalCount = (Integer)validateCaltableResultMap.get("totalCount");
        List<DynamicObject> correctCaltableOnHoldList =
            (List<DynamicObject>)validateCaltableResultMap.get("correctCaltableOnHoldList");

        DynamicObjectCollection salaryfileOnHoldList = onHoldObjMap.get("salaryfileList");
        Map<String, Object> validateSalaryResultMap = validateSalary(salaryfileOnHoldList, errorSalaryfileList,
            onHoldToUpdateIdList, onHoldToDeleteIdList, isSave);
        Set<String> salaryErrorMsgSet = (Set<String>)validateSalaryResultMap.get("errorMsgSet");
        Integer salaryFailCount = (Integer)validateSalaryResultMap.get("failCount");
        Integer salaryTotalCount = (Integer)validateSalaryResultMap.get("totalCount");
        List<DynamicObject> correctSalaryOnHoldList =
            (List<DynamicObject>)validateSalaryResultMap.get("correctSalaryOnHoldList");

        // Unboxing adds the per-list counts; both validators always put an Integer, starting at 0,
        // under these keys.
        Integer totalRecordCount = caltableTotalCount + salaryTotalCount;
        Integer failCount = caltableFailCount + salaryFailCount;
        boolean releaseDateFlag = validateReleaseDate(onHoldObjMap, publicFieldValMap, caltableErrorMsgSet);
        // A release date that is too early blocks every creation and update but leaves the delete
        // list as collected, and failCount is not raised; its message goes into the calc-table
        // set, which is merged below.
        if (releaseDateFlag) {
            correctCaltableOnHoldList.clear();
            correctSalaryOnHoldList.clear();
            onHoldToUpdateIdList.clear();
        }
        errorMsgSet.addAll(caltableErrorMsgSet);
        errorMsgSet.addAll(salaryErrorMsgSet);
        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalRecordCount", totalRecordCount);
        validateResultMap.put("correctCaltableOnHoldList", correctCaltableOnHoldList);
        validateResultMap.put("correctSalaryOnHoldList", correctSalaryOnHoldList);
        return validateResultMap;
    }

    /**
     * Returns true, with one message, when releasedate is earlier than the earliest start date of
     * any row. Without a dated row or without a release date nothing is checked and false is
     * returned. The message wording depends on whether the earliest date came from a
     * calculation-table row or a salary-file row.
     */
    private boolean validateReleaseDate(Map<String, DynamicObjectCollection> onHoldObjMap,
        Map<String, Object> publicFieldValMap, Set<String> errorMsgSet) {
        boolean releaseDateFlag = false;
        String minDateStr = getMinDate(onHoldObjMap);
        Date releaseDate = (Date)publicFieldValMap.get("releasedate");
        if (minDateStr == null || releaseDate == null) {
            return false;
        }
        // Strips the source prefix: neither prefix contains '-', so everything after the first '-'
        // is the formatted date. The comparison is on formatted text, so it orders dates only as
        // far as the output of SWCDateTimeUtils.format sorts lexicographically.
        String minDate = minDateStr.substring(minDateStr.indexOf('-') + 1);
        if (SWCDateTimeUtils.format(releaseDate).compareTo(minDate) < 0) {
            releaseDateFlag =true;
            String errorMsg = ResManager.loadKDString("计划解薪日期早于停缓发薪资区间，请选择有效的计划解薪日期进行停缓发。",
                    "OnHoldBillService_10", SWC_HSAS_BUSINESS, new Object[0]);
            if (minDateStr.startsWith("caltable")) {
                errorMsg = ResManager.loadKDString("计划解薪日期早于停缓发所属年月，请选择有效的计划解薪日期进行停缓发。",
                        "OnHoldBillService_11", SWC_HSAS_BUSINESS, new Object[0]);
            }
            errorMsgSet.add(String.format(errorMsg));
        }
        return releaseDateFlag;
    }

    /**
     * Returns the earliest start date as "source-date", where source is "caltable" or "salary".
     */
    private String getMinDate(Map<String, DynamicObjectCollection> onHoldObjMap) {
        // Every calc-table row's task start date is collected as it stands, while salary-file rows
        // without a start date are left out below.
        DynamicObjectCollection caltableOnHoldList = onHoldObjMap.get("caltableList");
        Date caltableMinDate = null;
        if (caltableOnHoldList != null && !caltableOnHoldList.isEmpty()) {
            List<Date> caltableDateList = new ArrayList<>(caltableOnHoldList.size());
            for (DynamicObject caltableOnHold : caltableOnHoldList) {
                Date startDate = caltableOnHold.getDate("caltaskstartdate");
                caltableDateList.add(startDate);
            }
            caltableMinDate = Collections.min(caltableDateList);
        }

        DynamicObjectCollection salaryfileOnHoldList = onHoldObjMap.get("salaryfileList");
        Date salaryfileMinDate = null;
        if (salaryfileOnHoldList != null && !salaryfileOnHoldList.isEmpty()) {
            List<Date> salaryfileDateList = new ArrayList<>(salaryfileOnHoldList.size());
            for (DynamicObject salaryfileOnHold : salaryfileOnHoldList) {
                Date startDate = salaryfileOnHold.getDate("startdate");
                if (!(startDate == null)) {
                    salaryfileDateList.add(startDate);
                }
            }
            if(!salaryfileDateList.isEmpty()){
                salaryfileMinDate = Collections.min(salaryfileDateList);
            }
        }

        // Either list may lack dates; with only one source present its date is returned with that
        // source's prefix.
        StringBuilder builder = new StringBuilder();
        String minDate = null;
        if(caltableMinDate == null && salaryfileMinDate == null){
            return null;
        }else if(caltableMinDate == null){
            return builder.append("salary").append('-').append(SWCDateTimeUtils.format(salaryfileMinDate)).toString();
        }else if(salaryfileMinDate == null){
            return builder.append("caltable").append('-').append(SWCDateTimeUtils.format(caltableMinDate)).toString();
        }

        // On equal dates the calculation-table source is chosen; e.g. both minima on 1 March give
        // "caltable-" plus that date, which selects the year-month message.
        if(caltableMinDate.compareTo(salaryfileMinDate) > 0){
            minDate = builder.append("salary").append('-').append(SWCDateTimeUtils.format(salaryfileMinDate)).toString();
        }else{
            minDate = builder.append("caltable").append('-').append(SWCDateTimeUtils.format(caltableMinDate)).toString();
        }
        return minDate;
    }

    /**
     * Sorts calc-table rows: unchecked rows whose bill exists are queued for deletion; rows with
     * status code above STATUS_RELEASE are ignored and not counted; rows flagged in errorCol fail;
     * rows whose bill exists are queued for update with no further checks; any other row must pass
     * three checks to be created. All lookups are batched before the loop. Each failed check adds
     * one to failCount, so a paid row whose task also has a blocking bill adds 2 while totalCount
     * adds 1.
     */
    private Map<String, Object> validateCaltable(List<DynamicObject> caltableOnHoldList,
        DynamicObjectCollection errorCol, List<String> onHoldToUpdateIdList, List<String> onHoldToDeleteIdList,
        boolean isSave) {
        LOGGER.info("starting validating caltask");
        long startTime = System.currentTimeMillis();
        Map<String, Object> validateResultMap = new HashMap<String, Object>(16);
        Integer failCount = 0;
        Integer totalCount = 0;

        int caltableListSize = caltableOnHoldList.size();
        Set<String> errorMsgSet = new HashSet<String>(16);
        List<String> caltableIdList = new ArrayList<>(caltableListSize);
        List<String> onHoldIdList = new ArrayList<>(caltableListSize);
        List<DynamicObject> correctCaltableOnHoldList = new ArrayList<>(caltableListSize);
        List<String> salaryFileIdList = new ArrayList<>(caltableListSize);
        // Rows without a salary file id are left out of the salary lookup; their onHoldSalaryMap
        // entry is then null, which validateCalSalaryOnHoldStatus treats as no conflict.
        for (DynamicObject caltableOnHold : caltableOnHoldList) {
            caltableIdList.add(caltableOnHold.getString("caltableinfo.id"));
            onHoldIdList.add(caltableOnHold.getString("caltableonhold"));
            String salaryfileId = caltableOnHold.getString("caltableinfo.salaryfile.id");
            if (!SWCStringUtils.isEmpty(salaryfileId)) {
                salaryFileIdList.add(salaryfileId);
            }
        }
        // A non-null entry for a page bill id is what decides below between delete or update and
        // treating the row as new.
        Map<String, String> onHoldIdRefIdMap = OnHoldBillHelper.queryOnholdIdRefIdByIdList(onHoldIdList);
        Map<String, DynamicObject> payedCaltableMap = OnHoldBillHelper.queryPayedCaltableMap(caltableIdList);
        Map<String, DynamicObject> onHoldCaltableMap = OnHoldBillHelper.queryOnholdedCaltableMap(caltableIdList);
        Map<String, List<DynamicObject>> onHoldSalaryMap = OnHoldBillHelper.queryCalOnHoldedSalaryMap(salaryFileIdList);
        PayStateService payStateService = new PayStateService();
        for (DynamicObject caltableOnHold : caltableOnHoldList) {
            boolean isCorrectFlag = true;
            Boolean onholdStatus = caltableOnHold.getBoolean("caltableonholdstatus");
            int caltableStatus = caltableOnHold.getInt("caltablestatus");
            String onHoldId = caltableOnHold.getString("caltableonhold");
            if (!onholdStatus) {
                // An unchecked row queues a delete only when its bill id is found by the lookup;
                // an unchecked row without a bill needs nothing and is not counted.
                if (onHoldId != null) {
                    String dbonHoldId = onHoldIdRefIdMap.get(onHoldId);
                    if(dbonHoldId != null){
                        onHoldToDeleteIdList.add(onHoldId);
                    }
                }
                continue;
            }

            if (caltableStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                continue;
            }
            totalCount++;
            if (errorCol.indexOf(caltableOnHold) >= 0) {
                failCount++;
                isCorrectFlag = false;
                continue;
            }
            // A row whose bill exists skips the pay and conflict checks and goes to the update
            // list, where updateCaltableOnHoldInfo rebuilds its fields.
            if (onHoldId != null && onHoldIdRefIdMap.get(onHoldId) != null) {
                onHoldToUpdateIdList.add(onHoldId);
                continue;
            }
            // All three checks run even after one fails, so every reason for a row is reported in
            // the message set.
            if (validateCaltablePayStatus(caltableOnHold, payedCaltableMap, errorMsgSet, payStateService, isSave)) {
                failCount++;
                isCorrectFlag = false;
            }

            if (validateCaltableOnHoldStatus(caltableOnHold, onHoldCaltableMap, errorMsgSet, onHoldToUpdateIdList,
                isSave)) {
                failCount++;
                isCorrectFlag = false;
            }

            String salaryFileId = caltableOnHold.getString("caltableinfo.salaryfile.id");
            List<DynamicObject> onHoldSalaryObjList = onHoldSalaryMap.get(salaryFileId);
            boolean isSalaryFileOnHold =
                validateCalSalaryOnHoldStatus(caltableOnHold, errorMsgSet, onHoldSalaryObjList, isSave);
            if (isSalaryFileOnHold) {
                failCount++;
                isCorrectFlag = false;
            }
            if (isCorrectFlag) {
                correctCaltableOnHoldList.add(caltableOnHold);
            }
        }
        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalCount", totalCount);
        validateResultMap.put("correctCaltableOnHoldList", correctCaltableOnHoldList);

        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] finish validating caltask total time:%s(ms)", endTime - startTime));

        return validateResultMap;
    }

    /**
     * Fails any row whose calc table appears in payedCaltableMap. The message names the salary
     * file number, the task number and the pay state description from PayStateService, with save
     * or submit wording chosen by isSave.
     */
    private boolean validateCaltablePayStatus(DynamicObject caltableOnHold,
        Map<String, DynamicObject> payedCaltableMap, Set<String> errorMsgSet, PayStateService payStateService,
        boolean isSave) {
        String caltableId = caltableOnHold.getString("caltableinfo.id");
        DynamicObject payedCaltableObj = payedCaltableMap.get(caltableId);
        String salaryfileNumber = caltableOnHold.getString("caltableinfo.salaryfile.number");
        String caltaskNumber = caltableOnHold.getString("caltableinfo.caltask.number");
        String errorMsg = "";

        if (payedCaltableObj != null) {
            String payStatus = payedCaltableObj.getString("paystate");
            if (isSave) {
                errorMsg = String.format(ResManager.loadKDString("档案编号：%s，核算任务编号：%s%s，无法保存。",
                                "OnHoldDetailService_0", SWC_HSAS_BUSINESS, new Object[0]), salaryfileNumber,
                            caltaskNumber, payStateService.getDescByCode(payStatus));
            } else {
                errorMsg = String.format(ResManager.loadKDString("档案编号：%s，核算任务编号：%s%s，无法提交。",
                                "OnHoldDetailService_1", SWC_HSAS_BUSINESS, new Object[0]), salaryfileNumber,
                            caltaskNumber, payStateService.getDescByCode(payStatus));

            }
            errorMsgSet.add(errorMsg);
            return true;
        }
        return false;

    }

    /**
     * Checks the bill already stored for the row's calc table. No stored bill, the row's own bill
     * in saved or released state, or a bill in the page's deletion cache means no conflict. On
     * submit another saved or released bill is adopted: the row takes its id, the id joins the
     * update list and true is returned, so the row counts as failed and is not created anew. Any
     * other stored bill gives an error with task number, stored period and status description.
     */
    private boolean validateCaltableOnHoldStatus(DynamicObject caltableOnHold,
        Map<String, DynamicObject> onHoldCaltableMap, Set<String> errorMsgSet, List<String> onHoldToUpdateIdList,
        boolean isSave) {
        String caltableId = caltableOnHold.getString("caltableinfo.id");
        String onHoldId = caltableOnHold.getString("caltableonhold");
        DynamicObject onHoldCaltableObj = onHoldCaltableMap.get(caltableId);
        if (onHoldCaltableObj != null) {
            String onHoldCaltableObjId = onHoldCaltableObj.getString("id");
            int onHoldStatus = onHoldCaltableObj.getInt("status");
            if (SWCStringUtils.equals(onHoldId, onHoldCaltableObjId)) {
                if ((OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus)
                    || (OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus)) {
                    return false;
                }
            }
            // The cache is read on each call, so a bill the page has already marked for deletion
            // does not block a new one for the same calc table.
            JSONArray delOnHoldIdArr = OnHoldDetailHelper.getCacheDelOnHoldIdArr(pageId);
            if (delOnHoldIdArr != null && delOnHoldIdArr.indexOf(onHoldCaltableObjId) >= 0) {
                return false;
            }
            Date startDate = onHoldCaltableObj.getDate("startdate");
            Date endDate = onHoldCaltableObj.getDate("enddate");
            String caltaskNumber = caltableOnHold.getString("caltableinfo.caltask.number");
            String errorContent = "";
            if (((OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus)
                || (OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus)) && !isSave) {
                caltableOnHold.set("caltableonhold", onHoldCaltableObjId);
                onHoldToUpdateIdList.add(onHoldCaltableObjId);
                return true;
            } else {
                errorContent =
                    OnHoldDetailHelper.getCalSalaryFileErrorMsg(isSave, true, onHoldStatus);
            }
            String errorMsg = String.format(errorContent, caltaskNumber,
                    SWCDateTimeUtils.format(startDate, "yyyy/MM/dd"),
                    SWCDateTimeUtils.format(endDate, "yyyy/MM/dd"),
                    OnHoldStatusEnum.getDesc(onHoldStatus));
            errorMsgSet.add(errorMsg);
            return true;
        }
        return false;
    }

    /**
     * Fails the row when any salary-file bill of its file, other than the row's own, overlaps the
     * calc task period. The test is inclusive: with a task of 1–31 March, a bill whose
     * day-normalized period starts on the task's end instant conflicts, while one starting after
     * it does not. Each conflicting bill adds its own message, but the row is counted once.
     */
    private boolean validateCalSalaryOnHoldStatus(DynamicObject caltableOnHold, Set<String> errorMsgSet,
        List<DynamicObject> onHoldSalaryObjList, boolean isSave) {
        boolean isOnHold = false;
        if (onHoldSalaryObjList == null || onHoldSalaryObjList.isEmpty()) {
            return isOnHold;
        }
        Date caltaskStartDate = caltableOnHold.getDate("caltaskstartdate");
        Date caltaskEndDate = caltableOnHold.getDate("caltaskenddate");
        String caltaskNumber = caltableOnHold.getString("caltableinfo.caltask.number");
        String pageOnHoldId = caltableOnHold.getString("caltableonhold");
        String errorContent = "";
        String errorMsg = "";
        for (DynamicObject onHoldSalaryObj : onHoldSalaryObjList) {
            int onHoldStatus = onHoldSalaryObj.getInt("status");
            Date startDate = onHoldSalaryObj.getDate("startdate");
            Date endDate = onHoldSalaryObj.getDate("enddate");
            String onHoldId = onHoldSalaryObj.getString("id");
            if (SWCStringUtils.equals(pageOnHoldId, onHoldId)) {
                continue;
            }

            if (caltaskEndDate.before(OnHoldDetailHelper.getDayDate(startDate))
                    || caltaskStartDate.after(OnHoldDetailHelper.getDayDate(endDate))) {
                continue;
            }
            isOnHold = true;
            errorContent =
                OnHoldDetailHelper.getCalSalaryFileErrorMsg(isSave, true, onHoldStatus);
            errorMsg = String.format(errorContent, caltaskNumber,
                    SWCDateTimeUtils.format(startDate, "yyyy/MM/dd"),
                    SWCDateTimeUtils.format(endDate, "yyyy/MM/dd"),
                    OnHoldStatusEnum.getDesc(onHoldStatus));
            errorMsgSet.add(errorMsg);
        }
        return isOnHold;
    }

    /**
     * Validates salary rows like validateCaltable, except that a row with an existing bill is
     * checked too, and only a row passing every check is queued for update (existing bill) or
     * creation. Checks: start date present, period not wholly outside the file's validity, no
     * partial cover of a calc task, no overlap with another stored bill. Page overlaps are counted
     * first: failCount starts at the number of distinct rows involved, e.g. rows 2 and 4
     * overlapping add 2.
     */
    private Map<String, Object> validateSalary(List<DynamicObject> salaryfileOnHoldList,
        DynamicObjectCollection errorCol, List<String> onHoldToUpdateIdList, List<String> onHoldToDeleteIdList,
        boolean isSave) {
        LOGGER.info("starting validating salary file");
        long startTime = System.currentTimeMillis();
        Map<String, Object> validateResultMap = new HashMap<String, Object>(16);
        Integer failCount = 0;
        Integer totalCount = 0;

        int salaryfileOnHoldListSize = salaryfileOnHoldList.size();
        Set<String> errorMsgSet = new HashSet<String>(16);
        List<String> salaryIdList = new ArrayList<>(salaryfileOnHoldListSize);
        List<String> onHoldIdList = new ArrayList<>(salaryfileOnHoldListSize);
        for (DynamicObject salaryfileOnHold : salaryfileOnHoldList) {
            salaryIdList.add(salaryfileOnHold.getString("salaryfileinfo.id"));
            onHoldIdList.add(salaryfileOnHold.getString("salaryfileonhold"));
        }
        List<DynamicObject> correctSalaryOnHoldList = new ArrayList<>(salaryfileOnHoldListSize);
        Map<String, List<DynamicObject>> onHoldSalaryMap =
            OnHoldBillHelper.queryOnHoldedSalaryMap(salaryIdList, isSave);

        // index counts every row, unchecked and ignored ones included, so messages give the row's
        // 1-based position in the whole list.
        int index = 0;
        Set<String> overlapSalaryIndexSet = validateSalaryDate(salaryfileOnHoldList, errorMsgSet, isSave);
        failCount = failCount + overlapSalaryIndexSet.size();
        Map<String, List<DynamicObject>> salaryIdRefCaltableObjListMap =
            OnHoldBillHelper.queryCaltableListBySalaryIds(salaryIdList);
        Map<String, String> onHoldIdRefIdMap = OnHoldBillHelper.queryOnholdIdRefIdByIdList(onHoldIdList);
        for (DynamicObject pageSalaryOnHold : salaryfileOnHoldList) {
            boolean isCorrectFlag = true;
            index++;

            Boolean onholdStatus = pageSalaryOnHold.getBoolean("salaryonholdstatus");
            int salaryfileStatus = pageSalaryOnHold.getInt("salaryfilestatus");
            String onHoldId = pageSalaryOnHold.getString("salaryfileonhold");
            if (!onholdStatus) {
                if (onHoldId != null) {
                    String dbonHoldId = onHoldIdRefIdMap.get(onHoldId);
                    if (dbonHoldId != null) {
                        onHoldToDeleteIdList.add(onHoldId);
                    }
                }
                continue;
            }

            if (salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                continue;
            }
            totalCount++;
            if (errorCol.indexOf(pageSalaryOnHold) >= 0) {
                failCount++;
                isCorrectFlag = false;
                continue;
            }
            // A missing start date skips the remaining checks; each of them returns false for a
            // null start date anyway.
            boolean isNull = validateSalaryDateIsNull(pageSalaryOnHold, errorMsgSet, index, isSave);
            if (isNull) {
                isCorrectFlag = false;
                failCount++;
                continue;
            }
            boolean isOver = validateSalaryDateIsOver(pageSalaryOnHold, errorMsgSet);
            if (isOver) {
                isCorrectFlag = false;
                failCount++;
            }

            String salaryfileId = pageSalaryOnHold.getString("salaryfileinfo.id");
            List<DynamicObject> caltableList = salaryIdRefCaltableObjListMap.get(salaryfileId);
            boolean isContain = validateSalaryIsContainsCaltable(pageSalaryOnHold, errorMsgSet, caltableList);
            if (isContain) {
                isCorrectFlag = false;
                failCount++;
            }

            boolean isOnHold =
                validateSalaryOnHoldStatus(pageSalaryOnHold, errorMsgSet, onHoldSalaryMap, onHoldToUpdateIdList,
                    isSave);
            if (isOnHold) {
                isCorrectFlag = false;
                failCount++;
            }
            // A row found in a page overlap fails without a second count, since validateSalaryDate
            // already counted it.
            if (overlapSalaryIndexSet.contains(String.valueOf(pageSalaryOnHold.get("seq")))) {
                isCorrectFlag = false;
            }
            if (isCorrectFlag) {
                // Only here, after all checks pass, does an existing bill send the row to the
                // update list instead of the create list.
                if (onHoldId != null && onHoldIdRefIdMap.get(onHoldId) != null) {
                    onHoldToUpdateIdList.add(onHoldId);
                    continue;
                }
                correctSalaryOnHoldList.add(pageSalaryOnHold);
            }
        }
        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalCount", totalCount);
        validateResultMap.put("correctSalaryOnHoldList", correctSalaryOnHoldList);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] finish validating salary file total time:%s(ms)", endTime - startTime));

        return validateResultMap;
    }

    /**
     * Reads startdate as text and treats what SWCStringUtils.isEmpty reports as empty as missing;
     * the message carries the salary file number and the 1-based row position, with save or submit
     * wording.
     */
    private boolean validateSalaryDateIsNull(DynamicObject pageSalaryOnHold, Set<String> errorMsgSet, int index,
        boolean isSave) {
        boolean isNull = false;
        String salaryfileNumber = pageSalaryOnHold.getString("salaryfileinfo.number");
        String cacheStartDateStr = pageSalaryOnHold.getString("startdate");
        StringBuilder errorBuilder = new StringBuilder();
        if (SWCStringUtils.isEmpty(cacheStartDateStr)) {
            isNull = true;
            if (isSave) {
                errorBuilder.append(String.format(ResManager.loadKDString("档案编号(%s)个人发薪档案第%s行停缓发区间为空，无法保存。",
                                "OnHoldDetailService_4", SWC_HSAS_BUSINESS, new Object[0]),
                            salaryfileNumber, index));

            } else {
                errorBuilder.append(String.format(ResManager.loadKDString("档案编号(%s)个人发薪档案第%s行停缓发区间为空，无法提交。",
                                "OnHoldDetailService_5", SWC_HSAS_BUSINESS, new Object[0]),
                            salaryfileNumber, index));
            }
            errorMsgSet.add(errorBuilder.toString());
        }
        return isNull;
    }

    /**
     * Fails only a period lying wholly outside the file's validity range bsed to bsled; partial
     * overlap passes. With validity 1 Jan–30 Jun, a period 1–31 Jul fails because it starts after
     * the end, while 15 Jun–15 Jul passes.
     */
    private boolean validateSalaryDateIsOver(DynamicObject pageSalaryOnHold, Set<String> errorMsgSet) {
        boolean isOver = false;
        Date pageStartDate = pageSalaryOnHold.getDate("startdate");
        if (pageStartDate == null) {
            return isOver;
        }
        Date pageEnddate = pageSalaryOnHold.getDate("enddate");
        Date salaryBred = pageSalaryOnHold.getDate("salaryfileinfo.bsed");
        Date salaryBrled = pageSalaryOnHold.getDate("salaryfileinfo.bsled");
        if (pageStartDate.after(salaryBrled) || pageEnddate.before(salaryBred)) {
            isOver = true;
            String salaryfileNumber = pageSalaryOnHold.getString("salaryfileinfo.number");
            errorMsgSet.add(String.format(
                ResManager.loadKDString("档案编号:%s有效期为%s~%s，请选择有效区间进行停缓发。", "OnHoldDetailService_6",
                    SWC_HSAS_BUSINESS, new Object[0]), salaryfileNumber,
                SWCDateTimeUtils.format(salaryBred, "yyyy/MM/dd"),
                SWCDateTimeUtils.format(salaryBrled, "yyyy/MM/dd")));
        }
        return isOver;
    }

    /**
     * For the file's calc tables, a page period that touches a task period must cover it fully.
     * With a task of 1–31 March, 1 Feb–30 Apr passes, 10 March–30 Apr fails because the task
     * starts earlier, and 1–20 April does not touch it and is skipped. Stops at the first
     * offending task, so a row gets at most one such message.
     */
    private boolean validateSalaryIsContainsCaltable(DynamicObject pageSalaryOnHold, Set<String> errorMsgSet,
        List<DynamicObject> caltableList) {
        boolean isContain = false;
        if (caltableList == null || caltableList.isEmpty()) {
            return isContain;
        }
        Date pageStartDate = pageSalaryOnHold.getDate("startdate");

        if (pageStartDate == null) {
            return isContain;
        }

        Date pageEnddate = pageSalaryOnHold.getDate("enddate");
        String errorMsg = "";
        Date caltaskStartDate = null;
        Date caltaskEndDate = null;
        for (DynamicObject caltable : caltableList) {
            // Task dates go through OnHoldDetailHelper.getDayDate before comparison, while the
            // page dates are used as read.
            caltaskStartDate = OnHoldDetailHelper.getDayDate(caltable.getDate("caltask.STARTDATE"));
            caltaskEndDate = OnHoldDetailHelper.getDayDate(caltable.getDate("caltask.ENDDATE"));
            if (pageStartDate.after(caltaskEndDate) || pageEnddate.before(caltaskStartDate)) {
                continue;
            }

            // overlapping but not fully covering the calculation task period
            if (caltaskStartDate.before(pageStartDate) || pageEnddate.before(caltaskEndDate)) {
                isContain = true;
                String salaryfileNumber = pageSalaryOnHold.getString("salaryfileinfo.number");
                errorMsg = String.format(ResManager.loadKDString(
                        "档案编号：%s需选择完整的薪资起止日期(%s~%s)为个人发薪档案的停缓发区间。",
                        "OnHoldDetailService_7", SWC_HSAS_BUSINESS, new Object[0]), salaryfileNumber,
                    SWCDateTimeUtils.format(caltaskStartDate, "yyyy/MM/dd"),
                    SWCDateTimeUtils.format(caltaskEndDate, "yyyy/MM/dd"));
                errorMsgSet.add(errorMsg);
                return isContain;
            }
        }
        return isContain;
    }

    /**
     * Fails the row when another stored bill of the same salary file overlaps its period, with
     * inclusive bounds; the row's own bill is skipped by id. Each conflicting bill adds its own
     * message unless it is adopted on submit.
     */
    private boolean validateSalaryOnHoldStatus(DynamicObject pageSalaryOnHold, Set<String> errorMsgSet,
        Map<String, List<DynamicObject>> onHoldSalaryMap, List<String> onHoldToUpdateIdList, boolean isSave) {
        boolean isOnHold = false;
        Date pageStartDate = pageSalaryOnHold.getDate("startdate");
        if (pageStartDate == null) {
            return isOnHold;
        }
        Date pageEnddate = pageSalaryOnHold.getDate("enddate");
        String salaryfileId = pageSalaryOnHold.getString("salaryfileinfo.id");
        List<DynamicObject> onHoldSalaryObjList = onHoldSalaryMap.get(salaryfileId);
        if (onHoldSalaryObjList == null) {
            return isOnHold;
        }
        int onHoldStatus;
        Date startDate = null;
        Date endDate = null;
        String errorContent = "";
        String errorMsg = "";
        String pageOnHoldId = pageSalaryOnHold.getString("salaryfileonhold");
        for (DynamicObject onHoldSalaryObj : onHoldSalaryObjList) {
            String onHoldId = onHoldSalaryObj.getString("id");
            if (SWCStringUtils.equals(pageOnHoldId, onHoldId)) {
                continue;
            }
            onHoldStatus = onHoldSalaryObj.getInt("status");
            startDate = OnHoldDetailHelper.getDayDate(onHoldSalaryObj.getDate("startdate"));
            endDate = OnHoldDetailHelper.getDayDate(onHoldSalaryObj.getDate("enddate"));
            String salaryfileNumber = pageSalaryOnHold.getString("salaryfileinfo.number");

            if (pageEnddate.before(startDate) || pageStartDate.after(endDate)) {
                continue;
            }
            isOnHold = true;

            // on submit, an existing saved/released record with the same period is reused
            if ((OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus
                    || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus)
                    && pageEnddate.equals(OnHoldDetailHelper.getDayDate(endDate))
                    && pageStartDate.equals(OnHoldDetailHelper.getDayDate(startDate)) && !isSave) {
                // Adopting the bill still leaves isOnHold true, so the row counts as failed and is
                // not created anew; the adopted id goes to the update list instead.
                pageSalaryOnHold.set("salaryfileonhold", onHoldSalaryObj.getString("id"));
                onHoldToUpdateIdList.add(onHoldId);
                continue;
            }

            errorContent = OnHoldDetailHelper.getSalaryFileErrorMsg(isSave, true, onHoldStatus);
            errorMsg = String.format(errorContent, salaryfileNumber,
                    SWCDateTimeUtils.format(startDate, "yyyy/MM/dd"),
                    SWCDateTimeUtils.format(endDate, "yyyy/MM/dd"),
                    OnHoldStatusEnum.getDesc(onHoldStatus));
            errorMsgSet.add(errorMsg);
        }
        return isOnHold;
    }

    /**
     * Compares each pair of checked, dated rows whose status code is not above STATUS_RELEASE and
     * that share a salary file number. Bounds are inclusive: rows 1–31 March and 31 March–30 April
     * overlap. Each pair gets its own message, and both rows' seq values are returned, so a row
     * overlapping two others appears in two messages but once in the set.
     */
    private Set<String> validateSalaryDate(List<DynamicObject> salaryfileOnHoldList, Set<String> errorMsgSet,
        boolean isSave) {

        Set<String> salaryIndexSet = new HashSet<String>(salaryfileOnHoldList.size());
        for (int i = 0; i < salaryfileOnHoldList.size(); i++) {
            DynamicObject salaryOnHold = salaryfileOnHoldList.get(i);
            // seq values, not list positions, identify rows here; validateSalary later matches
            // rows against this set by the same seq string.
            String salaryIndex = String.valueOf(salaryOnHold.get("seq"));
            Date cacheStartDate = salaryOnHold.getDate("startdate");
            Date cacheEndDate = salaryOnHold.getDate("enddate");
            Boolean onholdStatus = salaryOnHold.getBoolean("salaryonholdstatus");
            int salaryfileStatus = salaryOnHold.getInt("salaryfilestatus");
            String salaryfileNumber = salaryOnHold.getString("salaryfileinfo.number");
            if (onholdStatus && !SWCObjectUtils.isEmpty(cacheStartDate)
                    && salaryfileStatus <= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                for (int j = i + 1; j < salaryfileOnHoldList.size(); j++) {
                    DynamicObject salaryOnHoldInfo = salaryfileOnHoldList.get(j);
                    Date startDate = salaryOnHoldInfo.getDate("startdate");
                    Date endDate = salaryOnHoldInfo.getDate("enddate");
                    Boolean status = salaryOnHoldInfo.getBoolean("salaryonholdstatus");
                    int salaryStatus = salaryOnHoldInfo.getInt("salaryfilestatus");
                    String salaryNumber = salaryOnHoldInfo.getString("salaryfileinfo.number");
                    if (status && !SWCObjectUtils.isEmpty(startDate)
                            && salaryStatus <= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                        if (salaryfileNumber.equals(salaryNumber)) {
                            if (!endDate.before(cacheStartDate) && !startDate.after(cacheEndDate)) {
                                StringBuilder errorBuilder = new StringBuilder();
                                String index = String.valueOf(salaryOnHoldInfo.get("seq"));
                                if (isSave) {
                                    errorBuilder.append(String.format(
                                            ResManager.loadKDString("个人发薪档案第%s和第%s行停缓发区间重叠，无法保存。",
                                                    "OnHoldDetailService_10", SWC_HSAS_BUSINESS, new Object[0]),
                                        salaryIndex, index));
                                } else {
                                    errorBuilder.append(String.format(
                                            ResManager.loadKDString("个人发薪档案第%s和第%s行停缓发区间重叠，无法提交。",
                                                    "OnHoldDetailService_11", SWC_HSAS_BUSINESS, new Object[0]),
                                        salaryIndex, index));
                                }
                                errorMsgSet.add(errorBuilder.toString());
                                salaryIndexSet.add(salaryIndex);
                                salaryIndexSet.add(index);
                            }
                        }
                    }
                }
            }
        }
        return salaryIndexSet;
    }

}
