/*
 * Marks salary files and the records tied to them as abandoned without removing any rows, across
 * sixteen entities. The public method runs a fixed sequence of private steps, and each step builds
 * its own SWCDataServiceHelper for one entity. Each step then queries the matching rows with a
 * QFilter on the given ids, changes flag fields in memory and writes the array back with update.
 * Current-state entities get status "E", while history entities keep their status and get
 * datastatus -1 and islastversion 0. The steps share nothing but the id list and the field-name
 * constant.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 薪酬档案DBHelper
 */
public class FileDBHelper {
    /**
     * Property name that links most child entities to their owning salary file. The salary file
     * entity itself is filtered by id, its history by bo and the position entries by
     * empposorgrel.salaryfile, so those four steps do not use this constant.
     */
    private static final String SALARY_FILE = "salaryfile";

    /**
     * Private so that the class is used only through its static methods.
     */
    private FileDBHelper() {

    }
    /**
     * 薪酬档案作废
     * 
     * @param salaryFileIdList 薪酬档案id
     */
    public static void abandonSalaryFile(ArrayList<Long> salaryFileIdList) {
        // Each step below runs its own query and its own update with a fresh helper. For ids [101,
        // 102], every step selects only rows linked to 101 or 102, reaching them through whichever
        // link field its entity uses.
        abandonOrgnempgroup(salaryFileIdList);
        abandonEmpposorgrelhis(salaryFileIdList);
        abandonSalaryfile(salaryFileIdList);
        abandonSalarystru(salaryFileIdList);
        abandonRegularitem(salaryFileIdList);
        abandonPaysetting(salaryFileIdList);
        abandonCostallot(salaryFileIdList);
        abandonEmpposorgrel(salaryFileIdList);
        abandonSalarystruhis(salaryFileIdList);
        abandonRegularitemhis(salaryFileIdList);
        abandonPaysettinghis(salaryFileIdList);
        abandonCostallothis(salaryFileIdList);
        abandonOrgnempgrouphis(salaryFileIdList);
        abandonSalaryfilehis(salaryFileIdList);
        // Entries are matched through their parent position record, and that parent was only given
        // status "E" in an earlier step, not removed, so the join path still finds them here.
        abandonEmpposogrentry(salaryFileIdList);// 任职记录分录
        abandonEmpposogrentryhis(salaryFileIdList);// 任职记录分录历史
    }
    
    /**
     * Loads the status field of every group row whose salaryfile is in the list, sets it to "E"
     * and saves the array back. The same query, set and update pattern repeats in each
     * current-state step.
     */
    private static void abandonOrgnempgroup(ArrayList<Long> salaryFileIdList) {
        // 薪酬人员分组
        QFilter qOrgnEmpGroupFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);

        SWCDataServiceHelper orgnEmpGroupServiceHelper =
            new SWCDataServiceHelper("hsas_orgnempgroup");

        // Only status is requested, because it is the only field this step changes.
        DynamicObject[] orgnEmpGroupDyobjs = orgnEmpGroupServiceHelper.query("status", new QFilter[] {qOrgnEmpGroupFilter});

        for (DynamicObject orgnEmpGroupDyobj : orgnEmpGroupDyobjs) {
            orgnEmpGroupDyobj.set("status", "E");
        }

        // When the filter matches nothing, the array is empty and the loop did nothing, but this
        // update call is still made.
        orgnEmpGroupServiceHelper.update(orgnEmpGroupDyobjs);
    }

    /**
     * Same pattern as the group step, applied to salary structure rows linked by salaryfile.
     */
    private static void abandonSalarystru(ArrayList<Long> salaryFileIdList) {

        // 薪酬结构信息
        QFilter qSalaryStruFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);

        SWCDataServiceHelper salaryStruServiceHelper =
            new SWCDataServiceHelper("hsas_salarystru");

        DynamicObject[] salaryStruDyobjs = salaryStruServiceHelper.query("status", new QFilter[] {qSalaryStruFilter});

        for (DynamicObject salaryStruDyobj : salaryStruDyobjs) {
            salaryStruDyobj.set("status", "E");
        }

        salaryStruServiceHelper.update(salaryStruDyobjs);
    }
    
    /**
     * Same pattern for regular item rows; their status becomes "E".
     */
    private static void abandonRegularitem(ArrayList<Long> salaryFileIdList) {

        // 常规关联项
        QFilter qRegularItemFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        
        SWCDataServiceHelper regularItemServiceHelper =
            new SWCDataServiceHelper("hsas_regularitem");

        DynamicObject[] regularItemDyobjs = regularItemServiceHelper.query("status", new QFilter[] {qRegularItemFilter});

        for (DynamicObject regularItemDyobj : regularItemDyobjs) {
            regularItemDyobj.set("status", "E");
        }

        regularItemServiceHelper.update(regularItemDyobjs);
    }

    /**
     * Same pattern for pay setting rows linked to the listed files.
     */
    private static void abandonPaysetting(ArrayList<Long> salaryFileIdList) {
        // 算薪设置
        QFilter qPaySettingFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper paySettingServiceHelper =
            new SWCDataServiceHelper("hsas_paysetting");
        DynamicObject[] paySettingDyobjs = paySettingServiceHelper.query("status", new QFilter[] {qPaySettingFilter});
        for (DynamicObject paySettingDyobj : paySettingDyobjs) {
            paySettingDyobj.set("status", "E");
        }
        paySettingServiceHelper.update(paySettingDyobjs);
    }

    /**
     * Same pattern for cost allocation rows linked to the listed files.
     */
    private static void abandonCostallot(ArrayList<Long> salaryFileIdList) {
        // 成本分摊配置
        QFilter qCostAllotFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper costAllotServiceHelper =
            new SWCDataServiceHelper("hsas_costallot");
        DynamicObject[] costAllotDyobjs = costAllotServiceHelper.query("status", new QFilter[] {qCostAllotFilter});
        for (DynamicObject costAllotDyobj : costAllotDyobjs) {
            costAllotDyobj.set("status", "E");
        }
        costAllotServiceHelper.update(costAllotDyobjs);
    }
    
    /**
     * Position records are only flagged here, so the entry steps at the end of the sequence can
     * still join through them.
     */
    private static void abandonEmpposorgrel(ArrayList<Long> salaryFileIdList) {
        // 任职记录
        QFilter qEmpposOrgrelFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper empposOrgrelServiceHelper =
            new SWCDataServiceHelper("hsas_empposorgrel");
        DynamicObject[] empposOrgrelDyobjs = empposOrgrelServiceHelper.query("status", new QFilter[] {qEmpposOrgrelFilter});
        for (DynamicObject empposOrgrelDyobj : empposOrgrelDyobjs) {
            empposOrgrelDyobj.set("status", "E");
        }
        empposOrgrelServiceHelper.update(empposOrgrelDyobjs);
    }

    /**
     * History rows keep their status. Instead, datastatus becomes -1 and islastversion becomes 0
     * on every version row of the listed files, not only the latest one, because the filter
     * carries no version condition.
     */
    private static void abandonEmpposorgrelhis(ArrayList<Long> salaryFileIdList) {

        // 任职经历历史
        QFilter qEmpposOrgrelHisFilter = new QFilter(SALARY_FILE,  QCP.in, salaryFileIdList);
        SWCDataServiceHelper empposOrgrelHisServiceHelper =
            new SWCDataServiceHelper("hsas_empposorgrelhis");
        // status is fetched along with the two flags but is left unchanged by this step.
        DynamicObject[] empposOrgrelHisDyobjs = empposOrgrelHisServiceHelper.query("status,datastatus,islastversion",
            new QFilter[] {qEmpposOrgrelHisFilter});

        for (DynamicObject empposOrgrelHisDyobj : empposOrgrelHisDyobjs) {
            empposOrgrelHisDyobj.set("datastatus", -1);
            empposOrgrelHisDyobj.set("islastversion", 0);
        }

        empposOrgrelHisServiceHelper.update(empposOrgrelHisDyobjs);
    }

    /**
     * Same history pattern as the position history step, applied to salary structure history.
     */
    private static void abandonSalarystruhis(ArrayList<Long> salaryFileIdList) {
        // 薪酬结构信息历史
        QFilter qSalaryStruHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);

        SWCDataServiceHelper salaryStruHisServiceHelper =
            new SWCDataServiceHelper("hsas_salarystruhis");

        DynamicObject[] salaryStruHisDyobjs = salaryStruHisServiceHelper.query("status,datastatus,islastversion",
            new QFilter[] {qSalaryStruHisFilter});

        for (DynamicObject salaryStruHisDyobj : salaryStruHisDyobjs) {
            salaryStruHisDyobj.set("datastatus", -1);
            salaryStruHisDyobj.set("islastversion", 0);
        }

        salaryStruHisServiceHelper.update(salaryStruHisDyobjs);
    }
    
    /**
     * Same history pattern for regular item history: every matching version gets datastatus -1 and
     * islastversion 0.
     */
    private static void abandonRegularitemhis(ArrayList<Long> salaryFileIdList) {

        // 常规关联历史
        QFilter qRegularItemHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);

        SWCDataServiceHelper regularItemHisServiceHelper =
            new SWCDataServiceHelper("hsas_regularitemhis");

        DynamicObject[] regularItemHisDyobjs = regularItemHisServiceHelper.query("status,datastatus,islastversion",
            new QFilter[] {qRegularItemHisFilter});

        for (DynamicObject regularItemHisDyobj : regularItemHisDyobjs) {
            regularItemHisDyobj.set("datastatus", -1);
            regularItemHisDyobj.set("islastversion", 0);
        }

        regularItemHisServiceHelper.update(regularItemHisDyobjs);
    }

    /**
     * Same history pattern for pay setting history rows.
     */
    private static void abandonPaysettinghis(ArrayList<Long> salaryFileIdList) {
        // 算薪设置历史
        QFilter qPaySettingHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper paySettingHisServiceHelper =
            new SWCDataServiceHelper("hsas_paysettinghis");
        DynamicObject[] paySettingHisDyobjs = paySettingHisServiceHelper.query("status,datastatus,islastversion",
            new QFilter[] {qPaySettingHisFilter});
        for (DynamicObject paySettingHisDyobj : paySettingHisDyobjs) {
            paySettingHisDyobj.set("datastatus", -1);
            paySettingHisDyobj.set("islastversion", 0);
        }
        paySettingHisServiceHelper.update(paySettingHisDyobjs);
    }

    /**
     * Same history pattern for cost allocation history rows.
     */
    private static void abandonCostallothis(ArrayList<Long> salaryFileIdList) {
        // 成本分摊配置历史
        QFilter qCostAllotHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);
        SWCDataServiceHelper costAllotHisServiceHelper =
            new SWCDataServiceHelper("hsas_costallothis");
        DynamicObject[] costAllotHisDyobjs = costAllotHisServiceHelper.query("status,datastatus,islastversion",
            new QFilter[] {qCostAllotHisFilter});
        for (DynamicObject costAllotHisDyobj : costAllotHisDyobjs) {
            costAllotHisDyobj.set("datastatus", -1);
            costAllotHisDyobj.set("islastversion", 0);
        }
        costAllotHisServiceHelper.update(costAllotHisDyobjs);
    }
    
    /**
     * Same history pattern for group history rows linked by salaryfile.
     */
    private static void abandonOrgnempgrouphis(ArrayList<Long> salaryFileIdList) {
        // 薪酬人员分组历史
        QFilter qOrgnEmpGroupHisFilter = new QFilter(SALARY_FILE, QCP.in, salaryFileIdList);

        SWCDataServiceHelper orgnEmpGroupHisServiceHelper =
            new SWCDataServiceHelper("hsas_orgnempgrouphis");

        DynamicObject[] orgnEmpGroupHisDyobjs =
            orgnEmpGroupHisServiceHelper.query("status,datastatus,islastversion",
                new QFilter[] {qOrgnEmpGroupHisFilter});

        for (DynamicObject orgnEmpGroupHisDyobj : orgnEmpGroupHisDyobjs) {
            orgnEmpGroupHisDyobj.set("datastatus", -1);
            orgnEmpGroupHisDyobj.set("islastversion", 0);
        }

        orgnEmpGroupHisServiceHelper.update(orgnEmpGroupHisDyobjs);
    }

    /**
     * Salary file history rows point back to the file through bo rather than salaryfile. For ids
     * [101, 102], this step selects every history version whose bo is 101 or 102.
     */
    private static void abandonSalaryfilehis(ArrayList<Long> idList) {
        // 薪酬档案历史
        QFilter qIdFilter = new QFilter("bo", QCP.in, idList);
        SWCDataServiceHelper salaryFileHisServiceHelper =
            new SWCDataServiceHelper("hsas_salaryfilehis");
        DynamicObject[] salaryFileHisDyobjs = salaryFileHisServiceHelper.query("status,datastatus,islastversion",
            new QFilter[] {qIdFilter});
        for (DynamicObject salaryFileHisDyobj : salaryFileHisDyobjs) {
            salaryFileHisDyobj.set("datastatus", -1);
            salaryFileHisDyobj.set("islastversion", 0);
        }
        salaryFileHisServiceHelper.update(salaryFileHisDyobjs);
    }
    
    /**
     * The list is used as primary keys here, because the salary file rows are matched on their own
     * id.
     */
    private static void abandonSalaryfile(ArrayList<Long> idList) {
        // 薪酬档案
        QFilter qIdFilter = new QFilter("id", QCP.in, idList);
        SWCDataServiceHelper salaryFileServiceHelper =
            new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFileDyobjs = salaryFileServiceHelper.query("status", new QFilter[] {qIdFilter});
        for (DynamicObject salaryFileDyobj : salaryFileDyobjs) {
            salaryFileDyobj.set("status", "E");
        }
        salaryFileServiceHelper.update(salaryFileDyobjs);
    }

    /**
     * Entries have no salary file column in this filter. The path empposorgrel.salaryfile walks
     * from each entry to its parent position record and compares that parent's salary file with
     * the list.
     */
    private static void abandonEmpposogrentry(ArrayList<Long> idList) {
        // 任职记录分录
        QFilter qIdFilter = new QFilter("empposorgrel.salaryfile", QCP.in, idList);
        SWCDataServiceHelper empposogrEntryServiceHelper =
            new SWCDataServiceHelper("hsas_empposorgrelentry");
        DynamicObject[] empposogrEntryDyobjs = empposogrEntryServiceHelper.query("status", new QFilter[] {qIdFilter});
        for (DynamicObject empposogrEntryDyobj : empposogrEntryDyobjs) {
            empposogrEntryDyobj.set("status", "E");
        }
        empposogrEntryServiceHelper.update(empposogrEntryDyobjs);
    }

    /**
     * Entry history is reached through the same parent path and gets the history flags datastatus
     * -1 and islastversion 0; its status is not touched.
     */
    private static void abandonEmpposogrentryhis(ArrayList<Long> idList) {
        // 任职记录分录历史
        QFilter qIdFilter = new QFilter("empposorgrel.salaryfile", QCP.in, idList);
        SWCDataServiceHelper empposogrEntryHisServiceHelper =
            new SWCDataServiceHelper("hsas_empposorgrelentryhis");
        DynamicObject[] empposogrEntryHisDyobjs = empposogrEntryHisServiceHelper.query("status,datastatus,islastversion",
            new QFilter[] {qIdFilter});
        for (DynamicObject empposogrEntryHisDyobj : empposogrEntryHisDyobjs) {
            empposogrEntryHisDyobj.set("datastatus", -1);
            empposogrEntryHisDyobj.set("islastversion", 0);
        }
        empposogrEntryHisServiceHelper.update(empposogrEntryHisDyobjs);
    }
    
}
