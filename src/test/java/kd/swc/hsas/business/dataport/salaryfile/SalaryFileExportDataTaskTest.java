/*
 * Tests SalaryFileExportDataTask in its two modes: a plain export of selected files with tax-file
 * columns, and a tax-file import template of every listed file. list() builds a salary-file list
 * page whose bill list excludes status "E" and stores the selection and total in that page's
 * SWCPageCache. export() passes the page id and three flags through SalaryFileExportConfig and
 * runs the task on the calling thread. It then reads the result url from the "exportprogress"
 * cache and opens that workbook from the temp file cache. TaxFileImportPluginTest reuses export,
 * list and FILE.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class SalaryFileExportDataTaskTest {

    /** Ids of the salary files, beyond the int range as the platform's. */
    static final long FILE = 3000000000000L;

    @Before
    public void setUp() {
        Host.reset();
        // User 1 needs no grants in this export data.
        RequestContext.getOrCreate().setUserId("1");
        baseData();
    }

    @Test
    public void theSelectedFilesAreExportedWithTheirTaxFilesForAUserWithTaxPermission() throws Exception {
        // The selection is 502 and then 501. Sheet rows follow that order, so SF502 comes first.
        ListView list = list(Arrays.asList(FILE + 502, FILE + 501), 2);

        // The flags are: not export-all, not the import template, and tax-file permission granted.
        // The last one is what adds the tax-unit column.
        try (XSSFWorkbook book = export(list, false, false, true)) {
            Sheet sheet = book.getSheetAt(0);
            Row header = sheet.getRow(0);
            assertEquals("档案编号", header.getCell(0).getStringCellValue());
            assertEquals("计薪人员", header.getCell(1).getStringCellValue());
            assertEquals("任职类型", header.getCell(9).getStringCellValue());
            assertEquals("纳税单位", header.getCell(18).getStringCellValue());
            Row first = sheet.getRow(1);
            assertEquals("SF502", first.getCell(0).getStringCellValue());
            assertEquals("P2", first.getCell(1).getStringCellValue());
            assertEquals("李四", first.getCell(2).getStringCellValue());
            // emptype "B" (file 502) appears as "兼职" and "A" appears as "主任职". The date comes out
            // as text in yyyy-MM-dd form.
            assertEquals("兼职", first.getCell(9).getStringCellValue());
            assertEquals("2024-01-01", first.getCell(10).getStringCellValue());
            // File 502 has no tax relation, so its tax unit cell is empty. File 501 is linked to
            // tax file 701 and shows TU83.
            assertEquals("", first.getCell(18).getStringCellValue());
            Row second = sheet.getRow(2);
            assertEquals("SF501", second.getCell(0).getStringCellValue());
            assertEquals("主任职", second.getCell(9).getStringCellValue());
            assertEquals("TU83", second.getCell(18).getStringCellValue());
            // The last row index is 2: one header row plus the two selected files.
            assertEquals(2, sheet.getLastRowNum());
        }
        assertEquals(100, new SWCPageCache("exportprogress").get("progress", Integer.class).intValue());
    }

    @Test
    public void theTaxImportTemplateListsAllFilesOfTheList() throws Exception {
        // With no selection and export-all set, the template covers every file the filter keeps:
        // 501 to 503. File 504 has status "E" and is left out.
        ListView list = list(null, 3);

        try (XSSFWorkbook book = export(list, true, true, false)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("个税业务档案 # hsas_taxfiletmp", sheet.getRow(0).getCell(0).getStringCellValue());
            // The template uses the import layout: title row 0, name row 1, header row 2, and data
            // from row 3. Three files therefore end at row index 5.
            Row header = sheet.getRow(2);
            assertEquals("档案编号 # hsas_taxfiletmp.salaryfile.number", header.getCell(0).getStringCellValue());
            assertEquals("*计薪人员.工号 # hsas_taxfiletmp.person.empnumber", header.getCell(1).getStringCellValue());
            // Only the person-name column maps to hsas_salaryfile; the other headers shown map to
            // hsas_taxfiletmp.
            assertEquals("计薪人员.姓名 # hsas_salaryfile.person.name", header.getCell(2).getStringCellValue());
            assertEquals("*个税业务单元.编码 # hsas_taxfiletmp.org.number", header.getCell(3).getStringCellValue());
            assertEquals("起始纳税日期 # hsas_taxfiletmp.starttaxdate", header.getCell(11).getStringCellValue());
            assertEquals("SF501", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("E001", sheet.getRow(3).getCell(1).getStringCellValue());
            assertEquals("SF503", sheet.getRow(5).getCell(0).getStringCellValue());
            // File 503 has no tax file, so its tax-file org cell is left empty for the user to
            // fill.
            assertEquals("", sheet.getRow(5).getCell(3).getStringCellValue());
            assertEquals(5, sheet.getLastRowNum());
        }
    }

    /** Runs the export the progress dialog starts and reads the workbook it left under the page cache's url. */
    static XSSFWorkbook export(ListView list, boolean all, boolean template, boolean taxPerm) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("targetpageid", list.getPageId());
        params.put("isexportall", all);
        params.put("isimport", template);
        params.put("hastaxfileperm", taxPerm);
        new SalaryFileExportDataTask(RequestContext.get(), new SalaryFileExportConfig(params), "exportprogress").run();
        SWCPageCache progress = new SWCPageCache("exportprogress");
        // The loop polls for up to 200 × 25 ms, about 5 seconds. If the url never appears,
        // url.endsWith throws and the test fails.
        for (int i = 0; i < 200 && progress.get("url", String.class) == null; i++) {
            Thread.sleep(25);
        }
        String url = progress.get("url", String.class);
        // The file name prefix depends on the template flag, and the suffix is today's date in
        // yyyyMMdd form.
        assertTrue(url.endsWith((template ? "个税业务档案引入_" : "个人发薪业务档案引出（按引入模板）_")
            + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".xlsx"));
        // The workbook comes from the temp file cache, not the attachment service. The caller must
        // close the returned workbook.
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        return new XSSFWorkbook(in);
    }

    /** The salary-file list page: its selected rows and count, and its bill list of the files not abandoned. */
    static ListView list(List<Long> selectIds, int total) {
        ListView list = new ListView("hsas_salaryfile");
        BillList billList = new BillList("billlistap");
        billList.setFilter(new QFilter("status", "!=", "E"));
        list.addControl(billList);
        // The cache is keyed by this list page, which ties the selection and total to the
        // "targetpageid" that export passes.
        SWCPageCache cache = new SWCPageCache(list);
        cache.put("selectIds", selectIds);
        cache.put("total", total);
        return list;
    }

    /** Files 501-503 of persons P1-P3 (501 related to a tax file of tax unit TU83) and an abandoned 504. */
    static void baseData() {
        for (long id = 1; id <= 3; id++) {
            save(obj("hsas_person", id, "number", "P" + id, "empnumber", "E00" + id, "name",
                new String[] {"张三", "李四", "王五"}[(int) id - 1]));
        }
        save(obj("hbss_taxunit", 83L, "number", "TU83"));
        for (long id = 501; id <= 504; id++) {
            // The person id is id − 500, capped at 3, so file 504 also belongs to P3. Only 502
            // gets emptype "B", and only 504 gets status "E".
            save(obj("hsas_salaryfile", FILE + id, "number", "SF" + id, "person", id - 500 > 3 ? 3L : id - 500,
                "emptype", id == 502 ? "B" : "A", "bsed", Date.valueOf("2024-01-01"), "status",
                id == 504 ? "E" : "C"));
        }
        save(obj("itc_taxfile", 701L, "person", 1L, "taxunit", 83L, "bsed", Date.valueOf("2024-01-01")));
        // The relation record needs both saved objects, so files 501 to 504 and tax file 701 are
        // saved before it.
        save(obj("hsas_salarytaxfilerel", 601L, "salaryfile", Store.find("hsas_salaryfile", FILE + 501), "taxfile",
            Store.find("itc_taxfile", 701L), "status", "C"));
    }

    private static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static void save(DynamicObject obj) {
        Store.save(obj);
    }
}
