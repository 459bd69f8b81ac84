/*
 * Checks each imported row that carries an "hsas_taxfiletmp" tax file object and writes any
 * failure as a row error through PersonImportLogger. setDataBaseSelectProp asks for the extra
 * fields that the later checks read. afterAssembleData walks the rows, skipping those that already
 * hold an error, and copies the person from the row's salary file. It then runs the tax
 * configuration, permission, date and uniqueness checks in that order, and a configuration or
 * permission failure stops the row. Permission lookups are cached per app number for one call, and
 * the set of seen person/org/region/unit keys is shared by all rows of that call.
 * fillBasedataWithSpecialUseStatus separately screens the salary file and admin org references by
 * their status fields.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.dataport.IPersonImportPlugin;
import kd.swc.hsas.business.dataport.ImportRowInfo;
import kd.swc.hsas.business.dataport.PersonImportLogger;
import kd.swc.hsas.business.dataport.SalaryFileImportPlugin;
import kd.swc.hsas.business.file.TaxFilePermissionHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.enums.TaxFileImportEnum;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 个税档案引入校验
 *
 */
public class TaxFileImportPlugin implements IPersonImportPlugin {
    /*
     * 存放个税档案必须要有的权限，包括 组织权限,行政组织权限,人员组,纳税单位,(行政组织上级)
     */
    static class ImportPermHelper {
        /**
         * Maps a position in the five-character bit string built by returnNoPerm, read from the
         * most significant bit, to the permission it names. Position 0 is the highest bit
         * (TAX_UNIT_PERM) and position 4 the lowest (ORG_PERM), so the order here must mirror the
         * bit constants below. The map's size, 5, also sets the padded width.
         */
        private static Map<Integer, TaxFileImportEnum> map = new HashMap<>(16);

        static {
            int taxUnitPermIndex = 0;
            int empGroupPermIndex = 1;
            int adminOrgPermIndex = 2;
            int attachAdminOrgPermIndex = 3;
            int orgPermIndex = 4;

            map.put(taxUnitPermIndex, TaxFileImportEnum.TAX_UNIT);
            map.put(empGroupPermIndex, TaxFileImportEnum.EMP_GROUP);
            map.put(adminOrgPermIndex, TaxFileImportEnum.ADMIN_ORG);
            map.put(attachAdminOrgPermIndex, TaxFileImportEnum.ATTACH_ADMIN);
            map.put(orgPermIndex, TaxFileImportEnum.ORG);
        }

        /**
         * Each bit flags a missing permission, not a granted one: getPermValue ORs a bit in when
         * its check fails, so 0 means every check passed.
         */
        public static final int ORG_PERM = 0b1; // 组织权限
        public static final int ATTACH_ADMIN_ORG_PERM = 0b10; // 行政组织上级权限
        public static final int ADMIN_ORG_PERM = 0b100; // 行政组织权限
        public static final int EMP_GROUP_PERM = 0b1000; // 人员组权限
        public static final int TAX_UNIT_PERM = 0b10000;// 纳税单位权限

        private ImportPermHelper() {}

        /**
         *
         * @param perm
         * @return 返回无权限位的索引，按补齐后的二进制串从最高位开始计数，比如传入0b00001，则返回4
         */
        public static List<Integer> returnNoPerm(int perm) {
            // Example: perm 20 (ADMIN_ORG_PERM | TAX_UNIT_PERM) gives "10100", already five wide,
            // so indices 0 and 2 come back, and the map turns them into TAX_UNIT and ADMIN_ORG.
            // Perm 5 gives "101", padded to "00101", which yields 2 and 4. Perm 0 gives "0",
            // padded to "00000", and an empty list.
            String binAryStr = Integer.toBinaryString(perm);
            int lackedBit = map.size() - binAryStr.length();
            StringBuilder sb = new StringBuilder();
            while (lackedBit-- > 0) {
                sb.append('0');
            }
            sb.append(binAryStr);
            char[] binAryChar = sb.toString().toCharArray();
            List<Integer> res = new ArrayList<>();
            for (int i = 0; i < binAryChar.length; i++) {
                // 是1表示此位无权限
                if (binAryChar[i] == '1') {
                    res.add(i);
                }
            }
            return res;
        }

        /**
         * Joins the descriptions of the given indices in list order and drops the last character
         * of the joined text. It is only called with a non-empty list; an empty one would make
         * deleteCharAt(-1) throw.
         */
        public static String getPlaceHolderTips(List<Integer> list) {
            StringBuilder placeHolderTips = new StringBuilder();
            for (Integer index : list) {
                placeHolderTips.append(map.get(index).getDesc());
            }
            return placeHolderTips.deleteCharAt(placeHolderTips.length() - 1).toString();
        }
    }

    public static final Log logger = LogFactory.getLog(SalaryFileImportPlugin.class);

    /**
     * Adds the fields the later checks read: the person's position admin org for
     * hasPersonOrgPermission, the tax unit's taxentry admin divisions for
     * hasAdminDivisionPermission, and the salary file's person number for the number comparison in
     * validatePerm. Any other entity id leaves selectProps unchanged.
     */
    @Override
    public void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
        switch (entityId) {
            case "hsas_person":
                selectProps.add("empposinfo.adminorg.id");
                selectProps.add("empnumber");
                break;
            case "hbss_taxunit":
                selectProps.add("taxentry");
                selectProps.add("taxentry.admindivision");
                break;
            case "hsas_salaryfile":
                selectProps.add("bsed");
                selectProps.add("bsled");
                selectProps.add("person.empnumber");
                selectProps.add("addtaxfilecheckbox");
                break;
        }
    }

    /**
     * Rows without an "hsas_taxfiletmp" object are passed over untouched, and so are rows that
     * already had an error logged before this method ran. data and fillData are not read here.
     */
    @Override
    public void afterAssembleData(Map<String, Object> data, Map<String, Object> fillData, PersonImportLogger importLogger,
                                  List<ImportRowInfo> rowInfos) {
        // 存放保证唯一性的"人员id+主组织+所在地+纳税单位"
        Set<String> uniqueFieldSet = new HashSet<>(16);
        // Rows are skipped only for errors that exist when each row is reached. Errors logged
        // below belong to the current row, which is not visited again.
        Set<Integer> errorRowIndexs = importLogger.getLogCache().keySet();
        // 存放app主体缓存
        Map<String, Map<String, Object>> appNumberPermMap = new HashMap<>(16);

        for (ImportRowInfo rowInfo : rowInfos) {
            if (errorRowIndexs.contains(rowInfo.getRowIndex())) {
                continue;
            }
            Map<String, DynamicObject> dyobjs = rowInfo.getDyobjs();
            DynamicObject taxFileDyobj = dyobjs.get("hsas_taxfiletmp");
            if (taxFileDyobj != null) {
                // Must run before the checks, because the permission and uniqueness checks read
                // person fields that this step copies from the salary file.
                fillDyobj(dyobjs, taxFileDyobj);
                if(!validateTaxCfg(taxFileDyobj, rowInfo, importLogger)) {
                    continue;
                }
                String appNumber = taxFileDyobj.getString("taxappnumber");
                // The first row for an app number triggers four permission lookups, and later rows
                // with the same number reuse the cached results.
                Map<String, Object> permMap = getPermMap(appNumberPermMap, appNumber);
                if(!validatePerm(permMap, taxFileDyobj, rowInfo, importLogger)) {
                    continue;
                }
                // 生效日期须早于失效日期
                validateBred(taxFileDyobj, rowInfo, importLogger);
                // A date error from validateBred does not stop the row, so the row is still
                // checked for uniqueness and its key is recorded if it is unique.
                uniqueFieldSet = validateUniqueFields(uniqueFieldSet, taxFileDyobj, rowInfo, importLogger);
            }
        }
    }

    /**
     * The person is copied only when the row also has a salary file; otherwise the tax file keeps
     * its own person. isescrowstaff is only ever set to true here and never cleared, so a row
     * whose two admin orgs match keeps whatever value it already had.
     */
    private void fillDyobj(Map<String, DynamicObject> dyobjs, DynamicObject taxFileDyobj) {
        // 用发薪档案的人员填充个税档案
        DynamicObject salaryFileDyobj = dyobjs.get("hsas_salaryfile");
        if (salaryFileDyobj != null) {
            taxFileDyobj.set("person", salaryFileDyobj.getDynamicObject("person"));
        }
        // 挂靠行政组织与行政组织不一致时标记为托管人员
        String attachAdminOrg = taxFileDyobj.getString("attachadminorg.id");
        String personAdminOrgId = taxFileDyobj.getString("adminorg.id");
        if (!SWCStringUtils.equals(attachAdminOrg, personAdminOrgId)) {
            taxFileDyobj.set("isescrowstaff", Boolean.TRUE);
        }
    }

    /**
     * Delegates to SalaryTaxFileRelServiceHelper.validateTaxCfg and, on failure, logs its message
     * as the row error. The object carried in the result is not used.
     */
    private boolean validateTaxCfg(DynamicObject taxFileDyobj,
                                ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        BaseResult<DynamicObject> result = SalaryTaxFileRelServiceHelper.validateTaxCfg(taxFileDyobj);
        if (!result.isSuccess()) {
            importLogger.putRowError(rowInfo.getRowIndex(), result.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds, for one app number, a map with the keys "org" (a HasPermOrgResult), "adminOrg",
     * "empGroup" and "taxUnit" (id sets). validatePerm casts these back by key, so the key names
     * and value types must stay in step. The map is stored in appNumberPermMap, so the lookups run
     * once per app number per import call.
     */
    private Map<String, Object> getPermMap(Map<String, Map<String, Object>> appNumberPermMap, String appNumber) {
        Map<String, Object> permMap = appNumberPermMap.get(appNumber);
        if (permMap == null) {
            // 获取账户所有的权限
            permMap = new HashMap<>(16);
            String appId = TaxFilePermissionHelper.getAppId(appNumber);
            permMap.put("org",
                TaxFilePermissionHelper.getBusinessUnitPermissionResult(appId));
            permMap.put("adminOrg",
                TaxFilePermissionHelper.getOrgIdsByPermissionId(appId,
                    "4730fc9f000003ae"));
            permMap.put("empGroup",
                TaxFilePermissionHelper.getEmpGroupIdsByPermissionId(appNumber, appId,
                    "4730fc9f000003ae"));
            permMap.put("taxUnit",
                TaxFilePermissionHelper.getTaxUnitIdsByPermissionId(appId,
                    "4730fc9f000003ae"));
            appNumberPermMap.put(appNumber, permMap);
        }
        return permMap;
    }

    /**
     * Key example: person 100, org 200, region 300 and unit 400 give "100_200_300_400". The row
     * fails if this key was already recorded earlier in the same import, or if
     * SalaryFileExportService.uniqueFieldValidation returns true for these ids. Only passing rows
     * add their key, and the same set instance is returned.
     */
    private Set<String> validateUniqueFields(Set<String> uniqueFieldSet, DynamicObject taxFileDyobj,
                                             ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        String personId = taxFileDyobj.getString("person.id");
        String orgId = taxFileDyobj.getString("org.id");
        String taxRegionId = taxFileDyobj.getString("taxregion.id");
        String taxUnitId = taxFileDyobj.getString("taxunit.id");

        String uniqueField = personId + "_" + orgId + "_" + taxRegionId + "_" + taxUnitId;
        if (!uniqueFieldSet.contains(uniqueField)
            && !SalaryFileExportService.uniqueFieldValidation(personId, orgId, taxRegionId, taxUnitId)) {
            uniqueFieldSet.add(uniqueField);
        } else {
            importLogger.putRowError(rowInfo.getRowIndex(),
                ResManager.loadKDString("已存在相同“计薪人员”、“个税业务单元”、“个税管理属地”、“纳税单位”的个税档案，不能重复新增。",
                    "TaxFileImportPlugin_4", "swc-hsas-business", new Object[0]));
        }
        return uniqueFieldSet;
    }

    /**
     * Only rows with a salary file number and both dates are checked; if any of these is missing,
     * the check is skipped silently. Otherwise an error naming the salary file number is logged
     * unless SWCDateTimeUtils.dayBefore(bsed, bsled) is true.
     */
    private void validateBred(DynamicObject fileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        Date bsed = fileDyobj.getDate("bsed");
        Date bsled = fileDyobj.getDate("bsled");
        String number = fileDyobj.getString("salaryfile.number");
        if (SWCStringUtils.isEmpty(number) || bsed == null || bsled == null || SWCDateTimeUtils.dayBefore(bsed, bsled)) {
            return;
        }
        importLogger.putRowError(rowInfo.getRowIndex(),
                String.format(ResManager.loadKDString("%s: 生效日期必须早于失效日期",
                        "SalaryFileImportPlugin_4", "swc-hsas-business", new Object[0]), number));
    }

    /**
     * 检查个税档案权限
     *
     * @param permMap 缓存权限信息
     * @return 是否有权限
     */
    private boolean validatePerm(Map<String, Object> permMap, DynamicObject fileDyobj, ImportRowInfo rowInfo,
                                 PersonImportLogger importLogger) {
        // The checks run in a fixed order, and the first failure logs one error and returns false.
        // First comes an empty admin org set or no right to the person's own admin org. Next come
        // the five flagged permissions, then a mismatch between the salary file and tax file
        // person numbers, then a tax region outside the tax unit's entries.
        HasPermOrgResult hasPermOrgResult = (HasPermOrgResult) permMap.get("org");
        Set<Long> adminOrgIds = (Set<Long>) permMap.get("adminOrg");
        Set<Long> empGroupIds = (Set<Long>) permMap.get("empGroup");
        Set<Long> taxUnitIds = (Set<Long>) permMap.get("taxUnit");

        // An empty admin org set fails every row of that app number, even a row whose person has
        // no admin org.
        if (CollectionUtils.isEmpty(adminOrgIds) || !hasPersonOrgPermission(adminOrgIds, fileDyobj)) {
            importLogger.putRowError(rowInfo.getRowIndex(),
                    ResManager.loadKDString("您没有该计薪人员操作权限，请联系管理员！",
                            "SalaryFileImportPlugin_0", "swc-hsas-business", new Object[0]));
            return false;
        } else {
            int permValue = getPermValue(hasPermOrgResult, adminOrgIds, empGroupIds, taxUnitIds, fileDyobj);
            List<Integer> perm = ImportPermHelper.returnNoPerm(permValue);
            if (!perm.isEmpty()) {
                String noPermTips = String.format(ResManager.loadKDString("您没有%s的权限,不能引入档案,请联系管理员",
                        "SalaryFileImportPlugin_1", "swc-hsas-business", new Object[0]),
                    ImportPermHelper.getPlaceHolderTips(perm));
                importLogger.putRowError(rowInfo.getRowIndex(), noPermTips);
                return false;
            }
            String salaryPersonNum = fileDyobj.getString("salaryfile.person.empnumber");
            String personNum = fileDyobj.getString("person.empnumber");
            // The numbers are compared only when both are present; a missing number on either side
            // lets the row pass this step.
            if (salaryPersonNum != null && personNum != null && !SWCStringUtils.equals(salaryPersonNum, personNum)) {
                importLogger.putRowError(rowInfo.getRowIndex(),
                        String.format(ResManager.loadKDString("发薪档案的人员编码%s与个税人员编码%s不匹配，请修改。",
                                "TaxFileImportPlugin_5", "swc-hsas-business", new Object[0]),
                                salaryPersonNum, personNum));
                return false;
            }
            // 纳税所在地必须属于纳税单位的主要纳税地
            DynamicObject taxUnit = fileDyobj.getDynamicObject("taxunit");
            DynamicObject adminDivision = fileDyobj.getDynamicObject("admindivision");
            // This step and its message arguments read taxUnit and adminDivision directly, so both
            // must be set on the row.
            if (!hasAdminDivisionPermission(taxUnit, adminDivision)) {
                String noPermTips = String.format(ResManager.loadKDString("纳税单位%s的主要纳税地不包含纳税所在地%s,请修改",
                    "SalaryFileImportPlugin_1", "swc-hsas-business", new Object[0]),
                        taxUnit.get("number"),
                        adminDivision.get("number"));
                importLogger.putRowError(rowInfo.getRowIndex(), noPermTips);
                return false;
            }
        }
        return true;
    }

    /**
     * Passes when the id of any taxentry row's admin division equals the given division's id. The
     * loop keeps going after a match, but the result stays true. An empty taxentry collection
     * fails.
     */
    private boolean hasAdminDivisionPermission(DynamicObject taxUnit, DynamicObject adminDivision) {
        boolean hasPerm = false;
        DynamicObjectCollection taxentry = taxUnit.getDynamicObjectCollection("taxentry");
        for (DynamicObject dyObject : taxentry) {
            if (dyObject.getLong("admindivision.id") == adminDivision.getLong("id")) {
                hasPerm = true;
            }
        }
        return hasPerm;
    }

    /**
     * @return 权限值，0 表示 组织 行政组织上级 行政组织 人员组 纳税单位 都有权限
     */
    private int getPermValue(HasPermOrgResult hasPermOrgResult, Set<Long> adminOrgIds, Set<Long> empGroupIds,
                             Set<Long> taxUnitIds, DynamicObject fileDyobj) {
        // When the user holds permission on all orgs, none of the five checks runs and 0 is
        // returned. Example: a row whose admin org and tax unit are both outside the permitted
        // sets gives 0b00100 | 0b10000 = 20, which returnNoPerm turns into indices 0 and 2.
        int defaultPermValue = 0b0;
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            if (!hasAdminOrgPermission(adminOrgIds, fileDyobj)) {
                defaultPermValue |= ImportPermHelper.ADMIN_ORG_PERM;
            }
            if (!hasAttachAdminOrgPermission(adminOrgIds, fileDyobj)) {
                defaultPermValue |= ImportPermHelper.ATTACH_ADMIN_ORG_PERM;
            }
            if (!hasOrgPermission(hasPermOrgResult.getHasPermOrgs(), fileDyobj)) {
                defaultPermValue |= ImportPermHelper.ORG_PERM;
            }
            if (!hasTaxUnitPermission(taxUnitIds, fileDyobj)) {
                defaultPermValue |= ImportPermHelper.TAX_UNIT_PERM;
            }
            if (!hasEmpGroupPermission(empGroupIds, fileDyobj)) {
                defaultPermValue |= ImportPermHelper.EMP_GROUP_PERM;
            }
        }
        logger.info("------------个税档案引入-----------------权限情况：" + defaultPermValue);
        return defaultPermValue;
    }

    private boolean hasEmpGroupPermission(Set<Long> empGroupIds, DynamicObject fileDyobj) {
        // An empty employee group (id 0) passes; any other id must be in the permitted set.
        Long empGroupId = fileDyobj.getLong("empgroup.id");
        return empGroupId == 0 || empGroupIds.contains(empGroupId);
    }

    private boolean hasTaxUnitPermission(Set<Long> taxUnitIds, DynamicObject fileDyobj) {
        // Unlike the employee group check, an empty tax unit (id 0) passes only if 0 is in the
        // set.
        long orgId = fileDyobj.getLong("taxunit.id");
        return taxUnitIds.contains(orgId);
    }

    /**
     * hasPermOrgs comes from HasPermOrgResult.getHasPermOrgs() and is consulted only when the user
     * lacks permission on all orgs.
     */
    private boolean hasOrgPermission(List<Long> hasPermOrgs, DynamicObject fileDyobj) {
        long orgId = fileDyobj.getLong("org.id");
        return hasPermOrgs.contains(orgId);
    }

    private boolean hasAttachAdminOrgPermission(Set<Long> adminOrgIds, DynamicObject fileDyobj) {
        Long attachAdminOrgId = fileDyobj.getLong("attachadminorg.id");
        return adminOrgIds.contains(attachAdminOrgId);
    }

    private static boolean hasAdminOrgPermission(Set<Long> adminOrgIds, DynamicObject fileDyobj) {
        Long adminOrgId = fileDyobj.getLong("adminorg.id");
        return adminOrgIds.contains(adminOrgId);
    }

    private static boolean hasPersonOrgPermission(Set<Long> adminOrgIds, DynamicObject fileDyobj) {
        // A person with no admin org (id 0) passes. This reads the person's position admin org,
        // loaded through setDataBaseSelectProp, not the tax file's own admin org.
        long personAdminOrgId = fileDyobj.getLong("person.empposinfo.adminorg.id");
        return personAdminOrgId == 0 || adminOrgIds.contains(personAdminOrgId);
    }

    /**
     * Returns true for the three fields handled here and false for any other field, which it
     * leaves untouched. A rejected reference is not set on dyobj; a row error naming the field's
     * display name is logged instead.
     */
    @Override
    public boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject dyobj,
                                                    DynamicObject basedataDyObj, int rowIndex, PersonImportLogger importLogger) {
        String fieldId = dp.getName();
        boolean isBreak = false;
        switch (fieldId) {
            case "salaryfile":
                isBreak = true;
                // A salary file is accepted only when enable is "1" and status is "C". The two
                // admin org fields below need only enable "1".
                if (SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")
                    && SWCStringUtils.equals(basedataDyObj.getString("status"), "C")) {
                    dyobj.set(fieldId, basedataDyObj);
                } else {
                    importLogger.putRowError(rowIndex, String
                        .format(ResManager.loadKDString("基础资料(%s)档案状态≠已生效 或者 使用状态≠可用",
                            "TaxFileImportPlugin_4", "swc-hsas-business", new Object[0]), dp.getDisplayName()));
                }
                break;
            case "adminorg":
            case "attachadminorg":
                isBreak = true;
                if (SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")) {
                    dyobj.set(fieldId, basedataDyObj);
                } else {
                    importLogger.putRowError(rowIndex,
                        String.format(ResManager.loadKDString("基础资料(%s)业务状态≠已启用", "PersonImportPlugin_2",
                            "swc-hsas-business", new Object[0]), dp.getDisplayName()));
                }
                break;
            default:
                break;
        }
        return isBreak;
    }
}
