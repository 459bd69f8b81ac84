package kd.swc.hsas.business.cal.impt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.common.enums.SWCCurrencyType;

/**
 * Runs the cal result import end to end on task TASK: rows p, c1 and c2 for one salary file, and b
 * for another.
 */
public class HSASCalTableImportDataTaskTest {
    private static final long TASK = 9001L;

    private FormView listView;
    private long rateRowId;
    private long p;
    private long c1;
    private long c2;
    private long b;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        listView = new FormView("hsas_caltablelist");
        // The task uses rule version 9101. All items below get precision 11 (scale 2) and round
        // 1010.
        sql("INSERT INTO T_HSAS_CALPAYROLLTASK (FID, FCALRULEVID) VALUES (?, 9101)", TASK);
        sql("INSERT INTO T_HSAS_CALRULEHIS (FID) VALUES (9101)");
        sql("INSERT INTO T_HSBS_DATAPRECISION (FID, FSCALE) VALUES (11, 2)");
        // NUM is a number item, JB.001 an amount item and TXT a text item. The last argument is
        // the data length.
        item(501, "NUM", "num", 5);
        item(502, "JB.001", "amount", 13);
        item(503, "TXT", "text", 50);
        // The task starts in status "3". A successful import moves it to "2".
        DynamicObject task = obj("hsas_calpayrolltask", "taskstatus", "3");
        task.set("id", TASK);
        save(task);
        DynamicObject cny = currency("CNY");
        DynamicObject usd = currency("USD");
        DynamicObject rateTable = save(obj("bd_exratetable", "name", "基准汇率表"));
        // USD to CNY at 8. The row id is kept to check which rate row the import used. The reverse
        // rate is 0.125.
        rateRowId = rate(rateTable, usd, cny, "8");
        rate(rateTable, cny, usd, "0.125");
        DynamicObject round = obj("hsbs_dataround", "number", "1010");
        // The id 1010 matches FDATAROUNDID in item().
        round.set("id", 1010L);
        DynamicObject subject = obj("hsas_paysubjecthis", "exratetable", rateTable);
        // The rate type "1" matches the exratetype of the rate rows.
        subject.set("exratetype", "1");
        subject.set("dataprecision", save(obj("hsbs_dataprecision", "scale", 4)));
        subject.set("dataround", save(round));
        save(subject);
        DynamicObject zhang = person("张三", "P001");
        DynamicObject sf1 = save(obj("hsas_salaryfile", "number", "SF001"));
        // p is the summary row (isproration "1"), and c1 and c2 are its segments. NUM 20 = 10 + 10
        // and amount 100 = 50 + 50.
        p = calTable(sf1, zhang, 0L, "1", 0, "2026-11-01", "2026-11-30", "20", "100", subject, cny, usd);
        c1 = calTable(sf1, zhang, p, "0", 1, "2026-11-01", "2026-11-15", "10", "50", subject, cny, usd);
        c2 = calTable(sf1, zhang, p, "0", 2, "2026-11-16", "2026-11-30", "10", "50", subject, cny, usd);
        // b stands alone. Its NUM "abc" below makes its whole row fail.
        b = calTable(save(obj("hsas_salaryfile", "number", "SF002")), person("李四", "P002"), 0L, "0", 0,
            "2026-11-01", "2026-11-30", "10", "50", subject, cny, usd);
    }

    @Test
    public void importsTheFilledTemplateIntoTheTasksCalResults() throws Exception {
        // With ORICURRENCY, the amounts typed into the sheet are original (USD) amounts.
        Workbook book = template(SWCCurrencyType.ORICURRENCY.getCode());
        Sheet sheet = book.getSheetAt(0);
        Row c1Row = row(sheet, "SF001", "2026-11-01", "2026-11-15");
        // With no action type the row replaces the old values.
        cell(sheet, c1Row, "NUM").setCellValue(30);
        cell(sheet, c1Row, "JB.001").setCellValue(80);
        Row c2Row = row(sheet, "SF001", "2026-11-16", "2026-11-30");
        cell(sheet, c2Row, "actiontype").setCellValue("累加");
        cell(sheet, c2Row, "NUM").setCellValue(5);
        cell(sheet, c2Row, "JB.001").setCellValue(10);
        cell(sheet, row(sheet, "SF002", "2026-11-01", "2026-11-30"), "NUM").setCellValue("abc");

        FormView importView = runImport(upload(book, "calresult.xlsx"));

        // 覆盖: the values replace the old ones, the amount in USD turned into CNY at the rate row in force
        assertEquals(0, new BigDecimal("30").compareTo(entry(c1, "NUM").getBigDecimal("numvalue")));
        DynamicObject amount = entry(c1, "JB.001");
        assertEquals(0, new BigDecimal("80").compareTo(amount.getBigDecimal("oriamountvalue")));
        // 640 = 80 × 8.
        assertEquals(0, new BigDecimal("640").compareTo(amount.getBigDecimal("calamountvalue")));
        assertEquals(rateRowId, amount.getLong("exrate"));
        assertEquals(0, new BigDecimal("8").compareTo(amount.getBigDecimal("exratevalue")));
        assertTrue(amount.getBoolean("resultcover"));
        // 累加: added to the old values
        assertEquals(0, new BigDecimal("15").compareTo(entry(c2, "NUM").getBigDecimal("numvalue")));
        assertEquals(0, new BigDecimal("60").compareTo(entry(c2, "JB.001").getBigDecimal("oriamountvalue")));
        assertEquals(0, new BigDecimal("480").compareTo(entry(c2, "JB.001").getBigDecimal("calamountvalue")));
        // the summary row is summed again from its segments
        assertEquals(0, new BigDecimal("45").compareTo(entry(p, "NUM").getBigDecimal("numvalue")));
        assertEquals(0, new BigDecimal("140").compareTo(entry(p, "JB.001").getBigDecimal("oriamountvalue")));
        assertEquals(0, new BigDecimal("1120").compareTo(entry(p, "JB.001").getBigDecimal("calamountvalue")));
        for (long id : new long[] {p, c1, c2}) {
            assertEquals(1, Store.find("hsas_caltable", id).getInt("calstate"));
        }
        // the rejected row is left as it was
        assertEquals(3, Store.find("hsas_caltable", b).getInt("calstate"));
        assertEquals(0, new BigDecimal("10").compareTo(entry(b, "NUM").getBigDecimal("numvalue")));
        assertEquals("2", Store.find("hsas_calpayrolltask", TASK).getString("taskstatus"));
        DynamicObject[] logs = BusinessDataServiceHelper.load("hsas_calitemoperatelog", null, null);
        // One log per changed entry, four in all. The two accumulated entries are logged as "add".
        assertEquals(4, logs.length);
        assertEquals(2, Arrays.stream(logs).filter(l -> "add".equals(l.getString("actiontype"))).count());

        JSONObject progress = JSON.parseObject(importView.getService(IPageCache.class).get("Cached_Import_Logger"));
        assertEquals(100, progress.getIntValue("progress"));
        // The total counts all four data rows, but only c1 and c2 succeed and only b fails. p's
        // row is in neither count.
        assertEquals(4, progress.getIntValue("total"));
        assertEquals(2, progress.getIntValue("succeed"));
        assertEquals(1, progress.getIntValue("failed"));
        // 88 is the import log id given to the config in runImport.
        assertEquals(4, Store.find("bos_importlog", 88L).getInt("total"));

        Sheet failed = WorkbookFactory.create(
            FileServiceFactory.getAttachmentFileService().getInputStream(progress.getString("errfile"))).getSheetAt(0);
        // Row 2 holds the headers. The first column is the error reason.
        assertEquals("错误原因", failed.getRow(2).getCell(0).getStringCellValue());
        Row rejected = row(failed, "SF002", "2026-11-01", "2026-11-30");
        // The reason names the item by its name (number + "名") and the rejected value.
        assertEquals("NUM名的值abc不合法，请输入数值；\n\t", rejected.getCell(0).getStringCellValue());
        // Rows that were imported are left out of the failure file.
        assertNull(row(failed, "SF001", "2026-11-01", "2026-11-15"));
        assertNull(row(failed, "SF001", "2026-11-16", "2026-11-30"));
    }

    @Test
    public void aCorrectedFailureFileKeepsTheCurrencyOfTheTemplate() throws Exception {
        Workbook book = template(SWCCurrencyType.CALCURRENCY.getCode());
        // Amounts in this file are calculation-currency (CNY) amounts.
        Row bRow = row(book.getSheetAt(0), "SF002", "2026-11-01", "2026-11-30");
        cell(book.getSheetAt(0), bRow, "NUM").setCellValue("abc");
        cell(book.getSheetAt(0), bRow, "JB.001").setCellValue(800);
        FormView first = runImport(upload(book, "calresult.xlsx"));
        String errFile = JSON.parseObject(first.getService(IPageCache.class).get("Cached_Import_Logger"))
            .getString("errfile");
        // A row with one bad value is rejected whole, so its amount keeps 50.
        assertEquals(0, new BigDecimal("50").compareTo(entry(b, "JB.001").getBigDecimal("oriamountvalue")));

        Workbook failed = WorkbookFactory.create(FileServiceFactory.getAttachmentFileService().getInputStream(errFile));
        Sheet sheet = failed.getSheetAt(0);
        // Only the bad value is corrected. The 800 already in the failure file is imported as it
        // stands.
        cell(sheet, row(sheet, "SF002", "2026-11-01", "2026-11-30"), "NUM").setCellValue(12);
        runImport(upload(failed, "calresult-fixed.xlsx"));

        // the amounts of the file are calculation-currency amounts (CNY), as its first row says
        assertEquals(0, new BigDecimal("800").compareTo(entry(b, "JB.001").getBigDecimal("calamountvalue")));
        // 100 = 800 × 0.125, converted back at the CNY to USD rate row.
        assertEquals(0, new BigDecimal("100").compareTo(entry(b, "JB.001").getBigDecimal("oriamountvalue")));
        assertEquals(0, new BigDecimal("12").compareTo(entry(b, "NUM").getBigDecimal("numvalue")));
    }

    @Test
    public void aFileThatCannotBeReadEndsTheImportWithTheReason() throws Exception {
        String url = FileServiceFactory.getAttachmentFileService()
            .upload(new FileItem("bad.xlsx", "hsas/bad.xlsx", new ByteArrayInputStream("not a workbook".getBytes())));
        FormView view = runImport(url);

        JSONObject progress = JSON.parseObject(view.getService(IPageCache.class).get("Cached_Import_Logger"));
        assertEquals(100, progress.getIntValue("progress"));
        // The reason goes into "err", and progress still reaches 100.
        assertTrue(progress.getString("err").length() > 0);
        assertEquals(0, Store.find("bos_importlog", 88L).getInt("total"));
        // No row is touched: calstate stays 3.
        assertEquals(3, Store.find("hsas_caltable", c1).getInt("calstate"));
    }

    /** The import template as the calc list writes it: the list's export headers with the action type, and its rows. */
    private Workbook template(int currencyType) throws Exception {
        HSASCalListService service = new HSASCalListService();
        String pageId = listView.getPageId();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("actiontype", "操作类型");
        // The action type column comes first, ahead of the list's own headers.
        headers.putAll(service.getExportHeaders(TASK, pageId, true));
        List<Map<String, Object>> data = service.getExportData(TASK, pageId, currencyType, Arrays.asList(p, c1, c2, b));
        String url = SWCExportDataHelper.getExportExcelUrl("核算结果", "hsas_caltablelist", "核算结果列表", data, headers,
            new HSASCalListHelper().getGridItemInfo(TASK, pageId), false, currencyType, true);
        return WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    /** What the import page's plugin does: one config, the two tasks run at the same time. */
    private static FormView runImport(String url) throws Exception {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("AppId", "hsas");
        parameter.setCustomParam("BillFormId", "hsas_caltable");
        parameter.setCustomParam("Url", url);
        parameter.setCustomParam("taskId", TASK);
        FormView view = new FormView("hsas_calimportprogress", parameter);
        // 88 is the import log id. The page id links the config to the progress page's cache.
        HSASCalTableImportConfig conf = new HSASCalTableImportConfig(view, 88L, view.getPageId());
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // invokeAll returns only after both tasks have ended, so the asserts see the final
            // state.
            pool.invokeAll(Arrays.asList(new HSASCalTableImportDataTask(RequestContext.get(), conf, "resolveExcel"),
                new HSASCalTableImportDataTask(RequestContext.get(), conf, "importData")));
        } finally {
            // This is in finally, so the pool's threads end even if invokeAll throws.
            pool.shutdown();
        }
        return view;
    }

    private static String upload(Workbook book, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        return FileServiceFactory.getAttachmentFileService()
            .upload(new FileItem(name, "hsas/" + name, new ByteArrayInputStream(out.toByteArray())));
    }

    /** The data row of a salary file and period, found through the header row's keys ("label # key"). */
    private static Row row(Sheet sheet, String fileNumber, String start, String end) {
        // Data rows start at index 3, below the header row at index 2. null means no row matches,
        // which is what an absent row in the failure file looks like.
        for (int i = 3; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (fileNumber.equals(text(sheet, row, "salaryfileNum")) && start.equals(text(sheet, row, "belongstartdate"))
                && end.equals(text(sheet, row, "belongenddate"))) {
                return row;
            }
        }
        return null;
    }

    private static String text(Sheet sheet, Row row, String key) {
        Cell cell = row.getCell(column(sheet, key));
        // A missing cell gives null, so that row does not match.
        return cell == null ? null : cell.getStringCellValue();
    }

    /** A new cell in the key's column (POI keeps the old text of an inline-string cell it rewrites). */
    private static Cell cell(Sheet sheet, Row row, String key) {
        int column = column(sheet, key);
        if (row.getCell(column) != null) {
            row.removeCell(row.getCell(column));
        }
        return row.createCell(column);
    }

    private static int column(Sheet sheet, String key) {
        for (Cell cell : sheet.getRow(2)) {
            String header = cell.getStringCellValue();
            // Headers without '#' are skipped. The key is the text after the first '#', trimmed.
            if (header.contains("#") && key.equals(header.substring(header.indexOf('#') + 1).trim())) {
                return cell.getColumnIndex();
            }
        }
        throw new AssertionError("no column " + key);
    }

    private static DynamicObject entry(long calId, String itemNumber) {
        for (DynamicObject entry : Store.find("hsas_caltable", calId).getDynamicObjectCollection("hsas_caltableentry")) {
            if (itemNumber.equals(entry.getString("salaryitem.number"))) {
                return entry;
            }
        }
        // Fails the test rather than returning null when the item has no entry.
        throw new AssertionError("no entry " + itemNumber);
    }

    /**
     * All rows start at calstate 3, in CNY, with a rate date after the rate rows' effect date, so
     * the USD to CNY rate is in force.
     */
    private static long calTable(DynamicObject file, DynamicObject person, long mainId, String isProration,
        int index, String start, String end, String num, String ori, DynamicObject subject, DynamicObject cny,
        DynamicObject usd) {
        DynamicObject row = obj("hsas_caltable", "caltask", TASK);
        row.set("salaryfile", file);
        row.set("personv", person);
        row.set("calmainid", mainId);
        row.set("index", index);
        row.set("isproration", isProration);
        row.set("calstate", 3);
        row.set("paysubjectv", subject);
        row.set("calcurrency", cny);
        row.set("exratedate", Timestamp.valueOf("2026-11-30 00:00:00"));
        row.set("belongstartdate", Timestamp.valueOf(start + " 00:00:00"));
        row.set("belongenddate", Timestamp.valueOf(end + " 00:00:00"));
        addEntry(row, 501, null).set("numvalue", new BigDecimal(num));
        DynamicObject amount = addEntry(row, 502, usd);
        amount.set("oriamountvalue", new BigDecimal(ori));
        // The stored calculation amount is the original amount × 8, the USD to CNY rate.
        amount.set("calamountvalue", new BigDecimal(ori).multiply(new BigDecimal("8")));
        addEntry(row, 503, null).set("textvalue", "hello");
        return (Long) save(row).getPkValue();
    }

    private static DynamicObject person(String name, String number) {
        DynamicObject person = obj("hsas_personhis", "name", name);
        person.set("empnumber", number);
        return save(person);
    }

    private static DynamicObject addEntry(DynamicObject row, long itemId, DynamicObject oriCurrency) {
        DynamicObject entry = row.getDynamicObjectCollection("hsas_caltableentry").addNew();
        entry.set("salaryitem", Store.find("hsbs_salaryitem", itemId));
        entry.set("oricurrency", oriCurrency);
        entry.set("isnull", false);
        // resultcover starts false, so the import is what sets it.
        entry.set("resultcover", false);
        entry.set("isitemproration", "0");
        return entry;
    }

    private static void item(long id, String number, String type, int dataLength) {
        // The data type id is id + 100 and the rule entry id is id + 1000, so they never clash
        // with the item ids.
        sql("INSERT INTO T_HSBS_DATATYPE (FID, FSTORAGETYPE, FSHOWTYPE) VALUES (?, ?, ?)", id + 100, type, type);
        sql("INSERT INTO T_HSBS_SALARYITEM (FID, FNUMBER, FDATATYPEID, FDATALENGTH, FDATAPRECISIONID, FDATAROUNDID) "
            + "VALUES (?, ?, ?, ?, 11, 1010)", id, number, id + 100, dataLength);
        sql("INSERT INTO T_HSBS_SALARYITEM_L (FID, FLOCALEID, FNAME) VALUES (?, 'zh_CN', ?)", id, number + "名");
        // Every item is on rule 9101 and allows result cover.
        sql("INSERT INTO T_HSAS_CALRULEITEMENTRY (FENTRYID, FID, FSEQ, FSALARYITEMID, FALLOWRESULTCOVER) "
            + "VALUES (?, 9101, ?, ?, '1')", id + 1000, id, id);
        DynamicObject salaryItem = obj("hsbs_salaryitem", "number", number);
        // The entity gets the same id as the SQL row, so Store.find("hsbs_salaryitem", id) finds
        // it.
        salaryItem.set("id", id);
        save(salaryItem);
    }

    private static DynamicObject currency(String number) {
        DynamicObject currency = obj("bd_currency", "number", number);
        currency.set("name", number);
        currency.set("amtprecision", 2);
        return save(currency);
    }

    private static long rate(DynamicObject table, DynamicObject from, DynamicObject to, String value) {
        DynamicObject rate = obj("bd_exrate_tree", "exctable", table.getPkValue());
        rate.set("orgcur", from.getPkValue());
        rate.set("cur", to.getPkValue());
        rate.set("exratetype", "1");
        rate.set("excval", new BigDecimal(value));
        rate.set("effectdate", Timestamp.valueOf("2026-01-01 00:00:00"));
        return (Long) save(rate).getPkValue();
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("swc"), sql, params);
    }

    private static DynamicObject obj(String entity, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(field, value);
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        // Every helper that saves here relies on the save assigning a primary key.
        assertNotNull(obj.getPkValue());
        return obj;
    }
}
