/*
 * Tests HSASCalListService against a small payroll task built from SQL inserts and saved dynamic
 * objects: three calc rows, four salary items, three currencies and one exchange rate. setUp
 * builds this data in a fixed order. Each test then drives the service through a FormView page id
 * and reads back grid rows, client actions queued on the view's IClientViewProxy, and stored
 * records found through Store. Calls such as getCalIdMap, setCurrencyFormat, saveCalData and the
 * row-index export read page state left by an earlier getRowsData call, so several tests call
 * loadPage first.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.vo.CalTableSaveResultInfo;
import kd.swc.hsas.common.dto.HSASPager;
import kd.swc.hsbp.common.enums.SWCCurrencyType;

public class HSASCalListServiceTest {
    /**
     * Id of the payroll task that every seeded calc row, setting and detail points at; its rule
     * version row 9101 is inserted in setUp.
     */
    private static final long TASK = 9001L;
    /**
     * Integer codes of the two currency views, passed to loading, saving and export calls to
     * choose between original-currency and calculation-currency amounts.
     */
    private static final int ORI = SWCCurrencyType.ORICURRENCY.getCode();
    private static final int CAL = SWCCurrencyType.CALCURRENCY.getCode();

    private final HSASCalListService service = new HSASCalListService();
    /**
     * Page whose id keys the service's per-page caches; setUp creates a new one for each test.
     */
    private FormView view;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject eur;
    /**
     * Primary key of the only exchange rate row, USD to CNY at 7.1, compared with the rate stored
     * on a saved amount.
     */
    private long rateRowId;
    /**
     * Ids of the three calc rows: a and b are main rows, and c is a segment row whose calmainid is
     * a.
     */
    private long a;
    private long b;
    private long c;

    @Before
    public void setUp() {
        // User id 1 is set before any data is written; the display-setting test saves its setting
        // with operateuser 1 and then switches users.
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        view = new FormView("hsas_caltablelist");
        // The task points at rule version 9101, whose total and net salary items are 502 and 503.
        sql("INSERT INTO T_HSAS_CALPAYROLLTASK (FID, FCALRULEVID) VALUES (?, 9101)", TASK);
        sql("INSERT INTO T_HSAS_CALRULEHIS (FID, FTOTALSALARYID, FNETSALARYID) VALUES (9101, 502, 503)");
        // Registers four salary items in rule order. item() must run before calTable because
        // addEntry looks each item up by id. The numeric argument is the data length, so NUM
        // allows at most 5 integer digits, and NUM is the only item inserted with
        // FALLOWRESULTCOVER "0".
        item(501, "TXT", "text", "text", 50, "1");
        item(502, "JB.001", "amount", "amount", 13, "1");
        item(503, "NUM", "num", "num", 5, "0");
        item(504, "DT", "date", "date", 0, "1");
        // Precision row 11 with scale 2, which every salary item inserted by item() references.
        sql("INSERT INTO T_HSBS_DATAPRECISION (FID, FSCALE) VALUES (11, 2)");
        cny = currency("CNY", "人民币", "¥");
        usd = currency("USD", "美元", "$");
        eur = currency("EUR", "欧元", "€");
        // A second precision with scale 4 and a round row fixed at id 1010 feed the pay subject;
        // 1010 matches the FDATAROUNDID that item() gives every item.
        DynamicObject precision = save(obj("hsbs_dataprecision", "scale", 4));
        DynamicObject round = obj("hsbs_dataround", "number", "1010");
        round.set("id", 1010L);
        save(round);
        DynamicObject rateTable = save(obj("bd_exratetable", "name", "基准汇率表"));
        // Only USD to CNY has a rate. Because no EUR row exists, converting b's euro amount fails
        // in rejectsValuesItCannotSave.
        DynamicObject rate = obj("bd_exrate_tree", "exctable", rateTable.getPkValue());
        rate.set("orgcur", usd.getPkValue());
        rate.set("cur", cny.getPkValue());
        rate.set("exratetype", "1");
        rate.set("excval", new BigDecimal("7.1"));
        rate.set("effectdate", Timestamp.valueOf("2026-01-01 00:00:00"));
        rateRowId = (Long) save(rate).getPkValue();
        // All three calc rows share this pay subject, whose exratetype "1" matches the rate row's
        // type.
        DynamicObject subject = obj("hsas_paysubjecthis", "exratetable", rateTable);
        subject.set("exratetype", "1");
        subject.set("dataprecision", precision);
        subject.set("dataround", round);
        save(subject);
        // a and b are main rows (mainId 0). c is a segment of a with the same file number,
        // isproration "0" and no item proration on its amount. b alone has a euro original amount.
        a = calTable("SF001", "张三", 0L, "1", subject, usd, true);
        b = calTable("SF002", "李四", 0L, "0", subject, eur, true);
        c = calTable("SF001", "张三", a, "0", subject, usd, false);
    }

    /**
     * Loads page 1 with size 20 and checks the grid cells, the per-page maps cached by the
     * service, and the lockCell and setCellStyle client actions. Columns 0 to 2 hold the
     * zero-based row offset, a one-based counter and a label.
     */
    @Test
    public void loadsAPageOfCalResultsIntoTheGrid() {
        List<List<Object>> rows = loadPage();
        assertEquals(3, rows.size());
        List<Object> first = rows.get(0);
        // a is at row 0, with offset 0, counter 1 and label 1.
        assertEquals(Arrays.asList(0, 1, 1), first.subList(0, 3));
        assertEquals(String.valueOf(a), first.get(3));
        assertEquals("SF001", first.get(6));
        assertEquals("张三", first.get(7));
        assertEquals("已核算", first.get(27));
        assertEquals("是", first.get(31));
        assertEquals("汇总", first.get(32));
        assertEquals("hello", first.get(39));
        // Column 40 holds the original-currency triple of a's amount item (USD), and column 41
        // holds its original amount 50.00 in the ORI view. Columns 42 and 43 hold the number and
        // date items.
        assertArrayEquals(new Object[] {"USD", "美元", "USD"}, (Object[]) first.get(40));
        assertEquals("50.00", first.get(41));
        assertEquals("12.5", first.get(42));
        assertEquals("2026-11-15", first.get(43));
        assertEquals("{s={bc=#FFFFFF}}", String.valueOf(first.get(44)));
        // c lands at row 2, and its label is indented and dotted instead of a plain number.
        assertEquals("  2.1", rows.get(2).get(2));
        // getCalIdMap is keyed by the row offset as a string, so "2" maps to c. getPidAndCalIdsMap
        // lists segment ids under their main id.
        Map<String, String> calIdMap = service.getCalIdMap(view.getPageId());
        assertEquals(String.valueOf(c), calIdMap.get("2"));
        assertEquals(Arrays.asList(String.valueOf(c)),
            service.getPidAndCalIdsMap(view.getPageId()).get(String.valueOf(a)));
        // Item proration is cached per cal id and item number, joined as a + "_JB.001".
        assertEquals(Boolean.TRUE, service.getItemProrMap(view.getPageId()).get(a + "_JB.001"));
        // both item-prorated cells of the amount column are locked
        List<Map<String, Object>> locked = clientCall("lockCell");
        // Rows 0 and 1 are a and b, both built with itemProration true; c at row 2 is not locked.
        // The field key replaces the dot of JB.001 with an underscore.
        assertEquals(2, locked.size());
        assertEquals(0, locked.get(0).get("row"));
        assertEquals(1, locked.get(1).get("row"));
        assertEquals("JB_001", locked.get(1).get("fieldKey"));
        // Each calstate style is reduced to its row plus font colour and then sorted, so the check
        // does not depend on the order setCellStyle received them. All three rows share calstate 3
        // and therefore one colour.
        List<String> calStateColors = new ArrayList<>();
        for (Map<String, Object> style : clientCall("setCellStyle")) {
            if ("calstate".equals(style.get("fieldKey"))) {
                calStateColors.add(style.get("row") + style.get("fc").toString());
            }
        }
        Collections.sort(calStateColors);
        assertEquals(Arrays.asList("0#18BC71", "1#18BC71", "2#18BC71"), calStateColors);
    }

    /**
     * Builds the grid in two steps. getProrationRowsData loads the main rows (calmainid 0) and
     * then a's segments. getPackageData places each segment list under its main row, using the
     * main id as a string key.
     */
    @Test
    public void assemblesSegmentRowsUnderTheirMainRow() {
        Map<String, Map<String, Object>> items = new HSASCalListHelper().getGridItemInfo(TASK, view.getPageId());
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        DynamicObject[] mains = service.getProrationRowsData(new HSASPager(1, 20), new QFilter[] {
            new QFilter("caltask", "=", TASK), new QFilter("calmainid", "=", 0L)}, items, view.getPageId(), ORI, proxy,
            new HashMap<>());
        assertEquals(2, mains.length);
        // A null pager loads every segment of a without paging.
        DynamicObject[] children = service.getProrationRowsData(null,
            new QFilter[] {new QFilter("calmainid", "=", a)}, items, view.getPageId(), ORI, proxy, new HashMap<>());
        Map<String, List<DynamicObject>> sections = new HashMap<>();
        sections.put(String.valueOf(a), Arrays.asList(children));
        // Page 2 of size 20 starts offsets at 20, so a gets offset 20, counter 21 and label 21.
        // Its segment c follows at offset 21, labelled "  21.1" from a's label. b comes next at
        // offset 22 but keeps label 22, because the label advances only on main rows.
        List<List<Object>> rows = service.getPackageData(new HSASPager(2, 20), items, view.getPageId(), ORI, proxy,
            new LinkedHashMap<>(), mains, sections);
        assertEquals(Arrays.asList(20, 21, 21), rows.get(0).subList(0, 3));
        assertEquals(Arrays.asList(21, 22, "  21.1"), rows.get(1).subList(0, 3));
        assertEquals(String.valueOf(c), rows.get(1).get(3));
        assertEquals(Arrays.asList(22, 23, 22), rows.get(2).subList(0, 3));
        // calIdMap keys are absolute offsets, so offset 22 on page 2 maps to b.
        assertEquals(String.valueOf(b), service.getCalIdMap(view.getPageId()).get("22"));
    }

    /**
     * The stored hsas_displaysetting for the task and user is read first, and
     * updateDisplaySettingCache then overrides it for this page. Another user on another page sees
     * neither: ORI currency and an empty setting map.
     */
    @Test
    public void displaySettingsComeFromTheStoreThenThePageCache() {
        DynamicObject setting = obj("hsas_displaysetting", "caltask", TASK);
        setting.set("operateuser", 1L);
        setting.set("isshowcurrency", false);
        setting.set("currencytype", CAL);
        save(setting);
        assertEquals(CAL, service.getCurrencyType(TASK, view));
        assertFalse(service.isShowCurrency(TASK, view));
        service.updateDisplaySettingCache(TASK, view, true, ORI, 30);
        assertEquals(ORI, service.getCurrencyType(TASK, view));
        assertEquals(30, service.getDisplaySetting(TASK, view).get("rowheight"));
        RequestContext.get().setUserId("2");
        FormView other = new FormView("hsas_caltablelist");
        assertEquals(ORI, service.getCurrencyType(TASK, other));
        assertTrue(service.getDisplaySetting(TASK, other).isEmpty());
        // The user is set back to 1 so the page load and format calls below run as in setUp.
        RequestContext.get().setUserId("1");

        // setCurrencyFormat needs a loaded page. It sends one setCurrencyFmtInfo action per
        // currency, and the values in its map match each currency's sign, amtprecision 2 and
        // priceprecision 4 as set by currency().
        loadPage();
        // A fresh proxy holds only the actions sent by setCurrencyFormat, not those queued on the
        // view by loadPage.
        IClientViewProxy proxy = new IClientViewProxy();
        service.setCurrencyFormat(proxy, TASK, "entryentity", view);
        List<String> sent = new ArrayList<>();
        for (Object[] action : proxy.getActions()) {
            Object[] args = (Object[]) action[2];
            // Each action has the method name at index 1 and an argument array at index 2. The
            // format map is copied into a TreeMap so its keys print in sorted order.
            sent.add(action[1] + " " + args[0] + " " + new java.util.TreeMap<>((Map<?, ?>) args[1]));
        }
        // Sorting removes any dependence on the order in which currencies are visited.
        Collections.sort(sent);
        assertEquals(Arrays.asList("setCurrencyFmtInfo CNY {ap=2, cs=¥, pp=4, scs=true}",
            "setCurrencyFmtInfo EUR {ap=2, cs=€, pp=4, scs=true}",
            "setCurrencyFmtInfo USD {ap=2, cs=$, pp=4, scs=true}"), sent);
    }

    /**
     * getNewEntityType adds one property per item in rule order, lower-cased with the dot replaced
     * by an underscore. The amount item also gets a "_c" basedata property on bd_currency and a
     * long "_c_id" property aliased Fid, so four items yield six properties with ordinals 0 to 5.
     */
    @Test
    public void buildsTheGridEntityTypeFromTheTaskItems() {
        MainEntityType type = service.getNewEntityType(TASK, view.getPageId());
        List<String> names = new ArrayList<>();
        for (Object p : type.getProperties()) {
            names.add(((DynamicProperty) p).getName() + ":" + ((DynamicProperty) p).getOrdinal());
        }
        assertEquals(Arrays.asList("txt:0", "jb_001:1", "jb_001_c:2", "jb_001_c_id:3", "num:4", "dt:5"), names);
        assertTrue(type.getProperty("jb_001") instanceof AmountProp);
        assertEquals("bd_currency", ((BasedataProp) type.getProperty("jb_001_c")).getBaseEntityId());
        assertEquals("Fid", ((LongProp) type.getProperty("jb_001_c_id")).getAlias());
        // The shared hsas_caltablevirtual type stays without properties after the new type is
        // built.
        assertEquals(0, EntityMetadataCache.getDataEntityType("hsas_caltablevirtual").getProperties().size());
    }

    /**
     * All four of c's edits are valid, and b's amount is cleared with an empty string. Change maps
     * are keyed by cal id strings and underscore field keys, while stored entries are found by
     * item id.
     */
    @Test
    public void savesTheEditedValuesTheStateAndTheLog() {
        loadPage();
        Map<String, Map<String, Object>> changes = new LinkedHashMap<>();
        changes.put(String.valueOf(c), values("TXT", "new text", "JB_001", "100", "NUM", "7.25", "DT", "2026-12-01"));
        changes.put(String.valueOf(b), values("JB_001", ""));
        // With ORI, the typed 100 is read as an original USD amount.
        CalTableSaveResultInfo result = service.saveCalData(changes, ORI, TASK, view);

        assertTrue(result.isSuccess());
        assertTrue(result.getErrorMsgMap().isEmpty());
        // 100 USD at the only rate, 7.1, gives 710, stored with two decimals as 710.00. The entry
        // also records the rate row and its value and is marked resultcover.
        DynamicObject amount = entry(c, 502);
        assertEquals("710.00", amount.getBigDecimal("calamountvalue").toPlainString());
        assertEquals(rateRowId, amount.getLong("exrate"));
        assertEquals(0, new BigDecimal("7.1").compareTo(amount.getBigDecimal("exratevalue")));
        assertTrue(amount.getBoolean("resultcover"));
        // the cleared amount: empty, not covered, no exchange rate, no longer item-prorated
        DynamicObject cleared = entry(b, 502);
        assertEquals(Arrays.asList(true, false, 0L, false), Arrays.asList(cleared.getBoolean("isnull"),
            cleared.getBoolean("resultcover"), cleared.getLong("exrate"), cleared.getBoolean("isitemproration")));
        assertEquals(0, BigDecimal.ZERO.compareTo(cleared.getBigDecimal("exratevalue")));
        // the page and the export show the saved values
        List<Object> shown = loadPage().get(2);
        assertEquals(String.valueOf(c), shown.get(3));
        assertEquals(Arrays.asList("new text", "100", "2026-12-01"),
            Arrays.asList(shown.get(39), shown.get(41), shown.get(43)));
        assertEquals(0, new BigDecimal("7.25").compareTo(new BigDecimal(String.valueOf(shown.get(42)))));
        // The CAL export of c returns the converted 710, while NUM has the same value in either
        // view.
        Map<String, Object> exported = service.getExportData(TASK, view.getPageId(), CAL, Arrays.asList(c)).get(0);
        assertEquals(0, new BigDecimal("710").compareTo((BigDecimal) exported.get("JB.001")));
        assertEquals(0, new BigDecimal("7.25").compareTo((BigDecimal) exported.get("NUM")));

        // The edited rows, c and b, move to calstate 1. a received no changes and keeps the 3 set
        // in setUp.
        assertEquals(1, Store.find("hsas_caltable", c).getInt("calstate"));
        assertEquals(1, Store.find("hsas_caltable", b).getInt("calstate"));
        assertEquals(3, Store.find("hsas_caltable", a).getInt("calstate"));
        // Exactly one log matches c and item 502. It records a manual cover with the calculation
        // amount after the edit, 710.00, and the original amount before it, 50.
        DynamicObject[] logs = BusinessDataServiceHelper.load("hsas_calitemoperatelog", null,
            new QFilter[] {new QFilter("caltableid", "=", c), new QFilter("salaryitem", "=", 502L)});
        assertEquals(1, logs.length);
        assertEquals("cover", logs[0].getString("actiontype"));
        assertEquals("manual", logs[0].getString("resultcovertype"));
        assertEquals(0, new BigDecimal("710.00").compareTo(logs[0].getBigDecimal("acalamountvalue")));
        assertEquals(0, new BigDecimal("50").compareTo(logs[0].getBigDecimal("boriamountvalue")));
        // Five logs in all: one for each of c's four edited items plus one for b's cleared amount.
        assertEquals(5, Store.count("hsas_calitemoperatelog", null));
    }

    /**
     * Each cell is checked on its own. A bad cell is reported under its cal id and item number,
     * while the valid TXT on the same row is still saved.
     */
    @Test
    public void rejectsValuesItCannotSave() {
        loadPage();
        Map<String, Map<String, Object>> changes = new LinkedHashMap<>();
        // 123456 has six integer digits, but NUM's data length is 5.
        changes.put(String.valueOf(c), values("NUM", "123456", "TXT", "ok"));
        // "abc" is not a number. The 5 on b's euro amount cannot be converted because only a USD
        // to CNY rate exists.
        changes.put(String.valueOf(b), values("NUM", "abc", "JB_001", "5"));
        CalTableSaveResultInfo result = service.saveCalData(changes, ORI, TASK, view);

        assertEquals(Arrays.asList("数值123456超长，整数位最长为5位，请修改。"), result.getErrorMsgMap().get(c).get("NUM"));
        assertEquals(Arrays.asList("输入的值abc不合法，请输入数值。"), result.getErrorMsgMap().get(b).get("NUM"));
        assertEquals(Arrays.asList("获取汇率表基准汇率表中欧元-人民币汇率失败，请检查"),
            result.getErrorMsgMap().get(b).get("JB.001"));
        // Rejected cells keep their setUp values: 12.5 for NUM and 50 for b's original amount.
        assertEquals(0, new BigDecimal("12.5").compareTo(entry(c, 503).getBigDecimal("numvalue")));
        assertEquals(0, new BigDecimal("12.5").compareTo(entry(b, 503).getBigDecimal("numvalue")));
        assertEquals("ok", entry(c, 501).getString("textvalue"));
        assertEquals(0, new BigDecimal("50").compareTo(entry(b, 502).getBigDecimal("oriamountvalue")));
    }

    /**
     * Auditing a also audits its segment c. The unaudit then resets a, c and b after b, its
     * approve bill, a pay detail, an allot detail and the allot states are set up below.
     */
    @Test
    public void auditAndUnauditChangeTheStatesOfTheRowsAndTheirSegments() {
        // Passing only a is enough to change c as well, because c's calmainid is a.
        service.doAudit(new DynamicObject[] {Store.copy(Store.find("hsas_caltable", a))});
        assertEquals(5, Store.find("hsas_caltable", a).getInt("calstate"));
        assertEquals(5, Store.find("hsas_caltable", c).getInt("calstate"));
        assertEquals("0", Store.find("hsas_caltable", c).getString("paystate"));

        set(b, "calstate", 9);
        set(b, "onholdstatus", "1");
        set(b, "paystate", "1");
        // After calstate 9, onholdstatus 1 and paystate 1 are set on b just above, b is listed in
        // an approve bill with status E.
        DynamicObject bill = obj("hsas_approvebill", "caltask", TASK);
        bill.set("approvestatus", "E");
        bill.getDynamicObjectCollection("calentryentity").addNew().set("caltableid", b);
        save(bill);
        // b gets a pay detail and a gets an allot detail, both with onholdstatus 2. Then a and c
        // are set to allotstatus B.
        DynamicObject bDetail = detail("hsas_paydetail", b);
        DynamicObject allot = detail("hsas_allotdetail", a);
        set(a, "allotstatus", "B");
        set(c, "allotstatus", "B");

        // After the unaudit, all three rows return to calstate 3 and b's paystate returns to 0.
        // b's pay detail stays, with onholdstatus 5, while a's allot detail is deleted and a and c
        // go back to allotstatus A.
        service.doUnAudit(new DynamicObject[] {Store.copy(Store.find("hsas_caltable", a)),
            Store.copy(Store.find("hsas_caltable", b))}, new String[] {String.valueOf(a)});
        assertEquals(3, Store.find("hsas_caltable", a).getInt("calstate"));
        assertEquals(3, Store.find("hsas_caltable", c).getInt("calstate"));
        assertEquals(3, Store.find("hsas_caltable", b).getInt("calstate"));
        assertEquals("0", Store.find("hsas_caltable", b).getString("paystate"));
        assertEquals(5, Store.find("hsas_paydetail", bDetail.getPkValue()).getInt("onholdstatus"));
        assertNull(Store.find("hsas_allotdetail", allot.getPkValue()));
        assertEquals("A", Store.find("hsas_caltable", a).getString("allotstatus"));
        assertEquals("A", Store.find("hsas_caltable", c).getString("allotstatus"));
        // getNotPassCalTableIds then reports only b, the row listed in the approve bill.
        Map<Long, Integer> toAuditAgain = new HashMap<>();
        new HSASCalApproveBillHelper().getNotPassCalTableIds(Arrays.asList(TASK), toAuditAgain);
        assertEquals(Collections.singleton(b), toAuditAgain.keySet());
    }

    /**
     * Export headers are keyed by export key and start with the salary file number. Internal
     * columns are left out, and the item numbers follow in rule order, then description. Passing
     * true drops NUM, the only item inserted with FALLOWRESULTCOVER "0".
     */
    @Test
    public void exportsHeadersAndRows() {
        Map<String, String> headers = service.getExportHeaders(TASK, view.getPageId(), false);
        List<String> keys = new ArrayList<>(headers.keySet());
        assertEquals("salaryfileNum", keys.get(0));
        assertFalse(keys.contains("id") || keys.contains("rowseq") || keys.contains("onholdstatus"));
        assertEquals(Arrays.asList("TXT", "JB.001", "NUM", "DT", "description"), keys.subList(keys.size() - 5,
            keys.size()));
        assertEquals("备注", headers.get("description"));
        assertFalse(service.getExportHeaders(TASK, view.getPageId(), true).containsKey("NUM"));

        // The CAL export gives a's calculation amount 355, which calTable stored as 50 × 7.1.
        // isallowedit is false for a and true for b, rows that differ in isproration.
        List<Map<String, Object>> data = service.getExportData(TASK, view.getPageId(), CAL, Arrays.asList(a, b));
        assertEquals(2, data.size());
        Map<String, Object> row = data.get(0);
        assertEquals("SF001", row.get("salaryfileNum"));
        assertEquals(0, new BigDecimal("355").compareTo((BigDecimal) row.get("JB.001")));
        assertEquals("hello", row.get("TXT"));
        assertEquals(Boolean.FALSE, row.get("isallowedit"));
        assertEquals(Boolean.TRUE, data.get(1).get("isallowedit"));
        assertEquals("¥", row.get("calcurrency_sign"));
        // Exporting by row index needs the calIdMap of a loaded page. Selecting row 0 exports a
        // followed by its segment c.
        loadPage();
        List<Map<String, Object>> selected = service.getExportData(new int[] {0}, new QFilter[] {
            new QFilter("caltask", "=", TASK)}, CAL, new HSASCalListHelper().getGridItemInfo(TASK, view.getPageId()),
            service.getCalIdMap(view.getPageId()), 0, 100);
        assertEquals(Arrays.asList((Object) a, c), Arrays.asList(selected.get(0).get("id"), selected.get(1).get("id")));
        // The ORI export of b shows the original 50, with the euro sign under JB.001_sign.
        Map<String, Object> ori = service.getExportData(TASK, view.getPageId(), ORI, Arrays.asList(b)).get(0);
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) ori.get("JB.001")));
        assertEquals("€", ori.get("JB.001_sign"));
    }

    /**
     * isDeleteAllotDetailConfirm returns false with no allot detail. It returns true once a's
     * detail has allotbillstatus A, and false for the whole-task call after the status becomes B.
     */
    @Test
    public void undoChecksAndPayDetailDelete() {
        assertFalse(service.isDeleteAllotDetailConfirm(false, Arrays.asList(a), TASK));
        DynamicObject allot = detail("hsas_allotdetail", a);
        allot.set("allotbillstatus", "A");
        save(allot);
        assertTrue(service.isDeleteAllotDetailConfirm(false, Arrays.asList(a), TASK));
        allot.set("allotbillstatus", "B");
        save(allot);
        assertFalse(service.isDeleteAllotDetailConfirm(true, null, TASK));

        set(a, "onholdstatus", "1");
        set(a, "paystate", "1");
        // a has onholdstatus 1 and paystate 1 but allotstatus still A, so only releaseAndPayDetail
        // is true.
        Map<String, Boolean> confirm = service.releaseAndRelevantStateConfirm(false, Arrays.asList(a, b), TASK, null);
        assertEquals(Boolean.FALSE, confirm.get("releaseAndAllotDetail"));
        assertEquals(Boolean.TRUE, confirm.get("releaseAndPayDetail"));
        set(a, "allotstatus", "B");
        // Once a's allotstatus is B, the whole-task call filtered to file SF001 also reports
        // releaseAndAllotDetail.
        assertEquals(Boolean.TRUE, service.releaseAndRelevantStateConfirm(true, null, TASK,
            new QFilter[] {new QFilter("salaryfile.number", "=", "SF001")}).get("releaseAndAllotDetail"));
        // Only a has onholdstatus 1, so it is the only id returned.
        assertEquals(Arrays.asList(String.valueOf(a)),
            service.queryReleaseStatusByIds(Arrays.asList(String.valueOf(a), String.valueOf(b))));

        // deletePayDetail keeps a's detail with onholdstatus 5, deletes b's detail and returns
        // true. An empty list returns false.
        DynamicObject released = detail("hsas_paydetail", a);
        DynamicObject notReleased = detail("hsas_paydetail", b);
        assertTrue(service.deletePayDetail(Arrays.asList(a, b)));
        assertEquals(5, Store.find("hsas_paydetail", released.getPkValue()).getInt("onholdstatus"));
        assertNull(Store.find("hsas_paydetail", notReleased.getPkValue()));
        assertFalse(service.deletePayDetail(new ArrayList<>()));
    }

    /**
     * Loads page 1 of size 20 over the whole task, which fills the page caches that later service
     * calls read.
     */
    private List<List<Object>> loadPage() {
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> items = helper.getGridItemInfo(TASK, view.getPageId());
        return service.getRowsData(new HSASPager(1, 20), new QFilter[] {new QFilter("caltask", "=", TASK)}, items,
            view.getPageId(), ORI, view.getService(IClientViewProxy.class), new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> clientCall(String method) {
        for (Object[] action : view.getService(IClientViewProxy.class).getActions()) {
            if (method.equals(action[1])) {
                return (List<Map<String, Object>>) ((Object[]) action[2])[0];
            }
        }
        return null;
    }

    /**
     * Saves a calc row with its salary file, person and one entry per salary item. mainId 0 makes
     * a main row with index 0; any other value makes a segment with index 1. The amount entry
     * stores 50.00 in oriCurrency and 355.00 as the calculation amount, which is 50 × 7.1.
     */
    private long calTable(String fileNumber, String name, long mainId, String isProration, DynamicObject subject,
        DynamicObject oriCurrency, boolean itemProration) {
        DynamicObject row = obj("hsas_caltable", "caltask", TASK);
        row.set("salaryfile", save(obj("hsas_salaryfile", "number", fileNumber)));
        DynamicObject person = obj("hsas_personhis", "name", name);
        person.set("empnumber", "P" + fileNumber);
        row.set("personv", save(person));
        row.set("calmainid", mainId);
        row.set("index", mainId == 0 ? 0 : 1);
        row.set("isproration", isProration);
        row.set("calstate", 3);
        row.set("paysubjectv", subject);
        row.set("paystate", "0");
        row.set("allotstatus", "A");
        row.set("onholdstatus", "2");
        row.set("salarystatus", "");
        // Every row uses CNY as its calculation currency, the target currency of the only rate.
        row.set("calcurrency", cny);
        row.set("exratedate", Timestamp.valueOf("2026-11-30 00:00:00"));
        addEntry(row, 501, "textvalue", "hello", null, false);
        addEntry(row, 502, "oriamountvalue", new BigDecimal("50.00"), oriCurrency, itemProration)
            .set("calamountvalue", new BigDecimal("355.00"));
        addEntry(row, 503, "numvalue", new BigDecimal("12.5"), null, false);
        addEntry(row, 504, "datevalue", Timestamp.valueOf("2026-11-15 00:00:00"), null, false);
        return (Long) save(row).getPkValue();
    }

    /**
     * Changes one field of a stored calc row by saving a Store copy that holds the new value.
     */
    private static void set(long calId, String field, Object value) {
        DynamicObject row = Store.copy(Store.find("hsas_caltable", calId));
        row.set(field, value);
        save(row);
    }

    /** A pay or allot detail of a calc row, not on hold. */
    private static DynamicObject detail(String entity, long calId) {
        DynamicObject detail = obj(entity, "caltableid", calId);
        detail.set("caltask", TASK);
        // onholdstatus 2 matches the value calTable gives every calc row.
        detail.set("onholdstatus", "2");
        return save(detail);
    }

    /**
     * Adds one item entry to a row, with a value only in the given field. The item is looked up in
     * Store, so item() must have saved it first.
     */
    private static DynamicObject addEntry(DynamicObject row, long itemId, String field, Object value,
        DynamicObject oriCurrency, boolean itemProration) {
        DynamicObject entry = row.getDynamicObjectCollection("hsas_caltableentry").addNew();
        entry.set("salaryitem", Store.find("hsbs_salaryitem", itemId));
        entry.set(field, value);
        entry.set("oricurrency", oriCurrency);
        entry.set("isnull", false);
        entry.set("resultcover", false);
        entry.set("isitemproration", itemProration);
        return entry;
    }

    /**
     * Registers a salary item with a data type at id + 100 and an item row using precision 11 and
     * round 1010. It also adds a zh_CN name made of the number plus 名, and a rule entry at id +
     * 1000 under rule 9101 whose sequence is the item id. Finally, it saves an hsbs_salaryitem
     * object with the same id so Store lookups find it.
     */
    private static void item(long id, String number, String storageType, String showType, int dataLength,
        String allowCover) {
        sql("INSERT INTO T_HSBS_DATATYPE (FID, FSTORAGETYPE, FSHOWTYPE) VALUES (?, ?, ?)", id + 100, storageType,
            showType);
        sql("INSERT INTO T_HSBS_SALARYITEM (FID, FNUMBER, FDATATYPEID, FDATALENGTH, FDATAPRECISIONID, FDATAROUNDID) "
            + "VALUES (?, ?, ?, ?, 11, 1010)", id, number, id + 100, dataLength);
        sql("INSERT INTO T_HSBS_SALARYITEM_L (FID, FLOCALEID, FNAME) VALUES (?, 'zh_CN', ?)", id, number + "名");
        sql("INSERT INTO T_HSAS_CALRULEITEMENTRY (FENTRYID, FID, FSEQ, FSALARYITEMID, FALLOWRESULTCOVER) "
            + "VALUES (?, 9101, ?, ?, ?)", id + 1000, id, id, allowCover);
        DynamicObject salaryItem = obj("hsbs_salaryitem", "number", number);
        salaryItem.set("id", id);
        save(salaryItem);
    }

    /**
     * Saves a currency with amount precision 2 and price precision 4, the values checked in the
     * currency format actions.
     */
    private static DynamicObject currency(String number, String name, String sign) {
        DynamicObject currency = obj("bd_currency", "number", number);
        currency.set("name", name);
        currency.set("sign", sign);
        currency.set("amtprecision", 2);
        currency.set("priceprecision", 4);
        return save(currency);
    }

    /**
     * Builds an insertion-ordered map from alternating key and value arguments. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> values(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The stored item value of a calc row. */
    private static DynamicObject entry(long calId, long itemId) {
        // A row with no entry for the item fails the test with an AssertionError.
        for (DynamicObject row : Store.find("hsas_caltable", calId).getDynamicObjectCollection("hsas_caltableentry")) {
            if (row.getLong("salaryitem") == itemId) {
                return row;
            }
        }
        throw new AssertionError("no value of item " + itemId);
    }

    /**
     * Runs SQL on the swc route, where the service reads task, rule, item and precision rows.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("swc"), sql, params);
    }

    private static DynamicObject obj(String entity, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(field, value);
        return obj;
    }

    /**
     * Saves one object and fails at once if it received no primary key, so setUp stops at the
     * first unsaved record.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        assertNotNull(obj.getPkValue());
        return obj;
    }
}
