/*
 * Tests importing regular salary item rows into hsas_regularitem. Rows pass through three steps:
 * conversion into data objects, validation that logs bad rows, and execution that saves the rest.
 * Referenced files and items are looked up by number, and a saved record is expected to carry its
 * file's status.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class SalaryFileImportDataOperateTest {

    private static final String ENTITY = "hsas_regularitem";

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        // File 5 has status B, which the saved record is expected to inherit; item 72 is disabled.
        save(obj("hsas_salaryfile", 5L, "number", "SF005", "status", "B", "enable", "1"));
        save(obj("hsas_salaryfile", 6L, "number", "SF006", "status", "C", "enable", "1"));
        save(obj("hsbs_salaryitem", 71L, "number", "S01", "status", "C", "enable", "1"));
        save(obj("hsbs_salaryitem", 72L, "number", "S02", "status", "C", "enable", "0"));
    }

    @Test
    public void importedRowsAreSavedWithTheirFilesStatusAndRejectedRowsLogged() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY);
        List<ImportRowEntity> rows = new ArrayList<>(Arrays.asList(
            row(3, "SF005", "2024-01-01", "S01", "100.5"),
            row(4, "SF404", "2024-01-01", "S01", "1"),
            row(5, "SF005", "2024-02-01", "S02", "1"),
            row(6, "SF005", "2024/03/01", "S01", "1")));
        ImportLogger logger = new ImportLogger();

        importRows(type, rows, logger);

        DynamicObject[] saved = Store.load(ENTITY, null, null, null, 0).toArray(new DynamicObject[0]);
        assertEquals(1, saved.length);
        DynamicObject item = saved[0];
        assertEquals(5L, item.getLong("salaryfile.id"));
        assertEquals("B", item.getString("status"));
        assertEquals(Date.valueOf("2024-01-01"), item.getDate("bsed"));
        assertEquals(71L, item.getDynamicObjectCollection("entryentity").get(0).getLong("salaryitem.id"));
        // compareTo ignores scale, so the check holds whatever scale the stored amount has.
        assertEquals(0, new BigDecimal("100.5").compareTo(
            item.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount")));
        // Only row 3 appears in the deleted-row list, as the first element of its array.
        assertEquals(3, logger.getDelRows().get(0)[0]);
        assertEquals(1, logger.getDelRows().size());

        // Each rejected row is logged under its index, with its reason as the first message.
        assertEquals(new TreeSet<>(Arrays.asList(4, 5, 6)), new TreeSet<>(logger.getLogCache().keySet()));
        assertEquals("基础资料(个人发薪档案)数据不存在或者不符合字段筛选条件：编码\"SF404\"",
            logger.getLogCache().get(4).get(0).getMsg());
        assertEquals("基础资料(薪资项目对应编码是:S02)数据状态≠已审核 或者 使用状态≠可用",
            logger.getLogCache().get(5).get(0).getMsg());
        assertEquals("日期转换错误：生效日期", logger.getLogCache().get(6).get(0).getMsg());
        // The failed count equals the three rejected rows.
        assertEquals(3, logger.getFailed());
    }

    @Test
    public void aRowOfAnExistingRecordTheCallerHandsOnUpdatesIt() {
        DynamicObject existing = save(obj(ENTITY, 900L, "salaryfile", 6L, "bsed", Date.valueOf("2023-01-01"),
            "status", "C", "creator", "9"));
        ImportRowEntity row = row(3, "SF006", "2024-05-01", "S01", "8");
        List<ImportRowEntity> rows = new ArrayList<>(Arrays.asList(row));
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY);
        ImportLogger logger = new ImportLogger();
        SalaryFileImportDataConvert2DyObj.assembleImportData(type, rows, logger);
        // 引入插件按档案编号放入数据库中已有的记录
        row.putEntityDyobj("SF006", Store.copy(existing));

        SalaryFileImportDataOperate.validateImportData(type, rows, logger, new ImportContext());
        SalaryFileImportDataOperate.executeImportData(type, rows, new ImportContext(), logger);

        // The row updates record 900 instead of adding one: the count stays 1, the date changes,
        // the creator stays 9 and the entry list has one row.
        assertEquals(1, Store.count(ENTITY, null));
        DynamicObject updated = Store.find(ENTITY, 900L);
        assertEquals(Date.valueOf("2024-05-01"), updated.getDate("bsed"));
        assertEquals("9", updated.getString("creator"));
        assertEquals(1, updated.getDynamicObjectCollection("entryentity").size());
        assertTrue(logger.getLogCache().isEmpty());
        assertEquals(1, Store.count(ENTITY, new QFilter[] {new QFilter("salaryfile", "=", 6L)}));
    }

    private static void importRows(MainEntityType type, List<ImportRowEntity> rows, ImportLogger logger) {
        // Each step gets a fresh ImportContext while the logger is shared, so it collects messages
        // from all steps.
        SalaryFileImportDataConvert2DyObj.assembleImportData(type, rows, logger);
        SalaryFileImportDataOperate.validateImportData(type, rows, logger, new ImportContext());
        SalaryFileImportDataOperate.executeImportData(type, rows, new ImportContext(), logger);
    }

    private static ImportRowEntity row(int index, String fileNumber, String bsed, String itemNumber, String amount) {
        JSONObject data = new JSONObject();
        // Base data fields are given as JSON naming the lookup property and its value; the entry
        // list holds one salary item with its amount.
        data.put("salaryfile", basedata(fileNumber));
        data.put("bsed", bsed);
        JSONObject entry = new JSONObject();
        entry.put("salaryitem", basedata(itemNumber));
        entry.put("amount", amount);
        data.put("entryentity", Arrays.asList(entry));
        return new ImportRowEntity(index, index, data);
    }

    private static JSONObject basedata(String number) {
        JSONObject json = new JSONObject();
        json.put("importprop", "number");
        json.put("number", number);
        return json;
    }

    private static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }
}
