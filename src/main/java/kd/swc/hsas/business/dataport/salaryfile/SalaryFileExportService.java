/*
 * Builds flat export rows for salary files and checks tax file uniqueness. getExportData loads the
 * requested salary files in one query, and when allowed it gets a tax file for each through
 * queryTaxFiles. It then walks every entity in the relation, copying each listed field into a row
 * keyed "entityId.field". queryTaxFiles reads the salary-file/tax-file relation rows with status C
 * and copies each linked itc_taxfile into a new hsas_taxfiletmp object. uniqueFieldValidation
 * stands apart and runs one existence query on itc_taxfile.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsas.business.dataport.ImportEntity;
import kd.swc.hsas.business.dataport.ImportEntityRel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 个人发薪档案引出数据及个税档案校验服务
 */
public class SalaryFileExportService {

    private static final String HSAS_SALARY_FILE = "hsas_salaryfile";

    private static final String HSAS_TAX_FILE_TMP = "hsas_taxfiletmp";

    private static final String ITC_TAX_FILE = "itc_taxfile";

    private SalaryFileExportService() {
    }

    /**
     * 按引出实体关系取档案数据：每个档案一行，键为“实体标识.字段”；
     * 个税业务档案的字段取档案当前关联的个税档案，仅有个税档案查看权限时引出
     *
     * @param salaryFileIds 档案id
     * @param entityRel 引出实体关系
     * @param hasTaxPerms 是否有个税档案查看权限
     * @return 引出数据
     */
    public static List<Map<String, Object>> getExportData(List<Long> salaryFileIds, ImportEntityRel entityRel,
        boolean hasTaxPerms) {
        List<Map<String, Object>> data = new ArrayList<>(salaryFileIds.size());
        // An empty id list returns the empty list before any query is built.
        if (salaryFileIds.isEmpty()) {
            return data;
        }
        DynamicObject[] salaryFiles = new SWCDataServiceHelper(HSAS_SALARY_FILE)
            .query(new QFilter[] {new QFilter("id", "in", salaryFileIds)});
        // Indexed by id, so the output rows follow the order of salaryFileIds rather than the
        // order the query returns.
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFiles.length);
        for (DynamicObject salaryFile : salaryFiles) {
            salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
        }
        // Tax files are loaded only when the permission flag is set and the relation contains
        // hsas_taxfiletmp. Otherwise the empty map makes every tax lookup below return null, and
        // the tax fields are left out of the row, not written as null.
        Map<Long, DynamicObject> taxFileMap = hasTaxPerms && entityRel.getAllEntity().containsKey(HSAS_TAX_FILE_TMP)
            ? queryTaxFiles(salaryFileIds) : Collections.emptyMap();
        for (Long salaryFileId : salaryFileIds) {
            DynamicObject salaryFile = salaryFileMap.get(salaryFileId);
            // An id with no matching salary file gives no row, so the result can be shorter than
            // salaryFileIds. A repeated id gives a repeated row.
            if (salaryFile == null) {
                continue;
            }
            Map<String, Object> rowData = new HashMap<>(16);
            for (ImportEntity entity : entityRel.getAllEntity().values()) {
                String entityId = entity.getEntityId();
                // Any entity other than hsas_salaryfile reads from the tax file map, keyed by
                // salary file id. A salary file with no linked tax file skips those fields.
                DynamicObject source = HSAS_SALARY_FILE.equals(entityId) ? salaryFile : taxFileMap.get(salaryFileId);
                if (source == null) {
                    continue;
                }
                for (String fieldKey : entity.getFieldKey()) {
                    // For example, entity hsas_salaryfile with field person.number gives the key
                    // "hsas_salaryfile.person.number".
                    rowData.put(entityId + "." + fieldKey, source.get(fieldKey));
                }
            }
            data.add(rowData);
        }
        return data;
    }

    /**
     * 档案当前关联的个税档案，按个税业务档案的字段读取
     */
    private static Map<Long, DynamicObject> queryTaxFiles(List<Long> salaryFileIds) {
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileIds);
        // Only relation rows whose status is C are read. Other relations contribute no tax file.
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObject[] rels = new SWCDataServiceHelper("hsas_salarytaxfilerel")
            .query("salaryfile.id,taxfile.id", new QFilter[] {salaryFileFilter, statusFilter});
        SWCDataServiceHelper taxFileHelper = new SWCDataServiceHelper(ITC_TAX_FILE);
        SWCDataServiceHelper tmpHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        Map<Long, DynamicObject> taxFileMap = new HashMap<>(rels.length);
        for (DynamicObject rel : rels) {
            // Tax files are fetched one queryOne at a time, one per relation row, and a relation
            // whose tax file is not found is skipped.
            DynamicObject taxFile = taxFileHelper.queryOne(rel.getLong("taxfile.id"));
            if (taxFile == null) {
                continue;
            }
            DynamicObject taxFileData = tmpHelper.generateEmptyDynamicObject();
            // The data goes into a new, empty hsas_taxfiletmp object, and it is this object, not
            // the itc_taxfile one, that getExportData reads TAX_FILE_EXPORT_FIELDS from.
            HRDynamicObjectUtils.copy(taxFile, taxFileData);
            // If one salary file has several status C relations, the one read last overwrites the
            // earlier ones.
            taxFileMap.put(rel.getLong("salaryfile.id"), taxFileData);
        }
        return taxFileMap;
    }

    /**
     * 是否已存在相同“计薪人员”、“个税业务单元”、“个税管理属地”、“纳税单位”的个税档案（已废弃的除外）
     */
    public static boolean uniqueFieldValidation(String personId, String orgId, String taxRegionId, String taxUnitId) {
        QFilter personFilter = new QFilter("person.id", "=", personId);
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter taxRegionFilter = new QFilter("taxregion.id", "=", taxRegionId);
        QFilter taxUnitFilter = new QFilter("taxunit.id", "=", taxUnitId);
        // Rows with status E are excluded, and all five filters must match together for isExists
        // to return true.
        QFilter notAbandonFilter = new QFilter("status", "!=", "E");
        return new SWCDataServiceHelper(ITC_TAX_FILE).isExists(
            new QFilter[] {personFilter, orgFilter, taxRegionFilter, taxUnitFilter, notAbandonFilter});
    }
}
