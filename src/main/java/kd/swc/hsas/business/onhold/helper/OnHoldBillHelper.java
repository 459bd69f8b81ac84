/*
 * Supports the payroll on-hold bill flow, in which pay is stopped or deferred. Static query
 * helpers load persons, salary files, calculation tables, net-salary rules and existing on-hold
 * bills through SWCDataServiceHelper, and permOrgQFilter narrows some of those reads to what the
 * current user may see. saveSalaryCache and saveCaltableCache turn those rows into a per-person
 * JSON tree. The form keeps that tree in the "personinfo_appcache" app cache under its page id,
 * and updateEditStatus, confirmOperate, saveOnHoldInfo and submitOnHoldInfo later read or write
 * the same tree, so it must be filled first. Status helpers push a new status from bills to
 * on-hold files and, for bills tied to a calculation table, to the table, pay detail and allot
 * detail records. The rest builds confirmation prompts and result notifications for the view.
 */
package kd.swc.hsas.business.onhold.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.onhold.service.OnHoldBillService;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Holds only static methods and no fields, so any state shared between calls lives in the database
 * or in the page-keyed app cache that several methods read and write.
 */
public class OnHoldBillHelper {

    /**
     * 查询人员信息
     * personIdArr 人员id
     * return 人员dynamic
     */
    public static Map<String, DynamicObject> queryPersonListByIds(Object[] personIdArr) {
        // Only persons that are enabled ("1") and audited ("C") among the requested ids come back;
        // an id that fails either filter is simply missing from the map rather than mapped to
        // null.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter auditFilter = new QFilter("status", QCP.equals, "C");
        QFilter idFilter = new QFilter("id", QCP.in, personIdArr);
        String selectProperties = "headsculpture, empnumber, name, credentialstype.name, credentialsnumber, " +
                "personalinfo.phone, personalinfo.gender, personalinfo.workplace, personalinfo.nationality.id, " +
                "personalinfo.joincompanydate, empposinfo.adminorg.name, empposinfo.position.name, " +
                "empposinfoent.job.name, empposinfoent.joblevel.name, empposinfoent.jobgrade.name";
        DynamicObject[] personArr = serviceHelper.query(selectProperties.toString(),
                new QFilter[] {idFilter, enableFilter, auditFilter});
        // 声明人员信息
        Map<String, DynamicObject> personObjMap = new LinkedHashMap<>(personArr.length);
        for (DynamicObject dynamic : personArr) {
            // The map is keyed by the id as a string, and LinkedHashMap keeps the order the query
            // returned, so a caller that iterates the map sees the rows in that order.
            personObjMap.put(dynamic.getString("id"), dynamic);
        }
        return personObjMap;
    }

    /**
     * 查询人员个人薪酬档案
     * personIdSet 人员id
     * return 个人薪酬档案
     */
    public static Map<String, List<DynamicObject>> queryPersonRefSalaryListAssembleData(Set<String> personIdSet) {
        // Reads the enabled, audited salary files of the given persons and then lets
        // permOrgQFilter add the user's org, admin-org and employee-group limits before the query
        // runs.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter personFilter = new QFilter("person.id", QCP.in, personIdSet);
        personFilter.and(new QFilter("enable", QCP.equals, "1"));
        personFilter.and(new QFilter("status", QCP.equals, "C"));
        // 查询有权限的薪酬档案
        permOrgQFilter(personFilter, "hsas_salaryfile", "org", "adminorg.id", "empgroup");
        String selectProperties = "id,org,adminorg,number,empgroup,bsed,bsled,person,payrollgroup,empposinfo,bsed,bsled";
        DynamicObject[] salaryfileArr = serviceHelper.query(selectProperties, new QFilter[] {personFilter});
        // 声明人员信息
        Map<String, List<DynamicObject>> personIdSalaryListMap = new HashMap<>(salaryfileArr.length);
        // Groups files by person id. A person with three visible files maps to a three-element
        // list, and a person with no visible file gets no key, so callers must expect a null from
        // get.
        for (DynamicObject obj : salaryfileArr) {
            String personId = obj.getString("person.id");
            List<DynamicObject> salaryfileList = personIdSalaryListMap.get(personId);
            if (salaryfileList == null) {
                salaryfileList = new ArrayList<>(10);
                personIdSalaryListMap.put(personId, salaryfileList);
            }
            salaryfileList.add(obj);
        }
        return personIdSalaryListMap;
    }

    /**
     * Changes the filter passed in by and-ing more conditions onto it and returns nothing, so it
     * must run before the filter is given to a query. The org, adminOrg and empgroup arguments are
     * field paths on the target entity, which lets the same helper serve salary files
     * ("adminorg.id", "empgroup") and calculation tables ("adminorg", "salaryfile.empgroup.id").
     */
    public static void permOrgQFilter(QFilter qFilter, String entityName, String org, String adminOrg, String empgroup) {
        // 按用户权限追加过滤条件
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //查询是否具有全部权限访问
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_onholdbill");
        // A user with all-org permission gets no extra condition at all, and the two remote
        // permission lookups below are not made.
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return;
        }
        List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
        // From here three conditions are added with AND, so a row must match a permitted org, a
        // permitted admin org and a permitted employee group to pass.
        qFilter.and(new QFilter(org, QCP.in, orgList));
        // The employee-group and admin-org sets come from remote HR service calls. Their results
        // are cast to Set<Long>, and only the Set part of that cast is checked at runtime, not the
        // element type.
        Set<Long> empgrpSet = (Set<Long>) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSPermService",
                "getEmpgrpSetByPermItem", new Object[] {userId, "/UHMBBGZQ65X", entityName, "47150e89000000ac"});

        Set<Long> adminOrgSet = (Set<Long>) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSPermService",
                "getAdminOrgSetByPermItem",
                new Object[] {userId, "/UHMBBGZQ65X", entityName, "47150e89000000ac", Boolean.TRUE});
        // The admin-org and employee-group sets are used as they come back from the service; the
        // filter does not special-case an empty set.
        QFilter adminOrgFilter = new QFilter(adminOrg, QCP.in, adminOrgSet);
        qFilter.and(adminOrgFilter);
        QFilter empgroupFilter = new QFilter(empgroup, QCP.in, empgrpSet);
        qFilter.and(empgroupFilter);
    }

    /**
     * 根据计算表id 查询计算表信息
     *
     * @param calTableIdSet
     * @return
     */
    public static DynamicObject[] queryCaltableListByIds(Set<Long> calTableIdSet) {
        // Returns the raw rows in query order with no grouping; an id with no matching table is
        // simply absent from the array.
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        String selectProperties = "id,salaryfile,caltask,calamountvalue,oriamountvalue,oricurrency,calcurrency";
        QFilter idFilter = new QFilter("id", QCP.in, calTableIdSet);
        DynamicObject[] caltableArr = caltableHelper.query(selectProperties, new QFilter[] {idFilter});
        return caltableArr;
    }

    /**
     * 查询计算表
     * caltableIdArr 计算表id
     * return 计算表
     */
    public static DynamicObject[] queryCaltableArrByIds(Object[] caltableIdArr) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        // Selects more than queryCaltableListByIds: person, org, payroll group version, company,
        // department, position and the task start and end dates, the fields that saveCaltableData
        // copies into the cache.
        String selectProperties =
                "id,person,org,adminorg,payrollgroupv,company,department,salaryfile,caltask,salaryitem,calamountvalue,oriamountvalue,oricurrency,calcurrency,position,caltask.STARTDATE,caltask.ENDDATE";
        QFilter idFilter = new QFilter("id", QCP.in, caltableIdArr);
        DynamicObject[] caltableArr = caltableHelper.query(selectProperties, new QFilter[] {idFilter});
        return caltableArr;
    }

    public static Map<String, DynamicObject> queryPayedCaltableMap(List<String> caltableIdList) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        String selectProperties = "id,paystate";
        QFilter idFilter = new QFilter("id", QCP.in, caltableIdList);
        // Only tables whose pay state is paying or paid come back, so the map holds the subset of
        // the requested ids that are already in payment and callers can test membership to turn
        // those ids away.
        QFilter payStatusFilter =
                new QFilter("paystate", QCP.in, new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        DynamicObject[] caltableArr = caltableHelper.query(selectProperties, new QFilter[] {idFilter, payStatusFilter});
        Map<String, DynamicObject> payedCaltableMap = new HashMap<>(caltableArr.length);
        for (DynamicObject obj : caltableArr) {
            String caltableId = obj.getString("id");
            payedCaltableMap.put(caltableId, obj);
        }
        return payedCaltableMap;
    }

    public static Map<String, String> queryOnholdIdRefIdByIdList(List<String> onHoldList) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Loads bills by primary key. Key and value are both the id, so the map works as a lookup
        // of which requested bill ids still exist.
        DynamicObject[] onHoldArr = caltableHelper.query(onHoldList.toArray());
        Map<String, String> onHoldIdRefIdMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject onHold : onHoldArr) {
            String onHoldId = onHold.getString("id");
            onHoldIdRefIdMap.put(onHoldId, onHoldId);
        }
        return onHoldIdRefIdMap;
    }

    public static Map<String, DynamicObject> queryOnholdIdRefObjByIdList(List<String> onHoldToUpdateIdList) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Same primary-key load as queryOnholdIdRefIdByIdList, but the full bill object is kept as
        // the value so callers can change and save it.
        DynamicObject[] onHoldArr = caltableHelper.query(onHoldToUpdateIdList.toArray());
        Map<String, DynamicObject> onHoldIdRefObjMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject onHold : onHoldArr) {
            onHoldIdRefObjMap.put(onHold.getString("id"), onHold);
        }
        return onHoldIdRefObjMap;
    }

    public static Map<String, DynamicObject> queryOnholdedCaltableMap(List<String> caltableIdList) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Keyed by caltableid. If several bills point at the same table, a later row in the result
        // overwrites an earlier one, so the map keeps one bill per table.
        QFilter idFilter = new QFilter("caltableid", QCP.in, caltableIdList);
        String selectProperties = "id,status,caltableid,startdate,enddate";
        DynamicObject[] onholdArr = caltableHelper.query(selectProperties, new QFilter[] {idFilter});
        Map<String, DynamicObject> onholdCaltableMap = new HashMap<>(onholdArr.length);
        for (DynamicObject obj : onholdArr) {
            String caltableId = obj.getString("caltableid");
            onholdCaltableMap.put(caltableId, obj);
        }
        return onholdCaltableMap;
    }

    public static Map<String, List<DynamicObject>> queryCalOnHoldedSalaryMap(List<String> salaryIdList) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("salaryfile.id", QCP.in, salaryIdList);
        // A caltableid of 0 marks a bill raised on a salary file rather than on a calculation
        // table, so this returns only salary-file bills. queryOnHoldInfoByPersonId and
        // updateOnHoldStatus use the same "0" test.
        QFilter caltableFilter = new QFilter("caltableid", QCP.equals, 0);
        String selectProperties = "id,status,salaryfile,startdate,enddate";
        DynamicObject[] onholdArr = caltableHelper.query(selectProperties, new QFilter[] {idFilter, caltableFilter});
        Map<String, List<DynamicObject>> onHoldSalaryfileMap = new HashMap<>(onholdArr.length);
        for (DynamicObject obj : onholdArr) {
            String salaryfileId = obj.getString("salaryfile.id");
            List<DynamicObject> salaryDynamicObjList = onHoldSalaryfileMap.get(salaryfileId);
            if (salaryDynamicObjList == null) {
                salaryDynamicObjList = new ArrayList<>(10);
                onHoldSalaryfileMap.put(salaryfileId, salaryDynamicObjList);
            }
            salaryDynamicObjList.add(obj);
        }
        return onHoldSalaryfileMap;
    }

    public static Map<String, List<DynamicObject>> queryOnHoldedSalaryMap(List<String> salaryIdList, boolean isSave) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("salaryfile.id", QCP.in, salaryIdList);
        // 查询薪酬档案停缓发信息(全部状态)
        String selectProperties = "id,status,salaryfile,startdate,enddate,caltableid";
        // Unlike queryCalOnHoldedSalaryMap there is no caltableid or status filter here, so both
        // salary-file bills and calculation-table bills in every status are grouped per salary
        // file.
        DynamicObject[] onholdArr = caltableHelper.query(selectProperties, new QFilter[]{idFilter});
        Map<String, List<DynamicObject>> onHoldSalaryfileMap = new HashMap<>(onholdArr.length);
        for (DynamicObject obj : onholdArr) {
            String salaryfileId = obj.getString("salaryfile.id");
            List<DynamicObject> salaryDynamicObjList = onHoldSalaryfileMap.get(salaryfileId);
            if (salaryDynamicObjList == null) {
                salaryDynamicObjList = new ArrayList<>(10);
                onHoldSalaryfileMap.put(salaryfileId, salaryDynamicObjList);
            }
            salaryDynamicObjList.add(obj);
        }
        return onHoldSalaryfileMap;
    }

    public static Map<String, List<DynamicObject>> querySalaryIdRefCaltableListBySalaryIds(List<String> salaryIdList) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter idFilter = new QFilter("salaryfile.id", QCP.in, salaryIdList);
        // calmainid = 0 keeps only main calculation rows, and the pay-state filter drops tables
        // that are already paying or paid. What is left are tables that can still be held.
        QFilter calMainFilter = new QFilter("calmainid", QCP.equals, 0L);
        QFilter payStatusFilter = new QFilter("paystate", QCP.not_in,
                new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        String selectProperties = "id,salaryfile,caltask,calamountvalue,oriamountvalue,oricurrency,calcurrency,salaryitem";
        // 结果表
        DynamicObject[] caltableArr = caltableHelper.query(selectProperties,
                new QFilter[] {idFilter, calMainFilter, payStatusFilter});
        Map<String, List<DynamicObject>> salaryIdRefCaltableObjListMap = new HashMap<>(caltableArr.length);
        for (DynamicObject caltable : caltableArr) {
            String salaryId = caltable.getString("salaryfile.id");
            List<DynamicObject> caltableList = salaryIdRefCaltableObjListMap.get(salaryId);
            if (caltableList == null) {
                caltableList = new ArrayList<>(10);
                salaryIdRefCaltableObjListMap.put(salaryId, caltableList);
            }
            caltableList.add(caltable);
        }
        return salaryIdRefCaltableObjListMap;
    }

    public static Map<String, List<DynamicObject>> queryCaltableListBySalaryIds(List<String> salaryIdList) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter idFilter = new QFilter("salaryfile.id", QCP.in, salaryIdList);
        QFilter calMainFilter = new QFilter("calmainid", QCP.equals, 0L);
        QFilter payStatusFilter = new QFilter("paystate", QCP.not_in,
                new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        // Uses the same filters as querySalaryIdRefCaltableListBySalaryIds but selects only the
        // salary file and task links, for callers that need nothing more per file.
        String selectProperties = "salaryfile,caltask";
        // 结果表
        DynamicObject[] caltableArr = caltableHelper.query(selectProperties,
                new QFilter[] {idFilter, calMainFilter, payStatusFilter});
        Map<String, List<DynamicObject>> salaryIdRefCaltableObjListMap = new HashMap<>(caltableArr.length);
        for (DynamicObject caltable : caltableArr) {
            String salaryId = caltable.getString("salaryfile.id");
            List<DynamicObject> caltableList = salaryIdRefCaltableObjListMap.get(salaryId);
            if (caltableList == null) {
                caltableList = new ArrayList<>(10);
                salaryIdRefCaltableObjListMap.put(salaryId, caltableList);
            }
            caltableList.add(caltable);
        }
        return salaryIdRefCaltableObjListMap;
    }

    /**
     * salaryIdArr 个人薪酬档案id
     * return 个人薪酬档案
     */
    public static DynamicObject[] querySalaryArrByIds(Object[] salaryIdArr) {
        SWCDataServiceHelper salaryHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Returns the files in query order without grouping; the person.id path is selected so
        // callers can tie each file back to its person.
        String selectProperties = "id,org,adminorg,number,bsed,bsled,person.id,payrollgroup,empposinfo,adminorg";
        QFilter idFilter = new QFilter("id", QCP.in, salaryIdArr);
        DynamicObject[] salaryfileArr = salaryHelper.query(selectProperties, new QFilter[] {idFilter});
        return salaryfileArr;
    }

    /**
     * 根据primary key 获取停缓发对象
     *
     * @param onHoldId primary key
     */
    public static DynamicObject queryOnHoldByPkId(Long onHoldId) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Loads one bill by primary key. confirmRelPerson and confirmStopPerson read fields from
        // the result without a null check, so they rely on the id still existing.
        DynamicObject onHold = onHoldHelper.queryOne(onHoldId);
        return onHold;
    }

    /**
     * 根据calruleIds 查询净发薪资项目id
     *
     * @param calruleIds
     * @return
     */
    public static Map<String, String> queryCalruleNetSalaryIdMap(Object calruleIds) {
        // calruleIds is passed straight into an IN filter, so it may be an array or a collection.
        // saveCaltableData passes the values() view of its table-to-rule map, which can contain
        // the same rule id more than once.
        SWCDataServiceHelper calrulehisHelper = new SWCDataServiceHelper("hsas_calrulehis");
        String selectProperties = "id,netsalary";
        QFilter idFilter = new QFilter("id", QCP.in, calruleIds);
        DynamicObject[] calruleObjArr = calrulehisHelper.query(selectProperties, new QFilter[] {idFilter});
        Map<String, String> calruleIdRefNetSalaryIdMap = new HashMap<>(calruleObjArr.length);
        for (DynamicObject calruleObj : calruleObjArr) {
            String calruleId = calruleObj.getString("id");
            // Maps each rule history id to the id of its net salary item. For example, rule 101
            // whose net salary item is 55 gives the entry "101" -> "55".
            String netSalaryId = calruleObj.getString("netsalary.id");
            calruleIdRefNetSalaryIdMap.put(calruleId, netSalaryId);
        }
        return calruleIdRefNetSalaryIdMap;
    }

    public static Map<String, DynamicObject> queryCalruleNetSalaryObjectMap(Object calruleIds) {
        SWCDataServiceHelper calrulehisHelper = new SWCDataServiceHelper("hsas_calrulehis");
        String selectProperties = "id,netsalary";
        QFilter idFilter = new QFilter("id", QCP.in, calruleIds);
        DynamicObject[] calruleObjArr = calrulehisHelper.query(selectProperties, new QFilter[] {idFilter});
        Map<String, DynamicObject> calruleIdRefNetSalaryIdMap = new HashMap<>(calruleObjArr.length);
        for (DynamicObject calruleObj : calruleObjArr) {
            String calruleId = calruleObj.getString("id");
            // Keeps the whole net salary object rather than its id; getNetSalaryInfoMap takes the
            // id from it itself.
            DynamicObject netSalary = calruleObj.getDynamicObject("netsalary");
            calruleIdRefNetSalaryIdMap.put(calruleId, netSalary);
        }
        return calruleIdRefNetSalaryIdMap;
    }

    public static Map<String, DynamicObject> queryCaltableObjList(List<String> caltableIdList) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        // Keyed by table id. The position and currency fields are selected with the amounts so one
        // lookup gives a caller everything for a table row.
        String selectProperties = "id,salaryitem,calamountvalue,oriamountvalue,oricurrency,calcurrency,position";
        QFilter idFilter = new QFilter("id", QCP.in, caltableIdList);
        DynamicObject[] caltableArr = caltableHelper.query(selectProperties, new QFilter[] {idFilter});
        Map<String, DynamicObject> caltableInfoMap = new HashMap<>(caltableArr.length);
        for (DynamicObject caltable : caltableArr) {
            caltableInfoMap.put(caltable.getString("id"), caltable);
        }
        return caltableInfoMap;
    }

    // 算薪信息
    private static Map<String, List<DynamicObject>> queryPersonRefCaltableListAssembleData(Object[] personIdArr,
        List<String> caltableIdList) {
        // Reads main (calmainid = 0) calculation tables for the persons that are not yet paying or
        // paid, and limits them to what the user may see on the calculation table list.
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        String selectProperties =
            "id,person,org,adminorg,payrollgroupv,company,department,salaryfile,caltask,salaryitem,calamountvalue,oriamountvalue,oricurrency,calcurrency,position";
        QFilter filter = new QFilter("person.id", QCP.in, personIdArr);
        filter.and(new QFilter("paystate", QCP.not_in,
            new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()}));
        // 查询主表计算信息
        filter.and(new QFilter("calmainid", QCP.equals, 0L));
        // 根据用户权限信息过滤
        permOrgQFilter(filter, "hsas_caltablelist", "org", "adminorg", "salaryfile.empgroup.id");
        // 结果表
        DynamicObject[] caltableArr = caltableHelper.query(selectProperties, new QFilter[] {filter});
        Map<String, List<DynamicObject>> personIdSalaryListMap = new HashMap<>(caltableArr.length);
        for (DynamicObject caltableObj : caltableArr) {
            String caltableId = caltableObj.getString("id");
            // 已经停缓发的计算表过滤
            if (caltableIdList.indexOf(caltableId) < 0) {
                String personId = caltableObj.getString("person.id");
                List<DynamicObject> caltableList = personIdSalaryListMap.get(personId);
                if (caltableList == null) {
                    caltableList = new ArrayList<>(10);
                    personIdSalaryListMap.put(personId, caltableList);
                }
                caltableList.add(caltableObj);
            }
        }
        return personIdSalaryListMap;
    }

    public static void saveCaltableCache(Object[] personIdArr, JSONObject onholdInfoAppcheJSONObject) {
        // Order matters: the ids of tables already held are fetched first so that the assemble
        // query can leave them out.
        List<String> caltableIdList = queryOnHoldCaltableIdListBypersonIdArr(personIdArr);
        // 查询算薪信息
        Map<String, List<DynamicObject>> personRefCaltableListMap =
            queryPersonRefCaltableListAssembleData(personIdArr, caltableIdList);
        // 算薪信息放入缓存
        for (Entry<String, List<DynamicObject>> personRefCaltableListAssembleData : personRefCaltableListMap
            .entrySet()) {
            String personId = personRefCaltableListAssembleData.getKey();
            List<DynamicObject> caltableList = personRefCaltableListAssembleData.getValue();
            // Each person's tables are appended to that person's node in the shared JSON object,
            // which is changed in place, so the caller's object holds the result afterwards.
            saveCaltableData(personId, onholdInfoAppcheJSONObject, caltableList);
        }
    }

    public static void saveCaltableData(String personId, JSONObject onholdInfoAppcheJSONObject,
        List<DynamicObject> caltableList) {
        // An existing person node is reused so that salary-file entries written by
        // saveSalaryDataToCache stay next to the new table entries.
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personId);
        if (personJsonInfo == null) {
            personJsonInfo = new JSONObject();
        }
        // 薪资信息
        JSONArray personInfoAppcheArr = personJsonInfo.getJSONArray("caltableList");
        if (personInfoAppcheArr == null) {
            personInfoAppcheArr = new JSONArray();
        }
        // 放入缓存中的停缓发算薪类型
        JSONArray caltableIdListAppcheArr = personJsonInfo.getJSONArray("caltableIdList");
        if (caltableIdListAppcheArr == null) {
            caltableIdListAppcheArr = new JSONArray();
        }
        // The entry object is created fresh inside the loop for each table; the variable is
        // declared here only to be reused.
        JSONObject personInfoAppcheJSONObject = null;
        // index continues from the current list size and is raised before use, so indexes are
        // 1-based and continuous. With two entries already cached, the next tables get
        // caltableIndex 3, 4 and so on.
        int index = personInfoAppcheArr.size();
        // 算薪与净发关联的关系map
        Map<String, String> caltableIdRedcalrulevIdMap = new HashMap<>(caltableList.size());
        // The first pass collects each table's rule version id so that the net salary items for
        // all tables are fetched in one query instead of one query per row.
        for (DynamicObject caltableObj : caltableList) {
            String caltableId = caltableObj.getString("id");
            String calrulevId = caltableObj.getString("caltask.calrulev.id");
            caltableIdRedcalrulevIdMap.put(caltableId, calrulevId);
        }
        // 净发key--》value的情况
        Map<String, String> queryCalruleNetSalaryIdMap = queryCalruleNetSalaryIdMap(caltableIdRedcalrulevIdMap.values());
        // 放入缓存中的数据格式
        String personName = "";
        // personName and personNo end up holding the values of the last table in the list and are
        // stored on the person node. With an empty list they stay empty strings and still
        // overwrite any name already in the node.
        String personNo = "";
        for (DynamicObject caltableObj : caltableList) {
            index++;
            personInfoAppcheJSONObject = new JSONObject();
            String caltableId = caltableObj.getString("id");
            personInfoAppcheJSONObject.put("caltable", caltableId);
            // Each table id is also appended to caltableIdList with no duplicate check, so
            // processing the same table twice lists it twice.
            caltableIdListAppcheArr.add(caltableId);
            personInfoAppcheJSONObject.put("person", personId);
            String netSalaryId = queryCalruleNetSalaryIdMap.get(caltableIdRedcalrulevIdMap.get(caltableId));
            personInfoAppcheJSONObject.put("payoutitem", netSalaryId);
            // getNetSalaryId returns an empty map when no net salary item is known or no entry
            // matches. In that case the amount and currency keys below are stored as null.
            Map<String, String> actualSalaryInfoMap = getNetSalaryId(caltableIdRedcalrulevIdMap,
                queryCalruleNetSalaryIdMap, caltableObj);
            personInfoAppcheJSONObject.put("caltablecalamount", actualSalaryInfoMap.get("calAmount"));
            personInfoAppcheJSONObject.put("caltableoriamount", actualSalaryInfoMap.get("oriAmount"));
            personInfoAppcheJSONObject.put("caltablecalcurrency", actualSalaryInfoMap.get("calcurrency"));
            personInfoAppcheJSONObject.put("caltableoricurrency", actualSalaryInfoMap.get("oriCurrency"));
            personInfoAppcheJSONObject.put("caltablecalcurrencySign", actualSalaryInfoMap.get("calcurrencySign"));
            personInfoAppcheJSONObject.put("caltableoriCurrencySign", actualSalaryInfoMap.get("oriCurrencySign"));
            personInfoAppcheJSONObject.put("org", caltableObj.getString("org.id"));
            personInfoAppcheJSONObject.put("adminorg", caltableObj.getString("adminorg.id"));
            personInfoAppcheJSONObject.put("payrollgroup", caltableObj.getString("payrollgroupv.id"));
            personInfoAppcheJSONObject.put("company", caltableObj.getString("company.id"));
            personInfoAppcheJSONObject.put("position", caltableObj.getString("position.id"));
            personInfoAppcheJSONObject.put("department", caltableObj.getString("department.id"));
            personInfoAppcheJSONObject.put("salaryfile", caltableObj.getString("salaryfile.id"));
            // New table entries start as held (caltableonholdstatus true) with reason "0", not
            // passed, and caltableStatus "00". updateEditStatus later parses that status as an
            // integer, so "00" reads as 0.
            personInfoAppcheJSONObject.put("caltableonholdstatus", Boolean.TRUE);
            personInfoAppcheJSONObject.put("caltableonholdreason", "0");
            personInfoAppcheJSONObject.put("caltableStartdate", caltableObj.getDate("caltask.STARTDATE"));
            personInfoAppcheJSONObject.put("caltableEnddate", caltableObj.getDate("caltask.ENDDATE"));
            personInfoAppcheJSONObject.put("caltablePayrollDate", caltableObj.getDate("caltask.payrolldate"));
            personInfoAppcheJSONObject.put("caltableCalCount", caltableObj.getInt("caltask.calcount"));
            personInfoAppcheJSONObject.put("caltask", caltableObj.getString("caltask.id"));
            personInfoAppcheJSONObject.put("caltableEmpgroup", caltableObj.getString("salaryfile.empgroup.id"));
            personInfoAppcheJSONObject.put("caltableSalaryfileNumber", caltableObj.getString("salaryfile.number"));
            personInfoAppcheJSONObject.put("caltableCaltaskNumber", caltableObj.getString("caltask.number"));
            personName = caltableObj.getString("person.name");
            personNo = caltableObj.getString("person.empnumber");
            personInfoAppcheJSONObject.put("caltablePersonName", personName);
            personInfoAppcheJSONObject.put("caltablePersonNo", personNo);
            personInfoAppcheJSONObject.put("caltableIsPass", Boolean.FALSE);
            personInfoAppcheJSONObject.put("caltableStatus", "00");
            personInfoAppcheJSONObject.put("caltableIndex", index);
            personInfoAppcheArr.add(personInfoAppcheJSONObject);
        }
        // The arrays are put back under their keys because either one may be a newly created array
        // that is not yet part of the node.
        personJsonInfo.put("caltableList", personInfoAppcheArr);
        personJsonInfo.put("caltableIdList", caltableIdListAppcheArr);
        personJsonInfo.put("personNo", personNo);
        personJsonInfo.put("personName", personName);

        // Writing the node back is needed because a newly created node is not yet part of the
        // parent object.
        onholdInfoAppcheJSONObject.put(personId, personJsonInfo);
    }

    public static Map<String, String> getNetSalaryId(Map<String, String> caltableIdRedcalrulevIdMap,
        Map<String, String> queryCalruleNetSalaryIdMap, DynamicObject caltable) {
        // Resolves the table's net salary item in two hops (table id to rule version id, then rule
        // version id to item id), then scans the table's entry rows for an entry on that item with
        // a non-null calculated amount.
        String caltableId = caltable.getString("id");
        DynamicObjectCollection caltableentry = caltable.getDynamicObjectCollection("hsas_caltableentry");
        String netSalaryId = queryCalruleNetSalaryIdMap.get(caltableIdRedcalrulevIdMap.get(caltableId));
        Map<String, String> actualSalaryInfoMap = new HashMap<String, String>(16);
        // A missing rule or net salary item gives an empty map, so every get on the result returns
        // null.
        if (SWCStringUtils.isEmpty(netSalaryId)) {
            return actualSalaryInfoMap;
        }
        for (DynamicObject calEnt : caltableentry) {
            String calSalaryItemId = calEnt.getString("salaryitem.id");
            if (netSalaryId.equals(calSalaryItemId)) {
                BigDecimal calAmount = calEnt.getBigDecimal("calamountvalue");
                BigDecimal oriAmount = calEnt.getBigDecimal("oriamountvalue");
                String oriCurrency = calEnt.getString("oricurrency.id");
                // The two currencies come from different places: the original currency comes from
                // the entry row and the calculation currency from the table header.
                String calcurrency = caltable.getString("calcurrency.id");
                String oriCurrencySign = calEnt.getString("oricurrency.sign");
                String calcurrencySign = caltable.getString("calcurrency.sign");
                // An entry with a null calculated amount is skipped and the scan goes on, so the
                // first matching entry with an amount wins. oriAmount is not checked, so it must
                // be non-null whenever calAmount is.
                if (calAmount != null) {
                    // toPlainString avoids exponent notation, so an amount held as 1E+3 is stored
                    // as "1000".
                    actualSalaryInfoMap.put("calAmount", calAmount.toPlainString());
                    actualSalaryInfoMap.put("oriAmount", oriAmount.toPlainString());
                    actualSalaryInfoMap.put("calcurrency", calcurrency);
                    actualSalaryInfoMap.put("oriCurrency", oriCurrency);
                    actualSalaryInfoMap.put("calcurrencySign", calcurrencySign);
                    actualSalaryInfoMap.put("oriCurrencySign", oriCurrencySign);
                    return actualSalaryInfoMap;
                }
            }
        }

        return actualSalaryInfoMap;
    }

    public static Map<String, String> getNetSalaryInfoMap(Map<String, String> caltableIdRedcalrulevIdMap,
        Map<String, DynamicObject> queryCalruleNetSalaryIdMap, DynamicObject caltable) {
        // Works like getNetSalaryId but takes net salary objects. Here the calcurrency and
        // oriCurrency keys hold currency signs rather than ids, and there are no separate sign
        // keys.
        String caltableId = caltable.getString("id");
        DynamicObjectCollection caltableentry = caltable.getDynamicObjectCollection("hsas_caltableentry");
        DynamicObject netSalary = queryCalruleNetSalaryIdMap.get(caltableIdRedcalrulevIdMap.get(caltableId));
        Map<String, String> actualSalaryInfoMap = new HashMap<String, String>(16);
        // A table whose rule has no net salary object gives an empty map, so callers get null for
        // every key.
        if (SWCObjectUtils.isEmpty(netSalary)) {
            return actualSalaryInfoMap;
        }
        for (DynamicObject calEnt : caltableentry) {
            String calSalaryItemId = calEnt.getString("salaryitem.id");
            String netSalaryId = netSalary.getString("id");
            if (netSalaryId.equals(calSalaryItemId)) {
                BigDecimal calAmount = calEnt.getBigDecimal("calamountvalue");
                BigDecimal oriAmount = calEnt.getBigDecimal("oriamountvalue");
                String oriCurrency = calEnt.getString("oricurrency.sign");
                String calcurrency = caltable.getString("calcurrency.sign");
                if (calAmount != null) {
                    actualSalaryInfoMap.put("calAmount", calAmount.toPlainString());
                    actualSalaryInfoMap.put("oriAmount", oriAmount.toPlainString());
                    actualSalaryInfoMap.put("calcurrency", calcurrency);
                    actualSalaryInfoMap.put("oriCurrency", oriCurrency);
                    return actualSalaryInfoMap;
                }
            }
        }

        return actualSalaryInfoMap;
    }

    // 保存薪酬档案信息到缓存中
    public static void saveSalaryCache(Object[] primaryKeyValues, JSONObject onholdInfoAppcheJSONObject,
        Map<String, List<DynamicObject>> personRefSalaryListAssembleDataMap) {
        // 薪酬档案信息放入缓存
        for (Entry<String, List<DynamicObject>> personRefSalaryListAssembleData : personRefSalaryListAssembleDataMap
            .entrySet()) {
            // Iterates the person-to-files map built by queryPersonRefSalaryListAssembleData;
            // every person in that map gets their files appended to the shared JSON object.
            String personId = personRefSalaryListAssembleData.getKey();
            List<DynamicObject> salaryList = personRefSalaryListAssembleData.getValue();
            saveSalaryDataToCache(onholdInfoAppcheJSONObject, personId, salaryList);
        }
    }

    // 设置的缓存JSON格式
    public static void saveSalaryDataToCache(JSONObject onholdInfoAppcheJSONObject, String personId,
        List<DynamicObject> salaryList) {
        // As in saveCaltableData, an existing person node is reused so both kinds of entries live
        // side by side under one person id.
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personId);
        if (personJsonInfo == null) {
            personJsonInfo = new JSONObject();
        }
        // 薪资档案信息
        JSONArray personInfoAppcheArr = personJsonInfo.getJSONArray("salaryfileList");
        if (personInfoAppcheArr == null) {
            personInfoAppcheArr = new JSONArray();
        }
        // 放入缓存中的停缓发档案类型
        JSONArray salaryfileIdAppcheArr = personJsonInfo.getJSONArray("salaryfileIdList");
        if (salaryfileIdAppcheArr == null) {
            salaryfileIdAppcheArr = new JSONArray();
        }

        JSONObject personInfoAppcheJSONObject = null;
        // 发薪组织信息
        Map<String, Long> payrollgroupIdRefVidMap = queryPayrollgroupVidById(salaryList);
        // Payroll group versions are fetched in one query before the loop. index continues from
        // the existing entries and is 1-based, as in saveCaltableData.
        int index = personInfoAppcheArr.size();
        // 放入缓存中的数据格式
        String personName = "";
        String personNo = "";
        for (DynamicObject obj : salaryList) {
            index++;
            personInfoAppcheJSONObject = new JSONObject();
            String salaryfileId = obj.getString("id");
            salaryfileIdAppcheArr.add(salaryfileId);
            personInfoAppcheJSONObject.put("salaryfile", salaryfileId);
            personInfoAppcheJSONObject.put("person", personId);
            personInfoAppcheJSONObject.put("org", obj.getString("org.id"));
            personInfoAppcheJSONObject.put("adminorg", obj.getString("adminorg.id"));
            // The file holds the payroll group id, but the cache stores that group's version id
            // (vid) from the map; a group missing from the query gives null.
            personInfoAppcheJSONObject.put("payrollgroup", payrollgroupIdRefVidMap.get(obj.getString("payrollgroup.id")));
            personInfoAppcheJSONObject.put("company", obj.getString("empposinfo.company.id"));
            personInfoAppcheJSONObject.put("position", obj.getString("empposinfo.position.id"));
            personInfoAppcheJSONObject.put("department", obj.getString("empposinfo.adminorg.id"));
            // Salary-file entries start as not held (salaryonholdstatus false), unlike table
            // entries, so getTipMsgBeforeSave lists each one until the user switches it on.
            personInfoAppcheJSONObject.put("salaryonholdstatus", Boolean.FALSE);
            personInfoAppcheJSONObject.put("salaryNumber", obj.getString("number"));
            // The effective start and end dates are read with getString, so the cache holds their
            // string form rather than Date values.
            personInfoAppcheJSONObject.put("salaryBred", obj.getString("bsed"));
            personInfoAppcheJSONObject.put("salaryBrled", obj.getString("bsled"));
            personName = obj.getString("person.name");
            personNo = obj.getString("person.empnumber");
            personInfoAppcheJSONObject.put("salaryPersonName", personName);
            personInfoAppcheJSONObject.put("salaryPersonNo", personNo);
            personInfoAppcheJSONObject.put("salaryonholdreason", "0");
            personInfoAppcheJSONObject.put("salaryIsPass", Boolean.FALSE);
            personInfoAppcheJSONObject.put("salaryIndex", index);
            personInfoAppcheJSONObject.put("salaryfileStatus", "00");
            personInfoAppcheArr.add(personInfoAppcheJSONObject);
        }
        personJsonInfo.put("salaryfileList", personInfoAppcheArr);
        personJsonInfo.put("salaryfileIdList", salaryfileIdAppcheArr);
        // As in saveCaltableData, the name and number of the last file are stored on the node, and
        // an empty list writes empty strings.
        personJsonInfo.put("personNo", personNo);
        personJsonInfo.put("personName", personName);

        onholdInfoAppcheJSONObject.put(personId, personJsonInfo);
    }

    public static Map<String, Long> queryPayrollgroupVidById(List<DynamicObject> salaryList) {
        // Duplicate group ids go into the IN filter as they are; the result map still has one
        // entry per distinct group found.
        List<String> payrollgroupIdList = new ArrayList<>(salaryList.size());
        for (DynamicObject obj : salaryList) {
            payrollgroupIdList.add(obj.getString("payrollgroup.id"));
        }

        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idFilter = new QFilter("id", QCP.in, payrollgroupIdList);
        String selectProperties = "id,vid";
        DynamicObject[] payrollgroupArr = caltableHelper.query(selectProperties, new QFilter[] {idFilter});
        Map<String, Long> payrollgroupIdRefVidMap = new HashMap<>(payrollgroupArr.length);
        for (DynamicObject payrollgroup : payrollgroupArr) {
            // Maps group id to version id, for example group "7" with vid 12 gives "7" -> 12L.
            payrollgroupIdRefVidMap.put(payrollgroup.getString("id"), payrollgroup.getLong("vid"));
        }
        return payrollgroupIdRefVidMap;
    }

    public static Map<String, List<DynamicObject>> queryOnHoldInfoByPersonId(Long perosonId) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("person.id", QCP.equals, perosonId);
        // Returns at most two keys: "salaryfileList" for bills whose caltableid is "0" and
        // "caltableList" for all others. A key is absent when no bill falls into that group, and
        // rows keep the status order from the query within each list.
        String selectProperties =
            "id,status,caltableid,salaryfile,amount,payoutitem,startdate,enddate,cause,currency,remark,releasetime,attachment,company,department,adminorg,phoneno";
        // 排序
        DynamicObject[] onHoldObjArr =
            onHoldHelper.query(selectProperties.toString(), new QFilter[] {idFilter}, "status");
        Map<String, List<DynamicObject>> onHoldInfoMap = new HashMap<>(onHoldObjArr.length);
        for (DynamicObject onHoldObj : onHoldObjArr) {
            String caltableId = onHoldObj.getString("caltableid");
            // caltableid is compared as the string "0", the same marker for salary-file bills that
            // queryCalOnHoldedSalaryMap uses as a numeric 0.
            if (SWCStringUtils.equals("0", caltableId)) {
                List<DynamicObject> onHoldObjList = onHoldInfoMap.get("salaryfileList");
                if (onHoldObjList == null) {
                    onHoldObjList = new ArrayList<>(onHoldObjArr.length);
                    onHoldInfoMap.put("salaryfileList", onHoldObjList);
                }
                onHoldObjList.add(onHoldObj);
            } else {
                List<DynamicObject> onHoldObjList = onHoldInfoMap.get("caltableList");
                if (onHoldObjList == null) {
                    onHoldObjList = new ArrayList<>(onHoldObjArr.length);
                    onHoldInfoMap.put("caltableList", onHoldObjList);
                }
                onHoldObjList.add(onHoldObj);
            }
        }
        return onHoldInfoMap;
    }

    public static List<String> queryOnHoldCaltableIdListBypersonIdArr(Object[] personIdArr) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("person.id", QCP.in, personIdArr);
        // Released bills are excluded, so the list holds tables still held in any other status;
        // saveCaltableCache uses it to skip those tables.
        QFilter statusFilter = new QFilter("status", QCP.not_equals, OnHoldStatusEnum.STATUS_RELEASE.getCode());
        String selectProperties = "id,status,caltableid";
        DynamicObject[] onHoldObjArr =
            onHoldHelper.query(selectProperties.toString(), new QFilter[] {idFilter, statusFilter});
        List<String> caltableIdList = new ArrayList<>(onHoldObjArr.length);
        for (DynamicObject onHoldObj : onHoldObjArr) {
            String caltableId = onHoldObj.getString("caltableid");
            // Only bills with an empty caltableid are left out of the list.
            if (!SWCStringUtils.isEmpty(caltableId)) {
                caltableIdList.add(caltableId);
            }
        }
        return caltableIdList;
    }

    /**
     * Same query as queryOnHoldCaltableIdListBypersonIdArr for a single person, returned as
     * List<Object> for callers that need that element type.
     */
    public static List<Object> queryOnHoldCaltableIdListByPersonId(Long personId) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter statusFilter = new QFilter("status", QCP.not_equals, OnHoldStatusEnum.STATUS_RELEASE.getCode());
        String selectProperties = "id,status,caltableid";
        DynamicObject[] onHoldObjArr =
            onHoldHelper.query(selectProperties.toString(), new QFilter[] {idFilter, statusFilter});
        List<Object> caltableIdList = new ArrayList<>(onHoldObjArr.length);
        for (DynamicObject onHoldObj : onHoldObjArr) {
            String caltableId = onHoldObj.getString("caltableid");
            if (!SWCStringUtils.isEmpty(caltableId)) {
                caltableIdList.add(caltableId);
            }
        }
        return caltableIdList;
    }

    public static DynamicObject queryOnHoldById(Object onHoldId) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject onHold = onHoldHelper.queryOne(onHoldId);
        return onHold;
    }

    public static DynamicObject[] querySalaryfileArrByPersonId(Long personId) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Reads every salary file of the person with no enable, status or permission filter.
        String selectProperties = "id,org,number,bsed,bsled";
        QFilter idFilter = new QFilter("person.id", QCP.equals, personId);
        DynamicObject[] salaryfileArr = caltableHelper.query(selectProperties, new QFilter[] {idFilter});
        return salaryfileArr;
    }

    public static void insertOnHoldFile(Date currDate, String currUserId, DynamicObject[] onHoldObjects) {
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        // Builds one on-hold file row per bill, at the same index, and saves them all in one call.
        // Each new row is marked held whatever the status of its source bill.
        DynamicObject[] onHoldFileDatas = new DynamicObject[onHoldObjects.length];
        for (int i = 0; i < onHoldObjects.length; i++) {
            DynamicObject onHoldObj = onHoldObjects[i];
            DynamicObject dynamicObject = onHoldFileHelper.generateEmptyDynamicObject();
            // 停缓发状态设置（停缓发中）
            dynamicObject.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            dynamicObject.set("description", onHoldObj.getString("remark"));
            dynamicObject.set("startdate", onHoldObj.getDate("startdate"));
            dynamicObject.set("enddate", onHoldObj.getDate("enddate"));
            // salaryfile and cause may be loaded objects or raw ids, depending on how the bill was
            // built. The id is taken from the object when there is one; otherwise the value is
            // copied as it is.
            dynamicObject.set("salaryfile", onHoldObj.get("salaryfile") instanceof DynamicObject
                ? onHoldObj.getLong("salaryfile.id") : onHoldObj.get("salaryfile"));
            // 设置停缓发原因
            dynamicObject.set("cause", onHoldObj.get("cause") instanceof DynamicObject ? onHoldObj.getLong("cause.id")
                : onHoldObj.get("cause"));
            dynamicObject.set("releasedate", onHoldObj.getDate("releasedate"));
            // Only creator and createtime are stamped here; a new file row gets no modifier or
            // modify time.
            dynamicObject.set("creator", currUserId);
            dynamicObject.set("createtime", currDate);
            onHoldFileDatas[i] = dynamicObject;
        }
        onHoldFileHelper.save(onHoldFileDatas);
    }

    /**
     * 根据主动停缓发关联的计算表id，同步计算表主动停缓发标识为主动停缓发
     *
     * @param calTableIdSet
     */
    public static void updateCalTable(Set<Long> calTableIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Sets the held status on every listed table. Only onholdstatus is changed here, while the
        // detail updates below also stamp modifytime and modifier.
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier",
            new QFilter[] {new QFilter("id", QCP.in, calTableIdSet)});
        // Nothing found means nothing to save, so the update call is skipped.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
        }
        helper.update(dynamicObjects);
    }

    /**
     * 同步分摊明细的主动停缓发标识,修改为主动停缓发
     *
     * @param calTableIdSet
     */
    public static void updateAllotDetail(Date currDate, String currUserId, Set<Long> calTableIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_allotdetail");
        QFilter qFilter = new QFilter("caltableid", QCP.in, calTableIdSet);
        // Rows already marked abandoned are excluded, so this sync does not bring an abandoned
        // allot detail back to held.
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects =
            helper.query("id,onholdstatus,modifytime,modifier", new QFilter[] {qFilter});
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            // 记录修改时间和修改人
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 同步发放明细的主动停缓发标识,修改为主动停缓发
     *
     * @param calTableIdSet
     */
    public static void updatePayDetail(Date currDate, String currUserId, Set<Long> calTableIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("caltableid", QCP.in, calTableIdSet);
        // Same abandoned-row exclusion as updateAllotDetail, applied to pay details.
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects =
            helper.query("id,onholdstatus,modifytime,modifier", new QFilter[] {qFilter});
        // Returns before update when no pay detail matches, so an empty set of ids results in no
        // write.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            // 记录修改时间和修改人
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    public static void showOnholdPreviewPage(Long personId, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the preview form inside the current page's "abstractFlex" container rather than as
        // a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("abstractFlex");
        showParameter.setFormId("hsas_onholdpreview");
        // The person id travels as the custom parameter "personid", which the preview form reads
        // to know whose data to show.
        showParameter.setCustomParam("personid", personId);
        showParameter.setSendToClient(true);
        view.showForm(showParameter);
    }

    public static void updateEditStatus(IDataModel model, IFormView view, Long personId) {
        // Reads the grids and the page's cached tree. Row i of each grid is matched to element i
        // of the cached list, so the lists must be in grid order and at least as long as the
        // grids, or get(i) throws IndexOutOfBoundsException.
        DynamicObjectCollection salaryEntity = model.getEntryEntity("salaryentry");
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = view.getPageId();
        JSONObject onholdInfoAppcheJSONObject = appCache.get(pageId, JSONObject.class);
        LinkedHashMap<String, Object> personJsonInfo =
            (LinkedHashMap<String, Object>)onholdInfoAppcheJSONObject.get(personId);
        // A person with no cached node leaves both grids untouched.
        if (personJsonInfo == null) {
            return;
        }
        List<LinkedHashMap> salaryfileList = (List<LinkedHashMap>)personJsonInfo.get("salaryfileList");
        for (int i = 0; i < salaryEntity.size(); i++) {
            DynamicObject salaryObj = (DynamicObject)salaryEntity.get(i);
            LinkedHashMap<String, Object> salaryfileInfo = salaryfileList.get(i);
            Boolean salaryOnHoldStatus = salaryObj.getBoolean("salaryonholdstatus");
            // Range and reason are editable only while the row's held flag is on.
            view.setEnable(salaryOnHoldStatus, i, new String[] {"salaryonholdrange", "salaryonholdreason"});
            // 历史停缓发信息不做修改
            Integer salaryfileStatus = Integer.valueOf((String)salaryfileInfo.get("salaryfileStatus"));
            if (salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                view.setEnable(Boolean.FALSE, i,
                    new String[] {"salaryonholdstatus", "salaryonholdrange", "salaryonholdreason"});
            }
        }
        List<LinkedHashMap> caltableList = (List<LinkedHashMap>)personJsonInfo.get("caltableList");
        DynamicObjectCollection caltableEntity = model.getEntryEntity("caltableentry");
        for (int i = 0; i < caltableEntity.size(); i++) {
            DynamicObject caltableObj = (DynamicObject)caltableEntity.get(i);
            LinkedHashMap<String, Object> catableInfo = caltableList.get(i);
            Boolean caltableOnHoldStatus = caltableObj.getBoolean("caltableonholdstatus");
            // Table rows have no editable range, so only the reason follows the held flag.
            view.setEnable(caltableOnHoldStatus, i, new String[] {"caltableonholdreason"});
            // 历史停缓发信息不做修改
            Integer caltableStatus = Integer.valueOf((String)catableInfo.get("caltableStatus"));
            if (caltableStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                view.setEnable(Boolean.FALSE, i, new String[] {"caltableonholdstatus", "caltableonholdreason"});
            }
        }
        // Both grids are refreshed after all setEnable calls so the client sees the new enabled
        // states.
        view.updateView("caltableentry");
        view.updateView("salaryentry");
    }

    /**
     * 提交或保存停缓发信息 处理前二次确认
     *
     * @param model
     * @param view
     * @param isSave
     * @param selectedPersonIdList
     */
    public static void confirmOperate(IDataModel model, IFormView view, boolean isSave,
        List<String> selectedPersonIdList) {
        // Reads the page's cached tree and builds a list of selected entries not marked held. If
        // the list is not empty the user is asked first; otherwise saving or submitting runs at
        // once.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = view.getPageId();
        JSONObject onholdInfoAppcheJSONObject = appCache.get(pageId, JSONObject.class);
        String tipsBeforeSave = getTipMsgBeforeSave(onholdInfoAppcheJSONObject, selectedPersonIdList);
        if (!SWCStringUtils.isEmpty(tipsBeforeSave)) {
            // Custom captions for the Cancel and Yes buttons of the confirm box.
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "OnHoldBillHelper_0", "swc-hsas-business", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "OnHoldBillHelper_1", "swc-hsas-business", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String save = ResManager.loadKDString("保存", "OnHoldBillHelper_3", "swc-hsas-business", new Object[0]);
            String effect = ResManager.loadKDString("生效", "OnHoldBillHelper_4", "swc-hsas-business", new Object[0]);
            // The %s in the template is filled with the word for save or submit, chosen by isSave.
            String msg = String.format(ResManager.loadKDString(
                "您正在进行批量%s操作，操作中存在未停缓发的核算任务/发薪档案，确认是否继续？", "OnHoldBillHelper_2",
                "swc-hsas-business", new Object[0]), isSave ? save : effect);
            // Nothing is saved in this branch. The form's handler for the "save_confirm_callback"
            // or "submit_confirm_callback" key runs once the user answers.
            view.showConfirm(msg, tipsBeforeSave, options, ConfirmTypes.Default,
                isSave ? new ConfirmCallBackListener("save_confirm_callback")
                    : new ConfirmCallBackListener("submit_confirm_callback"),
                btnNameMaps);
        } else {
            if (isSave) {
                saveOnHoldInfo(view, selectedPersonIdList);
            } else {
                submitOnHoldInfo(view, selectedPersonIdList);
            }
        }
    }

    private static String getTipMsgBeforeSave(JSONObject onholdInfoAppcheJSONObject, List<String> selectedPersonIdList) {
        // Walks every person node in the cached tree, keeps only selected persons whose node is a
        // LinkedHashMap, and appends one line for each table or salary-file entry whose held flag
        // is false.
        StringBuilder tipBuilder = new StringBuilder();
        for (Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {
            Object onHoldInfoObj = onholdInfo.getValue();
            String personId = onholdInfo.getKey();
            // 去除掉没有选中的人员
            if (selectedPersonIdList.indexOf(personId) < 0) {
                continue;
            }
            // A node of any other type is skipped without a message.
            if (!(onHoldInfoObj instanceof LinkedHashMap)) {
                continue;
            }
            LinkedHashMap<String, Object> personJsonInfo = (LinkedHashMap<String, Object>)onHoldInfoObj;
            for (Entry<String, Object> personJsonInfoDetail : personJsonInfo.entrySet()) {
                String detailKey = personJsonInfoDetail.getKey();
                // Only the two list keys are read; personNo, personName and the id lists in the
                // same node are passed over.
                if (detailKey.equals("caltableList") || detailKey.equals("salaryfileList")) {
                    if ("caltableList".equals(detailKey)) {
                        List<LinkedHashMap> caltableListAppcheArr =
                            (List<LinkedHashMap>)personJsonInfo.get("caltableList");
                        for (LinkedHashMap caltableOnholdInfoMap : caltableListAppcheArr) {
                            Boolean onholdStatus = (Boolean)caltableOnholdInfoMap.get("caltableonholdstatus");
                            // The flag is unboxed, so an entry without caltableonholdstatus throws
                            // NullPointerException; entries written by saveCaltableData carry it.
                            if (!onholdStatus) {
                                String personName = (String)caltableOnholdInfoMap.get("caltablePersonName");
                                String personNo = (String)caltableOnholdInfoMap.get("caltablePersonNo");
                                String caltaskNumber = (String)caltableOnholdInfoMap.get("caltableCaltaskNumber");
                                tipBuilder.append(String.format(ResManager.loadKDString("%s(%s)核算任务(%s)未停缓发。",
                                    "OnHoldBillHelper_5", "swc-hsas-business", new Object[0]), personName,
                                    personNo, caltaskNumber));
                                // "\r\n" separates the lines shown in the detail text of the
                                // confirm box.
                                tipBuilder.append("\r\n");
                            }
                        }
                    } else {
                        if ("salaryfileList".equals(detailKey)) {
                            List<LinkedHashMap> salaryListAppcheArr =
                                (List<LinkedHashMap>)personJsonInfo.get("salaryfileList");
                            for (LinkedHashMap salaryOnholdInfoMap : salaryListAppcheArr) {
                                Boolean onholdStatus = (Boolean)salaryOnholdInfoMap.get("salaryonholdstatus");
                                // Same unboxing rule for salaryonholdstatus, which
                                // saveSalaryDataToCache writes as false.
                                if (!onholdStatus) {
                                    String personName = (String)salaryOnholdInfoMap.get("salaryPersonName");
                                    String personNo = (String)salaryOnholdInfoMap.get("salaryPersonNo");
                                    String salaryfileNumber = (String)salaryOnholdInfoMap.get("salaryNumber");
                                    tipBuilder.append(String.format(ResManager.loadKDString("%s(%s)发薪档案编号(%s)未停缓发。",
                                        "OnHoldBillHelper_6", "swc-hsas-business", new Object[0]), personName,
                                        personNo, salaryfileNumber));
                                    tipBuilder.append("\r\n");
                                }
                            }
                        }
                    }
                }
            }
        }
        return tipBuilder.toString();
    }

    /**
     * 保存停缓发信息
     *
     * @param view
     */
    public static void saveOnHoldInfo(IFormView view, List<String> selectedPersonIdList) {
        // Reads the cached tree under this page's id, which only holds data once the cache-filling
        // helpers have run for this page.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = view.getPageId();
        JSONObject onholdInfoAppcheJSONObject = appCache.get(pageId, JSONObject.class);
        // 保存预处理数据
        OnHoldBillService onHoldService = new OnHoldBillService();
        // The service gets the cached object together with the selected person ids and returns the
        // counts and errors that showEditResultMsg reads.
        Map<String, Object> resultMap = onHoldService.saveOnHold(onholdInfoAppcheJSONObject, selectedPersonIdList);
        // The object is put back under the same page id after the service call, so any changes the
        // service made to it are seen by later reads from this page.
        appCache.put(pageId, onholdInfoAppcheJSONObject);
        showEditResultMsg(resultMap, "donothing_save", view);
    }

    /**
     * 生效停缓发信息
     *
     * @param view
     */
    public static void submitOnHoldInfo(IFormView view, List<String> selectedPersonIdList) {
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = view.getPageId();
        JSONObject onholdInfoAppcheJSONObject = appCache.get(pageId, JSONObject.class);
        // 生效预处理数据
        OnHoldBillService onHoldService = new OnHoldBillService();
        // Same flow as saveOnHoldInfo with the submit service and the "donothing_formsubmit"
        // message set.
        Map<String, Object> resultMap = onHoldService.submitOnhold(onholdInfoAppcheJSONObject, selectedPersonIdList);
        appCache.put(pageId, onholdInfoAppcheJSONObject);
        showEditResultMsg(resultMap, "donothing_formsubmit", view);
    }

    public static Map<String, String> getEditContentByOperateKey(String operateKey) {
        // Returns three keys prefixed by operateKey; for "donothing_save" they are
        // donothing_save_message, donothing_save_operateName and donothing_save_operateSuccessTip.
        // An unknown key still gets all three entries, each an empty string.
        Map<String, String> contentMap = new HashMap<>(16);
        String message = "";
        String operateName = "";
        String operateSuccessTip = "";
        switch (operateKey) {
            case "caltable_deleteentry":
                message =
                    ResManager.loadKDString("共选择%s条停缓发记录，%s条成功，%s条失败。", "OnHoldDetailHelper_2",
                        "swc-hsas-business", new Object[0]);
                operateName = ResManager.loadKDString("删除停缓发", "OnHoldDetailHelper_3", "swc-hsas-business",
                    new Object[0]);
                operateSuccessTip = ResManager.loadKDString("删除成功", "OnHoldDetailHelper_4", "swc-hsas-business",
                    new Object[0]);

                break;
            case "salaryfile_deleteentry":
                message =
                    ResManager.loadKDString("共选择%s条停缓发记录，%s条成功，%s条失败。", "OnHoldDetailHelper_2",
                        "swc-hsas-business", new Object[0]);
                operateName = ResManager.loadKDString("删除停缓发", "OnHoldDetailHelper_3", "swc-hsas-business",
                    new Object[0]);
                operateSuccessTip = ResManager.loadKDString("删除成功", "OnHoldDetailHelper_4", "swc-hsas-business",
                    new Object[0]);
                break;
            case "donothing_save":
                // The save and submit templates take four %d numbers (persons, records, successes,
                // failures), while the delete templates take three %s. showEditResultMsg passes
                // four Integer arguments.
                message =
                    ResManager.loadKDString("共选择%d人(%d条停缓发记录)，%d条成功，%d条失败。", "OnHoldDetailHelper_9",
                        "swc-hsas-business", new Object[0]);
                operateName = ResManager.loadKDString("保存停缓发", "OnHoldDetailHelper_5", "swc-hsas-business",
                    new Object[0]);
                operateSuccessTip = ResManager.loadKDString("保存成功", "OnHoldDetailHelper_6", "swc-hsas-business",
                    new Object[0]);
                break;
            case "donothing_formsubmit":
                message =
                    ResManager.loadKDString("共选择%d人(%d条停缓发记录)，%d条成功，%d条失败。", "OnHoldDetailHelper_9",
                        "swc-hsas-business", new Object[0]);
                operateName = ResManager.loadKDString("生效停缓发", "OnHoldDetailHelper_7", "swc-hsas-business",
                    new Object[0]);
                operateSuccessTip = ResManager.loadKDString("生效成功", "OnHoldDetailHelper_8", "swc-hsas-business",
                    new Object[0]);
                break;
            default:
        }
        // The prefix lets callers look entries up by the same operateKey they passed in.
        contentMap.put(operateKey + "_message", message);
        contentMap.put(operateKey + "_operateName", operateName);
        contentMap.put(operateKey + "_operateSuccessTip", operateSuccessTip);
        return contentMap;
    }

    /**
     * 通用的展示错误信息接口方法
     */
    public static void showEditResultMsg(Map<String, Object> resultMap, String operateKey, IFormView view) {
        // 获取展示错误信息所需要的参数
        Map<String, String> contentByOperateKey = getEditContentByOperateKey(operateKey);
        // A result with no "errorMsgSet" key at all counts as full success.
        Set<String> errorMsgSet = (Set<String>)resultMap.get("errorMsgSet");
        if (errorMsgSet == null) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
            return;
        }
        List<String> errorMsgList = new ArrayList<>(errorMsgSet);
        // The counts are unboxed in the comparison and subtraction, so whenever errors are present
        // the result map must carry totalRecordCount and successCount or a NullPointerException
        // follows.
        Integer successCount = (Integer)resultMap.get("successCount");
        Integer totalRecordCount = (Integer)resultMap.get("totalRecordCount");
        Integer totalPersonCount = (Integer)resultMap.get("totalPersonCount");
        // 操作成功，提示成功
        if (errorMsgList.isEmpty()) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
        } else {
            // A single record with a single error shows that error directly instead of opening the
            // result page.
            if (totalRecordCount == 1 && errorMsgList.size() == 1) {
                // 操作一条失败，提示失败原因
                view.showErrorNotification(errorMsgList.get(0));
            } else {
                // 操作多条或多人，弹出操作结果页面
                int failCount = totalRecordCount - successCount;
                // failCount is derived: 10 records with 7 successes gives 3 failures. The message
                // is filled with persons, records, successes and failures in that order.
                String message = String.format(contentByOperateKey.get(operateKey + "_message"), totalPersonCount,
                    totalRecordCount, successCount, failCount);
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    contentByOperateKey.get(operateKey + "_operateName"), message, errorMsgList);
                view.showForm(parameters);
            }
        }
    }

    public static Object serialize(Serializable value) {
        // Uses Apache Commons Lang Java serialization; the byte array comes back typed as Object.
        return SerializationUtils.serialize(value);
    }

    public static Serializable deserialize(byte[] value) {
        // A null input gives null instead of failing inside the library.
        return value == null ? null : (Serializable)SerializationUtils.deserialize(value);
    }

    public static Map<String, Object> getOnHoldStatusStyle(String onHoldStatus) {
        // Returns a one-entry map whose "fc" key holds a font colour for the status. Codes are
        // compared as the decimal string of each enum code, any other value keeps the default
        // colour, and a null status throws because equals is called on it.
        Map<String, Object> styleMap = new HashMap<>(2);
        String color = "#333333";
        // 已解除停缓发
        if (onHoldStatus.equals(String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
            color = "#276FF5";
        } else if (onHoldStatus.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))) {
            // 停缓发中
            color = "#FF991C";
        } else if (onHoldStatus.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))) {
            // 终止发放
            color = "#FD6C6A";
        } else if (onHoldStatus.equals(String.valueOf(OnHoldStatusEnum.ABANDON.getCode()))) {
            // 无效停缓发
            color = "#999999";
        }
        styleMap.put("fc", color);
        return styleMap;
    }

    public static void errorMsgListSort(List<String> errorMsgList) {
        // Sorts the list in place. Every message must contain the full-width comma, since indexOf
        // gives -1 otherwise and substring(-1) throws StringIndexOutOfBoundsException.
        Collections.sort(errorMsgList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // 65292 为全角逗号，按其后的内容排序
                String preErrroMsg = o1.substring(o1.indexOf((char)65292));
                String behindErrroMsg = o2.substring(o2.indexOf((char)65292));
                // Only the tail from the comma on is compared, and Collections.sort is stable, so
                // two messages with different prefixes but the same tail keep their original
                // order.
                return preErrroMsg.compareTo(behindErrroMsg);
            }
        });
    }

    /**
     * 解除停缓发确认提示 单条提示任务或个人档案，批量展示各条停缓发区间
     * 
     * @param view
     * @param selectedRowsId
     */
    public static void confirmRelPerson(IFormView view, List<String> selectedRowsId) {
        // An empty selection falls through both branches, so no prompt is shown.
        int selectedSize = selectedRowsId.size();
        // 单人直接提示人员姓名编号
        if (selectedSize == 1) {
            DynamicObject dynamicObject = OnHoldBillHelper.queryOnHoldByPkId(Long.parseLong(selectedRowsId.get(0)));
            String personName = dynamicObject.getString("person.name");
            String personNum = dynamicObject.getString("person.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            String msg = null;
            // A filled task number means the bill is on a calculation task, so the task message is
            // used; otherwise the salary-file message names the file number.
            if (SWCStringUtils.isNotEmpty(calTaskNum)) {
                msg = MessageFormat.format(ResManager.loadKDString("您正在进行{0}({1})，任务编号为{2}的解薪操作，确认是否继续？",
                    "OnHoldBillHelper_12", "swc-hsas-business", new Object[0]), personName, personNum, calTaskNum);
            } else {
                msg =
                    MessageFormat.format(ResManager.loadKDString("您正在进行{0}({1})，个人发薪档案为{2}的解薪操作，确认是否继续？",
                        "OnHoldBillHelper_13", "swc-hsas-business", new Object[0]), personName, personNum,
                        salaryFileNum);
            }
            // The "donothing_release" callback key is what the form's confirm handler acts on
            // after the user agrees.
            view.showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_release"));
        } else if (selectedSize > 1) {
            // In the batch case one line per selected bill, with its on-hold period, goes into the
            // detail text of the prompt.
            String tipsBeforeRelease = getTipMsgBeforeOp(selectedRowsId);
            String msg = ResManager.loadKDString("您正在进行批量解薪操作，确认是否继续？", "OnHoldBillHelper_14", "swc-hsas-business", new Object[0]);
            view.showConfirm(msg, tipsBeforeRelease, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("donothing_release"));
        }
    }

    /**
     * 终止发放确认提示 单条提示任务或个人档案，批量展示各条停缓发区间
     * 
     * @param view
     * @param selectedRowsId
     */
    public static void confirmStopPerson(IFormView view, List<String> selectedRowsId) {
        // Same structure as confirmRelPerson, with stop-pay wording and the "donothing_stoppay"
        // callback key.
        int selectedSize = selectedRowsId.size();
        // 单人直接提示人员姓名编号
        if (selectedSize == 1) {
            DynamicObject dynamicObject = OnHoldBillHelper.queryOnHoldByPkId(Long.parseLong(selectedRowsId.get(0)));
            String personName = dynamicObject.getString("person.name");
            String personNum = dynamicObject.getString("person.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            String msg = null;
            // The task-or-file choice uses the same non-empty task number test as the release
            // prompt.
            if (SWCStringUtils.isNotEmpty(calTaskNum)) {
                msg = MessageFormat.format(
                    ResManager.loadKDString("您正在进行{0}({1})，任务编号为{2}的终止发放操作，操作后对应的核算任务不可再进行核算及发放，确认是否继续？",
                        "OnHoldBillHelper_17", "swc-hsas-business", new Object[0]),
                    personName, personNum, calTaskNum);

            } else {
                msg = MessageFormat.format(
                    ResManager.loadKDString("您正在进行{0}({1})，个人发薪档案为{2}的终止发放操作，操作后对应的个人发薪档案不可再添加进核算任务，确认是否继续？",
                        "OnHoldBillHelper_18", "swc-hsas-business", new Object[0]),
                    personName, personNum, salaryFileNum);
            }
            // Single-row stop-pay confirm; the warning text says the task or file can no longer be
            // calculated or paid.
            view.showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_stoppay"));
        } else if (selectedSize > 1) {
            // Batch stop-pay lists each bill's on-hold period through the same helper as batch
            // release.
            String tipsBeforeStopPay = getTipMsgBeforeOp(selectedRowsId);
            String msg = ResManager.loadKDString("您正在进行批量终止发放操作，操作后对应的核算任务及发薪档案不可再进行核算，发放，确认是否继续？",
                "OnHoldBillHelper_19", "swc-hsas-business", new Object[0]);
            view.showConfirm(msg, tipsBeforeStopPay, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("donothing_stoppay"));
        }

    }

    public static String getTipMsgBeforeOp(List<String> selectedRowsId) {
        StringBuilder tipBuilder = new StringBuilder();
        // Loads only the name, number and date fields the lines need, in one query for all
        // selected ids.
        DynamicObject[] dynamicObjects = queryOnholdObjsByIdList(selectedRowsId);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String personName = dynamicObject.getString("person.name");
            String personNum = dynamicObject.getString("person.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            // Both dates are formatted as yyyy/MM/dd for the {3}~{4} range in the message.
            String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy/MM/dd");
            String endDate = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy/MM/dd");

            // The task-number test picks between the task line and the salary-file line for each
            // bill.
            if (!SWCStringUtils.equals(null, calTaskNum)) {
                tipBuilder.append(
                    MessageFormat.format(ResManager.loadKDString("{0}({1}):核算任务({2})的停缓发区间{3}~{4}。", "OnHoldBillHelper_15",
                        "swc-hsas-business", new Object[0]), personName, personNum, calTaskNum, startDate, endDate));
                tipBuilder.append("\r\n");
            } else {
                tipBuilder.append(
                    MessageFormat
                        .format(ResManager.loadKDString("{0}({1}):个人发薪档案({2})的停缓发区间{3}~{4}。", "OnHoldBillHelper_16",
                            "swc-hsas-business", new Object[0]), personName, personNum, salaryFileNum, startDate, endDate));
                tipBuilder.append("\r\n");
            }
        }
        return tipBuilder.toString();
    }

    public static DynamicObject[] queryOnholdObjsByIdList(List<String> pKIdList) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Selects exactly the person, task, file and date fields that getTipMsgBeforeOp formats.
        QFilter qFilter = new QFilter("id", QCP.in, pKIdList);
        String selectedProperties =
            "id,person.name,person.empnumber,caltask.number,salaryfile.number,startdate,enddate";
        DynamicObject[] onHoldArr = onHoldHelper.query(selectedProperties, new QFilter[] {qFilter});
        return onHoldArr;
    }

    public static DynamicObject[] queryOnHoldsByIds(List<String> pKIdList) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Selects the table link, task, amounts, currencies and payout item of each bill in one
        // query.
        QFilter qFilter = new QFilter("id", QCP.in, pKIdList);
        String selectedProperties =
            "id,caltableid,caltask,calamount,calcurrency,oriamount,oricurrency,payoutitem";
        DynamicObject[] onHoldArr = onHoldHelper.query(selectedProperties, new QFilter[] {qFilter});
        return onHoldArr;
    }

    public static void updateOnHoldStatus(DynamicObject[] dynamicObjects, int newStatusCode) {
        // Splits bills by caltableid: "0" means a salary-file bill and any other value a
        // calculation-table bill. For example, bills with caltableid 0, 0 and 88 give two
        // salary-file ids and one table id.
        int selectedSize = dynamicObjects.length;
        // 需要修改状态的算薪表id
        List<String> calTableIdSet = new ArrayList<>(selectedSize);
        // 需要修改状态的发薪档案id
        List<String> salaryFileIdList = new ArrayList<>(selectedSize);
        // 带修改状态的发薪档案dynamicobj
        List<DynamicObject> onHoldSalaryFileObjList = new ArrayList<>(selectedSize);
        for (DynamicObject onHoldObj : dynamicObjects) {
            String caltableId = onHoldObj.getString("caltableid");
            if (!SWCObjectUtils.equals("0", caltableId)) {
                calTableIdSet.add(caltableId);
            } else {
                salaryFileIdList.add(onHoldObj.getString("salaryfile.id"));
                onHoldSalaryFileObjList.add(onHoldObj);
            }
        }
        // One timestamp and one user id are shared by every update in this call, so all touched
        // records get the same modifytime and modifier.
        Date currDate = new Date();
        String currUserId = RequestContext.get().getUserId();
        // 无论如何，更新停缓发清单和停缓发档案状态
        updateOnHoldBillStatus(dynamicObjects, newStatusCode, currDate, currUserId);
        updateOnHoldFileStatus(salaryFileIdList, onHoldSalaryFileObjList, newStatusCode, currDate, currUserId);
        // 选中的记录里没有主动停缓发类型，直接返回，无需操作停缓发计算表
        if (CollectionUtils.isEmpty(calTableIdSet)) {
            // With no table-linked bill there are no table, pay detail or allot detail rows to
            // sync.
            return;
        }
        // 已存在主动停缓发关联的计算表，同步计算表、发放明细和分摊明细记录状态
        updateCalTableStatus(calTableIdSet, newStatusCode);
        // Pay and allot details are synced after the tables and skip abandoned rows, as in
        // updatePayDetailStatus and updateAllotDetailStatus.
        updatePayDetailStatus(calTableIdSet, currDate, currUserId, newStatusCode);
        updateAllotDetailStatus(calTableIdSet, currDate, currUserId, newStatusCode);
    }

    public static void updateOnHoldBillStatus(DynamicObject[] dynamicObjects, int newStatusCode, Date currDate,
        String currUserId) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Changes the objects passed in and saves them, so they must carry status, modifytime and
        // modifier; queryOnHoldByDataEntities selects exactly those fields.
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", newStatusCode);
            dynamicObject.set("modifytime", currDate);
            dynamicObject.set("modifier", currUserId);
        }
        onHoldHelper.update(dynamicObjects);
    }

    public static void updateOnHoldFileStatus(List<String> salaryFileIdList,
        List<DynamicObject> onHoldSalaryFileObjList, int newStatusCode, Date currDate, String currUserId) {
        // 没有发薪档案类型的停缓发，直接return
        if (salaryFileIdList.isEmpty() && onHoldSalaryFileObjList.isEmpty()) {
            // Both lists are filled together in updateOnHoldStatus, so with no salary-file bill
            // there is nothing to query.
            return;
        }
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        // Loads every on-hold file of those salary files, whatever its status or dates; matching
        // to bills happens in memory.
        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdList);
        // result set
        DynamicObject[] onHoldFileObjs = onHoldFileHelper.query(
            "id,status,startdate,enddate,salaryfile.id,createtime,modifytime,modifier",
            new QFilter[] {salaryFileIdFilter});
        // For files sharing a salary file and dates, only the one with the latest createtime is
        // kept as the match.
        Map<String, DynamicObject> result = buildResultMap(onHoldFileObjs);
        // The match key is the salary file id followed by the toString of the start and end dates,
        // built the same way on both sides. A file matches only when both dates print the same,
        // and a null date prints as "null".
        StringBuilder key = new StringBuilder();
        for (DynamicObject dynamicObject : onHoldSalaryFileObjList) {
            // 按发薪档案和起止日期查找匹配的onholdfile
            Date onHoldBillStartDate = dynamicObject.getDate("startdate");
            Date onHoldBillEndDate = dynamicObject.getDate("enddate");
            String onHoldBillSalFileId = dynamicObject.getString("salaryfile.id");
            key.delete(0, key.length());
            key.append(onHoldBillSalFileId);
            key.append(onHoldBillStartDate);
            key.append(onHoldBillEndDate);
            DynamicObject onHoldFileObj = result.get(key.toString());
            // A bill with no matching file is skipped and its file stays as it is.
            if (SWCObjectUtils.isEmpty(onHoldFileObj)) {
                continue;
            }
            onHoldFileObj.set("status", newStatusCode);
            onHoldFileObj.set("modifytime", currDate);
            onHoldFileObj.set("modifier", currUserId);
        }
        // Every queried file is written back, including the ones not changed above.
        onHoldFileHelper.update(onHoldFileObjs);
    }

    /**
     * 接收onholdfile处理，返回map集合，相同档案和起止日期时保留创建时间最晚的一条
     * 
     * @param onHoldFileObjs
     * @return
     */
    public static Map<String, DynamicObject>
        buildResultMap(DynamicObject[] onHoldFileObjs) {
        // Ties on createtime keep the first row seen. A null createtime on either side throws,
        // because before is called on the old value with the new one as argument.
        Map<String, DynamicObject> result = new HashMap<>(onHoldFileObjs.length);
        StringBuilder key = new StringBuilder();
        for (DynamicObject onHoldFileObj : onHoldFileObjs) {
            key.delete(0, key.length());
            // 停缓发开始日期
            Date onHoldFileStartDate = onHoldFileObj.getDate("startdate");
            // 停缓发结束日期
            Date onHoldFileEndDate = onHoldFileObj.getDate("enddate");
            // 发薪档案id
            String onHoldFileSalFileId = onHoldFileObj.getString("salaryfile.id");
            key.append(onHoldFileSalFileId);
            key.append(onHoldFileStartDate);
            key.append(onHoldFileEndDate);
            // The first row for a key is stored directly; later rows replace it only when they
            // were created later.
            if (SWCObjectUtils.isEmpty(result.get(key.toString()))) {
                result.put(key.toString(), onHoldFileObj);
            } else {
                Date createTimeOld = result.get(key.toString()).getDate("createtime");
                Date createTimeNew = onHoldFileObj.getDate("createtime");
                if (createTimeOld.before(createTimeNew)) {
                    result.put(key.toString(), onHoldFileObj);
                }
            }
        }
        return result;
    }

    public static void updateCalTableStatus(List<String> calTableIdSet, int newStatusCode) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // Only onholdstatus is set on the tables; unlike the detail updates there is no abandoned
        // filter and no modifier stamp.
        DynamicObject[] dynamicObjects = calTableHelper.query("id,onholdstatus",
            new QFilter[] {new QFilter("id", QCP.in, calTableIdSet)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // Each matched table gets the new status code as it is.
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", newStatusCode);
        }
        calTableHelper.update(dynamicObjects);
    }

    public static void updatePayDetailStatus(List<String> calTableIdSet, Date currDate, String currUserId,
        int newStatusCode) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("caltableid", QCP.in, calTableIdSet);
        // Abandoned pay details are left out, so a status change never touches them.
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects =
            payDetailHelper.query("id,onholdstatus,modifytime,modifier", new QFilter[] {qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            // Status, modify time and modifier are set together so each changed pay detail records
            // who changed it and when.
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        payDetailHelper.update(dynamicObjects);
    }

    public static void updateAllotDetailStatus(List<String> calTableIdSet, Date currDate, String currUserId,
        int newStatusCode) {
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("hsas_allotdetail");
        // Same abandoned filter and stamping as updatePayDetailStatus, applied to allot details.
        QFilter qFilter = new QFilter("caltableid", QCP.in, calTableIdSet);
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects =
            allotDetailHelper.query("id,onholdstatus,modifytime,modifier", new QFilter[] {qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 根据数据实体的id重新查询停缓发单
     * 
     * @param dataEntities
     * @return
     */
    public static DynamicObject[] queryOnHoldByDataEntities(DynamicObject[] dataEntities) {
        // Reloads the bills with the fields updateOnHoldStatus and updateOnHoldBillStatus need, so
        // entities carrying partial data can still be updated; duplicate ids collapse in the set.
        Set<Object> onHoldIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            onHoldIdSet.add(dataEntity.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", QCP.in, onHoldIdSet);
        String selectProperties = "id,status,salaryfile,caltableid,modifytime,modifier,startdate,enddate";
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] {qFilter});
        return dynamicObjects;
    }

    public static Map<String, List<String>> getKeySortedMap(LinkedHashMap<String, List<String>> dataMap) {
        Map<String, List<String>> sortedLinkedMap = new LinkedHashMap<>();
        // Copies the map into a new LinkedHashMap in natural String key order, so keys "b", "a",
        // "c" come out as "a", "b", "c". The value lists are the same objects, not copies.
        dataMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(map -> {
            List<String> list = sortedLinkedMap.put(map.getKey(), map.getValue());
        });
        return sortedLinkedMap;
    }

    public static List<String> mergeMapValues(Map<String, List<String>> dataMap) {
        List<String> errorList = new ArrayList<>(10);
        // A null or empty map gives an empty list rather than null.
        if (dataMap == null || dataMap.isEmpty()) {
            return errorList;
        }
        // Concatenates the lists in the map's iteration order, so after getKeySortedMap the errors
        // come out grouped by sorted key; a null value list throws in addAll.
        for (Entry<String, List<String>> entry : dataMap.entrySet()) {
            errorList.addAll(entry.getValue());
        }
        return errorList;
    }
}
