/*
 * Turns a page-cache JSON object into stored hsas_onholdbill records, for both save and submit.
 * The cache is keyed by person ID, and each person's LinkedHashMap holds "caltableList" and
 * "salaryfileList" rows. Each entry point first runs validateOnholdInfo. Its checks flag failing
 * rows through isPass keys, collect messages and counts, and add ids of stored bills to reuse to a
 * shared update list. The builders then read those flags to produce new bills, ids to delete and
 * loaded bills to update. One new transaction saves, deletes and updates, then writes the new ids
 * back into the cache so later calls update rather than re-create.
 */
package kd.swc.hsas.business.onhold.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 停发单 业务处理 服务类
 *
 */
public class OnHoldBillService {

    /**
     * Resource application key passed as the third argument to every ResManager.loadKDString call
     * here, so each message text is looked up in this module's resource set.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    private static final Log LOGGER = LogFactory.getLog(OnHoldBillService.class);

    /**
     * 保存停发单
     * @param onholdInfoAppcheJSONObject 页面缓存JSON
     * @param selectedPersonIdList 当前选中的人员ID列表
     * @return 结果Map
     */
    public Map<String,Object> saveOnHold(JSONObject onholdInfoAppcheJSONObject, List<String> selectedPersonIdList){
        LOGGER.info("#######starting saving onhold datas#######");
        // Start of the elapsed-time measure logged at the end; it covers validation, building and
        // the transaction.
        long startTime = System.currentTimeMillis();
        Map<String,Object> resultMap = new HashMap<>(16);

        // Shared between phases. Validation adds ids of stored bills that a submit adopts, and
        // getOnHoldToSaveCollection adds ids of cache rows that already point at a stored bill.
        // getOnHoldToUpdateCollection then loads exactly these ids, so the list must exist before
        // validation and be passed to all three.
        List<String> onHoldToUpdateIdList = new ArrayList<>(10);
        //验证
        Map<String,Object> validateResultMap  = validateOnholdInfo(onholdInfoAppcheJSONObject
            ,selectedPersonIdList,onHoldToUpdateIdList,true);
        // The casts rely on the keys validateOnholdInfo always puts. failCount counts failed
        // checks rather than rows, so a row that fails several checks adds more than one.
        // totalRecordCount counts switched-on rows whose status code is not above the
        // STATUS_RELEASE code.
        Set<String> errorMsgSet = (Set<String>)validateResultMap.get("errorMsgSet");
        Integer failCount = (Integer)validateResultMap.get("failCount");
        Integer totalRecordCount = (Integer)validateResultMap.get("totalRecordCount");

        // Bound to the hsas_onholdbill entity; the same helper creates empty bills in the builders
        // and performs every save and delete below.
        SWCDataServiceHelper onholdBillService =new SWCDataServiceHelper("hsas_onholdbill");
        //需要执行删除的ID集合
        List<String> onHoldToDeleteIdList = new ArrayList<>(10);
        //需要执行添加的动态对象集合
        DynamicObjectCollection onHoldToSaveCollection = getOnHoldToSaveCollection(onholdInfoAppcheJSONObject
            ,onholdBillService,onHoldToDeleteIdList,onHoldToUpdateIdList,selectedPersonIdList);
        //需要执行更新的动态对象集合
        DynamicObjectCollection onHoldToUpdateColllection = getOnHoldToUpdateCollection(onholdInfoAppcheJSONObject
            ,onholdBillService,onHoldToUpdateIdList,selectedPersonIdList);
        // The builders above must come after validation, because they read and then reset the
        // isPass flags validation set. TX.requiresNew starts a separate transaction, so the
        // inserts, both delete steps and the updates are committed or rolled back as one unit,
        // apart from any caller transaction.
        TXHandle txHandle = TX.requiresNew();
        // Counts stored bills returned by the two save calls, not persons or rows.
        Integer successCount = 0;
        try {
            //新增停发单
            Object[] savedOnHoldArr = onholdBillService.save(onHoldToSaveCollection);
            // A null or empty result means no new bills. Otherwise the returned objects carry
            // their generated ids, which retrographyOnHoldId copies back into the matching cache
            // rows. The next save then finds them in onHoldIdRefIdMap and updates instead of
            // inserting again.
            if(savedOnHoldArr != null && savedOnHoldArr.length > 0){
                successCount+=savedOnHoldArr.length;
                // The flag true is the save variant; submitOnhold calls the same helper with false
                // for its saved objects.
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(savedOnHoldArr,true);
                //将保存后的停发单ID设置到页面缓存中
                retrographyOnHoldId(onholdInfoAppcheJSONObject, savedOnHoldArr);
            }

            //删除页面缓存中标记删除的停发单
            JSONArray toDeleOnHoldIdAppcheArr = (JSONArray)onholdInfoAppcheJSONObject.getJSONArray("delOnholdIdList");
            // delOnholdIdList holds ids the page marked for removal; the key is dropped from the
            // cache after deleting so a repeated save does not delete them again.
            if(toDeleOnHoldIdAppcheArr != null && !toDeleOnHoldIdAppcheArr.isEmpty()){
                onholdBillService.delete(toDeleOnHoldIdAppcheArr.toArray());
                //从页面缓存中移除已删除的停发单ID
                onholdInfoAppcheJSONObject.remove("delOnholdIdList");
            }

            //删除停发单
            if(!onHoldToDeleteIdList.isEmpty()){
                // These are ids of rows whose on-hold switch was turned off while their bill still
                // exists. clearOnHoldId then removes those ids from the cache rows, so switching
                // such a row on again later creates a new bill.
                onholdBillService.delete(onHoldToDeleteIdList.toArray());
                clearOnHoldId(onholdInfoAppcheJSONObject,onHoldToDeleteIdList);
            }

            //更新停发单
            Object[] updatedOnHoldArr = onholdBillService.save(onHoldToUpdateColllection.toArray(new DynamicObject[0]));
            // Updated bills already carry ids known to the cache, so unlike the insert branch no
            // ids are written back here.
            if(updatedOnHoldArr != null && updatedOnHoldArr.length > 0){
                successCount+=updatedOnHoldArr.length;
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(updatedOnHoldArr,true);
            }
        }
        catch (Exception e) {
            // Any exception in the block replaces all validation messages with one generic message
            // and reports every counted record as failed; markRollback discards the inserts,
            // deletes and updates made so far.
            LOGGER.error("error occurred during saving："+e.getMessage());
            errorMsgSet.clear();
            errorMsgSet.add(ResManager.loadKDString("保存停缓发出错：系统异常","OnHoldBillService_27",SWC_HSAS_BUSINESS,new Object[0]));
            failCount=totalRecordCount;
            txHandle.markRollback();
        } finally {
            // Closing in finally ends the transaction on every path; whether it is rolled back
            // depends on markRollback having been called.
            txHandle.close();
        }
        resultMap.put("errorMsgSet", errorMsgSet);
        resultMap.put("failCount", failCount);
        resultMap.put("successCount", successCount);
        resultMap.put("totalRecordCount", totalRecordCount);
        // totalPersonCount is the number of selected persons, while the other counts are per row
        // or per check, so the two scales differ.
        resultMap.put("totalPersonCount", selectedPersonIdList.size());

        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] total time:%s(ms)",endTime-startTime));
        return resultMap;
    }

    /**
     * 提交和生效停发单
     * @param onholdInfoAppcheJSONObject 页面缓存JSON
     * @param selectedPersonIdList 选中的人员ID列表
     * @return 结果Map
     */
    public Map<String,Object> submitOnhold(JSONObject onholdInfoAppcheJSONObject, List<String> selectedPersonIdList){
        // Same flow as saveOnHold, but with isSave false, so validation can adopt matching saved
        // or released bills into the update list instead of rejecting them. Both collections also
        // pass through OnHoldDetailHelper.modifyOnHoldStatus before saving, and a message is sent
        // after the transaction.
        LOGGER.info("#######starting submitting onhold datas#######");
        long startTime = System.currentTimeMillis();
        Map<String,Object> resultMap = new HashMap<>();
        // Placeholders; both are overwritten by the validation result below.
        Integer totalRecordCount = 0;
        Integer failCount = 0;
        List<String> onHoldToUpdateIdList = new ArrayList<>(10);

        //验证
        Map<String,Object> validateResultMap  = validateOnholdInfo(onholdInfoAppcheJSONObject
            ,selectedPersonIdList,onHoldToUpdateIdList,false);
        Set<String> errorMsgSet = (Set<String>)validateResultMap.get("errorMsgSet");
        failCount = (Integer)validateResultMap.get("failCount");
        totalRecordCount = (Integer)validateResultMap.get("totalRecordCount");


        // The builders run after validation for the same reason as in saveOnHold: they consume the
        // isPass flags and the adopted update ids it leaves behind.
        SWCDataServiceHelper onholdBillService =new SWCDataServiceHelper("hsas_onholdbill");
        //需要执行删除的ID集合
        List<String> onHoldToDeleteIdList = new ArrayList<>(10);
        //需要执行添加的动态对象集合
        DynamicObjectCollection onHoldToSaveCollection = getOnHoldToSaveCollection(onholdInfoAppcheJSONObject,
            onholdBillService,onHoldToDeleteIdList, onHoldToUpdateIdList,selectedPersonIdList);
        //需要执行更新的动态对象集合
        DynamicObjectCollection onHoldToUpdateColllection = getOnHoldToUpdateCollection(onholdInfoAppcheJSONObject,
            onholdBillService,onHoldToUpdateIdList, selectedPersonIdList);

        // New transaction covering inserts, page-marked deletes, switched-off deletes and updates
        // as one unit.
        TXHandle txHandle = TX.requiresNew();
        Integer successCount = 0;
        try {
            //新增停发单
            Object[] savedOnHoldArr = onholdBillService.save(OnHoldDetailHelper.modifyOnHoldStatus(onHoldToSaveCollection));
            // The saved objects come from the collection returned by modifyOnHoldStatus; the
            // relevance helper is called with false here, the submit variant.
            if(savedOnHoldArr != null && savedOnHoldArr.length > 0){
                successCount+=savedOnHoldArr.length;
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(savedOnHoldArr,false);
                //将保存后的停发单ID设置到页面缓存中
                retrographyOnHoldId(onholdInfoAppcheJSONObject, savedOnHoldArr);
            }

            //删除页面缓存中标记删除的停发单
            JSONArray toDeleOnHoldIdAppcheArr = (JSONArray)onholdInfoAppcheJSONObject.getJSONArray("delOnholdIdList");
            // Same handling as in saveOnHold: delete the page-marked bills, then drop the key so
            // they are not deleted twice.
            if(toDeleOnHoldIdAppcheArr != null && !toDeleOnHoldIdAppcheArr.isEmpty()){
                onholdBillService.delete(toDeleOnHoldIdAppcheArr.toArray());
                onholdInfoAppcheJSONObject.remove("delOnholdIdList");
            }

            //删除停发单
            if(!onHoldToDeleteIdList.isEmpty()){
                // Ids collected from rows switched off whose bill still exists; clearing them from
                // the cache makes those rows count as unsaved.
                onholdBillService.delete(onHoldToDeleteIdList.toArray());
                clearOnHoldId(onholdInfoAppcheJSONObject,onHoldToDeleteIdList);
            }

            //更新停发单
            Object[] updatedOnHoldArr = onholdBillService.save(OnHoldDetailHelper.modifyOnHoldStatus(onHoldToUpdateColllection).toArray(new DynamicObject[0]));
            // Unlike saveOnHold, updated bills are also written back. This refreshes the cached id
            // and status of each matched row, including rows whose bill was adopted during
            // validation.
            if(updatedOnHoldArr != null && updatedOnHoldArr.length > 0){
                successCount+=updatedOnHoldArr.length;
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(updatedOnHoldArr,false);
                //将保存后的停发单ID设置到页面缓存中
                retrographyOnHoldId(onholdInfoAppcheJSONObject, updatedOnHoldArr);
            }
        } catch (Exception e) {
            // On any exception a single submit error message replaces all validation messages,
            // every counted record is reported failed, and the transaction is marked for rollback.
            LOGGER.error("error occurred during submitting："+e.getMessage());
            errorMsgSet.clear();
            errorMsgSet.add(ResManager.loadKDString("提交并生效停缓发出错：系统异常","OnHoldBillService_28",SWC_HSAS_BUSINESS,new Object[0]));
            failCount = totalRecordCount;
            //停发单事务回滚
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

        //发送停发单消息
        try {
            // Runs after the transaction is closed and outside it, with the same two collections
            // built for inserting and updating. An exception here is only logged, so it cannot
            // undo stored bills or change the counts returned.
            OnHoldMsgHelper.sendOnHoldMsgByBillCollection("onholdbillsubmit",onHoldToSaveCollection,onHoldToUpdateColllection);
        }
        catch (Exception e) {
            LOGGER.error("error occurred during sending message："+e.getMessage());
        }
        resultMap.put("errorMsgSet", errorMsgSet);
        resultMap.put("totalPersonCount", selectedPersonIdList.size());
        resultMap.put("failCount", failCount);
        resultMap.put("totalRecordCount", totalRecordCount);
        resultMap.put("successCount", successCount);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] total time:%s(ms)",endTime-startTime));
        return resultMap;
    }

    /**
     * 获取需要保存的停发单集合
     * @param onholdInfoAppcheJSONObject 页面缓存JSON
     * @param onholdBillService SWC单据数据服务助手类
     * @param onHoldToDeleteIdList 需要删除的停发单ID集合
     * @param onHoldToUpdateIdList 需要更新的停发单ID集合
     * @param selectedPersonIdList 选中的人员ID集合
     * @return 需要保存的停发单动态对象集合
     */
    private DynamicObjectCollection getOnHoldToSaveCollection(JSONObject onholdInfoAppcheJSONObject, SWCDataServiceHelper onholdBillService,
        List<String> onHoldToDeleteIdList, List<String> onHoldToUpdateIdList, List<String> selectedPersonIdList) {
        //获取页面缓存中的所有停发单ID
        List<String> onHoldIdList = getCacheAllOnholdIdList(onholdInfoAppcheJSONObject);
        //根据停发单ID列表查询停发单ID与停发单主表ID的Map集合
        Map<String,String> onHoldIdRefIdMap = OnHoldBillHelper.queryOnholdIdRefIdByIdList(onHoldIdList);

        //需要新增的动态对象集合
        DynamicObjectCollection onHoldToSaveColl = new DynamicObjectCollection();

        // Builds the new bills for all selected persons and, as side effects, fills
        // onHoldToDeleteIdList and onHoldToUpdateIdList. onHoldIdRefIdMap, built just above from
        // every cached bill id, tells the row builders which cached ids still match a stored bill.
        // The phone map is the person-to-phone entry of the same cache object.
        JSONObject personIdRefphoneNo = onholdInfoAppcheJSONObject.getJSONObject("personIdRefPhoneNo");

        for(Entry<String,Object> onholdInfo:onholdInfoAppcheJSONObject.entrySet()){
            Object onHoldInfoObj = onholdInfo.getValue();
            String personId = onholdInfo.getKey();
            //如果当前人员未被选中，跳过；
            if(selectedPersonIdList.indexOf(personId) < 0){
                continue;
            }
            // Only LinkedHashMap values carry row lists; any other value type is ignored.
            if(onHoldInfoObj instanceof LinkedHashMap){
                LinkedHashMap<String,Object> personJsonInfo = (LinkedHashMap<String,Object>)onHoldInfoObj;
                // The person-level isPass is set by validateRealeaseDateIsTooEarly when the
                // release date is too early. The whole person then produces no new bills, and the
                // flag is reset to false so it does not carry over into a later call on the same
                // cache.
                Boolean isPass = (Boolean)personJsonInfo.get("isPass");
                if(isPass != null && isPass){
                    personJsonInfo.put("isPass", false);
                    continue;
                }
                // Caltable rows are built before salary-file rows, and both go into one
                // collection, so a single save call inserts both categories;
                // savedOnHoldAssembleDataMap later separates them again by caltableid.
                if(personJsonInfo.containsKey("caltableList")){
                    //封装“核算任务”停发信息
                    DynamicObjectCollection caltableOnholdColl = saveCaltableOnHoldInfo(onholdBillService,personJsonInfo
                        , personIdRefphoneNo, onHoldToDeleteIdList,onHoldToUpdateIdList,onHoldIdRefIdMap);
                    onHoldToSaveColl.addAll(caltableOnholdColl);
                }

                if(personJsonInfo.containsKey("salaryfileList")){
                    //封装“个人发薪档案”停发信息
                    DynamicObjectCollection salaryOnholdColl = saveSalaryOnHoldInfo(onholdBillService, personJsonInfo
                        ,personIdRefphoneNo, onHoldToDeleteIdList, onHoldToUpdateIdList,onHoldIdRefIdMap);
                    onHoldToSaveColl.addAll(salaryOnholdColl);
                }
            }

        }
        return onHoldToSaveColl;
    }

    /**
     * 获取需要更新的停发单集合
     * @param onholdInfoAppcheJSONObject 页面缓存JSON
     * @param onholdBillService SWC单据数据服务助手类
     * @param onHoldToUpdateIdList 需要更新的停发单ID集合
     * @param selectedPersonIdList 选中的人员ID集合
     * @return 需要更新的停发单动态对象集合
     */
    private DynamicObjectCollection getOnHoldToUpdateCollection(JSONObject onholdInfoAppcheJSONObject,
        SWCDataServiceHelper onholdBillService, List<String> onHoldToUpdateIdList, List<String> selectedPersonIdList) {
        //需要更新的动态对象集合
        DynamicObjectCollection onHoldToUpdateColl = new DynamicObjectCollection();
        // Loads the stored bills for the ids collected by validation and by
        // getOnHoldToSaveCollection, then lets the two update builders change those whose rows
        // still qualify. Must run after getOnHoldToSaveCollection, since that call adds ids to
        // onHoldToUpdateIdList and resets the row isPass flags the update builders test.
        JSONObject personIdRefphoneNo = (JSONObject)onholdInfoAppcheJSONObject.getJSONObject("personIdRefPhoneNo");
        //查询停发单对象列表
        Map<String,DynamicObject> onHoldIdRefObjMap = OnHoldBillHelper.queryOnholdIdRefObjByIdList(onHoldToUpdateIdList);
        // When none of the ids match a stored bill, the cache is not scanned and an empty
        // collection is returned.
        if(!onHoldIdRefObjMap.isEmpty()){
            for(Entry<String,Object> onholdInfo:onholdInfoAppcheJSONObject.entrySet()){
                Object onHoldInfoObj = onholdInfo.getValue();
                String personId = onholdInfo.getKey();
                //如果当前人员未被选中，跳过；
                if(selectedPersonIdList.indexOf(personId) < 0){
                    continue;
                }
                if(onHoldInfoObj instanceof LinkedHashMap){
                    LinkedHashMap<String,Object> personJsonInfo = (LinkedHashMap<String,Object>)onHoldInfoObj;
                    Boolean isPass = (Boolean)personJsonInfo.get("isPass");
                    // Persons still flagged at person level are skipped here too.
                    if(isPass != null && isPass){
                        continue;
                    }
                    //更新“核算任务”停发信息
                    if(personJsonInfo.containsKey("caltableList")){
                        DynamicObjectCollection updateCaltableOnHoldInfo = updateCaltableOnHoldInfo(onholdBillService, personJsonInfo
                            , personIdRefphoneNo, onHoldIdRefObjMap);
                        onHoldToUpdateColl.addAll(updateCaltableOnHoldInfo);
                    }

                    if(personJsonInfo.containsKey("salaryfileList")) {
                        //更新“个人发薪档案”停发信息
                        DynamicObjectCollection updateSalaryOnHoldInfo = updateSalaryOnHoldInfo(onholdBillService
                            , personJsonInfo,personIdRefphoneNo, onHoldIdRefObjMap);
                        onHoldToUpdateColl.addAll(updateSalaryOnHoldInfo);
                    }

                }
            }
        }
        return onHoldToUpdateColl;
    }

    /**
     * 查询所有停发单ID
     * @param onholdInfoAppcheJSONObject 页面缓存JSON
     * @return 所有停发单ID列表
     */
    private List<String> getCacheAllOnholdIdList(JSONObject onholdInfoAppcheJSONObject) {
        // Collects the cached bill id of every row of every person, selected or not, from both row
        // lists. Rows never saved add null, so the list can contain nulls and duplicates. The
        // result only serves as the key list for the onHoldIdRefIdMap query.
        List<String> onHoldIdList = new ArrayList<>(10);
        for(Entry<String,Object> onholdInfo:onholdInfoAppcheJSONObject.entrySet()){
            Object onHoldInfoObj = onholdInfo.getValue();
            if(onHoldInfoObj instanceof LinkedHashMap){
                LinkedHashMap<String,Object> personJsonInfo = (LinkedHashMap<String,Object>)onHoldInfoObj;
                for(Entry<String,Object> personJsonInfoDetail:personJsonInfo.entrySet()){
                    String detailKey = personJsonInfoDetail.getKey();
                    // Within a person entry only these two keys hold row lists; other keys such as
                    // releasedate or remark hold single values and are skipped.
                    if(!detailKey.equals("caltableList") && !detailKey.equals("salaryfileList")){
                        continue;
                    }
                    List<LinkedHashMap> personJsonInfoDetailList = (List<LinkedHashMap>) personJsonInfoDetail.getValue();
                    if("caltableList".equals(detailKey)){
                        for(LinkedHashMap onHoldInfoMap:personJsonInfoDetailList){
                            String onHoldId = (String)onHoldInfoMap.get("caltableOnHoldId");
                            onHoldIdList.add(onHoldId);
                        }
                    }else if("salaryfileList".equals(detailKey)){
                        for(LinkedHashMap onHoldInfoMap:personJsonInfoDetailList){
                            String onHoldId = (String)onHoldInfoMap.get("salaryfileOnHoldId");
                            onHoldIdList.add(onHoldId);
                        }
                    }
                }
            }
        }
        return onHoldIdList;
    }

    /**
     * 验证停发单
     * @param onholdInfoAppcheJSONObject 页面缓存JSON对象
     * @param selectedPersonIdList 当前选中的人员ID列表
     * @param onHoldToUpdateIdList 需要更新的停发单ID集合
     * @param isSave 是否是保存
     * @return 验证结果集合
     */
    private Map<String,Object> validateOnholdInfo(JSONObject onholdInfoAppcheJSONObject
        ,List<String> selectedPersonIdList, List<String> onHoldToUpdateIdList,boolean isSave) {
        // Runs the person-level checks before the two category checks on purpose. validatePerson
        // marks overlapping caltable and salary rows with caltableIsPass and salaryIsPass, and
        // validateCaltable and validateSalary then count those rows in their totals without
        // checking them again.
        Map<String,Object> validateResultMap = new HashMap<>(16);
        // Id lists are gathered from every person in the cache, not only the selected ones, and
        // feed the lookups in the category checks.
        Map<String,List<String>> cacheIdListMap = getCacheIdList(onholdInfoAppcheJSONObject);
        List<String> caltableIdList = cacheIdListMap.get("caltableIdList");

        //存放错误提示信息
        Set<String> errorMsgSet = new HashSet<>(16);

        //校验人员停发单信息
        validatePerson(onholdInfoAppcheJSONObject, selectedPersonIdList,errorMsgSet,isSave);

        //校验“核算任务”停发单
        Map<String,Object> validateCaltableResultMap  = validateCaltable(onholdInfoAppcheJSONObject
            ,caltableIdList,selectedPersonIdList, onHoldToUpdateIdList,isSave);
        Set<String> caltableErrorMsgSet = (Set<String>)validateCaltableResultMap.get("errorMsgSet");
        Integer caltableFailCount = (Integer)validateCaltableResultMap.get("failCount");
        Integer caltableTotalCount = (Integer)validateCaltableResultMap.get("totalCount");

        //校验“个人发薪档案”停发单
        List<String> salaryIdList = cacheIdListMap.get("salaryfileIdList");
        Map<String,Object> validateSalaryResultMap = validateSalary(onholdInfoAppcheJSONObject
            ,salaryIdList,selectedPersonIdList, onHoldToUpdateIdList,isSave);
        Set<String> salaryErrorMsgSet = (Set<String>)validateSalaryResultMap.get("errorMsgSet");
        Integer salaryFailCount = (Integer)validateSalaryResultMap.get("failCount");
        Integer salaryTotalCount = (Integer)validateSalaryResultMap.get("totalCount");

        // Counts add up across both categories, and messages go into one set, so identical texts
        // from different checks appear once. Example: 3 counted caltable rows with 1 failure plus
        // 2 salary rows with 2 failures give totalRecordCount 5 and failCount 3.
        Integer totalRecordCount = caltableTotalCount+salaryTotalCount;
        Integer failCount = caltableFailCount+salaryFailCount;
        errorMsgSet.addAll(caltableErrorMsgSet);
        errorMsgSet.addAll(salaryErrorMsgSet);
        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalRecordCount", totalRecordCount);
        return validateResultMap;
    }

    /**
     * 校验停发单时判断人员停发单信息
     * @param onholdInfoAppcheJSONObject 页面缓存JSON对象
     * @param selectedPersonIdList 当前选中的人员ID列表
     * @param errorMsgSet 存放错误提示信息的Set集合
     * @param isSave 是否是保存
     */
    private void validatePerson(JSONObject onholdInfoAppcheJSONObject,List<String> selectedPersonIdList
        ,Set<String> errorMsgSet,boolean isSave) {
        // For each selected person, compares caltable ranges with salary-file ranges first, then
        // checks the planned release date against the earliest start date. Both checks only flag
        // rows or the person and add messages.
        for(Entry<String,Object> onholdInfo:onholdInfoAppcheJSONObject.entrySet()){
            Object onHoldInfoObj = onholdInfo.getValue();
            String personId = onholdInfo.getKey();
            //如果当前人员未被选中，跳过；
            if(selectedPersonIdList.indexOf(personId) < 0){
                continue;
            }
            if(onHoldInfoObj instanceof LinkedHashMap){
                LinkedHashMap<String,Object> personJsonInfo = (LinkedHashMap<String,Object>)onHoldInfoObj;
                //验证计算起止日期与停发日期
                validateCalDateIsRepeate(personJsonInfo,isSave,errorMsgSet);

                //判断计划解薪日期
                validateRealeaseDateIsTooEarly(personJsonInfo,errorMsgSet);
            }
        }
    }

    /**
     * 校验停发单时判断计划解薪日期是否早于允许停发的最小日期
     * @param personJsonInfo 当前人员的页面缓存对象
     * @param errorMsgSet 存放错误提示信息的Set集合
     */
    private void validateRealeaseDateIsTooEarly(LinkedHashMap<String,Object> personJsonInfo, Set<String> errorMsgSet) {
        // getMinDate returns the earliest start date prefixed with its category, or null when no
        // usable start date exists; a person without a release date is not checked.
        String minDateStr = getMinDate(personJsonInfo);
        String releasetime = (String)personJsonInfo.get("releasedate");
        if(minDateStr == null || releasetime ==null){
            return;
        }
        // Strips the category prefix up to the first '-', which works because neither prefix
        // contains one: for "caltable-X" the result is "X", even when X itself contains '-'.
        String minDate = minDateStr.substring((minDateStr.indexOf('-')+1));
        // Dates are compared as strings, so the order is right only when both use the same
        // fixed-width year-month-day layout.
        if(releasetime.compareTo(minDate) < 0 ){
            String personName = (String)personJsonInfo.get("personName");
            String personNo = (String)personJsonInfo.get("personNo");
            // Sets the person-level flag, which makes getOnHoldToSaveCollection skip every row of
            // this person once.
            personJsonInfo.put("isPass", true);
            String errorMsg = ResManager.loadKDString("%s（%s）计划解薪日期早于停缓发薪资区间，请选择有效的计划解薪日期。","OnHoldBillService_10",SWC_HSAS_BUSINESS,new Object[0]);
            // The message wording depends on which category supplied the earliest date.
            if(minDateStr.startsWith("caltable")){
                errorMsg = ResManager.loadKDString("%s（%s）计划解薪日期早于停缓发所属年月，请选择有效的计划解薪日期。","OnHoldBillService_11",SWC_HSAS_BUSINESS,new Object[0]);
            }
            errorMsgSet.add( String.format(errorMsg,personName,personNo));
        }
    }

    /**
     * 校验停发单时判断计算起止日期与停发日期是否重复
     * @param personJsonInfo 当前人员的页面缓存对象
     * @param isSave 是否是保存
     * @param errorMsgSet 存放错误提示信息的Set集合
     */
    private void validateCalDateIsRepeate(LinkedHashMap<String,Object> personJsonInfo,boolean isSave, Set<String> errorMsgSet) {
        // A cross-category overlap can only exist when the person has rows in both lists;
        // otherwise nothing is checked.
        List<LinkedHashMap> caltableListAppcheArr = (List<LinkedHashMap>)personJsonInfo.get("caltableList");
        List<LinkedHashMap> salaryListAppcheArr = (List<LinkedHashMap>)personJsonInfo.get("salaryfileList");
        if(caltableListAppcheArr == null || caltableListAppcheArr.isEmpty() || salaryListAppcheArr == null || salaryListAppcheArr.isEmpty()){
            return;
        }
        for(LinkedHashMap caltableOnholdInfoMap:caltableListAppcheArr){
            Boolean calOnholdStatus = (Boolean)caltableOnholdInfoMap.get("caltableonholdstatus");
            // The status is cached as a numeric string and parsed for the comparison.
            Integer caltableStatus = Integer.valueOf((String)caltableOnholdInfoMap.get("caltableStatus"));
            String cacheStartDateStr = (String)caltableOnholdInfoMap.get("caltableStartdate");
            // Rows switched off, rows whose status code is above the STATUS_RELEASE code, and rows
            // without a start date are left out of the comparison.
            if(!calOnholdStatus || caltableStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()
                || SWCStringUtils.isEmpty(cacheStartDateStr)){
                continue;
            }
            Date caltaskStartDate =  null;
            Date caltaskEndDate =  null;
            String cacheEndDateStr = (String)caltableOnholdInfoMap.get("caltableEnddate");
            // A parse failure is only logged; the affected dates stay null, and the null check
            // further down skips the pair.
            try {
                caltaskStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
                caltaskEndDate = SWCDateTimeUtils.parseDate(cacheEndDateStr);
            }
            catch (ParseException e) {
                LOGGER.error("error occurred during changing time："+e.getMessage());
            }
            // Every qualifying caltable row is compared with every salary row, so a person with 2
            // and 3 qualifying rows gets 6 comparisons.
            for(LinkedHashMap salaryOnoldInfoMap:salaryListAppcheArr){
                Boolean salaryFileOnholdStatus = (Boolean)salaryOnoldInfoMap.get("salaryonholdstatus");
                Integer salaryfileStatus = Integer.valueOf((String)salaryOnoldInfoMap.get("salaryfileStatus"));
                String salaryStartDateStr = (String)salaryOnoldInfoMap.get("salaryonholdrange_startdate");
                if(!salaryFileOnholdStatus || salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()
                    || SWCStringUtils.isEmpty(salaryStartDateStr)){
                    continue;
                }
                String salaryEndDateStr = (String)salaryOnoldInfoMap.get("salaryonholdrange_enddate");
                Date salaryStartDate =  null;
                Date salaryEndDate =  null;
                try {
                    salaryStartDate = SWCDateTimeUtils.parseDate(salaryStartDateStr);
                    salaryEndDate = SWCDateTimeUtils.parseDate(salaryEndDateStr);
                }
                catch (ParseException e) {
                    LOGGER.error("error occurred during changing time：："+e.getMessage());
                }
                if(caltaskStartDate != null && caltaskEndDate != null && salaryStartDate != null && salaryEndDate != null ){
                    // Two ranges overlap unless the salary range ends before the task starts or
                    // starts after the task ends; end dates first pass through
                    // OnHoldDetailHelper.getDayDate. Example: a task on days 1 to 31 and a salary
                    // range on days 20 to 45 overlap, since day 45 is not before day 1 and day 20
                    // is not after day 31.
                    if(!(OnHoldDetailHelper.getDayDate(salaryEndDate).before(caltaskStartDate)
                        || salaryStartDate.after(OnHoldDetailHelper.getDayDate(caltaskEndDate)))){
                        // Both rows are flagged, so the category checks skip them and the save
                        // builders create no bill for them; the message shows the task's range,
                        // not the salary range.
                        caltableOnholdInfoMap.put("caltableIsPass",true);
                        salaryOnoldInfoMap.put("salaryIsPass",true);
                        String personName = (String)salaryOnoldInfoMap.get("salaryPersonName");
                        String personNo = (String)salaryOnoldInfoMap.get("salaryPersonNo");
                        String salaryfileNumber = (String)salaryOnoldInfoMap.get("salaryNumber");
                        String errorContent = "";
                        if(isSave){
                            errorContent = ResManager.loadKDString("%s(%s)：发薪档案编号(%s)在%s~%s存在重复，无法保存。","OnHoldBillService_22",SWC_HSAS_BUSINESS,new Object[0]);
                        }else {
                            errorContent = ResManager.loadKDString("%s(%s)：发薪档案编号(%s)在%s~%s存在重复，无法停缓发。","OnHoldBillService_23",SWC_HSAS_BUSINESS,new Object[0]);
                        }
                        String errorMsg = String.format(errorContent, personName, personNo, salaryfileNumber, SWCDateTimeUtils.format(caltaskStartDate, "yyyy/MM/dd"), SWCDateTimeUtils.format(caltaskEndDate, "yyyy/MM/dd"));
                        errorMsgSet.add(errorMsg);
                    }
                }
            }
        }

    }

    /**
     * 获取允许停发的最小起始日期
     * @param personJsonInfo 当前人员的页面缓存对象
     * @return 带类别前缀的最小起始日期（caltable-日期 或 salary-日期），均为空时返回null
     */
    private String getMinDate(LinkedHashMap<String,Object> personJsonInfo) {
        //最小核算年月
        List<LinkedHashMap> caltableListAppcheList = (List<LinkedHashMap>)personJsonInfo.get("caltableList");
        // An empty string marks that no caltable date was found; only switched-on caltable rows
        // contribute.
        String caltableMinDate = "";
        if(caltableListAppcheList != null && !caltableListAppcheList.isEmpty()){
            List<String> caltableDateList = new ArrayList<>(caltableListAppcheList.size());
            for(LinkedHashMap caltableOnholdInfoMap: caltableListAppcheList){
                String startDate = (String)caltableOnholdInfoMap.get("caltableStartdate");
                Boolean onholdStatus = (Boolean)caltableOnholdInfoMap.get("caltableonholdstatus");
                if(onholdStatus){
                    caltableDateList.add(startDate);
                }
            }
            if(!caltableDateList.isEmpty()){
                // Minimum by string order, which matches date order only for date strings of the
                // same format.
                caltableMinDate = Collections.min(caltableDateList);
            }
        }

        //最小停发起始月份
        List<LinkedHashMap> salaryListAppcheList = (List<LinkedHashMap>)personJsonInfo.get("salaryfileList");
        String salaryfileMinDate = "";
        if(salaryListAppcheList != null && !salaryListAppcheList.isEmpty()){
            List<String> salaryfileDateList = new ArrayList<>(salaryListAppcheList.size());
            for(LinkedHashMap salaryfileOnholdInfoMap: salaryListAppcheList){
                // Salary rows contribute whenever a start date is present, whatever their on-hold
                // switch.
                String startDate = (String)salaryfileOnholdInfoMap.get("salaryonholdrange_startdate");
                if(startDate != null){
                    salaryfileDateList.add(startDate);
                }
            }
            if(!salaryfileDateList.isEmpty()){
                salaryfileMinDate = Collections.min(salaryfileDateList);
            }
        }
        StringBuilder builder = new StringBuilder();
        // Returns null when both sides are empty; if only one side has a date, that side is
        // returned with its prefix.
        if(SWCStringUtils.isEmpty(caltableMinDate) && SWCStringUtils.isEmpty(salaryfileMinDate)){
            return null;
        }else if(SWCStringUtils.isEmpty(caltableMinDate)){
            return builder.append("salary").append('-').append(salaryfileMinDate).toString();
        }else if(SWCStringUtils.isEmpty(salaryfileMinDate)){
            return builder.append("caltable").append('-').append(caltableMinDate).toString();
        }

        // With both present, the salary date wins only when it is strictly earlier, and equal
        // dates give the caltable form. Example: caltable X and salary X give "caltable-X".
        String minDate = caltableMinDate.compareTo(salaryfileMinDate) > 0 ? builder.append("salary").append('-').append(salaryfileMinDate).toString() : builder.append("caltable").append('-').append(caltableMinDate).toString();
        return minDate;
    }

    /**
     * 保存后组装不同类别的停发单的动态对象集合
     * @param onHoldArr 保存后的停发单数组
     * @return 不同类别的停发单集合
     */
    public static Map<String, List<DynamicObject>> savedOnHoldAssembleDataMap(Object[] onHoldArr) {
        // Splits saved bills into the two categories by caltableid. Returns null for a null or
        // empty array, which retrographyOnHoldId takes as nothing to write back; entries that are
        // not DynamicObject are ignored.
        if (onHoldArr == null || onHoldArr.length == 0)
            return null;
        int len = onHoldArr.length;
        Map<String, List<DynamicObject>> savedOnHoldObjMap = new HashMap<>(len);
        //“核算任务”类别的停发单列表
        List<DynamicObject> caltableObjList = new ArrayList<>(len);
        //“个人发薪档案”类别的停发单列表
        List<DynamicObject> salaryfileObjList = new ArrayList<>(len);
        savedOnHoldObjMap.put("caltableObjList", caltableObjList);
        savedOnHoldObjMap.put("salaryfileObjList", salaryfileObjList);
        for (Object obj : onHoldArr) {
            if (obj instanceof DynamicObject) {
                DynamicObject onholdObj = (DynamicObject)obj;
                String caltableId = onholdObj.getString("caltableid");
                // A caltableid equal to the string "0" marks a salary-file bill; any other value
                // puts the bill in the caltable list.
                if (!SWCStringUtils.equals("0", caltableId)) {
                    caltableObjList.add(onholdObj);
                }
                else {
                    salaryfileObjList.add(onholdObj);
                }
            }
        }
        return savedOnHoldObjMap;
    }

    /**
     * 将保存后的停发单ID设置到页面缓存中
     * @param onholdInfoAppcheJSONObject 页面缓存JSON对象
     * @param onHoldArr 保存之后的动态对象列表
     */
    private void retrographyOnHoldId(JSONObject onholdInfoAppcheJSONObject,  Object[] onHoldArr) {
        // Caltable rows are matched against the caltable list by caltable id, while salary rows
        // are matched through a map of all saved bills grouped by salaryfile id. Both callers only
        // pass a non-empty array of saved bills.
        Map<String, List<DynamicObject>> savedOnHoldObjMap = savedOnHoldAssembleDataMap(onHoldArr);
        Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap = packageSalaryfileSavedOnHoldInfo(onHoldArr);
        if (onholdInfoAppcheJSONObject == null || savedOnHoldObjMap == null)
            return;
        for (Entry<String, Object> onHoldInfo : onholdInfoAppcheJSONObject.entrySet()) {
            Object onHoldInfoObj = onHoldInfo.getValue();
            if (onHoldInfoObj instanceof LinkedHashMap) {
                LinkedHashMap<String, Object> personJsonInfo = (LinkedHashMap<String, Object>)onHoldInfoObj;
                for (Entry<String, Object> personJsonInfoDetail : personJsonInfo.entrySet()) {
                    String detailKey = personJsonInfoDetail.getKey();
                    if (!detailKey.equals("caltableList") && !detailKey.equals("salaryfileList"))
                        continue;
                    List<LinkedHashMap> personJsonInfoDetailList = (List<LinkedHashMap>)personJsonInfoDetail.getValue();
                    // Each list has its own matcher. Caltable rows take the id of the saved bill
                    // with the same caltable id; salary rows take the first saved bill with the
                    // same salary file and exact start and end dates.
                    if ("caltableList".equals(detailKey)) {
                        List<DynamicObject> savedCaltableOnHoldObjList = savedOnHoldObjMap.get("caltableObjList");
                        setCaltableOnHoldId(personJsonInfoDetailList, savedCaltableOnHoldObjList);
                        continue;
                    }
                    if ("salaryfileList".equals(detailKey))
                        setSalaryOnHoldId(personJsonInfoDetailList, salaryfileIdRefOnHoldMap);
                }
            }
        }
    }

    /**
     * 将页面缓存中已删除的停发单ID移除
     * @param onholdInfoAppcheJSONObject 页面缓存JSON对象
     * @param onHoldToDeleteIdList 需要删除的停发单ID列表
     */
    private void clearOnHoldId(JSONObject onholdInfoAppcheJSONObject, List<String> onHoldToDeleteIdList) {
        // Removes the cached id from every row whose id is in onHoldToDeleteIdList, in both row
        // lists of every person; those rows then have no id and would be built as new bills if
        // switched on again.
        for (Entry<String, Object> onHoldInfo : onholdInfoAppcheJSONObject.entrySet()) {
            Object onHoldInfoObj = onHoldInfo.getValue();
            if (onHoldInfoObj instanceof LinkedHashMap) {
                LinkedHashMap<String, Object> personJsonInfo = (LinkedHashMap<String, Object>)onHoldInfoObj;
                for (Entry<String, Object> personJsonInfoDetail : personJsonInfo.entrySet()) {
                    String detailKey = personJsonInfoDetail.getKey();
                    if (!detailKey.equals("caltableList") && !detailKey.equals("salaryfileList"))
                        continue;
                    List<LinkedHashMap> personJsonInfoDetailList = (List<LinkedHashMap>)personJsonInfoDetail.getValue();
                    // Each row is compared with each deleted id. The caltable branch reads
                    // caltableOnHoldId and the salary branch reads salaryfileOnHoldId, because the
                    // two lists store their id under different keys.
                    for (LinkedHashMap onHoldInfoMap : personJsonInfoDetailList) {
                        for (String deletedOnHoldId : onHoldToDeleteIdList) {
                            if ("caltableList".equals(detailKey)) {
                                String caltableOnHoldId = (String)onHoldInfoMap.get("caltableOnHoldId");
                                if (deletedOnHoldId.equals(caltableOnHoldId))
                                    onHoldInfoMap.remove("caltableOnHoldId");
                                continue;
                            }
                            String salaryfileOnHoldId = (String)onHoldInfoMap.get("salaryfileOnHoldId");
                            if (deletedOnHoldId.equals(salaryfileOnHoldId))
                                onHoldInfoMap.remove("salaryfileOnHoldId");
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置“核算任务”类别停发单ID
     * @param personJsonInfoDetailList 当前人员的“核算任务”类别页面缓存对象
     * @param savedCaltableOnHoldObjList 保存后的“核算任务”类别停发单集合
     */
    private void setCaltableOnHoldId(List<LinkedHashMap> personJsonInfoDetailList, List<DynamicObject> savedCaltableOnHoldObjList) {
        // Nothing to do when either side is null or empty.
        if (personJsonInfoDetailList == null || personJsonInfoDetailList.isEmpty() || savedCaltableOnHoldObjList == null || savedCaltableOnHoldObjList.isEmpty())
            return;
        for (LinkedHashMap onholdInfoMap : personJsonInfoDetailList) {
            String cacheModuleId = (String)onholdInfoMap.get("caltable");
            for (DynamicObject savedCaltableOnHoldObj : savedCaltableOnHoldObjList) {
                DynamicObject savedCaltableOnHold = savedCaltableOnHoldObj;
                String moduleIdVal = savedCaltableOnHold.getString("caltableid");
                Boolean onholdStatus = (Boolean)onholdInfoMap.get("caltableonholdstatus");
                // Only switched-on rows are matched, by equal caltable id. There is no break, so
                // if several saved bills share a caltable id, the last one in the list decides the
                // cached id and status.
                if (!onholdStatus || !cacheModuleId.equals(moduleIdVal))
                    continue;
                // Status is cached too, so later comparisons of caltableStatus with the
                // STATUS_RELEASE code see the stored value.
                onholdInfoMap.put("caltableOnHoldId", savedCaltableOnHold.getString("id"));
                onholdInfoMap.put("caltableStatus", savedCaltableOnHold.getString("status"));
            }
        }
    }

    /**
     * 设置“个人发薪档案”类别停发单ID
     * @param personJsonInfoDetailList 当前人员的“个人发薪档案”类别页面缓存JSON对象
     * @param salaryfileIdRefOnHoldMap 保存后的停发单集合
     */
    private void setSalaryOnHoldId(List<LinkedHashMap> personJsonInfoDetailList, Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap) {
        // Rows are matched first by salary-file id through the grouped map and then by exact start
        // and end dates, because one salary file can have several rows with different ranges.
        for (LinkedHashMap onholdInfoMap : personJsonInfoDetailList) {
            String salaryfileIdCache = (String)onholdInfoMap.get("salaryfile");
            List<DynamicObject> salaryfileOnHoldSavedList = salaryfileIdRefOnHoldMap.get(salaryfileIdCache);
            if (salaryfileOnHoldSavedList == null)
                continue;
            Boolean onholdStatus = (Boolean)onholdInfoMap.get("salaryonholdstatus");
            String cacheStartDateStr = (String)onholdInfoMap.get("salaryonholdrange_startdate");
            // Switched-off rows and rows without a start date keep whatever id they had.
            if(!onholdStatus || cacheStartDateStr == null){
                continue;
            }
            for (DynamicObject salaryfileSavedObj : salaryfileOnHoldSavedList) {
                Object salaryfileObj = salaryfileSavedObj.get("salaryfile");
                String salaryfileIdSaved = "";
                if (salaryfileObj instanceof DynamicObject) {
                    salaryfileIdSaved = ((DynamicObject)salaryfileObj).getString("id");
                }
                else {
                    // The saved salaryfile value can be a loaded object or a plain id; both are
                    // reduced to a string for the comparison.
                    salaryfileIdSaved = String.valueOf(salaryfileObj);
                }
                String cacheEndDateStr = (String)onholdInfoMap.get("salaryonholdrange_enddate");
                Date cacheStartDate =  null;
                Date cacheEndDate =  null;
                try {
                    cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
                    cacheEndDate = SWCDateTimeUtils.parseDate(cacheEndDateStr);
                }
                catch (ParseException e) {
                    LOGGER.error("error occurred during changing time：："+e.getMessage());
                }
                Date startDate = salaryfileSavedObj.getDate("startdate");
                Date enddate = salaryfileSavedObj.getDate("enddate");
                // A match needs the same salary file, and start and end dates equal to the stored
                // ones. The first saved bill that matches sets the id and status, and the loop
                // stops.
                if (!salaryfileIdCache.equals(salaryfileIdSaved) || !cacheStartDate.equals(startDate) || !cacheEndDate.equals(enddate)) {
                    continue;
                }
                onholdInfoMap.put("salaryfileOnHoldId", salaryfileSavedObj.getString("id"));
                onholdInfoMap.put("salaryfileStatus", salaryfileSavedObj.getString("status"));
                break;
            }

        }
    }

    /**
     * 封装保存后停发单的集合
     * @param onHoldArr 保存后的停发单
     * @return 停发单集合
     */
    public static Map<String, List<DynamicObject>> packageSalaryfileSavedOnHoldInfo(Object[] onHoldArr) {
        // Groups every saved bill by its salaryfile id, caltable bills included, so the list for
        // one file may hold bills of both categories; setSalaryOnHoldId tells them apart by date
        // range. A reference object gives its id; any other value is cast to String.
        int onHoldSize = onHoldArr.length;
        Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap = new HashMap<>(onHoldSize);
        for (Object obj : onHoldArr) {
            if (obj instanceof DynamicObject) {
                DynamicObject onHoldInfo = (DynamicObject)obj;
                Object salaryfileObj = onHoldInfo.get("salaryfile");
                String salaryfileId = "";
                if (salaryfileObj instanceof DynamicObject) {
                    salaryfileId = ((DynamicObject)salaryfileObj).getString("id");
                }
                else {
                    salaryfileId = (String)salaryfileObj;
                }
                // Lists are created on first use per salary file, so only files with at least one
                // bill get a key.
                List<DynamicObject> salaryfileOnHoldList = salaryfileIdRefOnHoldMap.get(salaryfileId);
                if (salaryfileOnHoldList == null) {
                    salaryfileOnHoldList = new ArrayList<>(onHoldSize);
                    salaryfileIdRefOnHoldMap.put(salaryfileId, salaryfileOnHoldList);
                }
                salaryfileOnHoldList.add(onHoldInfo);
            }
        }
        return salaryfileIdRefOnHoldMap;
    }


    /**
     * 从页面缓存JSON对象获取缓存的核算任务ID与发薪档案ID
     * @param onholdInfoAppcheJSONObject 页面缓存JSON
     * @return 核算任务ID列表与发薪档案ID列表的Map集合
     */
    private Map<String,List<String>> getCacheIdList(JSONObject onholdInfoAppcheJSONObject) {
        // Flattens each person's caltableIdList and salaryfileIdList into two lists across all
        // persons. Persons without a list add nothing, and repeated ids are kept.
        Map<String, List<String>> cacheIdListMap = new HashMap<>(16);

        List<String> caltableIdList = new ArrayList<>(10);
        List<String> salaryIdList = new ArrayList<>(10);
        for(Entry<String,Object> onholdInfo:onholdInfoAppcheJSONObject.entrySet()){
            Object onHoldInfoObj = onholdInfo.getValue();
            if(onHoldInfoObj instanceof LinkedHashMap){
                LinkedHashMap<String,Object> personJsonInfo = (LinkedHashMap<String,Object>)onHoldInfoObj;
                List<String> caltableIdCacheList = (List<String>)personJsonInfo.get("caltableIdList");
                List<String> salaryIdCacheList = (List<String>)personJsonInfo.get("salaryfileIdList");
                if(caltableIdCacheList != null){
                    caltableIdList.addAll(caltableIdCacheList);
                }
                if(salaryIdCacheList != null){
                    salaryIdList.addAll(salaryIdCacheList);
                }

            }
        }
        cacheIdListMap.put("caltableIdList",caltableIdList);
        cacheIdListMap.put("salaryfileIdList",salaryIdList);
        return cacheIdListMap;
    }

    /**
     * 获取需要停缓发的“核算任务”包含的发薪档案ID列表
     * @param onholdInfoAppcheJSONObject 页面缓存对象
     * @param selectedPersonIdList 选中的人员ID列表
     * @return 发薪档案ID列表
     */
    private List<String> getCalSalaryFileIdList(JSONObject onholdInfoAppcheJSONObject,List<String> selectedPersonIdList) {
        // Collects the salary file of each caltable row of each selected person, so
        // validateCaltable can load salary-category bills for those files in one call; rows
        // without a salaryfile add null.
        List<String> salaryFileIdList = new ArrayList<>(10);
        for(Entry<String,Object> onholdInfo:onholdInfoAppcheJSONObject.entrySet()){
            Object onHoldInfoObj = onholdInfo.getValue();
            String personId = onholdInfo.getKey();
            //如果当前人员未被选中，跳过；
            if(selectedPersonIdList.indexOf(personId) < 0){
                continue;
            }
            if(onHoldInfoObj instanceof LinkedHashMap){
                LinkedHashMap personJsonInfo = (LinkedHashMap)onHoldInfoObj;
                List<LinkedHashMap> caltableListAppcheArr = (List<LinkedHashMap>)personJsonInfo.get("caltableList");
                if(caltableListAppcheArr != null){
                    for(LinkedHashMap caltableOnholdInfoMap:caltableListAppcheArr){
                        String salaryFileId = (String)caltableOnholdInfoMap.get("salaryfile");
                        salaryFileIdList.add(salaryFileId);
                    }
                }
            }
        }
        return salaryFileIdList;
    }

    /**
     * 核算任务校验
     * @param onholdInfoAppcheJSONObject 页面缓存对象
     * @param caltableIdList 页面缓存的核算任务ID列表
     * @param selectedPersonIdList 选中的人员ID列表
     * @param onHoldToUpdateIdList 需要更新的停发单ID列表
     * @param isSave 是否是暂存
     * @return 验证结果
     */
    private Map<String,Object> validateCaltable(JSONObject onholdInfoAppcheJSONObject,
       List<String> caltableIdList,List<String> selectedPersonIdList,List<String> onHoldToUpdateIdList,boolean isSave) {
        // The three lookup maps are loaded once before the loop, so each row check is a map
        // lookup: paid caltable records keyed by caltable id, caltable-category bills keyed by
        // caltable id, and salary-category bills grouped by salary file.
        LOGGER.info("starting validate caltask");
        long startTime = System.currentTimeMillis();
        //查询已核算 与 停发类别为‘核算任务’的停发单Map
        Map<String,DynamicObject> payedCaltableMap = OnHoldBillHelper.queryPayedCaltableMap(caltableIdList);
        //查询 停发类别为‘核算任务’的停发单Map
        Map<String,DynamicObject> onHoldCaltableMap = OnHoldBillHelper.queryOnholdedCaltableMap(caltableIdList);
        List<String> salaryFileIdList = getCalSalaryFileIdList(onholdInfoAppcheJSONObject, selectedPersonIdList);
        //查询停发类别为‘个人发薪档案’的停发单Map
        Map<String,List<DynamicObject>> onHoldSalaryMap = OnHoldBillHelper.queryCalOnHoldedSalaryMap(salaryFileIdList);
        Map<String,Object> validateResultMap = new HashMap<>(16);
        Integer failCount = 0;
        Integer totalCount = 0;
        Set<String> errorMsgSet = new HashSet<>(16);
        // One PayStateService is shared by all rows to turn the paystate code into text for
        // messages.
        PayStateService payStateService = new PayStateService();
        //遍历处理校验
        for(Entry<String,Object> onholdInfo:onholdInfoAppcheJSONObject.entrySet()){
            Object onHoldInfoObj = onholdInfo.getValue();
            String personId = onholdInfo.getKey();
            //如果当前人员未被选中，跳过；
            if(selectedPersonIdList.indexOf(personId) < 0){
                continue;
            }
            if(onHoldInfoObj instanceof LinkedHashMap){
                LinkedHashMap personJsonInfo = (LinkedHashMap)onHoldInfoObj;
                List<LinkedHashMap> caltableListAppcheArr = (List<LinkedHashMap>)personJsonInfo.get("caltableList");
                if(caltableListAppcheArr != null){
                    for(LinkedHashMap caltableOnholdInfoMap:caltableListAppcheArr){
                        Boolean onholdStatus = (Boolean)caltableOnholdInfoMap.get("caltableonholdstatus");
                        Integer caltableStatus = Integer.valueOf((String)caltableOnholdInfoMap.get("caltableStatus"));
                        Boolean caltableIsPass = (Boolean)caltableOnholdInfoMap.get("caltableIsPass");
                        // Rows switched off, or with a status code above the STATUS_RELEASE code,
                        // are neither counted nor checked.
                        if(!onholdStatus || caltableStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()){
                            continue;
                        }
                        // The row is counted before the isPass test, so rows already flagged by
                        // validateCalDateIsRepeate add to totalCount but not to failCount here.
                        totalCount++;
                        // Otherwise the three checks below run one after another, even after a
                        // failure, since caltableIsPass was read once above. Each failing check
                        // adds 1, so one row can raise failCount by up to 3.
                        if(caltableIsPass){
                            continue;
                        }
                        //校验已核算的单据，不能进行 提交 或 保存 停发操作
                        boolean isPayed = validateCaltablePayStatus(caltableOnholdInfoMap,errorMsgSet,
                            payedCaltableMap,isSave,payStateService);
                        if(isPayed){
                           failCount++;
                        }

                        //验证“核算任务”停发单是否冲突
                        boolean isOnHold = validateCaltableOnHoldStatus(onholdInfoAppcheJSONObject,caltableOnholdInfoMap,
                            errorMsgSet,onHoldCaltableMap, onHoldToUpdateIdList,isSave);
                        // On submit this check may adopt the stored bill, adding its id to
                        // onHoldToUpdateIdList without counting a failure.
                        if(isOnHold){
                            failCount++;
                        }

                        //验证“核算任务”停发的发薪档案是否冲突
                        String salaryFileId = (String)caltableOnholdInfoMap.get("salaryfile");
                        // Salary-category bills of this row's salary file; a missing key gives
                        // null, which the check treats as no conflict.
                        List<DynamicObject> onHoldSalaryObjList = onHoldSalaryMap.get(salaryFileId);
                        boolean isSalaryFileOnHold = validateCalSalaryOnHoldStatus(caltableOnholdInfoMap,errorMsgSet,onHoldSalaryObjList,isSave );
                        if(isSalaryFileOnHold){
                            failCount++;
                        }
                    }
                }
            }
        }
        validateResultMap.put("errorMsgSet",errorMsgSet);
        validateResultMap.put("failCount",failCount);
        validateResultMap.put("totalCount",totalCount);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] caltask validating end total time:%s(ms)",endTime-startTime));
        return validateResultMap;
    }

    /**
     * 校验“核算任务”停发单是否冲突
     * @param onholdInfoAppcheJSONObject 页面缓存对象
     * @param caltableOnholdInfoMap 当前人员的“核算任务”停发单类别的页面缓存对象
     * @param errorMsgSet 存放错误提示信息的Set集合
     * @param onHoldCaltableMap 存放“核算任务”类别的停发单Map， key：核算任务ID  ；value:停发单对象
     * @param onHoldToUpdateIdList 需要更新的停发单ID列表
     * @param isSave 是否是保存
     * @return 是否冲突
     */
    private boolean validateCaltableOnHoldStatus( JSONObject onholdInfoAppcheJSONObject,LinkedHashMap caltableOnholdInfoMap,
        Set<String> errorMsgSet, Map<String,DynamicObject> onHoldCaltableMap, List<String> onHoldToUpdateIdList,boolean isSave) {
        // Looks up the stored caltable-category bill for this row's caltable; without one there is
        // no conflict and the method returns false.
        String caltableId = (String)caltableOnholdInfoMap.get("caltable");
        DynamicObject onHoldCaltableObj = onHoldCaltableMap.get(caltableId);
        JSONArray toDeleOnHoldIdAppcheArr = (JSONArray)onholdInfoAppcheJSONObject.getJSONArray("delOnholdIdList");
        if(onHoldCaltableObj != null){
            int onHoldStatus = onHoldCaltableObj.getInt("status");
            String pageOnHoldId = (String) caltableOnholdInfoMap.get("caltableOnHoldId");
            String onHoldId = onHoldCaltableObj.getString("id");
            // No conflict when the stored bill is the one this row already references and its
            // status is the STATUS_SAVE or STATUS_RELEASE code; the row will update that bill.
            if( SWCStringUtils.equals(pageOnHoldId, onHoldId)
                && (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus
                || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus)){
                return false;
            }else if(toDeleOnHoldIdAppcheArr!=null && toDeleOnHoldIdAppcheArr.indexOf(onHoldId) >=0){
                return false;
            }
            Date startDate = onHoldCaltableObj.getDate("startdate");
            Date endDate = onHoldCaltableObj.getDate("enddate");
            // The row is flagged before the branch, even when it is adopted below.
            // saveCaltableOnHoldInfo then creates no new bill for it and resets the flag, so
            // getOnHoldToUpdateCollection, which runs later, can update the adopted bill.
            caltableOnholdInfoMap.put("caltableIsPass",true);
            String personName = (String)caltableOnholdInfoMap.get("caltablePersonName");
            String personNo = (String)caltableOnholdInfoMap.get("caltablePersonNo");
            String caltaskNumber = (String)caltableOnholdInfoMap.get("caltableCaltaskNumber");

            String errorContent = "";
            // On submit, a saved or released bill for the same caltable is taken over: its id goes
            // into the row and into onHoldToUpdateIdList, and no failure is reported. On save, or
            // for any other status, a message from getCalSalaryFileErrorMsg is filled with person,
            // task number, stored range and status text.
            if((OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus
                || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) && !isSave){
                caltableOnholdInfoMap.put("caltableOnHoldId",onHoldId);
                onHoldToUpdateIdList.add(onHoldId);
                return false;
            }else{
                errorContent = OnHoldDetailHelper.getCalSalaryFileErrorMsg(isSave,false,onHoldStatus);
                String errorMsg = String.format(errorContent,personName,personNo,caltaskNumber,
                    SWCDateTimeUtils.format(startDate, "yyyy/MM/dd"),SWCDateTimeUtils.format(endDate, "yyyy/MM/dd"),
                    OnHoldStatusEnum.getDesc(onHoldStatus));
                errorMsgSet.add(errorMsg);
                return true;
            }
        }
        return false;
    }

    /**
     * 校验“核算任务”已核算的单据，不能进行 提交 或 保存 停发单操作
     * @param caltableOnholdInfoMap 当前人员的“核算任务”停发单类别的页面缓存对象
     * @param errorMsgSet 存放错误提示信息的Set集合
     * @param payedCaltableMap 存放“已核算”的“核算任务”的停发单的Map， key：核算任务ID  ；value:停发单对象
     * @param isSave 是否是保存
     * @return 是否冲突
     */
    private boolean validateCaltablePayStatus(LinkedHashMap caltableOnholdInfoMap, Set<String> errorMsgSet, Map<String, DynamicObject> payedCaltableMap, boolean isSave
	, PayStateService payStateService) {
        // 查询已核算的核算任务
        String caltableId = (String)caltableOnholdInfoMap.get("caltable");
        // Any entry in payedCaltableMap for this caltable blocks the row. The message names the
        // pay state through PayStateService and differs only in its final verb for save and
        // submit.
        DynamicObject payedCaltableObj = payedCaltableMap.get(caltableId);

        if(payedCaltableObj != null){
            String personName = (String)caltableOnholdInfoMap.get("caltablePersonName");
            String personNo = (String)caltableOnholdInfoMap.get("caltablePersonNo");
            String salaryfileNumber = (String)caltableOnholdInfoMap.get("caltableSalaryfileNumber");
            String caltaskNumber = (String)caltableOnholdInfoMap.get("caltableCaltaskNumber");
            String payStatus = payedCaltableObj.getString("paystate");
            // Flagging the row keeps the save builders from creating a bill for it in this call.
            caltableOnholdInfoMap.put("caltableIsPass",true);
            String errorMsg = "";
            if(isSave){
                errorMsg = String.format(ResManager.loadKDString("%s(%s)：档案编号%s，核算任务编号：%s%s，无法保存。", "OnHoldBillService_0", SWC_HSAS_BUSINESS,new Object[0]),
                    personName, personNo, salaryfileNumber,caltaskNumber, payStateService.getDescByCode(payStatus));
            }else {
                errorMsg = String.format(ResManager.loadKDString("%s(%s)：档案编号%s，核算任务编号：%s%s，无法提交。", "OnHoldBillService_1", SWC_HSAS_BUSINESS,new Object[0]),
                    personName, personNo, salaryfileNumber,caltaskNumber, payStateService.getDescByCode(payStatus));
            }
            errorMsgSet.add(errorMsg);
            return true;
        }
        return false;
    }

    /**
     * 校验“核算任务”中的 发薪档案 是否存在跨月或多次生效提交停发
     * @param caltableOnholdInfoMap 当前人员的“核算任务”停发单类别的页面缓存对象
     * @param errorMsgSet 存放错误提示信息的Set集合
     * @param onHoldSalaryObjList 该发薪档案的“个人发薪档案”类别停发单列表
     * @param isSave 是否是保存
     * @return 是否冲突
     */
    private boolean validateCalSalaryOnHoldStatus(LinkedHashMap caltableOnholdInfoMap, Set<String> errorMsgSet, List<DynamicObject> onHoldSalaryObjList,boolean isSave) {
        // Checks a caltable row's range against the salary-category bills on the same salary file;
        // no bills, or no start date, means no conflict.
        boolean isOnHold = false;
        if(onHoldSalaryObjList == null || onHoldSalaryObjList.isEmpty()){
            return isOnHold;
        }

        Date cacheStartDate =  null;
        Date cacheEndDate =  null;
        String cacheStartDateStr = (String)caltableOnholdInfoMap.get("caltableStartdate");
        if(SWCStringUtils.isEmpty(cacheStartDateStr)){
            return isOnHold;
        }
        String cacheEndDateStr = (String)caltableOnholdInfoMap.get("caltableEnddate");
        // A parse failure is only logged and leaves the dates null.
        try {
            cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
            cacheEndDate = SWCDateTimeUtils.parseDate(cacheEndDateStr);
        }
        catch (ParseException e) {
            LOGGER.error("error occurred during changing time："+e.getMessage());
        }
        String personName = (String)caltableOnholdInfoMap.get("caltablePersonName");
        String personNo = (String)caltableOnholdInfoMap.get("caltablePersonNo");
        String caltaskNumber = (String)caltableOnholdInfoMap.get("caltableCaltaskNumber");
        String pageOnHoldId = (String) caltableOnholdInfoMap.get("caltableOnHoldId");
        String errorContent = "";
        String errorMsg ="";
        for(DynamicObject onHoldSalaryObj:onHoldSalaryObjList){
            int onHoldStatus = onHoldSalaryObj.getInt("status");
            Date startDate = onHoldSalaryObj.getDate("startdate");
            Date endDate = onHoldSalaryObj.getDate("enddate");
            String onHoldId =onHoldSalaryObj.getString("id");
            // The bill this row itself references is not compared with itself.
            if(SWCStringUtils.equals(pageOnHoldId, onHoldId)){
                continue;
            }

            //未发生冲突 不拦截
            if( cacheEndDate.before(OnHoldDetailHelper.getDayDate(startDate)) ||
                cacheStartDate.after(OnHoldDetailHelper.getDayDate(endDate))){
                continue;
            }
            // Reaching here means the ranges overlap, since a bill passes only when the row ends
            // before it starts or starts after it ends. Example: row days 1 to 31 against a bill
            // on days 20 to 60 conflicts. The loop goes on, so each conflicting bill adds its own
            // message, while the method returns a single true.
            isOnHold =true;
            caltableOnholdInfoMap.put("caltableIsPass",true);

            errorContent = OnHoldDetailHelper.getCalSalaryFileErrorMsg(isSave,false,onHoldStatus);
            errorMsg = String.format(errorContent,personName,personNo,caltaskNumber,
                SWCDateTimeUtils.format(startDate, "yyyy/MM/dd"),SWCDateTimeUtils.format(endDate, "yyyy/MM/dd"),
                OnHoldStatusEnum.getDesc(onHoldStatus));
            errorMsgSet.add(errorMsg);
        }
        return isOnHold;
    }

    /**
     * 校验停发单时判断发薪档案停发信息
     * @param onholdInfoAppcheJSONObject 页面缓存JSON对象
     * @param salaryIdList 当前选中的人员 缓存已选中的“发薪档案ID列表
     * @param selectedPersonIdList 选中的人员ID列表
     * @param onHoldToUpdateIdList  需要更新的停发单 ID 列表
     * @param isSave 是否是保存
     * @return 错误信息集合与校验未通过的总数
     */
    private Map<String,Object> validateSalary(JSONObject onholdInfoAppcheJSONObject,List<String> salaryIdList, List<String> selectedPersonIdList, List<String> onHoldToUpdateIdList,boolean isSave) {
        // For each selected person, runs five checks on each counted salary row in a fixed order.
        // Both lookup maps are loaded once up front, the salary-category bills with the isSave
        // flag passed to the query.
        LOGGER.info("starting validating salary file");
        long startTime = System.currentTimeMillis();
        Map<String,Object> validateResultMap = new HashMap<>(16);

        Integer failCount = 0;
        Integer totalCount = 0;
        //存放异常信息的集合
        Set<String> errorMsgSet = new HashSet<>(16);

        //查询‘个人发薪档案’类别的停发单Map
        Map<String,List<DynamicObject>> onHoldSalaryMap = OnHoldBillHelper.queryOnHoldedSalaryMap(salaryIdList,isSave);

        //查询发薪档案包含的‘核算任务’类别的停发单Map
        Map<String,List<DynamicObject>> salaryIdRefCaltableObjListMap = OnHoldBillHelper.queryCaltableListBySalaryIds(salaryIdList);

        for (Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {
            Object onHoldInfoObj = onholdInfo.getValue();
            String personId = onholdInfo.getKey();
            // 如果当前人员未被选中，跳过；
            if (selectedPersonIdList.indexOf(personId) < 0) {
                continue;
            }
            if (!(onHoldInfoObj instanceof LinkedHashMap)) {
                continue;
            }
            LinkedHashMap personJsonInfo = (LinkedHashMap)onHoldInfoObj;
            List<LinkedHashMap> salaryListAppcheArr = (List<LinkedHashMap>)personJsonInfo.get("salaryfileList");
            // The overlap check runs over the whole list first and adds the number of distinct
            // rows found in overlapping pairs; rows it flags are then counted in totalCount but
            // skipped by the later checks.
            if (salaryListAppcheArr != null && !salaryListAppcheArr.isEmpty()) {
                //1、校验同一个人员发薪档案存在日期的交叉重叠
                Integer overlapLineCount = validateSalaryDate(salaryListAppcheArr, errorMsgSet,isSave);
                failCount+=overlapLineCount;

                // 1-based row position used in the empty-range message.
                int index = 0;
                for (LinkedHashMap salaryOnoldInfoMap : salaryListAppcheArr) {
                    index++;

                    Boolean onholdStatus = (Boolean)salaryOnoldInfoMap.get("salaryonholdstatus");
                    Integer salaryfileStatus = Integer.valueOf((String)salaryOnoldInfoMap.get("salaryfileStatus"));
                    Boolean salaryIsPass = (Boolean)salaryOnoldInfoMap.get("salaryIsPass");
                    // Switched-off rows, and rows with a status code above the STATUS_RELEASE
                    // code, are not counted.
                    if (!onholdStatus || salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                        continue;
                    }
                    totalCount++;

                    if (salaryIsPass) {
                        continue;
                    }

                    //2、校验停发开始日期是否为空
                    boolean isNull = validateSalaryDateIsNull(salaryOnoldInfoMap, errorMsgSet, index,isSave);
                    // An empty start date stops the row here, since the later checks need a range.
                    if (isNull) {
                        failCount++;
                        continue;
                    }
                    //3、校验停发日期是否超出个人发薪档案的有效期
                    boolean isOver = validateSalaryDateIsOver(salaryOnoldInfoMap, errorMsgSet);
                    // There is no continue after this check or the next, so one row can add
                    // several failures. Once either of them flags the row,
                    // validateSalaryOnHoldStatus reads salaryIsPass as true and skips its
                    // comparison.
                    if (isOver) {
                        failCount++;
                    }
                    //4、校验停发开始日期 ~ 停发日期是否包含完整的 已核算或计划时间内的“核算任务”的起止日期
                    String salaryfileId = (String)salaryOnoldInfoMap.get("salaryfile");
                    // Caltable records of this salary file; a missing key means nothing to check.
                    List<DynamicObject> caltableList = salaryIdRefCaltableObjListMap.get(salaryfileId);
                    boolean isContain = validateSalaryIsContainsCaltable(salaryOnoldInfoMap, errorMsgSet, caltableList);
                    if (isContain) {
                        failCount++;
                    }
                    //5、校验个人发薪档案的停发
                    List<DynamicObject> onHoldSalaryObjList = onHoldSalaryMap.get(salaryfileId);
                    // On submit this check may adopt an existing bill with the same range instead
                    // of failing.
                    boolean isOnHold = validateSalaryOnHoldStatus(salaryOnoldInfoMap,errorMsgSet,onHoldSalaryObjList, onHoldToUpdateIdList,isSave );
                    if (isOnHold) {
                        failCount++;
                    }
                }
            }
        }
        validateResultMap.put("errorMsgSet",errorMsgSet);
        validateResultMap.put("failCount",failCount);
        validateResultMap.put("totalCount",totalCount);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] validating salary file end total time:%s(ms)",endTime-startTime));
        return validateResultMap;
    }

    /**
     * 校验停发单时判断停发开始日期是否为空
     * @param salaryOnoldInfoMap 当前人员缓存的“个人发薪档案”页面缓存对象
     * @param errorMsgSet 存放错误提示信息的Set集合
     * @param index 当前发薪档案在列表中的行号
     * @param isSave 是否是保存
     * @return 是否冲突
     */
    private boolean validateSalaryDateIsNull(LinkedHashMap salaryOnoldInfoMap, Set<String> errorMsgSet, int index,boolean isSave) {
        // Fails when the start date is empty; the message includes the row's 1-based position, and
        // its verb depends on isSave.
        boolean isNull =false;
        String cacheStartDateStr = (String)salaryOnoldInfoMap.get("salaryonholdrange_startdate");
        if(SWCStringUtils.isEmpty(cacheStartDateStr)){
            isNull =true;
            String personName = (String)salaryOnoldInfoMap.get("salaryPersonName");
            String personNo = (String)salaryOnoldInfoMap.get("salaryPersonNo");
            String salaryfileNumber = (String)salaryOnoldInfoMap.get("salaryNumber");
            StringBuilder errorBuilder =  new StringBuilder();
            salaryOnoldInfoMap.put("salaryIsPass",true);
            if(isSave){
                errorBuilder.append(String.format(ResManager.loadKDString("%s(%s)：档案编号(%s)个人发薪档案第%s行停缓发区间为空，无法保存","OnHoldBillService_4",SWC_HSAS_BUSINESS,new Object[0]),personName,personNo,salaryfileNumber,index));
            }else{
                errorBuilder.append(String.format(ResManager.loadKDString("%s(%s)：档案编号(%s)个人发薪档案第%s行停缓发区间为空，无法提交","OnHoldBillService_5",SWC_HSAS_BUSINESS,new Object[0]),personName,personNo,salaryfileNumber,index));
            }
            errorMsgSet.add(errorBuilder.toString());
        }
        return isNull;
    }

    /**
     * 校验停发单时判断停发日期是否超出个人发薪档案的有效期
     * @param salaryOnoldInfoMap 当前人员缓存的“个人发薪档案”页面缓存对象
     * @param errorMsgSet 存放错误提示信息的Set集合
     * @return 是否冲突
     */
    private boolean validateSalaryDateIsOver(LinkedHashMap salaryOnoldInfoMap, Set<String> errorMsgSet) {
        // The range is rejected only when it lies entirely outside the salaryBred to salaryBrled
        // span, so partial overlap passes. Example: with a span of days 10 to 100, a range of days
        // 1 to 20 passes, while days 101 to 120 fails because its start is after day 100.
        boolean isOver =false;
        String cacheStartDateStr = (String)salaryOnoldInfoMap.get("salaryonholdrange_startdate");
        if(SWCStringUtils.isEmpty(cacheStartDateStr)){
            return isOver;
        }
        Date cacheStartDate =  null;
        Date cacheEndDate =  null;
        Date cacheSalaryBred =  null;
        Date cacheSalaryBrled =  null;

        String cacheEndDateStr = (String)salaryOnoldInfoMap.get("salaryonholdrange_enddate");
        String cacheSalaryBredStr = (String)salaryOnoldInfoMap.get("salaryBred");
        String cacheSalaryBrledStr = (String)salaryOnoldInfoMap.get("salaryBrled");
        // Any parse failure leaves a null, and the null check below then skips the test.
        try {
            cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
            cacheEndDate = SWCDateTimeUtils.parseDate(cacheEndDateStr);
            cacheSalaryBred = SWCDateTimeUtils.parseDate(cacheSalaryBredStr);
            cacheSalaryBrled = SWCDateTimeUtils.parseDate(cacheSalaryBrledStr);
        }
        catch (ParseException e) {
            LOGGER.error("error occurred during changing time："+e.getMessage());
        }
        //如果停发开始日期晚于“个人发薪档案”的“终止日期” 或者 停发日期早于“个人发薪档案”的“生效日期” 停发提示不通过
        if(cacheStartDate != null && cacheSalaryBrled != null && cacheEndDate != null && cacheSalaryBred != null){
            if(cacheStartDate.after(cacheSalaryBrled) || cacheEndDate.before(cacheSalaryBred) ){
                isOver =true;
                String personName = (String)salaryOnoldInfoMap.get("salaryPersonName");
                String personNo = (String)salaryOnoldInfoMap.get("salaryPersonNo");
                String salaryfileNumber = (String)salaryOnoldInfoMap.get("salaryNumber");
                salaryOnoldInfoMap.put("salaryIsPass",true);
                errorMsgSet.add(String.format(ResManager.loadKDString("%s(%s)：档案编号%s有效期为%s~%s，请选择有效区间进行停缓发。","OnHoldBillService_9",SWC_HSAS_BUSINESS,new Object[0]),personName,personNo,salaryfileNumber,SWCDateTimeUtils.format(cacheSalaryBred, "yyyy/MM/dd"),SWCDateTimeUtils.format(cacheSalaryBrled, "yyyy/MM/dd")));
            }
        }
        return isOver;
    }

    /**
     * 校验停发开始日期 ~ 停发日期是否包含完整的 已核算或计划时间内的“核算任务”的起止日期
     * @param salaryOnoldInfoMap 当前人员缓存的“个人发薪档案”页面缓存对象
     * @param errorMsgSet 存放错误提示信息的Set集合
     * @param caltableList “核算任务”列表
     * @return 是否冲突
     */
    private boolean validateSalaryIsContainsCaltable(LinkedHashMap salaryOnoldInfoMap, Set<String> errorMsgSet, List<DynamicObject> caltableList) {
        // Checks against the caltable records of this salary file, loaded by
        // queryCaltableListBySalaryIds; no records, or no start date, means no conflict.
        boolean isContain =false;
        if(caltableList == null || caltableList.isEmpty()){
            return isContain;
        }
        String cacheStartDateStr = (String)salaryOnoldInfoMap.get("salaryonholdrange_startdate");
        if(SWCStringUtils.isEmpty(cacheStartDateStr)){
            return isContain;
        }
        Date cacheStartDate =  null;
        Date cacheEndDate =  null;
        String cacheEndDateStr = (String)salaryOnoldInfoMap.get("salaryonholdrange_enddate");
        try {
            cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
            cacheEndDate = SWCDateTimeUtils.parseDate(cacheEndDateStr);
        }
        catch (ParseException e) {
            LOGGER.error("error occurred during changing time："+e.getMessage());
        }
        for(DynamicObject caltable:caltableList){
            // Task dates come from the caltask reference and pass through
            // OnHoldDetailHelper.getDayDate before comparing.
            Date caltaskStartDate = OnHoldDetailHelper.getDayDate(caltable.getDate("caltask.STARTDATE"));
            Date caltaskEndDate = OnHoldDetailHelper.getDayDate(caltable.getDate("caltask.ENDDATE"));
            //停发区间与“核算任务”起止日期有交叉但未完整包含时提示
            if(!(cacheStartDate.after(caltaskEndDate) || cacheEndDate.before(caltaskStartDate))){
                // Only tasks that overlap the hold range matter, and such a task must be covered
                // completely. Example: task days 1 to 31 with a hold range of days 10 to 40 fails
                // because the task starts before day 10; a hold range of days 1 to 40 passes.
                if(OnHoldDetailHelper.getDayDate(caltaskStartDate).before(cacheStartDate) || cacheEndDate.before(OnHoldDetailHelper.getDayDate(caltaskEndDate))) {
                    isContain =true;
                    salaryOnoldInfoMap.put("salaryIsPass",true);
                    String personName = (String)salaryOnoldInfoMap.get("salaryPersonName");
                    String personNo = (String)salaryOnoldInfoMap.get("salaryPersonNo");
                    String salaryfileNumber = (String)salaryOnoldInfoMap.get("salaryNumber");
                    String errorMsg = String.format(ResManager.loadKDString("%s(%s)：档案编号%s需选择完整的薪资起止日期(%s~%s)为个人发薪档案的停缓发区间。","OnHoldBillService_9",SWC_HSAS_BUSINESS,new Object[0]),personName,personNo,salaryfileNumber,SWCDateTimeUtils.format(caltaskStartDate, "yyyy/MM/dd"),SWCDateTimeUtils.format(caltaskEndDate, "yyyy/MM/dd"));
                    errorMsgSet.add(errorMsg);
                    // Returns at the first offending task, so a row gets at most one such message.
                    return isContain;
                }
            }
        }
        return isContain;
    }

    /**
     * 校验个人发薪档案的停发 是否存在跨月或生效停发
     * @param salaryOnoldInfoMap 当前人员的 “个人发薪档案” 停发单类型的页面缓存对象
     * @param errorMsgSet 存放错误提示信息的Set集合
     * @param onHoldSalaryObjList 该发薪档案的“个人发薪档案”类别停发单列表
     * @param onHoldToUpdateIdList 需要更新的停发单ID列表
     * @param isSave 是否是保存
     * @return 是否冲突
     */
    private boolean validateSalaryOnHoldStatus(LinkedHashMap salaryOnoldInfoMap, Set<String> errorMsgSet, List<DynamicObject> onHoldSalaryObjList,List<String> onHoldToUpdateIdList,boolean isSave) {
        // Compares a salary row's range with the stored salary-category bills of the same file;
        // there is nothing to compare when there are no bills or no start date.
        boolean isOnHold = false;
        if(onHoldSalaryObjList == null || onHoldSalaryObjList.isEmpty()){
            return isOnHold;
        }

        Date cacheStartDate =  null;
        Date cacheEndDate =  null;
        String cacheStartDateStr = (String)salaryOnoldInfoMap.get("salaryonholdrange_startdate");
        if(SWCStringUtils.isEmpty(cacheStartDateStr)){
            return isOnHold;
        }
        String cacheEndDateStr = (String)salaryOnoldInfoMap.get("salaryonholdrange_enddate");
        try {
            cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
            cacheEndDate = SWCDateTimeUtils.parseDate(cacheEndDateStr);
        }
        catch (ParseException e) {
            LOGGER.error("error occurred during changing time："+e.getMessage());
        }
        String personName = (String)salaryOnoldInfoMap.get("salaryPersonName");
        String personNo = (String)salaryOnoldInfoMap.get("salaryPersonNo");
        String salaryfileNumber = (String)salaryOnoldInfoMap.get("salaryNumber");
        String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");
        // Read once before the loop: if an earlier check already flagged the row, every bill is
        // skipped and the method returns false.
        Boolean salaryIsPass = (Boolean)salaryOnoldInfoMap.get("salaryIsPass");
        String errorContent = "";
        String errorMsg ="";
        // Each stored bill is checked in turn, so one row can both adopt one bill and conflict
        // with another.
        for(DynamicObject onHoldSalaryObj:onHoldSalaryObjList){
            int onHoldStatus = onHoldSalaryObj.getInt("status");
            Date startDate = onHoldSalaryObj.getDate("startdate");
            Date endDate = onHoldSalaryObj.getDate("enddate");
            String onHoldId =onHoldSalaryObj.getString("id");
            String calTableId = onHoldSalaryObj.getString("caltableid");
            if(SWCStringUtils.equals(pageOnHoldId, onHoldId) || salaryIsPass){
                continue;
            }

            //未发生冲突 不拦截
            if( cacheEndDate.before(OnHoldDetailHelper.getDayDate(startDate)) ||
                cacheStartDate.after(OnHoldDetailHelper.getDayDate(endDate))){
                continue;
            }
            // Any overlap flags the row, including the adoption case below. saveSalaryOnHoldInfo
            // then creates no new bill for it and resets the flag, so getOnHoldToUpdateCollection
            // can pick up the adopted id later.
            salaryOnoldInfoMap.put("salaryIsPass",true);

            //已保存或已生效且区间完全一致的个人发薪档案停发单，提交时记录为需要更新的停发单
            if((OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus
                || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus)
                && cacheEndDate.equals(OnHoldDetailHelper.getDayDate(endDate))
                && cacheStartDate.equals(OnHoldDetailHelper.getDayDate(startDate))
                && !isSave && SWCStringUtils.equals("0", calTableId)){
                // Adoption needs a submit, a saved or released status, exactly the same start and
                // end after getDayDate, and a caltableid of "0". The id then goes into the row and
                // into onHoldToUpdateIdList without a failure.
                salaryOnoldInfoMap.put("salaryfileOnHoldId",onHoldId);
                onHoldToUpdateIdList.add(onHoldId);
                continue;
            }
            // Every other overlapping bill is a conflict with its own message, built from
            // getSalaryFileErrorMsg.
            isOnHold =true;
            errorContent = OnHoldDetailHelper.getSalaryFileErrorMsg(isSave,false,onHoldStatus);
            errorMsg = String.format(errorContent,personName,personNo,salaryfileNumber,
                SWCDateTimeUtils.format(startDate, "yyyy/MM/dd"),SWCDateTimeUtils.format(endDate, "yyyy/MM/dd"),
                OnHoldStatusEnum.getDesc(onHoldStatus));
            errorMsgSet.add(errorMsg);
        }
        return isOnHold;
    }

    /**
     * 校验同一个人员发薪档案存在日期的交叉重叠
     * @param salaryListAppcheArr 当前人员的发薪档案的列表的页面缓存数据
     * @param errorMsgSet 存放错误提示信息的Set集合
     * @param isSave 是否是保存
     * @return 校验不通过的数量
     */
    private Integer validateSalaryDate(List<LinkedHashMap> salaryListAppcheArr,Set<String> errorMsgSet,boolean isSave) {
      //防止多次触发同样的提醒消息问题，使用salaryIndexSet过滤相同的提醒
        Set<String> salaryIndexSet = new HashSet<>(salaryListAppcheArr.size());
        //比较各发薪档案时间是否存在交叉重叠
        for(int i =0;i<salaryListAppcheArr.size();i++){
            // Compares each qualifying row with every later row of the same salaryNumber, so each
            // pair is checked once. The count returned is the number of distinct salaryIndex
            // values in overlapping pairs: rows 1, 2 and 3 all overlapping give 3 messages and a
            // count of 3, while rows 1 and 2 alone give 1 message and a count of 2.
            LinkedHashMap salaryOnholdInfoMap = salaryListAppcheArr.get(i);
            String personName = (String)salaryOnholdInfoMap.get("salaryPersonName");
            String salaryIndex = String.valueOf(salaryOnholdInfoMap.get("salaryIndex"));
            String salaryfileNumber = (String)salaryOnholdInfoMap.get("salaryNumber");
            String personNo = (String)salaryOnholdInfoMap.get("salaryPersonNo");
            String startDateStr = (String)salaryOnholdInfoMap.get("salaryonholdrange_startdate");
            Boolean statusA = (Boolean)salaryOnholdInfoMap.get("salaryonholdstatus");
            Integer salaryfileStatusA = Integer.valueOf((String)salaryOnholdInfoMap.get("salaryfileStatus"));
            // Row A needs its switch on, a start date, and a status code not above the
            // STATUS_RELEASE code.
            if(!statusA || SWCStringUtils.isEmpty(startDateStr) || salaryfileStatusA > OnHoldStatusEnum.STATUS_RELEASE.getCode()){
                continue;
            }
            Date _startDateA =  null;
            Date _endDateA =  null;
            String endDateStr = (String)salaryOnholdInfoMap.get("salaryonholdrange_enddate");
            try {
                _startDateA = SWCDateTimeUtils.parseDate(startDateStr);
                _endDateA = SWCDateTimeUtils.parseDate(endDateStr);
            }
            catch (ParseException e) {
                LOGGER.error("error occurred during changing time："+e.getMessage());
            }
            for(int j=i+1;j <salaryListAppcheArr.size();j++){
                LinkedHashMap salaryOnholdInfo = salaryListAppcheArr.get(j);
                String _startDateStrB = (String)salaryOnholdInfo.get("salaryonholdrange_startdate");
                Boolean statusB = (Boolean)salaryOnholdInfo.get("salaryonholdstatus");
                String salaryfileNumberB = (String)salaryOnholdInfo.get("salaryNumber");

                // Row B needs its switch on, a start date and the same salaryNumber as A; its
                // status code is not tested.
                if(!statusB || SWCStringUtils.isEmpty(_startDateStrB) || !salaryfileNumber.equals(salaryfileNumberB)){
                    continue;
                }
                //如果两个时间重叠，提示且不做任何处理
                Date _startDateB =  null;
                Date _endDateB =  null;
                String _endDateStrB = (String)salaryOnholdInfo.get("salaryonholdrange_enddate");
                try {
                    _startDateB = SWCDateTimeUtils.parseDate(_startDateStrB);
                    _endDateB = SWCDateTimeUtils.parseDate(_endDateStrB);
                } catch (ParseException e) {
                    LOGGER.error("error occurred during changing time："+e.getMessage());
                }
                if(_startDateA != null && _endDateB != null && _endDateA != null && _startDateB != null ) {
                    //不重叠情况：B的结束日期 < A的开始日期  或  B的开始日期 > A的结束日期
                    if (!(_endDateB.before(_startDateA) || _startDateB.after(_endDateA))){
                        StringBuilder errorBuilder =  new StringBuilder();
                        String index = String.valueOf(salaryOnholdInfo.get("salaryIndex"));
                        if(isSave){
                            errorBuilder.append(String.format(ResManager.loadKDString("%s(%s)：个人发薪档案第%s和第%s行停缓发区间重叠，无法保存。","OnHoldBillService_8",SWC_HSAS_BUSINESS,new Object[0]),personName,personNo,salaryIndex,index));
                        }else{
                            errorBuilder.append(String.format(ResManager.loadKDString("%s(%s)：个人发薪档案第%s和第%s行停缓发区间重叠，无法提交。","OnHoldBillService_12",SWC_HSAS_BUSINESS,new Object[0]),personName,personNo,salaryIndex,index));
                        }
                        errorMsgSet.add(errorBuilder.toString());
                        // Both rows are flagged, so the later checks and the save builder skip
                        // them.
                        salaryOnholdInfoMap.put("salaryIsPass", true);
                        salaryOnholdInfo.put("salaryIsPass", true);
                        salaryIndexSet.add(salaryIndex);
                        salaryIndexSet.add(index);
                    }
                }
            }
        }
        return salaryIndexSet.size();
    }

    /**
     * 封装“个人发薪档案”停发单的动态对象集合
     * @param onholdBillService SWC单据数据服务助手类
     * @param personJsonInfo 某个人员的停发单聚合JSON对象
     * @param personIdRefphoneNo 人员ID与联系电话做的Map数据
     * @param onHoldToDeleteIdList 在保存的过程中需要删除的停发单ID列表
     * @param onHoldToUpdateIdList 在保存的过程中需要更新的停发单ID列表
     * @param onHoldIdRefIdMap 停发单ID与停发单主表ID的Map集合
     * @return 停发单的动态对象集合
     */
    private DynamicObjectCollection saveSalaryOnHoldInfo(SWCDataServiceHelper onholdBillService, LinkedHashMap personJsonInfo
        ,JSONObject personIdRefphoneNo, List<String> onHoldToDeleteIdList, List<String> onHoldToUpdateIdList,Map<String,String> onHoldIdRefIdMap) {
        // Turns each salary row of one person into a delete id, a skip, an update id or a new
        // bill, tested in that order; only rows that reach the end produce a new bill.
        DynamicObjectCollection onholdColl = new DynamicObjectCollection();

        List<LinkedHashMap> salaryListAppcheArr = (List<LinkedHashMap>)personJsonInfo.get("salaryfileList");
        if(salaryListAppcheArr == null || salaryListAppcheArr.isEmpty()){
            return onholdColl;
        }
        for(Object obj:salaryListAppcheArr){
            if(obj instanceof LinkedHashMap){
                LinkedHashMap<String,Object> salaryOnholdInfoMap = (LinkedHashMap<String,Object>)obj;
                Boolean onholdStatus = (Boolean) salaryOnholdInfoMap.get("salaryonholdstatus");
                Boolean isPass = (Boolean)salaryOnholdInfoMap.get("salaryIsPass");
                //需要进行删除或更新的停发单主表ID
                String onHoldId = (String) salaryOnholdInfoMap.get("salaryfileOnHoldId");
                String personId = (String)salaryOnholdInfoMap.get("person");
                String startDate = (String)salaryOnholdInfoMap.get("salaryonholdrange_startdate");
                Integer salaryfileStatus = Integer.valueOf((String)salaryOnholdInfoMap.get("salaryfileStatus"));
                // A switched-off row whose cached id still matches a stored bill queues that bill
                // for deletion; a cached id that no longer matches a stored bill is ignored.
                if(!onholdStatus){
                    if(onHoldId != null){
                        if(onHoldIdRefIdMap.get(onHoldId) != null){
                            onHoldToDeleteIdList.add(onHoldId);
                        }
                    }
                    continue;
                }
                // No start date, or a status code above the STATUS_RELEASE code: nothing to write.
                if(startDate == null || salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()){
                    continue;
                }
                //校验失败的数据，无需保存和更新
                if(isPass){
                    salaryOnholdInfoMap.put("salaryIsPass",false);
                    continue;
                }
                // Rows already linked to a stored bill are updated, not recreated;
                // getOnHoldToUpdateCollection loads them by these ids.
                if(onHoldId != null){
                    if(onHoldIdRefIdMap.get(onHoldId)!=null){
                        onHoldToUpdateIdList.add(onHoldId);
                        continue;
                    }
                }
                //初始化停发单主表
                DynamicObject onholdBill = onholdBillService.generateEmptyDynamicObject();
                onholdBill.set("createtime",new Date());
                onholdBill.set("creator",RequestContext.get().getUserId());
                // New bills start with billstatus C and the STATUS_SAVE code; submitOnhold passes
                // the collection through modifyOnHoldStatus before saving.
                onholdBill.set("billstatus","C");
                onholdBill.set("status",OnHoldStatusEnum.STATUS_SAVE.getCode());

                // Copies every row key that does not start with "salary" into a bill field of the
                // same name, such as the person value; salary-prefixed keys, including salaryfile
                // and the range dates, are mapped explicitly below or not at all.
                for(Entry<String,Object> salaryOnholdEntry:salaryOnholdInfoMap.entrySet()){
                    String entryKey = salaryOnholdEntry.getKey();
                    if(entryKey.startsWith("salary")){
                        continue;
                    }
                    onholdBill.set(salaryOnholdEntry.getKey(),salaryOnholdEntry.getValue());
                }

                String endDate = (String)salaryOnholdInfoMap.get("salaryonholdrange_enddate");
                String releasetime = (String)personJsonInfo.get("releasedate");
                // startDate is non-null at this point; if a date fails to parse, the error is
                // logged and that field and the ones after it stay unset.
                try {
                    onholdBill.set("startdate",startDate == null ? null : SWCDateTimeUtils.parseDate(startDate));
                    onholdBill.set("enddate",endDate == null ? null : SWCDateTimeUtils.parseDate(endDate));
                    onholdBill.set("releasedate", releasetime == null ? null : SWCDateTimeUtils.parseDate(releasetime));
                }
                catch (Exception e) {
                    LOGGER.error("error occurred during changing time："+e.getMessage());
                }
                onholdBill.set("salaryfile",salaryOnholdInfoMap.get("salaryfile"));
                onholdBill.set("cause",salaryOnholdInfoMap.get("salaryonholdreason"));
                //若已上传附件，则写入附件
                onholdBill.set("attachment",getAttachmentColl( personJsonInfo));
                onholdBill.set("remark",personJsonInfo.get("remark"));
                // The phone number comes from the cache's person-to-phone map using the row's
                // person value, while remark, attachment and release date are shared by all rows
                // of the person.
                onholdBill.set("phoneno",personIdRefphoneNo.get(personId));
                onholdBill.set("msgstatus","0");
                onholdColl.add(onholdBill);
            }
        }
        return onholdColl;
    }

    /**
     * 将页面缓存的Base64字符串解码并反序列化为附件集合
     * @param personJsonInfo 某个人员的停发单聚合JSON对象
     * @return 附件集合
     */
    private DynamicObjectCollection getAttachmentColl(LinkedHashMap personJsonInfo) {
        // The attachment collection is cached as a Base64 string of its serialized bytes, which is
        // decoded and handed to OnHoldBillHelper.deserialize. No entry, or a value of another
        // type, gives null, so the bill's attachment field is set to null.
        Object attachmentByteObj = personJsonInfo.get("attachmentCollection");
        if(attachmentByteObj == null){
            return null;
        }
        if(attachmentByteObj instanceof String){
            String attachmentByteStr = (String)attachmentByteObj;
            byte[] decoded = Base64.getDecoder().decode(attachmentByteStr);
            DynamicObjectCollection objColl = new DynamicObjectCollection();
            objColl = (DynamicObjectCollection)OnHoldBillHelper.deserialize(decoded);
            return objColl;
        }
        return null;
    }

    /**
     * 封装“核算任务”停发单的动态对象集合
     * @param onholdBillService SWC单据数据服务助手类
     * @param personJsonInfo 某个人员的停发单聚合JSON对象
     * @param personIdRefphoneNo 人员ID与联系电话做的Map数据
     * @param onHoldToDeleteIdList 在保存的过程中需要删除的停发单ID列表
     * @param onHoldToUpdateIdList 在保存的过程中需要更新的停发单ID列表
     * @param onHoldIdRefIdMap 停发单ID与停发单主表ID的Map集合
     * @return 停发单的动态对象集合
     */
    private DynamicObjectCollection saveCaltableOnHoldInfo( SWCDataServiceHelper onholdBillService,
        LinkedHashMap personJsonInfo, JSONObject personIdRefphoneNo, List<String> onHoldToDeleteIdList,
        List<String> onHoldToUpdateIdList,Map<String,String> onHoldIdRefIdMap) {
        // Same order of tests as saveSalaryOnHoldInfo, for caltable rows: delete for switched-off
        // rows with a stored bill, skip for a high status or a failed row, update for linked rows,
        // otherwise a new bill. Unlike the salary version, a missing start date does not stop a
        // row.
        DynamicObjectCollection onholdColl = new DynamicObjectCollection();

        List<LinkedHashMap> caltableListAppcheArr = (List<LinkedHashMap>)personJsonInfo.get("caltableList");
        if(caltableListAppcheArr == null || caltableListAppcheArr.isEmpty()){
            return onholdColl;
        }
        for(Object obj:caltableListAppcheArr) {
            if(obj instanceof LinkedHashMap){
                LinkedHashMap<String,Object> caltableOnholdInfoMap = (LinkedHashMap<String,Object>)obj;
                Boolean onholdStatus = (Boolean) caltableOnholdInfoMap.get("caltableonholdstatus");
                Boolean isPass = (Boolean)caltableOnholdInfoMap.get("caltableIsPass");
                String personId = (String)caltableOnholdInfoMap.get("person");
                //需要删除或更新的停发单
                String onHoldId = (String) caltableOnholdInfoMap.get("caltableOnHoldId");
                String caltableStatus = (String)caltableOnholdInfoMap.get("caltableStatus");
                // The status string must parse as an integer; Integer.valueOf throws on null or
                // non-numeric text.
                Integer caltableStatusInt = Integer.valueOf(caltableStatus);
                if(!onholdStatus){
                    if(onHoldId != null){
                        if(onHoldIdRefIdMap.get(onHoldId)!=null){
                            onHoldToDeleteIdList.add(onHoldId);
                        }
                    }
                    continue;
                }
                if(caltableStatusInt > OnHoldStatusEnum.STATUS_RELEASE.getCode()){
                    continue;
                }
                if(isPass){
                    caltableOnholdInfoMap.put("caltableIsPass", false);
                    continue;
                }
                if(onHoldId != null){
                    if(onHoldIdRefIdMap.get(onHoldId) != null ){
                        onHoldToUpdateIdList.add(onHoldId);
                        continue;
                    }
                }

                DynamicObject onholdBill = onholdBillService.generateEmptyDynamicObject();
                onholdBill.set("createtime",new Date());
                onholdBill.set("creator",RequestContext.get().getUserId());
                // Unlike salary-file bills, new caltable bills also get modifier and modifytime
                // when created.
                onholdBill.set("modifier",RequestContext.get().getUserId());
                onholdBill.set("modifytime",new Date());
                onholdBill.set("billstatus","C");
                onholdBill.set("status",OnHoldStatusEnum.STATUS_SAVE.getCode());

                // Copies every key not starting with "caltable" into a bill field; the
                // caltable-prefixed values are mapped explicitly below onto caltableid, amounts,
                // currencies, cause and dates.
                for(Entry<String,Object> salaryOnholdEntry:caltableOnholdInfoMap.entrySet()){
                    String entryKey = salaryOnholdEntry.getKey();
                    if(entryKey.startsWith("caltable")){
                        continue;
                    }
                    onholdBill.set(salaryOnholdEntry.getKey(),salaryOnholdEntry.getValue());
                }
                // The caltable id is what separates the categories later:
                // savedOnHoldAssembleDataMap treats a caltableid of "0" as a salary-file bill.
                onholdBill.set("caltableid", caltableOnholdInfoMap.get("caltable"));
                onholdBill.set("calamount", caltableOnholdInfoMap.get("caltablecalamount"));
                onholdBill.set("calcurrency", caltableOnholdInfoMap.get("caltablecalcurrency"));
                onholdBill.set("oriamount", caltableOnholdInfoMap.get("caltableoriamount"));
                onholdBill.set("oricurrency", caltableOnholdInfoMap.get("caltableoricurrency"));
                onholdBill.set("msgstatus","0");
                onholdBill.set("cause", caltableOnholdInfoMap.get("caltableonholdreason"));

                String startDate = (String)caltableOnholdInfoMap.get("caltableStartdate");
                String endDate = (String)caltableOnholdInfoMap.get("caltableEnddate");
                String releasetime = (String)personJsonInfo.get("releasedate");
                // Empty or null date strings become null fields; if a date fails to parse, the
                // error is logged and that field and the ones after it stay unset.
                try {
                    onholdBill.set("startdate",SWCStringUtils.isEmpty(startDate) ? null : SWCDateTimeUtils.parseDate(startDate));
                    onholdBill.set("enddate",SWCStringUtils.isEmpty(endDate) ? null : SWCDateTimeUtils.parseDate(endDate));
                    onholdBill.set("releasedate", SWCStringUtils.isEmpty(releasetime) ? null : SWCDateTimeUtils.parseDate(releasetime));
                }
                catch (Exception e) {
                    LOGGER.error("error occurred during changing time："+e.getMessage());
                }
                //若已上传附件，则写入附件
                onholdBill.set("attachment",getAttachmentColl(personJsonInfo));
                onholdBill.set("remark",personJsonInfo.get("remark"));
                onholdBill.set("phoneno",personIdRefphoneNo.get(personId));
                onholdColl.add(onholdBill);
            }
        }
        return onholdColl;
    }

    /**
     * 封装“核算任务”停发单更新的动态对象集合
     * @param onholdBillService SWC单据数据服务助手类
     * @param personJsonInfo 某个人员的停发单聚合JSON对象
     * @param personIdRefphoneNo 人员ID与联系电话做的Map数据
     * @param onHoldIdRefObjMap 停发单ID与停发单动态对象的Map集合
     * @return 停发单的动态对象集合
     */
    private DynamicObjectCollection updateCaltableOnHoldInfo(SWCDataServiceHelper onholdBillService, LinkedHashMap personJsonInfo, JSONObject personIdRefphoneNo, Map<String,DynamicObject> onHoldIdRefObjMap) {
        // Changes only descriptive fields of a stored caltable bill: cause, attachment, remark,
        // message status, modifier, modify time and release date. Range and amounts stay as
        // stored.
        DynamicObjectCollection onHoldToUpdateObjColl = new DynamicObjectCollection();

        List<LinkedHashMap> caltableListAppcheArr = (List<LinkedHashMap>)personJsonInfo.get("caltableList");
        if(caltableListAppcheArr == null || caltableListAppcheArr.isEmpty()){
            return onHoldToUpdateObjColl;
        }
        for(Object obj:caltableListAppcheArr) {
            if(obj instanceof LinkedHashMap){
                LinkedHashMap<String,Object> caltableOnholdInfoMap = (LinkedHashMap<String,Object>)obj;
                Boolean onHoldStatus = (Boolean)caltableOnholdInfoMap.get("caltableonholdstatus");
                Boolean isPass = (Boolean)caltableOnholdInfoMap.get("caltableIsPass");

                //需要删除或更新的停发单主表
                String onHoldId = (String) caltableOnholdInfoMap.get("caltableOnHoldId");
                String caltableStatus = (String)caltableOnholdInfoMap.get("caltableStatus");
                int caltableStatusInt = Integer.parseInt(caltableStatus);
                // Rows are skipped when switched off, flagged as failed, without a stored id, or
                // with a status code at or above the STATUS_ONHOLD code.
                if(!onHoldStatus || isPass || onHoldId == null || caltableStatusInt >= OnHoldStatusEnum.STATUS_ONHOLD.getCode()){
                    continue;
                }
                DynamicObject onHoldObj = onHoldIdRefObjMap.get(onHoldId);
                // Ids not found by the earlier query are ignored.
                if(onHoldObj != null){
                    onHoldObj.set("modifier", RequestContext.get().getUserId());
                    onHoldObj.set("modifytime", new Date());
                    onHoldObj.set("cause",caltableOnholdInfoMap.get("caltableonholdreason"));

                    //若已上传附件，则写入附件
                    onHoldObj.set("attachment",getAttachmentColl( personJsonInfo));

                    onHoldObj.set("remark",personJsonInfo.get("remark"));
                    onHoldObj.set("msgstatus","0");
                    String releasetime = (String)personJsonInfo.get("releasedate");
                    try {
                        onHoldObj.set("releasedate",SWCStringUtils.isEmpty(releasetime) ? null : SWCDateTimeUtils.parseDate(releasetime));
                    }
                    catch (ParseException e) {
                        LOGGER.error("error occurred during changing time："+e.getMessage());
                    }
                    onHoldToUpdateObjColl.add(onHoldObj);
                }
            }
        }
        return onHoldToUpdateObjColl;
    }

    /**
     * 封装“个人发薪档案”停发单更新的动态对象集合
     * @param onholdBillService SWC单据数据服务助手类
     * @param personJsonInfo 某个人员的停发单聚合JSON对象
     * @param personIdRefphoneNo 人员ID与联系电话做的Map数据
     * @param onHoldIdRefObjMap 停发单ID与停发单动态对象的Map集合
     * @return 停发单的动态对象集合
     */
    private DynamicObjectCollection updateSalaryOnHoldInfo(SWCDataServiceHelper onholdBillService, LinkedHashMap personJsonInfo, JSONObject personIdRefphoneNo, Map<String,DynamicObject> onHoldIdRefObjMap) {
        // Same filter as the caltable update, but a salary bill's start and end dates are also
        // overwritten from the row. Editing the range of a linked row therefore changes the stored
        // bill rather than creating a new one.
        DynamicObjectCollection onHoldToUpdateObjColl = new DynamicObjectCollection();

        List<LinkedHashMap> salaryListAppcheArr = (List<LinkedHashMap>)personJsonInfo.get("salaryfileList");
        if(salaryListAppcheArr == null || salaryListAppcheArr.isEmpty()){
            return onHoldToUpdateObjColl;
        }
        for(Object obj:salaryListAppcheArr) {
            if(obj instanceof LinkedHashMap){
                LinkedHashMap<String,Object> salaryOnholdInfoMap = (LinkedHashMap<String,Object>)obj;
                Boolean onHoldStatus = (Boolean)salaryOnholdInfoMap.get("salaryonholdstatus");
                Boolean isPass = (Boolean)salaryOnholdInfoMap.get("salaryIsPass");

                String onHoldId = (String) salaryOnholdInfoMap.get("salaryfileOnHoldId");
                String salaryfileStatus = (String)salaryOnholdInfoMap.get("salaryfileStatus");
                int salaryfileStatusInt = Integer.parseInt(salaryfileStatus);
                if(!onHoldStatus || isPass || onHoldId == null || salaryfileStatusInt >= OnHoldStatusEnum.STATUS_ONHOLD.getCode()){
                    continue;
                }
                DynamicObject onHoldObj = onHoldIdRefObjMap.get(onHoldId);
                if(onHoldObj != null){
                    onHoldObj.set("cause",salaryOnholdInfoMap.get("salaryonholdreason"));

                    //若已上传附件，则写入附件
                    onHoldObj.set("attachment",getAttachmentColl( personJsonInfo));

                    onHoldObj.set("remark",personJsonInfo.get("remark"));
                    onHoldObj.set("modifier", RequestContext.get().getUserId());
                    onHoldObj.set("modifytime", new Date());
                    onHoldObj.set("msgstatus","0");
                    String startDate = (String)salaryOnholdInfoMap.get("salaryonholdrange_startdate");
                    String endDate = (String)salaryOnholdInfoMap.get("salaryonholdrange_enddate");
                    String releasetime = (String)personJsonInfo.get("releasedate");
                    try {
                        // Null strings give null fields; if a date fails to parse, the error is
                        // logged and that date and the ones after it keep their stored values.
                        onHoldObj.set("startdate",startDate == null ? null : SWCDateTimeUtils.parseDate(startDate));
                        onHoldObj.set("enddate",endDate == null ? null : SWCDateTimeUtils.parseDate(endDate));
                        onHoldObj.set("releasedate", releasetime == null ? null : SWCDateTimeUtils.parseDate(releasetime));
                    }
                    catch (Exception e) {
                        LOGGER.error("error occurred during changing time："+e.getMessage());
                    }
                    onHoldToUpdateObjColl.add(onHoldObj);
                }
            }
        }
        return onHoldToUpdateObjColl;
    }

}
