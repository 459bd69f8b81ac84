/*
 * Tests PersonImportDataTask by running an Excel import of payroll persons end to end. upload
 * writes a workbook whose first row names the entity, third row holds HEADER and later rows the
 * data; runImport wires the child entities, save operations and plugins into a PersonImportConfig
 * and runs the resolveExcel task to completion before the importData task. The tests then read the
 * saved persons and their child records, the import log, and the failure workbook, whose rows
 * failedRows maps from employee number to error reason.
 */
package kd.swc.hsas.business.dataport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class PersonImportDataTaskTest {

    /**
     * Each header cell is a label, " # ", then entity.field; a leading asterisk marks a required
     * column. Job level is the tenth column, so rows of nine cells leave it empty.
     */
    private static final String[] HEADER = {"*工号 # hsas_person.empnumber", "*姓名 # hsas_person.name",
        "出生日期 # hsas_person.birthday", "*性别.编码 # hsas_personalinfo.gender.number",
        "手机号码 # hsas_personalinfo.phone", "*行政组织.编码 # hsas_empposinfo.adminorg.number",
        "*任职开始日期 # hsas_empposinfo.posstartdate", "主任职 # hsas_empposinfo.isprimary",
        "职务.编码 # hsas_empposinfoent.job.number", "职级.编码 # hsas_empposinfoent.joblevel.number"};

    private FormView view;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        DynamicObject admin = obj("bos_user", 1L);
        admin.set("number", "admin");
        admin.set("issuperuser", Boolean.TRUE);
        Store.save(admin);
        // Admin org 11 (A01) is enabled and belongs to company 901; org 12 (A02) is disabled. Sex
        // code 1 and job J01 exist as enabled base data.
        save(basedata("hbss_adminorg", 11L, "A01", "1"), "company", 901L);
        basedata("hbss_adminorg", 12L, "A02", "0");
        basedata("hbss_sex", 21L, "1", "1");
        basedata("hbss_job", 31L, "J01", "1");
        view = new FormView("bos_import");
    }

    @Test
    public void importsGoodRowsAndWritesTheRejectedOnesToTheFailureFile() throws Exception {
        // Saved beforehand with number E002 and a name differing from the imported one.
        DynamicObject user = obj("bos_user", 777L);
        user.set("number", "E002");
        user.set("name", "老李");
        Store.save(user);
        // Six rows: two valid, then a repeated E001, an unknown gender code, the disabled org and
        // a missing name.
        String url = upload("persons.xlsx",
            row("E001", "张三", "1990-05-01", "1", "13800000001", "A01", "2020-01-01", "是", "J01"),
            row("E002", "李四", "1991-06-02", "1", "13800000002", "A01", "2021-02-01", "是", ""),
            row("E001", "张三二", "1992-01-01", "1", "", "A01", "2020-01-01", "是", ""),
            row("E004", "王五", "1993-01-01", "9", "", "A01", "2020-01-01", "是", ""),
            row("E005", "赵六", "1994-01-01", "1", "", "A02", "2020-01-01", "是", ""),
            row("E006", "", "1995-01-01", "1", "", "A01", "2020-01-01", "是", ""));
        // Cache entry under the request user's id "1" naming the person entity and the file; the
        // import removes it.
        SWCAppCache.get("hsasimport").put("1", new HashSet<>(Collections.singletonList("hsas_person_persons.xlsx")));

        PersonImportConfig conf = runImport(url);

        // Read sorted by empnumber, so index 0 is E001.
        DynamicObject[] persons = Store.load("hsas_person", null, null, "empnumber", 0).toArray(new DynamicObject[0]);
        assertEquals(2, persons.length);
        DynamicObject zhang = persons[0];
        assertEquals("E001", zhang.getString("empnumber"));
        assertEquals(11L, zhang.getLong("adminorg.id"));
        assertEquals(31L, zhang.getLong("job.id"));
        assertEquals(21L, zhang.getLong("gender.id"));
        assertEquals("13800000001", zhang.getString("phone"));
        // The person links to its position info, which links back to the person and takes company
        // 901 from admin org A01.
        DynamicObject empPosInfo = Store.find("hsas_empposinfo", zhang.getLong("empposinfo.id"));
        assertEquals(zhang.getPkValue(), empPosInfo.getLong("person.id"));
        assertEquals(901L, empPosInfo.getLong("company.id"));
        assertTrue(empPosInfo.getBoolean("isprimary"));
        DynamicObject ent = Store.find("hsas_empposinfoent", zhang.getLong("empposinfoent.id"));
        assertEquals(empPosInfo.getPkValue(), ent.getLong("empposinfo.id"));
        assertEquals(31L, ent.getLong("job.id"));
        assertEquals(zhang.getPkValue(), Store.find("hsas_personalinfo", zhang.getLong("personalinfo.id"))
            .getLong("person.id"));
        // E002 also gets personal info and a position entry, though its job cell is blank.
        assertEquals(2, Store.count("hsas_personalinfo", null));
        assertEquals(2, Store.count("hsas_empposinfoent", null));

        // 已存在的用户沿用其主键，并同步新的姓名；新人员新增用户
        assertEquals(777L, persons[1].getPkValue());
        assertEquals("李四", Store.find("bos_user", 777L).getString("name"));
        assertEquals("E001", Store.find("bos_user", zhang.getPkValue()).getString("number"));

        // Four failed rows; key E001 is the repeat, since the first E001 row was saved.
        Map<String, String> failed = failedRows(conf.getUrlLoggers().get(url).getErrFile());
        assertEquals(4, failed.size());
        assertTrue(failed.get("E001").contains("E001: 人员编号已存在"));
        assertTrue(failed.get("E004").contains("基础资料(性别)数据不存在"));
        assertTrue(failed.get("E005").contains("基础资料(行政组织)业务状态≠已启用"));
        // E006's name cell is never written, because write skips empty strings, so the required
        // check fails.
        assertTrue(failed.get("E006").contains("必录项未录入"));

        // The log saved under the id passed to the config counts all six rows and the four
        // failures.
        DynamicObject log = Store.find("bos_importlog", 4711L);
        assertEquals(6, log.getInt("total"));
        assertEquals(4, log.getInt("failed"));
        assertEquals(100, JSON.parseObject(view.getPageCache().get("Cached_Import_Logger")).getIntValue("progress"));
        // The user's cache entry is gone after the import.
        assertNull(SWCAppCache.get("hsasimport").get("1", HashSet.class));
    }

    @Test
    public void rowsOfOtherOrgsAndRowsAPluginRejectsAreNotSaved() throws Exception {
        // User 2 has department 11 and one permission entry on the person entity; the import below
        // runs as this user.
        DynamicObject user = obj("bos_user", 2L);
        user.set("number", "u2");
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", 11L);
        DynamicObject item = user.getDynamicObjectCollection("permitementry").addNew();
        item.set("entity", "hsas_person");
        item.set("permitem", "4730fc9f000003ae");
        Store.save(user);
        RequestContext.get().setUserId("2");
        // Org 13 (A03) is enabled but outside the user's department.
        basedata("hbss_adminorg", 13L, "A03", "1");
        String url = upload("persons.xlsx",
            row("E001", "张三", "1990-05-01", "1", "", "A01", "2020-01-01", "是", ""),
            row("E002", "李四", "1990-05-01", "1", "", "A03", "2020-01-01", "是", ""),
            row("E009", "钱九", "1990-05-01", "1", "", "A01", "2020-01-01", "是", ""));
        // Returns true only for E009, and that is the row the import reports as failing this
        // plugin.
        IPersonImportPlugin rejectE009 = new IPersonImportPlugin() {
            @Override
            public boolean assembleMultiEntityRel(Map<String, Object> data, Map<String, DynamicObject> dyobjs) {
                return "E009".equals(dyobjs.get("hsas_person").getString("empnumber"));
            }
        };

        PersonImportConfig conf = runImport(url, rejectE009);

        // Only E001 is saved: E002 fails the department permission check and E009 the plugin.
        assertEquals(1, Store.count("hsas_person", null));
        assertEquals(1, Store.count("hsas_person", new QFilter[] {new QFilter("empnumber", "=", "E001")}));
        Map<String, String> failed = failedRows(conf.getUrlLoggers().get(url).getErrFile());
        assertEquals(2, failed.size());
        assertTrue(failed.get("E002").contains("您没有权限维护该部门下的计薪人员"));
        assertTrue(failed.get("E009").startsWith("引入插件" + rejectE009.getClass().getName() + "校验不通过。"));
    }

    @Test
    public void aFileOfAnotherEntityIsRejectedWhole() throws Exception {
        // Uploads a valid file, then swaps its first cell to name the salary file entity and
        // uploads it again under the first url.
        String url = upload("files.xlsx", row("E001", "张三", "1990-05-01", "1", "", "A01", "2020-01-01", "是", ""));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            XSSFWorkbook book = new XSSFWorkbook(in); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            book.getSheetAt(0).getRow(0).getCell(0).setCellValue("薪资档案 # hsas_salaryfile");
            book.write(out);
            url = FileServiceFactory.getAttachmentFileService().upload(new FileItem("files.xlsx", url,
                new ByteArrayInputStream(out.toByteArray())));
        }

        // A template for another entity is refused as a whole: no row is counted, one failure is
        // logged, and the log info quotes the mismatching cell.
        runImport(url);

        assertEquals(0, Store.count("hsas_person", null));
        DynamicObject log = Store.find("bos_importlog", 4711L);
        assertEquals(0, log.getInt("total"));
        assertEquals(1, log.getInt("failed"));
        assertTrue(log.getString("info").contains("数据模板与单据不匹配，引入失败！数据：薪资档案 # hsas_salaryfile"));
    }

    @Test
    public void aJobLevelIsTakenFromTheSchemeOfTheJobsFamily() throws Exception {
        // Job J01 is saved with job scheme 50 and family 60. Level L1 exists in level schemes 200
        // and 300, L2 only in 200. The family scheme maps job scheme 50 and family 60 to level
        // scheme 300.
        save(basedata("hbss_job", 31L, "J01", "1"), "jobscm", 50L);
        save(Store.find("hbss_job", 31L), "jobfamily", 60L);
        save(basedata("hbss_joblevel", 41L, "L1", "1"), "joblevelscm", 200L);
        save(basedata("hbss_joblevel", 42L, "L1", "1"), "joblevelscm", 300L);
        save(basedata("hbss_joblevel", 43L, "L2", "1"), "joblevelscm", 200L);
        DynamicObject scheme = obj("hjms_jobfamilyscm", 70L);
        scheme.set("jobscm", 50L);
        scheme.set("jobfamily", 60L);
        scheme.set("joblevelscm", 300L);
        Store.save(scheme);
        String url = upload("persons.xlsx",
            row("E001", "张三", "1990-05-01", "1", "", "A01", "2020-01-01", "是", "J01", "L1"),
            row("E002", "李四", "1990-05-01", "1", "", "A01", "2020-01-01", "是", "J01", "L2"));

        PersonImportConfig conf = runImport(url);

        DynamicObject ent = Store.load("hsas_empposinfoent", null, null, null, 0).get(0);
        assertEquals(1, Store.count("hsas_empposinfoent", null));
        // E001's L1 resolves to 42, the level in scheme 300, not 41.
        assertEquals(42L, ent.getLong("joblevel.id"));
        // E002's L2 exists only in scheme 200, so its row fails and gets no position entry.
        assertTrue(failedRows(conf.getUrlLoggers().get(url).getErrFile()).get("E002")
            .contains("该职级与职务对应的职级方案不一致, 请修改"));
    }

    /**
     * Builds the entity tree and runs the two tasks; extra plugins are added after
     * PersonImportPlugin in the list.
     */
    private PersonImportConfig runImport(String url, IPersonImportPlugin... extraPlugins) throws Exception {
        // Position entries hang under position info by empposinfo; personal and position info hang
        // under the person by person.
        List<ImportEntity> children = Arrays.asList(
            new ImportEntity("hsas_empposinfoent", "hsas_empposinfo", "empposinfo", null),
            new ImportEntity("hsas_personalinfo", "hsas_person", "person", null),
            new ImportEntity("hsas_empposinfo", "hsas_person", "person", null));
        Map<String, String> ops = new HashMap<>();
        for (String entity : new String[] {"hsas_person", "hsas_personalinfo", "hsas_empposinfo",
            "hsas_empposinfoent"}) {
            ops.put(entity, "save");
        }
        ImportEntityRel rel = new ImportEntityRel(new ImportEntity("hsas_person", null, null, null), children, ops);
        List<IPersonImportPlugin> plugins = new ArrayList<>();
        plugins.add(new PersonImportPlugin());
        plugins.addAll(Arrays.asList(extraPlugins));
        // 4711 is the import log id the tests read back after the run.
        PersonImportConfig conf = new PersonImportConfig(view, 4711L, Collections.singletonList(url), rel, plugins);
        // 引入界面在线程池中同时执行解析和引入；这里等解析完成再取数，使全部行（不足300行）成为一个批次
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // Each get() waits for its task and rethrows any failure wrapped, so a failing task
            // fails the test.
            pool.submit(new PersonImportDataTask(RequestContext.get(), conf, "resolveExcel")).get();
            pool.submit(new PersonImportDataTask(RequestContext.get(), conf, "importData")).get();
        } finally {
            // Shut down in finally so the pool's threads end even when a task fails.
            pool.shutdown();
        }
        return conf;
    }

    private static String[] row(String... cells) {
        return cells;
    }

    private static String upload(String name, String[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            // Row 0 names the entity, row 1 is a note, row 2 the header, rows from 3 the data.
            sheet.createRow(0).createCell(0).setCellValue("计薪人员 # hsas_person");
            sheet.createRow(1).createCell(0).setCellValue("请按模板填写");
            write(sheet.createRow(2), HEADER);
            for (int i = 0; i < rows.length; i++) {
                write(sheet.createRow(3 + i), rows[i]);
            }
            book.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "attachments/" + name,
                new ByteArrayInputStream(out.toByteArray())));
        }
    }

    private static void write(Row row, String[] cells) {
        for (int i = 0; i < cells.length; i++) {
            // Empty strings leave the cell absent, which is how a blank value is written.
            if (!cells[i].isEmpty()) {
                row.createCell(i).setCellValue(cells[i]);
            }
        }
    }

    /** The failure file's data rows: the copied 工号 (second column) to the error reason (first column). */
    private static Map<String, String> failedRows(String url) throws Exception {
        Map<String, String> rows = new HashMap<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // The failure workbook keeps the header at row 2 with the error reason column put in
            // front.
            assertEquals("错误原因", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(HEADER[0], sheet.getRow(2).getCell(1).getStringCellValue());
            // A repeated employee number would overwrite the earlier entry in the map.
            for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                rows.put(sheet.getRow(r).getCell(1).getStringCellValue(), sheet.getRow(r).getCell(0).getStringCellValue());
            }
        }
        return rows;
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        return obj;
    }

    /**
     * Sets one field and saves, used to add fields to base data that is already saved.
     */
    private static void save(DynamicObject obj, String field, Object value) {
        obj.set(field, value);
        Store.save(obj);
    }

    /**
     * Saves base data with the given enable flag, status C, and the number also used as its name.
     */
    private static DynamicObject basedata(String entity, long id, String number, String enable) {
        DynamicObject obj = obj(entity, id);
        obj.set("number", number);
        obj.set("name", number);
        obj.set("status", "C");
        obj.set("enable", enable);
        Store.save(obj);
        return obj;
    }
}
