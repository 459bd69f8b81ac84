/*
 * Physically deletes salary files and their dependent rows from sixteen entities, covering the
 * same entities that the abandon flow flags. The public method calls one private step per entity
 * in a fixed order. Each step builds a QFilter over the id list on that entity's link field and
 * passes it to deleteByFilter on a fresh SWCDataServiceHelper, without loading any rows first.
 * Position records are deleted last, after the entries that are matched through them.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description  删除薪酬档案
 */
public class FileDelDBHelper {
    
    /**
     * Link field shared by most child entities. The salary file uses id, its history uses bo and
     * the entries use empposorgrel.salaryfile instead.
     */
    private static final String SALARY_FILE = "salaryfile";
    
    /**
     * Private so that the class is used only through its static methods.
     */
    private FileDelDBHelper() {

    }
    /**
     * 薪酬档案删除
     *
     * @param salaryFileIdList 薪酬档案id
     */
    public static void deleteSalaryFile(ArrayList<Long> salaryFileIdList) {
        // For ids [101, 102], each step removes the rows of one entity that are linked to 101 or
        // 102. All history versions go too, since no filter carries a version condition.
        deleteOrgnempgroup(salaryFileIdList);
        deleteEmpposorgrelhis(salaryFileIdList);
        deleteSalaryfile(salaryFileIdList);
        deleteSalarystru(salaryFileIdList);
        deleteRegularitem(salaryFileIdList);
        deletePaysetting(salaryFileIdList);
        deleteCostallot(salaryFileIdList);
        deleteSalarystruhis(salaryFileIdList);
        deleteRegularitemhis(salaryFileIdList);
        deletePaysettinghis(salaryFileIdList);
        deleteCostallothis(salaryFileIdList);
        deleteOrgnempgrouphis(salaryFileIdList);
        deleteSalaryfilehis(salaryFileIdList);
        // Must run before deleteEmpposorgrel. The entry filters reach the salary file through the
        // parent record's empposorgrel.salaryfile, so removing the parents first would leave these
        // filters nothing to join to.
        deleteEmpposogrentry(salaryFileIdList);// 删除任职记录分录
        deleteEmpposogrentryhis(salaryFileIdList);// 删除任职记录分录历史
        // Kept last so that the two entry deletions above can still resolve their parent path.
        deleteEmpposorgrel(salaryFileIdList);
    }

    /**
     * Nothing is loaded. deleteByFilter removes in one call every group row whose salaryfile is in
     * the list.
     */
    private static void deleteOrgnempgroup(ArrayList<Long> salaryFileIdList) {
        // 薪酬人员分组
        QFilter qOrgnEmpGroupFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper orgnEmpGroupServiceHelper =
            new SWCDataServiceHelper("hsas_orgnempgroup");
        orgnEmpGroupServiceHelper.deleteByFilter(new QFilter[] {qOrgnEmpGroupFilter});
    }

    private static void deleteSalarystru(ArrayList<Long> salaryFileIdList) {

     // 薪酬结构信息
        QFilter qSalaryStruFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper salaryStruServiceHelper =
            new SWCDataServiceHelper("hsas_salarystru");
        salaryStruServiceHelper.deleteByFilter(new QFilter[] {qSalaryStruFilter});
    }

    private static void deleteRegularitem(ArrayList<Long> salaryFileIdList) {
        // 常规关联项
        QFilter qRegularItemFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper regularItemServiceHelper =
            new SWCDataServiceHelper("hsas_regularitem");
        regularItemServiceHelper.deleteByFilter(new QFilter[] {qRegularItemFilter});
    }

    private static void deletePaysetting(ArrayList<Long> salaryFileIdList) {
        // 算薪设置
        QFilter qPaySettingFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper paySettingServiceHelper =
            new SWCDataServiceHelper("hsas_paysetting");
        paySettingServiceHelper.deleteByFilter(new QFilter[] {qPaySettingFilter});
    }
    
    private static void deleteCostallot(ArrayList<Long> salaryFileIdList) {
        // 成本分摊配置
        QFilter qCostAllotFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper costAllotServiceHelper =
            new SWCDataServiceHelper("hsas_costallot");
        costAllotServiceHelper.deleteByFilter(new QFilter[] {qCostAllotFilter});
    }

    private static void deleteEmpposorgrel(ArrayList<Long> salaryFileIdList) {
        // 任职记录
        QFilter qEmpposOrgrelFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper empposOrgrelServiceHelper =
            new SWCDataServiceHelper("hsas_empposorgrel");
        empposOrgrelServiceHelper.deleteByFilter(new QFilter[] {qEmpposOrgrelFilter});
    }

    /**
     * Deletes every position history row linked to the listed files, whatever its version flags.
     */
    private static void deleteEmpposorgrelhis(ArrayList<Long> salaryFileIdList) {

        // 任职经历历史
        QFilter qEmpposOrgrelHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper empposOrgrelHisServiceHelper =
            new SWCDataServiceHelper("hsas_empposorgrelhis");
        empposOrgrelHisServiceHelper.deleteByFilter(new QFilter[] {qEmpposOrgrelHisFilter});
    }

    private static void deleteSalarystruhis(ArrayList<Long> salaryFileIdList) {

        // 薪酬结构信息历史
        QFilter qSalaryStruHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper salaryStruHisServiceHelper =
            new SWCDataServiceHelper("hsas_salarystruhis");
        salaryStruHisServiceHelper.deleteByFilter(new QFilter[] {qSalaryStruHisFilter});
    }

    private static void deleteRegularitemhis(ArrayList<Long> salaryFileIdList) {

        // 常规关联历史
        QFilter qRegularItemHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper regularItemHisServiceHelper =
            new SWCDataServiceHelper("hsas_regularitemhis");
        regularItemHisServiceHelper.deleteByFilter(new QFilter[] {qRegularItemHisFilter});
    }

    private static void deletePaysettinghis(ArrayList<Long> salaryFileIdList) {

        // 算薪设置历史
        QFilter qPaySettingHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper paySettingHisServiceHelper =
            new SWCDataServiceHelper("hsas_paysettinghis");
        paySettingHisServiceHelper.deleteByFilter(new QFilter[] {qPaySettingHisFilter});
    }

    private static void deleteCostallothis(ArrayList<Long> salaryFileIdList) {
        // 成本分摊配置历史
        QFilter qCostAllotHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper costAllotHisServiceHelper =
            new SWCDataServiceHelper("hsas_costallothis");
        costAllotHisServiceHelper.deleteByFilter(new QFilter[] {qCostAllotHisFilter});
    }

    private static void deleteOrgnempgrouphis(ArrayList<Long> salaryFileIdList) {
        // 薪酬人员分组历史
        QFilter qOrgnEmpGroupHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper orgnEmpGroupHisServiceHelper =
            new SWCDataServiceHelper("hsas_orgnempgrouphis");
        orgnEmpGroupHisServiceHelper.deleteByFilter(new QFilter[] {qOrgnEmpGroupHisFilter});
    }

    /**
     * Salary file history links to the file through bo, so for ids [101, 102] every history row
     * with bo 101 or 102 is removed.
     */
    private static void deleteSalaryfilehis(ArrayList<Long> idList) {
            // 薪酬档案历史
        QFilter qIdFilter = new QFilter("bo", QCP.in, idList);
        SWCDataServiceHelper salaryFileHisServiceHelper =
            new SWCDataServiceHelper("hsas_salaryfilehis");
        salaryFileHisServiceHelper.deleteByFilter(new QFilter[] {qIdFilter});
    }
    
    /**
     * Here the list is matched against the salary file rows' own primary key.
     */
    private static void deleteSalaryfile(ArrayList<Long> idList) {
        // 薪酬档案
        QFilter qIdFilter = new QFilter("id", QCP.in, idList);
        SWCDataServiceHelper salaryFileServiceHelper =
            new SWCDataServiceHelper("hsas_salaryfile");
        salaryFileServiceHelper.deleteByFilter(new QFilter[] {qIdFilter});
    }

    /**
     * Entries are selected through their parent position record's salaryfile, so this step depends
     * on those parents still existing.
     */
    private static void deleteEmpposogrentry(ArrayList<Long> idList) {
        // 任职记录分录
        QFilter qIdFilter = new QFilter("empposorgrel.salaryfile", QCP.in, idList);
        SWCDataServiceHelper empposogrEntryServiceHelper =
            new SWCDataServiceHelper("hsas_empposorgrelentry");
        empposogrEntryServiceHelper.deleteByFilter(new QFilter[] {qIdFilter});
    }

    private static void deleteEmpposogrentryhis(ArrayList<Long> idList) {
        // 任职记录分录历史
        QFilter qIdFilter = new QFilter("empposorgrel.salaryfile", QCP.in, idList);
        SWCDataServiceHelper empposogrEntryHisServiceHelper =
            new SWCDataServiceHelper("hsas_empposorgrelentryhis");
        empposogrEntryHisServiceHelper.deleteByFilter(new QFilter[] {qIdFilter});
    }
}
