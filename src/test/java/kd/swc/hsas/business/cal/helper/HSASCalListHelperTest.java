/*
 * Tests HSASCalListHelper on five areas: the summary message of a payroll task, the user's or the
 * system's column view that drives row ordering, hidden columns, widths and colours, grid metadata
 * for salary items, a list edit flag that narrows that grid, and the on-hold status update for pay
 * details. Data is built with the service helpers or, in one test, inserted with raw SQL on the
 * "swc" route. The host state is reset before each test so ids and lookups start empty.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class HSASCalListHelperTest {
    private final HSASCalListHelper helper = new HSASCalListHelper();

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    public void calMessageDescribesTheTask() {
        DynamicObject task = obj("hsas_calpayrolltask", "name", "11月工资");
        // Each version object carries a name and a bsed date. The message renders it as "name
        // yyyyMMdd", for example "薪资组A 20260101".
        task.set("payrollgroupv", version("hsas_payrollgrphis", "薪资组A", "2026-01-01"));
        task.set("calrulev", version("hsas_calrulehis", "规则A", "2026-02-01"));
        task.set("paysubjectv", version("hsas_paysubjecthis", "主体A", "2026-03-01"));
        task.set("payrolldate", Timestamp.valueOf("2026-11-30 00:00:00"));
        task.set("calcount", 2);
        // Period category "0" builds the period text from the payroll date and calcount
        // ("2026年11月第2次"). Category "1" later uses the linked period's name plus the count.
        task.set("periodcategory", "0");
        // The codes "1,2" expand to two actions joined after a prefix. An empty aftercal later
        // yields an empty string.
        task.set("aftercal", "1,2");
        long taskId = save(task);
        Map<String, Object> message = helper.getCalMessage(taskId);
        assertEquals("11月工资", message.get("taskName"));
        assertEquals("薪资组A 20260101", message.get("payRollGroupName"));
        assertEquals("规则A 20260201", message.get("calRuleName"));
        assertEquals("主体A 20260301", message.get("paySubjectName"));
        assertEquals("2026年11月第2次", message.get("periodInfo"));
        assertEquals("核算后处理方式：自动审核，自动生成发放明细", message.get("aftercal"));
        assertEquals("2026-11-30", message.get("payRollDateStr"));
        // calRuleVid is the pk of the calrulev object itself, not its name.
        assertEquals(((DynamicObject) task.get("calrulev")).getPkValue(), message.get("calRuleVid"));

        task.set("periodcategory", "1");
        DynamicObject period = obj("hsas_calperiod", "name", "2026年第四季度");
        save(period);
        task.set("period", period);
        task.set("aftercal", "");
        // Saving the same object again updates the stored task, so the second call to
        // getCalMessage sees category "1".
        save(task);
        message = helper.getCalMessage(taskId);
        assertEquals("2026年第四季度第2次", message.get("periodInfo"));
        assertEquals("", message.get("aftercal"));
        // An id with no task gives an empty map rather than null.
        assertTrue(helper.getCalMessage(424242L).isEmpty());
    }

    @Test
    public void appliesTheUsersColumnView() {
        DynamicObject red = obj("hsas_calcolor", "number", "#FF0000");
        save(red);
        DynamicObject item = obj("hsbs_salaryitem", "number", "JB.001");
        save(item);
        // This view is owned by user 1 and marked as that user's default, while sysView has owner
        // 0 and is the system default.
        DynamicObject view = schemeView(1L, "1", "0");
        // Sort "2" with priority "1" becomes "salaryfile.number desc" first, and sort "1" with
        // priority "2" becomes "company.name asc" second. Columns with sort "0" add no order term.
        column(view, "salaryfileNum", null, "2", "1", false, red).set("columnwidth", 150);
        column(view, "company", null, "1", "2", false, red);
        // A salary-item column is keyed in the view map by the item's number (JB.001), not by its
        // field key.
        column(view, "salaryitem", item, "0", "0", false, red);
        column(view, "personName", null, "0", "0", true, red);
        long userView = save(view);
        DynamicObject sysView = schemeView(0L, "0", "1");
        column(sysView, "personNum", null, "1", "1", false, red);
        long sysViewId = save(sysView);

        // With user 1 and no explicit view id (0), the user's default view is chosen. Keys keep
        // the order in which the columns were saved.
        Map<String, DynamicObject> viewMap = helper.getCalSchemeViewMap(77L, 0L, 78L);
        assertEquals(Arrays.asList("salaryfileNum", "company", "JB.001", "personName"),
            new ArrayList<>(viewMap.keySet()));
        // The terms "calmainid asc , index asc" follow the column terms in both orderings checked
        // here.
        assertEquals("salaryfile.number desc , company.name asc , calmainid asc , index asc ",
            helper.getQueryOrderBySql(viewMap, 2, null));
        assertEquals(Arrays.asList("personName"), helper.getNeedHideColumnList(viewMap));
        // The saved width of 150 is returned as the text "150px".
        assertEquals("150px", helper.getFixColumnWidthMap(viewMap).get("salaryfileNum").getLocaleValue());
        assertEquals("#FF0000", helper.getColumnColorMap(viewMap).get("JB.001"));

        // User 2 owns no view, so the system default applies. Passing an explicit view id picks
        // that view whoever the user is, giving 4 and 1 columns.
        RequestContext.get().setUserId("2");
        Map<String, DynamicObject> sysMap = helper.getCalSchemeViewMap(77L, null, 78L);
        assertEquals(Arrays.asList("personNum"), new ArrayList<>(sysMap.keySet()));
        assertEquals("person.empnumber asc , calmainid asc , index asc ", helper.getQueryOrderBySql(sysMap, 2, null));
        assertEquals(4, helper.getCalSchemeViewMap(77L, userView, 78L).size());
        assertEquals(1, helper.getCalSchemeViewMap(77L, sysViewId, 78L).size());
    }

    @Test
    public void itemScaleComesFromEachItemsPrecision() {
        // The scale is the number of digits after the point in the precision example: "0.00" gives
        // 2 and "0" gives 0.
        salaryItem("A01", "0.00");
        salaryItem("A02", "0");
        Map<String, Map<String, Object>> items =
            helper.getGridItemInfo(new QFilter[] {new QFilter("number", "like", "A0%")});
        assertEquals(2, items.get("A01").get("scale"));
        assertEquals("amount", items.get("A01").get("dataType"));
        assertEquals(0, items.get("A02").get("scale"));
    }

    @Test
    public void anEditableListShowsOnlyCoverableItems() {
        // Task 1 uses rule version 2, whose net-salary item is 12. Items 11 and 12 share data type
        // 5 and precision 6 (scale 2).
        sql("INSERT INTO T_HSAS_CALPAYROLLTASK (FID, FCALRULEVID) VALUES (1, 2)");
        sql("INSERT INTO T_HSAS_CALRULEHIS (FID, FNETSALARYID) VALUES (2, 12)");
        sql("INSERT INTO T_HSBS_DATATYPE (FID, FSTORAGETYPE, FSHOWTYPE) VALUES (5, 'amount', 'amount')");
        sql("INSERT INTO T_HSBS_DATATYPE_L (FID, FLOCALEID, FNAME) VALUES (5, 'zh_CN', '金额')");
        sql("INSERT INTO T_HSBS_DATAPRECISION (FID, FSCALE) VALUES (6, 2)");
        for (int id = 11; id <= 12; id++) {
            sql("INSERT INTO T_HSBS_SALARYITEM (FID, FNUMBER, FDATATYPEID, FDATALENGTH, FDATAPRECISIONID) "
                + "VALUES (?, ?, 5, 13, 6)", id, "I" + id);
            sql("INSERT INTO T_HSBS_SALARYITEM_L (FID, FLOCALEID, FNAME) VALUES (?, 'zh_CN', ?)", id, "项目" + id);
            // The sequence is 20 - id, so item 12 (seq 8) precedes item 11 (seq 9) in the result.
            // Only item 12 allows result cover ("1").
            sql("INSERT INTO T_HSAS_CALRULEITEMENTRY (FENTRYID, FID, FSEQ, FSALARYITEMID, FISPAYOUTITEM, "
                + "FALLOWRESULTCOVER) VALUES (?, 2, ?, ?, '1', ?)", id, 20 - id, id, id == 12 ? "1" : "0");
        }
        Map<String, Map<String, Object>> all = helper.getGridItemInfo(1L, "p1");
        assertEquals(Arrays.asList("I12", "I11"), new ArrayList<>(all.keySet()));
        Map<String, Object> net = all.get("I12");
        assertEquals("项目12", net.get("name"));
        assertEquals("金额", net.get("dataTypeName"));
        assertEquals(2, net.get("scale"));
        // Item 12 is flagged as net salary because the rule version's FNETSALARYID is 12.
        assertEquals(Boolean.TRUE, net.get("isnetsalary"));
        assertEquals(Boolean.TRUE, net.get("ispayoutitem"));

        // The flag is stored per string key. Key "p2" then lists only the cover-allowed item I12,
        // while key "p1" still lists both items.
        helper.setListEditFlag(1L, "p2", true);
        assertEquals(Arrays.asList("I12"), new ArrayList<>(helper.getGridItemInfo(1L, "p2").keySet()));
        assertEquals(2, helper.getGridItemInfo(1L, "p1").size());
    }

    @Test
    public void abandonsThePayDetailsOfReleasedRows() {
        // Both pay details start with onholdstatus "1". The update takes cal-table ids as strings,
        // moves only the row for 501 to 5, and stamps current user 1 as its modifier.
        DynamicObject open = obj("hsas_paydetail", "caltableid", 501L);
        open.set("onholdstatus", "1");
        save(open);
        DynamicObject other = obj("hsas_paydetail", "caltableid", 502L);
        other.set("onholdstatus", "1");
        save(other);
        helper.updateOnHoldStatus(Arrays.asList("501"));
        assertEquals(5, Store.find("hsas_paydetail", open.getPkValue()).getInt("onholdstatus"));
        assertEquals(1L, Store.find("hsas_paydetail", open.getPkValue()).getLong("modifier"));
        assertEquals(1, Store.find("hsas_paydetail", other.getPkValue()).getInt("onholdstatus"));
    }

    /**
     * Every view here is tied to calrule 77 and calrulev 78, the ids the tests pass to
     * getCalSchemeViewMap.
     */
    private static DynamicObject schemeView(long owner, String isDefault, String isSysDefault) {
        DynamicObject view = obj("hsas_calschemeview", "calrule", 77L);
        view.set("calrulev", 78L);
        view.set("owner", owner);
        view.set("isdefault", isDefault);
        view.set("issysdefault", isSysDefault);
        return view;
    }

    private static DynamicObject column(DynamicObject view, String fieldKey, DynamicObject item, String sort,
        String priority, boolean hidden, DynamicObject color) {
        DynamicObject row = view.getDynamicObjectCollection("columnentryentity").addNew();
        row.set("fieldkey", fieldKey);
        row.set("salaryitem", item);
        row.set("sort", sort);
        row.set("sortpriority", priority);
        // isdisplay is stored as the inverse of the hidden flag.
        row.set("isdisplay", !hidden);
        row.set("isfreezecolumn", false);
        // Every column defaults to a width of 120, and callers override it on the returned row.
        row.set("columnwidth", 120);
        row.set("calcolor", color);
        return row;
    }

    private static void salaryItem(String number, String example) {
        DynamicObject item = obj("hsbs_salaryitem", "number", number);
        item.set("name", number);
        item.set("datalength", 13);
        DynamicObject type = obj("hsbs_datatype", "storagetype", "amount");
        save(type);
        item.set("datatype", type);
        DynamicObject precision = obj("hsbs_dataprecision", "example", example);
        save(precision);
        item.set("dataprecision", precision);
        save(item);
    }

    private static DynamicObject version(String entity, String name, String bsed) {
        DynamicObject version = obj(entity, "name", name);
        version.set("bsed", Timestamp.valueOf(bsed + " 00:00:00"));
        save(version);
        return version;
    }

    /**
     * Runs the statement on the "swc" route, binding params to the ? markers in order.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("swc"), sql, params);
    }

    private static DynamicObject obj(String entity, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(field, value);
        return obj;
    }

    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        // Assumes the save assigned a Long pk.
        return (Long) obj.getPkValue();
    }
}
