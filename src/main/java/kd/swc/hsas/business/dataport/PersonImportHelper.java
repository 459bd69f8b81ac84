/*
 * Static helpers for person import and export: one takes the file name out of an import URL, and
 * three build ImportEntityRel export relations from fixed field arrays. Each relation has the
 * hsas_salaryfile entity as its main ImportEntity with two null arguments. Two of them add one
 * hsas_taxfiletmp ImportEntity that also names hsas_salaryfile and the salaryfile field, and the
 * other passes an empty child list. All three pass an empty HashMap as the last argument.
 */
package kd.swc.hsas.business.dataport;

import java.util.Collections;
import java.util.HashMap;

/**
 * 人员引入帮助类
 */
public class PersonImportHelper {

    private PersonImportHelper() {
    }

    /**
     * 获取引入文件url中的文件名
     */
    public static String getImportFileName(String url) {
        // Returns everything after the last '/'. For "a/b/person.xlsx" this gives "person.xlsx". A
        // URL with no '/' comes back whole, because lastIndexOf gives -1 and the start becomes 0.
        // A URL ending in '/' gives an empty string, and a null url throws NullPointerException.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    // 个人发薪档案引出的字段
    private static final String[] SALARY_FILE_EXPORT_FIELDS = {"number", "person.number", "person.name",
        "org.number", "payrollgroup.number", "payrollregion.number", "adminorg.number", "empgroup.number",
        "paysubject.number", "emptype", "bsed", "bsled"};

    // 个税业务档案引出的字段
    private static final String[] TAX_FILE_EXPORT_FIELDS = {"org.number", "taxregion.number", "depcytype.number",
        "adminorg.number", "attachadminorg.number", "empgroup.number", "taxunit.number", "admindivision.number",
        "starttaxdate", "bsed", "bsled"};

    // 个税业务档案引入模板中的个人发薪档案字段
    private static final String[] SALARY_FILE_TEMP_EXPORT_FIELDS = {"number", "person.empnumber", "person.name"};

    /**
     * 个人发薪档案引出的实体关系
     */
    public static ImportEntityRel getSalaryFileExportEntityRel() {
        return new ImportEntityRel(new ImportEntity("hsas_salaryfile", null, null, SALARY_FILE_EXPORT_FIELDS),
            Collections.emptyList(), new HashMap<>(0));
    }

    /**
     * 个人发薪档案连同个税业务档案引出的实体关系
     */
    public static ImportEntityRel getSalaryAndTaxExportEntityRel() {
        return new ImportEntityRel(new ImportEntity("hsas_salaryfile", null, null, SALARY_FILE_EXPORT_FIELDS),
            Collections.singletonList(
                new ImportEntity("hsas_taxfiletmp", "hsas_salaryfile", "salaryfile", TAX_FILE_EXPORT_FIELDS)),
            new HashMap<>(0));
    }

    /**
     * 按个人发薪档案引出个税业务档案引入模板的实体关系
     */
    public static ImportEntityRel getSalaryAndTaxTempExportEntityRel() {
        // Uses the same tax file entity as getSalaryAndTaxExportEntityRel, but the salary file
        // side carries only the three template fields, with person.empnumber in place of
        // person.number and without the org and date fields.
        return new ImportEntityRel(new ImportEntity("hsas_salaryfile", null, null, SALARY_FILE_TEMP_EXPORT_FIELDS),
            Collections.singletonList(
                new ImportEntity("hsas_taxfiletmp", "hsas_salaryfile", "salaryfile", TAX_FILE_EXPORT_FIELDS)),
            new HashMap<>(0));
    }
}
