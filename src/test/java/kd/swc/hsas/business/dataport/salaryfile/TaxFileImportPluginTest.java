/*
 * Tests TaxFileImportPlugin on its own, using the template that
 * SalaryFileExportDataTaskTest.export produces as the upload. setUp seeds the fixture data and
 * adds salary files 501 to 503. upload fills the tax columns of the template's three data rows,
 * and can also swap one row's person to a different work number. runImport then runs the same two
 * blocking phases as the salary-file test, this time configured with hsas_taxfiletmp as the only
 * entity and the tax plugin as the only plugin.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsas.business.dataport.ImportEntity;
import kd.swc.hsas.business.dataport.ImportEntityRel;
import kd.swc.hsas.business.dataport.PersonImportConfig;
import kd.swc.hsas.business.dataport.SalaryFileImportDataTask;
import kd.swc.hsas.business.dataport.SalaryFileImportFixture;

public class TaxFileImportPluginTest {

    private static final long FILE = SalaryFileExportDataTaskTest.FILE;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("2");
        SalaryFileImportFixture.baseData();
        // Files 501 to 503 belong to persons 1 to 3. File 503 has status "A" rather than "C", so
        // its tax row fails the in-effect check while still appearing in the exported template.
        for (long id = 501; id <= 503; id++) {
            Store.save(SalaryFileImportFixture.obj("hsas_salaryfile", FILE + id, "number", "SF" + id, "person",
                id - 500, "status", id == 503 ? "A" : "C", "enable", "1"));
        }
    }

    @Test
    public void theTemplateFilledInImportsTaxFilesOfTheSalaryFilesAndRejectsTheRest() throws Exception {
        // With group EG86 and the person swap, only SF501 is saved. SF502 fails because its person
        // was changed to E001, and SF503 fails because its file is not in effect.
        String url = upload("EG86", true);
        PersonImportConfig conf = runImport(url);

        List<DynamicObject> saved = Store.load("hsas_taxfiletmp", null, null, null, 0);
        assertEquals(1, saved.size());
        DynamicObject taxFile = saved.get(0);
        assertEquals(FILE + 501, taxFile.getLong("salaryfile.id"));
        assertEquals(1L, taxFile.getLong("person.id"));
        // Org 2, region 81, tax unit 83 and division 87 are the ids of the O2, CN, TU83 and AD87
        // codes that upload wrote.
        assertEquals(2L, taxFile.getLong("org.id"));
        assertEquals(81L, taxFile.getLong("taxregion.id"));
        assertEquals(83L, taxFile.getLong("taxunit.id"));
        assertEquals(87L, taxFile.getLong("admindivision.id"));
        assertEquals("itc", taxFile.getString("taxappnumber"));
        // The row attaches to A12 while person 1's admin org is 11, which sets the escrow flag.
        assertTrue(taxFile.getBoolean("isescrowstaff"));
        Map<String, String> failed = SalaryFileImportFixture.failedRows(conf.getUrlLoggers().get(url).getErrFile(),
            "档案编号 # hsas_taxfiletmp.salaryfile.number");
        assertEquals(2, failed.size());
        assertTrue(failed.get("SF502").contains("发薪档案的人员编码E002与个税人员编码E001不匹配，请修改。"));
        assertTrue(failed.get("SF503").contains("基础资料(个人发薪档案)档案状态≠已生效 或者 使用状态≠可用"));
    }

    @Test
    public void aTaxFileOfAnEmployeeGroupTheUserLacksIsRejected() throws Exception {
        // EG87 exists but is not granted to user 2, so SF501 fails on permission and nothing is
        // saved.
        String url = upload("EG87", false);

        PersonImportConfig conf = runImport(url);

        assertEquals(0, Store.count("hsas_taxfiletmp", null));
        Map<String, String> failed = SalaryFileImportFixture.failedRows(conf.getUrlLoggers().get(url).getErrFile(),
            "档案编号 # hsas_taxfiletmp.salaryfile.number");
        assertTrue(failed.get("SF501").contains("您没有该计薪人员组的权限,不能引入档案,请联系管理员"));
    }

    private static String upload(String empGroup, boolean otherPerson) throws Exception {
        try (XSSFWorkbook book = SalaryFileExportDataTaskTest.export(SalaryFileExportDataTaskTest.list(null, 3),
            true, true, false); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Rows 3 to 5 are the template's three data rows, SF501 to SF503.
            for (int r = 3; r <= 5; r++) {
                // fill writes empty strings as real cells, unlike the import test's write.
                fill(book.getSheetAt(0).getRow(r), "O2", "CN", "", "A11", "A12", empGroup, "TU83", "AD87", "2024-01-01",
                    "2024-01-01", "");
            }
            if (otherPerson) {
                // 第二行的计薪人员与其发薪档案的人员不一致
                Row second = book.getSheetAt(0).getRow(4);
                // The existing cell is removed before the new one is created, so cell 1 holds only
                // the replacement value.
                second.removeCell(second.getCell(1));
                second.createCell(1).setCellValue("E001");
            }
            book.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem("tax.xlsx",
                "attachments/tax.xlsx", new ByteArrayInputStream(out.toByteArray())));
        }
    }

    private static void fill(Row row, String... values) {
        for (int i = 0; i < values.length; i++) {
            // Values are written from column 3 onward, leaving the file number, work number and
            // name from the export untouched. Column 11 is the starting tax date.
            row.createCell(3 + i).setCellValue(values[i]);
        }
    }

    private static PersonImportConfig runImport(String url) throws Exception {
        // There are no child entities, so hsas_taxfiletmp is imported on its own with the single
        // "save" operation. Import log 4713 is kept separate from the salary-file test's 4712.
        ImportEntityRel rel = new ImportEntityRel(new ImportEntity("hsas_taxfiletmp", null, null, null),
            Collections.emptyList(), Collections.singletonMap("hsas_taxfiletmp", "save"));
        PersonImportConfig conf = new PersonImportConfig(new FormView("bos_import"), 4713L,
            Collections.singletonList(url), rel, Collections.singletonList(new TaxFileImportPlugin()));
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            pool.submit(new SalaryFileImportDataTask(RequestContext.get(), conf, "resolveExcel")).get();
            pool.submit(new SalaryFileImportDataTask(RequestContext.get(), conf, "importData")).get();
        } finally {
            pool.shutdown();
        }
        return conf;
    }
}
