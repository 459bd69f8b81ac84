/*
 * Adds salary-file steps to the person import flow: extra query properties, a per-batch pass after
 * data assembly, and special handling of the admin org base data. afterAssembleData loads the
 * caller's permission scopes and the batch's existing salary files once. It then checks each row
 * with validatePerm, which super users skip. Only rows that pass get the escrow flag, the currency
 * and the duplicate check. getPermValue collects missing permissions as bits, and the nested
 * ImportPermHelper turns those bits into the names listed in the row error.
 */
package kd.swc.hsas.business.dataport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.entity.SWCI18NParam;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class SalaryFileImportPlugin implements IPersonImportPlugin {

    /**
     * Translates a missing-permission bit mask into localized names; map keys are bit positions
     * counted from the left of a three-digit binary string, not the bit values themselves.
     */
    static class ImportPermHelper{
        private ImportPermHelper(){

        }
        /**
         * Holds one entry per permission kind; its size (3) is the width to which returnNoPerm
         * pads the binary string.
         */
        private static Map<Integer, SWCI18NParam> map = new HashMap<>(16);

        /**
         * The bit values are chosen so that, once padded, EMP_GROUP_PERM (4) is the leftmost digit
         * (index 0), ADMIN_ORG_PERM (2) is index 1 and ORG_PERM (1) is index 2, matching the map
         * keys below.
         */
        public static final int ORG_PERM = 0b0001;
        public static final int ADMIN_ORG_PERM = 0b0010;
        public static final int EMP_GROUP_PERM = 0b0100;
        static {
            // These indices must stay aligned with the bit constants above, or a missing
            // permission would be reported under the wrong name.
            int empGroupPermIndex = 0;
            int adminOrgPermIndex = 1;
            int orgPermIndex = 2;
            map.put(empGroupPermIndex, new SWCI18NParam("该计薪人员组、", "ImportPermHelper_0", "swc-hsas-business"));
            map.put(adminOrgPermIndex, new SWCI18NParam("该挂靠行政组织、", "ImportPermHelper_1", "swc-hsas-business"));
            map.put(orgPermIndex, new SWCI18NParam("该薪资业务单元、", "ImportPermHelper_2", "swc-hsas-business"));
        }
        /**
         * Example: perm 0b0101 = 5 gives "101", which is already three digits, so it yields [0,
         * 2]: the pay-employee group and the business unit. Perm 0 gives "0", padded to "000",
         * which yields an empty list.
         */
        public static List<Integer> returnNoPerm(int perm){
            String binAryStr = Integer.toBinaryString(perm);
            int lackedBit = map.size() - binAryStr.length();
            StringBuilder sb = new StringBuilder();
            while(lackedBit-- > 0){
                sb.append('0');
            }
            sb.append(binAryStr);
            char[] binAryChar = sb.toString().toCharArray();
            List<Integer> res = new ArrayList<>();
            for(int i = 0; i < binAryChar.length; i++){
                if(binAryChar[i] == '1'){
                    res.add(i);
                }
            }
            return res;
        }
        /**
         * Precondition: the list must be non-empty, because the final deleteCharAt(-1) would throw
         * on an empty builder; validatePerm only calls this when some bit is set.
         */
        public static String getPlaceHolderTips(List<Integer> list){
            StringBuilder placeHolderTips = new StringBuilder();
            for(Integer index : list){
                placeHolderTips.append(map.get(index).loadKDString());
            }
            // Each localized name ends with an enumeration separator, so dropping the last
            // character removes the trailing one.
            return placeHolderTips.deleteCharAt(placeHolderTips.length() - 1).toString();
        }
    }

    public static final Log logger = LogFactory.getLog(SalaryFileImportPlugin.class);

    /**
     * 在校验、组装数据之前，修改字段的查询属性
     *
     * @param entityId 实体id
     * @param selectProps 已有查询属性集合
     */
    @Override
    public void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
        // These extra properties let afterAssembleData and validatePerm read the person's position
        // admin org and the pay subject's currency from the assembled objects. Other entities keep
        // their selection unchanged.
        switch (entityId) {
            case "hsas_payrollgrp": {
                selectProps.add("paysubject");
                selectProps.add("createorg");
                selectProps.add("country");
                break;
            }
            case "hsas_person": {
                selectProps.add("empposinfo.adminorg.id");
                break;
            }
            case "hsbs_paysubject": {
                selectProps.add("currency.id");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 引入前的预处理
     * 1. 非超级用户校验权限
     * 2. 计算托管状态
     * 3. 根据薪资项目设置币别
     * 4. 校验唯一字段组合
     *
     * @param data 组装后数据
     * @param fillData 基础资料填充数据
     * @param importLogger 引入日志记录器
     * @param rowInfos 当前批次行数据信息
     */
    @Override
    public void afterAssembleData(Map<String, Object> data,
                                  Map<String, Object> fillData,
                                  PersonImportLogger importLogger,
                                  List<ImportRowInfo> rowInfos) {
        // The super-user flag, the business-unit permission result and both permission-scoped id
        // sets are fetched once per batch, not per row.
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));
        HasPermOrgResult hasPermOrgResult = SalaryFilePermissionHelper.getBusinessUnitPermissionResult();

        Set<Long> importPermissionOrgIds = SalaryFilePermissionHelper.getOrgIdsByPermissionId("4730fc9f000003ae");
        Set<Long> importPermissionEmpGroupIds = SalaryFilePermissionHelper.getEmpGroupIdsByPermissionId("4730fc9f000003ae");
        // Existing files for every person in the batch are loaded in one query and grouped by
        // uniqueness key, so validateUniqueFields does a map lookup instead of querying per row.
        Map<String, List<DynamicObject>> personFileMap = querySalaryFile(rowInfos);

        for (ImportRowInfo rowInfo : rowInfos) {
            Map<String,DynamicObject> dyobjs = rowInfo.getDyobjs();
            DynamicObject salaryFileDyobj = dyobjs.get("hsas_salaryfile");

            //校验权限
            boolean isPass = true;
            if(!isSuperUser){
                isPass = validatePerm(hasPermOrgResult, importPermissionOrgIds, importPermissionEmpGroupIds, salaryFileDyobj, rowInfo, importLogger);
            }

            // A row that fails validatePerm already has its row error logged and skips the escrow
            // flag, the currency and the duplicate check.
            if(isPass) {
                // 薪资档案的挂靠行政组织
                String orgNEmpGrpAdminOrgId = salaryFileDyobj.getString("adminorg.id");
                // 人员主信息人员信息职位信息的行政组织
                String personAdminOrgId = salaryFileDyobj.getString("person.empposinfo.adminorg.id");
                // Example: a position admin org of "100" with an attached admin org of "200" marks
                // the file as escrow staff. Matching ids leave the flag as it was assembled.
                if (!SWCStringUtils.equals(personAdminOrgId, orgNEmpGrpAdminOrgId)){
                    salaryFileDyobj.set("isescrowstaff", Boolean.TRUE);
                }

                Object paySubjectObj = salaryFileDyobj.get("paysubject");
                // Currency is filled only when the pay subject resolved to an object; currency.id
                // is the path setDataBaseSelectProp adds for hsbs_paysubject.
                if ( paySubjectObj instanceof DynamicObject) {
                    salaryFileDyobj.set("currency", ((DynamicObject) paySubjectObj).get("currency.id"));
                }
                //校验唯一字段组合
                validateUniqueFields(salaryFileDyobj, rowInfo, importLogger, personFileMap);
            }
        }
    }

    private Map<String, List<DynamicObject>> querySalaryFile(List<ImportRowInfo> rowInfos) {
        Set<Long> personIds = getSalaryPersonIds(rowInfos);
        SWCDataServiceHelper salaryFileDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");

        // Files whose status is E are excluded, so only the remaining files take part in the
        // duplicate check.
        QFilter personFilter = new QFilter("person.id", "in", personIds);
        QFilter notAbandonFilter = new QFilter("status", "!=", "E");
        String selectProperties = "person.id,org.id,payrollgroup.id,payrollregion,emptype";

        DynamicObject[] dynamicObjects = salaryFileDataServiceHelper.query(selectProperties,
                new QFilter[]{personFilter, notAbandonFilter});

        Map<String, List<DynamicObject>> personFileMap = new HashMap<>(16);
        String key = null;
        List<DynamicObject> files = null;
        // Several stored files can share one key, so each key maps to a list; validateUniqueFields
        // only tests whether that list is non-empty.
        for(DynamicObject dy : dynamicObjects) {
            key = getUniqueFieldsKey(dy);
            files = personFileMap.get(key);
            if(files == null) {
                files = new ArrayList<>(10);
                personFileMap.put(key, files);
            }
            files.add(dy);
        }
        return personFileMap;
    }

    private Set<Long> getSalaryPersonIds(List<ImportRowInfo> rowInfos) {
        Set<Long> personIds = new HashSet<>(16);
        Map<String,DynamicObject> dyobjs = null;
        DynamicObject salaryFileDyobj = null;
        Long personId = null;
        // Rows without assembled objects or without a salary file object contribute no person. The
        // set collapses a person who appears on several rows into one id.
        for(ImportRowInfo rowInfo : rowInfos){
            dyobjs = rowInfo.getDyobjs();
            if (dyobjs == null) {
                continue;
            }
            salaryFileDyobj = dyobjs.get("hsas_salaryfile");
            if(salaryFileDyobj == null) {
                continue;
            }
            personId = salaryFileDyobj.getLong("person.id");
            personIds.add(personId);
        }
        return personIds;
    }

    private String getUniqueFieldsKey(DynamicObject salaryFileDyobj) {
        String personId = salaryFileDyobj.getString("person.id");
        String orgId = salaryFileDyobj.getString("org.id");
        String payRollGroupId = salaryFileDyobj.getString("payrollgroup.id");
        String payRollRegionId = salaryFileDyobj.getString("payrollregion.id");
        // Because the employment type is fixed at "A" for both stored and imported files, it never
        // tells two files apart. Example: person 11, org 22, group 33, region 44 gives
        // "11_22_33_44_A".
        String empType = "A"; //任职类型统一使用固定值

        return personId + "_" + orgId + "_" + payRollGroupId + "_" + payRollRegionId + "_" + empType;
    }

    private boolean validatePerm(HasPermOrgResult hasPermOrgResult,
            Set<Long> importPermissionOrgIds, Set<Long> importPermissionEmpGroupIds,
            DynamicObject salaryFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        //校验计薪人员所在行政组织是否有数据权限
        if (CollectionUtils.isEmpty(importPermissionOrgIds)
                || !hasPersonOrgPermission(importPermissionOrgIds, salaryFileDyobj)) {
            //没有计薪人员所在行政组织的权限
            importLogger.putRowError(rowInfo.getRowIndex(),
                    ResManager.loadKDString("您没有该计薪人员操作权限，请联系管理员！", "SalaryFileImportPlugin_0", "swc-hsas-business", new Object[0]));
            return false;
        }

        //没有该计薪人员组、该挂靠行政组织、该薪资业务单元的权限,就不能引入
        int permValue = getPermValue(hasPermOrgResult, importPermissionOrgIds, importPermissionEmpGroupIds, salaryFileDyobj);
        // The row passes only when no bit is set. Example: the attached admin org and the
        // pay-employee group are both outside scope, giving 0b0110, then indices [0, 1], and both
        // names appear in the message.
        List<Integer> perm = ImportPermHelper.returnNoPerm(permValue);
        if(!perm.isEmpty()) {
            importLogger.putRowError(rowInfo.getRowIndex(), String.format(ResManager.loadKDString("您没有%s的权限,不能引入档案,请联系管理员", "SalaryFileImportPlugin_1",
                    "swc-hsas-business", new Object[0]), ImportPermHelper.getPlaceHolderTips(perm)));
        }
        return perm.isEmpty();
    }

    private int getPermValue(HasPermOrgResult hasPermOrgResult, Set<Long> importPermissionOrgIds, Set<Long> importPermissionEmpGroupIds, DynamicObject salaryFileDyobj) {
        int defaultPermValue = 0b0000;
        // Each missing permission sets its own bit, so one row can report several missing
        // permissions at once.
        if (!hasOrgPermission(importPermissionOrgIds, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.ADMIN_ORG_PERM;
        }
        // A null permission result counts as no business-unit permission.
        if (hasPermOrgResult == null || !hasBosOrgPermission(hasPermOrgResult, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.ORG_PERM;
        }
        if (CollectionUtils.isEmpty(importPermissionEmpGroupIds)
                || !hasEmpGroupPermission(importPermissionEmpGroupIds, salaryFileDyobj)) {
            defaultPermValue |= ImportPermHelper.EMP_GROUP_PERM;
        }
        return defaultPermValue;
    }

    //计薪人员组权限,计薪对象的行政组织在有权限的组织内就校验通过
    private boolean hasPersonOrgPermission(Set<Long> importPermissionOrgIds, DynamicObject salaryFileDyobj) {
        long personAdminOrgId = salaryFileDyobj.getLong("person.empposinfo.adminorg.id");
        // A zero position admin org id passes, so a person without a position admin org is not
        // blocked by this gate.
        return personAdminOrgId == 0 || importPermissionOrgIds.contains(personAdminOrgId);
    }

    //挂靠行政组织权限，挂靠行政组织在有权限的组织内则校验通过
    private boolean hasOrgPermission(Set<Long> importPermissionOrgIds, DynamicObject salaryFileDyobj) {
        Long adminOrgId = salaryFileDyobj.getLong("adminorg.id");
        return importPermissionOrgIds.contains(adminOrgId);
    }

    //薪资业务单元权限,薪资业务单元在有权限的组织内则校验通过
    private boolean hasBosOrgPermission(HasPermOrgResult hasPermOrgResult, DynamicObject salaryFileDyobj){
        // The business unit is checked against the organisation list from the business-unit
        // permission result, not against the import permission org ids.
        List<Long> bosPermOrgIds = hasPermOrgResult.getHasPermOrgs();
        long orgId = salaryFileDyobj.getLong("org.id");
        return bosPermOrgIds.contains(orgId);
    }

    private boolean hasEmpGroupPermission(Set<Long> importPermissionEmpGroupIds,
            DynamicObject salaryFileDyobj) {
        //计薪人员组在有权限的计薪人员组内
        Long empGroupId = salaryFileDyobj.getLong("empgroup.id");
        return importPermissionEmpGroupIds.contains(empGroupId);
    }

    /**
     * 校验开始日期<结束日期,
     */
    private void validateBred(DynamicObject salaryFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger){
        // A row error is logged only when the number and both dates are present and
        // SWCDateTimeUtils.dayBefore rejects the pair; if either date is missing, the check is
        // skipped.
        Date bsed = salaryFileDyobj.getDate("bsed");
        Date bsled = salaryFileDyobj.getDate("bsled");
        String number = salaryFileDyobj.getString("number");
        if (!SWCStringUtils.isEmpty(number) && bsed != null
                && bsled != null && !SWCDateTimeUtils.dayBefore(bsed, bsled)) {
            importLogger.putRowError(rowInfo.getRowIndex(), String.format(ResManager.loadKDString("%s: 生效日期必须早于失效日期", "SalaryFileImportPlugin_4", "swc-hsas-business", new Object[0]), number));
        }
    }

    /**
     * 校验“计薪人员”、“薪资核算组”、“薪资业务单元”、“发薪管理属地”、“任职类型”属性
     * 在系统中（未废弃的薪资档案）不能已经存在，否则不能重复新增。
     *
     * @param salaryFileDyobj 薪资档案
     * @param rowInfo 当前行
     * @param importLogger 日志
     * @param personFileMap 已有薪资档案，按唯一字段组合分组
     */
    private void validateUniqueFields(DynamicObject salaryFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger
            , Map<String, List<DynamicObject>> personFileMap) {
        String number = salaryFileDyobj.getString("number");
        // Matches are looked up only among the stored files that querySalaryFile loaded, keyed the
        // same way as the incoming row.
        List<DynamicObject> personFiles = personFileMap.get(getUniqueFieldsKey(salaryFileDyobj));

        if (personFiles == null || personFiles.size() < 1) {
            return;
        }

        importLogger.putRowError(rowInfo.getRowIndex(),
                String.format(ResManager.loadKDString(
                        "%s: 已存在相同“计薪人员”、“薪资核算组”、“薪资业务单元”、“发薪管理属地”、“任职类型”的发薪档案，不能重复新增。",
                        "SalaryFileImportPlugin_5",
                        "swc-hsas-business", new Object[0]), number));
    }

    /**
     * For the adminorg field, the base data is set only when its enable value is "1"; otherwise a
     * row error is logged and the field is left unset. The method returns true for adminorg in
     * both cases, and false for every other field without touching the object.
     */
    @Override
    public boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp,
                                                    DynamicObject dyobj,
                                                    DynamicObject basedataDyObj,
                                                    int rowIndex,
                                                    PersonImportLogger importLogger) {
        // 薪资档案中需要特殊处理的基础资料及其id字段
        String fieldId = dp.getName();
        boolean isBreak = false;
        switch (fieldId) {
            case "adminorg":
                isBreak = true;
                if (SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")) {
                    dyobj.set(fieldId, basedataDyObj);
                } else {
                    importLogger.putRowError(rowIndex,
                            String.format(ResManager.loadKDString(
                            "基础资料(%s)业务状态≠已启用", "PersonImportPlugin_2",
                            "swc-hsas-business", new Object[0]), dp.getDisplayName()));
                }
                break;
            default:
                break;
        }
        return isBreak;
    }
}
