/*
 * Tests one import run of salary files and their tax files, end to end. Each test writes an .xlsx
 * in memory and uploads it to the attachment file service. The sheet has a title row naming the
 * entity, a name row, the HEADER row, and then the data rows. runImport then submits
 * SalaryFileImportDataTask twice on one shared PersonImportConfig, first "resolveExcel" and then
 * "importData". The assertions read the saved records back from Store, and read the failure
 * workbook that conf records against the upload url.
 */
package kd.swc.hsas.business.dataport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsas.business.dataport.salaryfile.TaxFileImportPlugin;

public class SalaryFileImportDataTaskTest {

    /**
     * Each cell has the form "label # entity.field". The first ten columns fill hsas_salaryfile
     * and the last seven fill hsas_taxfiletmp, so each row() below must list its 17 cells in this
     * exact order. HEADER[0] is also the first original column that failedRows expects to find in
     * the failure file.
     */
    private static final String[] HEADER = {"档案编号 # hsas_salaryfile.number",
        "*计薪人员.编码 # hsas_salaryfile.person.number", "*薪资业务单元.编码 # hsas_salaryfile.org.number",
        "*薪资核算组.编码 # hsas_salaryfile.payrollgroup.number",
        "*发薪管理属地.编码 # hsas_salaryfile.payrollregion.number",
        "*挂靠行政组织.编码 # hsas_salaryfile.adminorg.number", "*计薪人员组.编码 # hsas_salaryfile.empgroup.number",
        "薪资核算主体.编码 # hsas_salaryfile.paysubject.number", "*生效日期 # hsas_salaryfile.bsed",
        "添加个税业务档案 # hsas_salaryfile.addtaxfilecheckbox",
        "*个税业务单元.编码 # hsas_taxfiletmp.org.number", "*个税管理属地.编码 # hsas_taxfiletmp.taxregion.number",
        "*行政组织.编码 # hsas_taxfiletmp.adminorg.number",
        "*挂靠行政组织.编码 # hsas_taxfiletmp.attachadminorg.number", "*纳税单位.编码 # hsas_taxfiletmp.taxunit.number",
        "*纳税所在地.编码 # hsas_taxfiletmp.admindivision.number", "*生效日期 # hsas_taxfiletmp.bsed"};

    private FormView view;

    @Before
    public void setUp() {
        // Host is reset before any data is seeded, so records from an earlier test cannot satisfy
        // a lookup in this one.
        Host.reset();
        // User 2 is the bos_user that the fixture grants orgs 2, 11 and 12 and employee group 86;
        // both the permission checks and the permission failures depend on this id.
        RequestContext.getOrCreate().setUserId("2");
        SalaryFileImportFixture.baseData();
        view = new FormView("bos_import");
    }

    @Test
    public void importsSalaryFilesWithTheirTaxFilesAndWritesTheRejectedRowsToTheFailureFile() throws Exception {
        // This live file already pairs person 3 with org 2 and payroll group 31. Row SF103 (P3,
        // O2, G31) repeats that combination, so it is rejected as a duplicate.
        DynamicObject existing = SalaryFileImportFixture.obj("hsas_salaryfile", 900L, "number", "SF900", "person", 3L,
            "org", 2L, "payrollgroup", 31L, "payrollregion", 81L, "status", "C");
        Store.save(existing);
        // SF101 ticks the tax-file box and fills the tax columns. SF102 and SF103 leave them
        // blank, and SF104 names payroll group G99, which does not exist. Blank strings are
        // written as missing cells.
        String url = upload(
            row("SF101", "P1", "O2", "G31", "CN", "A12", "EG86", "PS40", "2024-01-01", "是",
                "O2", "CN", "A11", "A12", "TU83", "AD87", "2024-01-01"),
            row("SF102", "P2", "O2", "G31", "CN", "A11", "EG86", "", "2024-01-01", "", "", "", "", "", "", "", ""),
            row("SF103", "P3", "O2", "G31", "CN", "A11", "EG86", "", "2024-01-01", "", "", "", "", "", "", "", ""),
            row("SF104", "P2", "O2", "G99", "CN", "A11", "EG86", "", "2024-01-01", "", "", "", "", "", "", "", ""));

        // runImport returns only after both phases have finished, so every assertion below sees
        // the final state.
        PersonImportConfig conf = runImport(url);

        DynamicObject sf101 = file("SF101");
        // Codes resolve to ids through the fixture: P1 gives 1, A12 gives 12, and PS40 carries
        // currency 41.
        assertEquals(1L, sf101.getLong("person.id"));
        assertEquals(12L, sf101.getLong("adminorg.id"));
        assertEquals(Date.valueOf("2024-01-01"), sf101.getDate("bsed"));
        // 挂靠行政组织与人员任职的行政组织不同：托管人员；币别取自薪资核算主体
        assertTrue(sf101.getBoolean("isescrowstaff"));
        assertEquals(41L, sf101.getLong("currency.id"));
        DynamicObject sf102 = file("SF102");
        // Every fixture person has admin org 11. SF102 attaches to A11, so it is not flagged as
        // escrow staff, while SF101 attaches to A12 and is.
        assertFalse(sf102.getBoolean("isescrowstaff"));
        // The count is 3: the pre-existing SF900 plus SF101 and SF102. SF103 and SF104 fail.
        assertEquals(3, Store.count("hsas_salaryfile", null));

        List<DynamicObject> taxFiles = Store.load("hsas_taxfiletmp", null, null, null, 0);
        // Only SF101 ticked the box, so exactly one tax file is created. It links to SF101's
        // primary key and takes the tax app number "itc" from region 81's app relation in the
        // fixture.
        assertEquals(1, taxFiles.size());
        DynamicObject taxFile = taxFiles.get(0);
        assertEquals(sf101.getPkValue(), taxFile.getLong("salaryfile.id"));
        assertEquals(1L, taxFile.getLong("person.id"));
        assertEquals(83L, taxFile.getLong("taxunit.id"));
        assertEquals("itc", taxFile.getString("taxappnumber"));
        assertTrue(taxFile.getBoolean("isescrowstaff"));

        // Each failed row maps its copied file number to its error reason.
        Map<String, String> failed = SalaryFileImportFixture.failedRows(conf.getUrlLoggers().get(url).getErrFile(),
            HEADER[0]);
        assertEquals(2, failed.size());
        assertTrue(failed.get("SF103").contains("SF103: 已存在相同“计薪人员”、“薪资核算组”"));
        assertTrue(failed.get("SF104").contains("基础资料(薪资核算组)数据不存在"));
        // Record 4712 is the log id given to PersonImportConfig. The total counts all four data
        // rows, and failed counts the two rejected ones.
        assertEquals(4, Store.find("bos_importlog", 4712L).getInt("total"));
        assertEquals(2, Store.find("bos_importlog", 4712L).getInt("failed"));
    }

    @Test
    public void aUserMayNotImportFilesOutsideHisOrgsAndGroups() throws Exception {
        // SF101 attaches to A13, which exists but is outside user 2's orgs 2, 11 and 12. SF102
        // uses EG87, which exists but is not group 86. Both rows must fail on permission, not on
        // missing base data.
        String url = upload(
            row("SF101", "P1", "O2", "G31", "CN", "A13", "EG86", "", "2024-01-01", "", "", "", "", "", "", "", ""),
            row("SF102", "P2", "O2", "G31", "CN", "A11", "EG87", "", "2024-01-01", "", "", "", "", "", "", "", ""));

        PersonImportConfig conf = runImport(url);

        assertEquals(0, Store.count("hsas_salaryfile", null));
        Map<String, String> failed = SalaryFileImportFixture.failedRows(conf.getUrlLoggers().get(url).getErrFile(),
            HEADER[0]);
        assertTrue(failed.get("SF101").contains("您没有该挂靠行政组织的权限,不能引入档案,请联系管理员"));
        assertTrue(failed.get("SF102").contains("您没有该计薪人员组的权限,不能引入档案,请联系管理员"));
    }

    /**
     * Returns the first file with this number. Calling get(0) on an empty result throws, which
     * fails the test.
     */
    private DynamicObject file(String number) {
        return Store.load("hsas_salaryfile", null, new QFilter[] {new QFilter("number", "=", number)}, null, 0)
            .get(0);
    }

    /**
     * Both entities are saved with the "save" operation. hsas_taxfiletmp is registered as a child
     * of hsas_salaryfile and linked through its salaryfile field.
     */
    private PersonImportConfig runImport(String url) throws Exception {
        Map<String, String> ops = new HashMap<>();
        ops.put("hsas_salaryfile", "save");
        ops.put("hsas_taxfiletmp", "save");
        ImportEntityRel rel = new ImportEntityRel(new ImportEntity("hsas_salaryfile", null, null, null),
            Collections.singletonList(new ImportEntity("hsas_taxfiletmp", "hsas_salaryfile", "salaryfile", null)),
            ops);
        // 勾选“添加个税业务档案”的行才引入个税业务档案
        Map<String, String> onOff = new HashMap<>();
        // The on/off map names the parent entity and its checkbox field that switches the child
        // import on for each row.
        onOff.put("hsas_taxfiletmp", "hsas_salaryfile");
        onOff.put("hsas_salaryfile", "addtaxfilecheckbox");
        rel.getOnOffMaps().put("hsas_taxfiletmp", onOff);
        // The plugins are passed in this order: the salary-file plugin, then the tax-file plugin.
        PersonImportConfig conf = new PersonImportConfig(view, 4712L, Collections.singletonList(url), rel,
            Arrays.asList(new SalaryFileImportPlugin(), new TaxFileImportPlugin()));
        // The pool has two threads, but each get() blocks until its task finishes. The phases
        // therefore run in sequence, and importData starts only after resolveExcel has filled the
        // shared conf. Calling get() also surfaces any exception a task threw.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            pool.submit(new SalaryFileImportDataTask(RequestContext.get(), conf, "resolveExcel")).get();
            pool.submit(new SalaryFileImportDataTask(RequestContext.get(), conf, "importData")).get();
        } finally {
            pool.shutdown();
        }
        return conf;
    }

    private static String[] row(String... cells) {
        return cells;
    }

    /**
     * Data row i is written to sheet row 3 + i. The returned url is also the key that
     * conf.getUrlLoggers() uses for this file.
     */
    private static String upload(String[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("个人发薪档案 # hsas_salaryfile");
            sheet.createRow(1).createCell(0).setCellValue("个人发薪档案");
            write(sheet.createRow(2), HEADER);
            for (int i = 0; i < rows.length; i++) {
                write(sheet.createRow(3 + i), rows[i]);
            }
            book.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem("files.xlsx",
                "attachments/files.xlsx", new ByteArrayInputStream(out.toByteArray())));
        }
    }

    private static void write(Row row, String[] cells) {
        for (int i = 0; i < cells.length; i++) {
            // Empty strings are skipped, so those cells are missing rather than holding "".
            if (!cells[i].isEmpty()) {
                row.createCell(i).setCellValue(cells[i]);
            }
        }
    }
}
