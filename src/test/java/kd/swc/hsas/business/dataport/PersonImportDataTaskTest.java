package kd.swc.hsas.business.dataport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

    private static final String[] HEADER = {"*工号 # hsas_person.empnumber", "*姓名 # hsas_person.name",
        "出生日期 # hsas_person.birthday", "*性别.编码 # hsas_personalinfo.gender.number",
        "手机号码 # hsas_personalinfo.phone", "*行政组织.编码 # hsas_empposinfo.adminorg.number",
        "*任职开始日期 # hsas_empposinfo.posstartdate", "主任职 # hsas_empposinfo.isprimary",
        "职务.编码 # hsas_empposinfoent.job.number"};

    private FormView view;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        DynamicObject admin = obj("bos_user", 1L);
        admin.set("number", "admin");
        admin.set("issuperuser", Boolean.TRUE);
        Store.save(admin);
        DynamicObject org = basedata("hbss_adminorg", 11L, "A01", "1");
        org.set("company", 901L);
        Store.save(org);
        basedata("hbss_adminorg", 12L, "A02", "0");
        basedata("hbss_sex", 21L, "1", "1");
        basedata("hbss_job", 31L, "J01", "1");
        view = new FormView("bos_import");
    }

    @Test
    public void importsGoodRowsAndWritesTheRejectedOnesToTheFailureFile() throws Exception {
        DynamicObject user = obj("bos_user", 777L);
        user.set("number", "E002");
        user.set("name", "老李");
        Store.save(user);
        String url = upload("persons.xlsx",
            row("E001", "张三", "1990-05-01", "1", "13800000001", "A01", "2020-01-01", "是", "J01"),
            row("E002", "李四", "1991-06-02", "1", "13800000002", "A01", "2021-02-01", "是", ""),
            row("E001", "张三二", "1992-01-01", "1", "", "A01", "2020-01-01", "是", ""),
            row("E004", "王五", "1993-01-01", "9", "", "A01", "2020-01-01", "是", ""),
            row("E005", "赵六", "1994-01-01", "1", "", "A02", "2020-01-01", "是", ""),
            row("E006", "", "1995-01-01", "1", "", "A01", "2020-01-01", "是", ""));
        SWCAppCache.get("hsasimport").put("1", new HashSet<>(Collections.singletonList("hsas_person_persons.xlsx")));

        PersonImportConfig conf = runImport(url);

        DynamicObject[] persons = Store.load("hsas_person", null, null, "empnumber", 0).toArray(new DynamicObject[0]);
        assertEquals(2, persons.length);
        DynamicObject zhang = persons[0];
        assertEquals("E001", zhang.getString("empnumber"));
        assertEquals(11L, zhang.getLong("adminorg.id"));
        assertEquals(31L, zhang.getLong("job.id"));
        assertEquals(21L, zhang.getLong("gender.id"));
        assertEquals("13800000001", zhang.getString("phone"));
        DynamicObject empPosInfo = Store.find("hsas_empposinfo", zhang.getLong("empposinfo.id"));
        assertEquals(zhang.getPkValue(), empPosInfo.getLong("person.id"));
        assertEquals(901L, empPosInfo.getLong("company.id"));
        assertTrue(empPosInfo.getBoolean("isprimary"));
        DynamicObject ent = Store.find("hsas_empposinfoent", zhang.getLong("empposinfoent.id"));
        assertEquals(empPosInfo.getPkValue(), ent.getLong("empposinfo.id"));
        assertEquals(31L, ent.getLong("job.id"));
        assertEquals(zhang.getPkValue(), Store.find("hsas_personalinfo", zhang.getLong("personalinfo.id"))
            .getLong("person.id"));
        assertEquals(2, Store.count("hsas_personalinfo", null));
        assertEquals(2, Store.count("hsas_empposinfoent", null));

        // 已存在的用户沿用其主键，并同步新的姓名；新人员新增用户
        assertEquals(777L, persons[1].getPkValue());
        assertEquals("李四", Store.find("bos_user", 777L).getString("name"));
        assertEquals("E001", Store.find("bos_user", zhang.getPkValue()).getString("number"));

        Map<Integer, String> failed = failedRows(conf.getUrlLoggers().get(url).getErrFile());
        assertEquals(4, failed.size());
        assertTrue(failed.get(5).contains("E001: 人员编号已存在"));
        assertTrue(failed.get(6).contains("基础资料(性别)数据不存在"));
        assertTrue(failed.get(7).contains("基础资料(行政组织)业务状态≠已启用"));
        assertTrue(failed.get(8).contains("必录项未录入"));

        DynamicObject log = Store.find("bos_importlog", 4711L);
        assertEquals(6, log.getInt("total"));
        assertEquals(4, log.getInt("failed"));
        assertEquals(100, JSON.parseObject(view.getPageCache().get("Cached_Import_Logger")).getIntValue("progress"));
        assertNull(SWCAppCache.get("hsasimport").get("1", HashSet.class));
    }

    private PersonImportConfig runImport(String url) throws Exception {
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
        PersonImportConfig conf = new PersonImportConfig(view, 4711L, Collections.singletonList(url), rel, plugins);
        // 引入界面在线程池中同时执行解析和引入；这里等解析完成再取数，使全部行（不足300行）成为一个批次
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            pool.submit(new PersonImportDataTask(RequestContext.get(), conf, "resolveExcel")).get();
            pool.submit(new PersonImportDataTask(RequestContext.get(), conf, "importData")).get();
        } finally {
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
            if (!cells[i].isEmpty()) {
                row.createCell(i).setCellValue(cells[i]);
            }
        }
    }

    /** The failure file's data rows: the source row number (from the copied 工号 cell's row) to the error cell. */
    private static Map<Integer, String> failedRows(String url) throws Exception {
        Map<Integer, String> rows = new HashMap<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("错误原因", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(HEADER[0], sheet.getRow(2).getCell(1).getStringCellValue());
            for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                rows.put(r + 2, sheet.getRow(r).getCell(0).getStringCellValue());
            }
        }
        return rows;
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        return obj;
    }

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
