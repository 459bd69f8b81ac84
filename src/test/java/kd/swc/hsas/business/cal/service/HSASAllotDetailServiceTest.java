/*
 * Checks creating and deleting cost allocation details for calculation table rows. setUp saves two
 * currencies with two-decimal precision, a rate table, and a pay subject with scale 4 and a
 * rounding rule. It also saves one salary item in the task's rule, a payroll task and three cost
 * centres. Each test adds cost allocation settings per salary file, exchange rates and calculation
 * rows with one item amount. It then checks the saved details, the feedback rows and their type
 * codes, and each row's allotment status. Amounts are compared by value, so scale does not matter.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;

public class HSASAllotDetailServiceTest {
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject exrateTable;
    private DynamicObject itemA;
    private DynamicObject task;
    private DynamicObject centreX;
    private DynamicObject centreY;
    private DynamicObject centreZ;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("7");
        cny = save("bd_currency", "name", "人民币", "amtprecision", 2);
        usd = save("bd_currency", "name", "美元", "amtprecision", 2);
        exrateTable = save("bd_exratetable", "name", "基准汇率表");
        // The tests rely on this rounding record for half-up rounding; it is set on both the pay
        // subject and the item.
        DynamicObject halfUp = save("hsbs_dataround", "number", "1010_S");
        DynamicObject subject = save("hsas_paysubjecthis", "dataprecision", save("hsbs_dataprecision", "scale", 4),
            "dataround", halfUp);
        itemA = save("hsbs_salaryitem", "name", "基本工资", "index", 1, "dataround", halfUp);
        DynamicObject rule = obj("hsas_calrulehis");
        rule.getDynamicObjectCollection("calruleitementry").addNew().set("salaryitem", itemA);
        // The task end date is the date named in the rate and settings feedback messages.
        task = save("hsas_calpayrolltask", "paysubjectv", subject, "calrulev", save(rule), "enddate",
            date("2024-03-31"));
        centreX = save("bos_costcenter", "name", "X");
        centreY = save("bos_costcenter", "name", "Y");
        centreZ = save("bos_costcenter", "name", "Z");
    }

    @Test
    public void spreadsEachItemOverTheCostCentresInForce() {
        // Rates are saved both ways because the details use both directions: caexrate and
        // acexrate.
        rate(usd, cny, "8");
        rate(cny, usd, "0.125");
        DynamicObject file = save("hsas_salaryfile", "number", "SF001");
        // Centre X takes a fixed 50 USD, centre Y takes 40%, and the item-less row for Z takes
        // what is left. With 1000 CNY, X gets 50 × 8 = 400, Y gets 40% of the remaining 600 = 240,
        // and Z gets 1000 - 400 - 240 = 360.
        costAllot(file, row(itemA, centreX, "0", "50", usd), row(itemA, centreY, "40", "0", cny),
            row(null, centreZ, "0", "0", cny));
        long allotted = calTable(file, "1", 5, "A", "1000");
        // On-hold status "4" refuses this row: it counts as failed with feedback type "12", gets
        // no details, stays "A" and adds nothing to failList.
        long stopped = calTable(save("hsas_salaryfile", "number", "SF002"), "4", 5, "A", "1000");

        List<String> failList = new ArrayList<>();
        Map<String, Integer> result = create(failList, allotted, stopped);

        assertEquals(Integer.valueOf(1), result.get("failedCount"));
        assertEquals(Integer.valueOf(0), result.get("totalWarningCount"));
        assertTrue(failList.isEmpty());
        Map<Long, DynamicObject> byCentre = new HashMap<>();
        for (DynamicObject detail : details(allotted)) {
            assertEquals("A", detail.getString("allotbillstatus"));
            assertEquals((long) task.getPkValue(), detail.getLong("caltask.id"));
            byCentre.put(detail.getLong("costcenter.id"), detail.getDynamicObjectCollection("hsas_allotdetailentry").get(0));
        }
        assertEquals(3, byCentre.size());
        DynamicObject x = byCentre.get((Long) centreX.getPkValue());
        assertAmount("400.00", x.getBigDecimal("calamount"));
        assertAmount("50.00", x.getBigDecimal("assuamount"));
        assertEquals(usd.getPkValue(), x.getLong("assucurrency.id"));
        // Cal-to-assigned is 0.125 and assigned-to-cal is 8. The calculated and original
        // currencies are both CNY, so coexrate is 1.
        assertAmount("400.00", x.getBigDecimal("oriamount"));
        assertAmount("0.125", x.getBigDecimal("caexrate"));
        assertAmount("8", x.getBigDecimal("acexrate"));
        assertAmount("1", x.getBigDecimal("coexrate"));
        assertAmount("240.00", byCentre.get((Long) centreY.getPkValue()).getBigDecimal("calamount"));
        assertAmount("360.00", byCentre.get((Long) centreZ.getPkValue()).getBigDecimal("assuamount"));
        // Only a row that received details moves to allotment status "B".
        assertEquals("B", Store.find("hsas_caltable", allotted).getString("allotstatus"));
        assertEquals("A", Store.find("hsas_caltable", stopped).getString("allotstatus"));
        assertEquals(0, details(stopped).length);
        assertEquals(Arrays.asList("12"), feedbackTypes(stopped));
        assertEquals(0, feedbackTypes(allotted).size());
    }

    @Test
    public void refusedRowsGetTheirFeedbackAndCountAsFailed() {
        DynamicObject file = save("hsas_salaryfile", "number", "SF001");
        // The setting asks for USD while no rates exist, so the calculated row fails on the
        // missing rate.
        costAllot(file, row(itemA, centreX, "100", "0", usd));
        // The rows fail for four different reasons: already allotted ("B"), calculation state 3,
        // no rate, and no settings for the second file. Each gets its own feedback type.
        long done = calTable(file, "1", 5, "B", "1000");
        long uncal = calTable(file, "1", 3, "A", "1000");
        long noRate = calTable(file, "1", 5, "A", "1000");
        long noSet = calTable(save("hsas_salaryfile", "number", "SF002"), "1", 5, "A", "1000");

        Map<String, Integer> result = create(new ArrayList<>(), done, uncal, noRate, noSet);

        assertEquals(Integer.valueOf(4), result.get("failedCount"));
        assertEquals(Arrays.asList("07"), feedbackTypes(done));
        assertEquals(Arrays.asList("01"), feedbackTypes(uncal));
        assertEquals(Arrays.asList("05"), feedbackTypes(noRate));
        assertEquals(Arrays.asList("02"), feedbackTypes(noSet));
        assertEquals("核算状态为：已核算，不允许生成分摊明细", feedback(uncal).getString("feedbackdetail"));
        assertEquals("汇率表基准汇率表中2024-03-31没有人民币到美元的汇率", feedback(noRate).getString("feedbackdetail"));
        assertEquals("2024-03-31没有生效的成本分摊设置", feedback(noSet).getString("feedbackdetail"));
        // No details are saved for any refused row, and the row without a rate stays "A".
        assertEquals(0, Store.count("hsas_allotdetail", null));
        assertEquals("A", Store.find("hsas_caltable", noRate).getString("allotstatus"));
    }

    @Test
    public void roundsHalfUpWhenTheItemRuleIs1010() {
        DynamicObject file = save("hsas_salaryfile", "number", "SF001");
        // 100.25 × 50% = 50.125 rounds half up to 50.13; the assertion expects both the 50% row
        // and the remainder row to come out at 50.13.
        costAllot(file, row(itemA, centreX, "50", "0", cny), row(null, centreZ, "0", "0", cny));
        long calTable = calTable(file, "1", 5, "A", "100.25");

        create(new ArrayList<>(), calTable);

        for (DynamicObject detail : details(calTable)) {
            assertAmount("50.13", detail.getDynamicObjectCollection("hsas_allotdetailentry").get(0)
                .getBigDecimal("calamount"));
        }
        assertEquals(2, details(calTable).length);
    }

    @Test
    public void aNegativeAmountIsSpreadNoFurtherThanItself() {
        DynamicObject file = save("hsas_salaryfile", "number", "SF001");
        // Two fixed 60 rows against -100: X takes -60 and Y only the -40 left, so the spread never
        // goes beyond the amount itself.
        costAllot(file, row(itemA, centreX, "0", "60", cny), row(itemA, centreY, "0", "60", cny));
        long calTable = calTable(file, "1", 5, "A", "-100");

        create(new ArrayList<>(), calTable);

        Map<Long, BigDecimal> byCentre = new HashMap<>();
        for (DynamicObject detail : details(calTable)) {
            byCentre.put(detail.getLong("costcenter.id"),
                detail.getDynamicObjectCollection("hsas_allotdetailentry").get(0).getBigDecimal("calamount"));
        }
        assertAmount("-60", byCentre.get((Long) centreX.getPkValue()));
        assertAmount("-40", byCentre.get((Long) centreY.getPkValue()));
    }

    @Test
    public void eachRateTableGivesItsOwnRate() {
        rate(usd, cny, "8");
        rate(cny, usd, "0.125");
        DynamicObject first = save("hsas_salaryfile", "number", "SF001");
        DynamicObject second = save("hsas_salaryfile", "number", "SF002");
        costAllot(first, row(itemA, centreX, "0", "50", usd));
        costAllot(second, row(itemA, centreX, "0", "50", usd));
        long byBase = calTable(first, "1", 5, "A", "1000");
        // The field is reassigned after byBase is saved, so byBase keeps the base table and its
        // rate of 8, while byMonthEnd uses the new table: 50 × 8 = 400 against 50 × 4 = 200.
        exrateTable = save("bd_exratetable", "name", "月末汇率表");
        rate(usd, cny, "4");
        rate(cny, usd, "0.25");
        long byMonthEnd = calTable(second, "1", 5, "A", "1000");

        create(new ArrayList<>(), byBase, byMonthEnd);

        assertAmount("400", details(byBase)[0].getDynamicObjectCollection("hsas_allotdetailentry").get(0)
            .getBigDecimal("calamount"));
        assertAmount("200", details(byMonthEnd)[0].getDynamicObjectCollection("hsas_allotdetailentry").get(0)
            .getBigDecimal("calamount"));
    }

    @Test
    public void deletesTheDetailsNotYetInABill() {
        DynamicObject file = save("hsas_salaryfile", "number", "SF001");
        long open = calTable(file, "1", 5, "B", "1000");
        long child = calTable(file, "1", 5, "B", "1000");
        DynamicObject childRow = load(child)[0];
        childRow.set("calmainid", open);
        save(childRow);
        // The billed row's detail has status "B" and the not-allotted row has no detail, so both
        // are refused and named by file number in failSet.
        long billed = calTable(save("hsas_salaryfile", "number", "SF002"), "1", 5, "B", "1000");
        long notAllotted = calTable(save("hsas_salaryfile", "number", "SF003"), "1", 5, "A", "1000");
        save("hsas_allotdetail", "caltableid", open, "allotbillstatus", "A", "salaryfile", file);
        save("hsas_allotdetail", "caltableid", billed, "allotbillstatus", "B", "salaryfile",
            Store.find("hsas_caltable", billed).getDynamicObject("salaryfile"));

        Set<String> failSet = new HashSet<>();
        Map<String, Integer> result = new HSASAllotDetailService().deleteAllotDetail(load(open, billed, notAllotted),
            failSet);

        assertEquals(Integer.valueOf(1), result.get("succeessCount"));
        assertEquals(0, details(open).length);
        assertEquals("A", Store.find("hsas_caltable", open).getString("allotstatus"));
        assertEquals("A", Store.find("hsas_caltable", child).getString("allotstatus"));
        assertEquals(1, details(billed).length);
        assertEquals("B", Store.find("hsas_caltable", billed).getString("allotstatus"));
        assertEquals(new HashSet<>(Arrays.asList("档案编号为SF002的费用分摊明细已生成分配单，无法删除",
            "档案编号为SF003的核算记录未生成费用分摊明细，无法删除")), failSet);
    }

    private Map<String, Integer> create(List<String> failList, long... calTableIds) {
        Long taskId = (Long) task.getPkValue();
        // The task's salary items come from the helper for the same task id that is passed last.
        return new HSASAllotDetailService().createAllotDetail(load(calTableIds), failList,
            AllotDetailHelper.getCalTaskSalaryitem(taskId), taskId);
    }

    private static DynamicObject[] load(long... ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        // Rows are loaded with an id-in filter, so their order need not follow the argument order.
        return BusinessDataServiceHelper.load("hsas_caltable", null, new QFilter[] {new QFilter("id", "in", list)});
    }

    private long calTable(DynamicObject file, String onHoldStatus, int calState, String allotStatus, String amount) {
        // Reads the exrateTable field at call time, so later reassignment leaves rows saved
        // earlier unchanged.
        DynamicObject calTable = obj("hsas_caltable", "salaryfile", file, "onholdstatus", onHoldStatus, "calstate",
            calState, "allotstatus", allotStatus, "caltask", task, "person", save("hsas_person", "name", "张三"),
            "calcurrency", cny, "exratedate", date("2024-03-31"), "exratetable", exrateTable, "exquotation", "0",
            "paysubjectv", task.getDynamicObject("paysubjectv"));
        // Each row carries one entry for item A with its amount in CNY.
        DynamicObject entry = calTable.getDynamicObjectCollection("hsas_caltableentry").addNew();
        entry.set("salaryitem", itemA);
        entry.set("calamountvalue", new BigDecimal(amount));
        entry.set("oricurrency", cny);
        return (Long) save(calTable).getPkValue();
    }

    private void costAllot(DynamicObject file, Object[]... rows) {
        // The settings are saved with data status "1" and an effective range wide enough to cover
        // the task end date.
        DynamicObject costAllot = obj("hsas_costallothis", "salaryfile", file, "datastatus", "1", "bsed",
            date("2024-01-01"), "bsled", date("2999-12-31"));
        for (Object[] row : rows) {
            DynamicObject entry = costAllot.getDynamicObjectCollection("entryentity").addNew();
            set(entry, row);
        }
        save(costAllot);
    }

    private static Object[] row(DynamicObject item, DynamicObject centre, String rate, String amount,
        DynamicObject currency) {
        return new Object[] {"salaryitem", item, "costcenter", centre, "allotrate", new BigDecimal(rate),
            "allotamount", new BigDecimal(amount), "currency", currency, "isrevealdetail", item == null};
    }

    private void rate(DynamicObject from, DynamicObject to, String value) {
        // Saves the rate into whichever table exrateTable holds at the time of the call.
        save("bd_exrate_tree", "exctable", exrateTable, "orgcur", from, "cur", to, "excval", new BigDecimal(value),
            "effectdate", date("2024-01-01"));
    }

    private static DynamicObject[] details(long calTableId) {
        return BusinessDataServiceHelper.load("hsas_allotdetail", null,
            new QFilter[] {new QFilter("caltableid", "=", calTableId)});
    }

    private static DynamicObject feedback(long calTableId) {
        return BusinessDataServiceHelper.load("hsas_allotfeedback", null,
            new QFilter[] {new QFilter("caltableid", "=", calTableId)})[0];
    }

    private static List<String> feedbackTypes(long calTableId) {
        List<String> types = new ArrayList<>();
        for (DynamicObject feedback : BusinessDataServiceHelper.load("hsas_allotfeedback", null,
            new QFilter[] {new QFilter("caltableid", "=", calTableId)})) {
            types.add(feedback.getString("feedbacktype"));
        }
        return types;
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "400" matches 400.00; the message shows both values on
        // failure.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    private static Timestamp date(String day) {
        // Dates are midnight timestamps so they match the stored day values.
        return Timestamp.valueOf(day + " 00:00:00");
    }

    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, values);
        return obj;
    }

    private static void set(DynamicObject obj, Object[] values) {
        // Values alternate field name and value, as built by row() and the obj callers.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
    }

    private static DynamicObject save(String entity, Object... values) {
        return save(obj(entity, values));
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
