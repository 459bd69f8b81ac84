/*
 * Checks how cost allocation bills are built from allocation details. Details are saved with a
 * company, a cost centre, an on-hold status and item amounts. Templates reach a company through
 * enabled scope rows. buildAllotBill collects details for a user and may return a blocking
 * message. dealAllotBillAppcheInfo for the same user then produces the bills and returns the
 * counts and error messages. The last test covers the voucher-to-bill map that the service keeps
 * per view until clearVouncherIdMap drops it.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class HSASAllotBillServiceTest {
    /**
     * Serves as the request user and as the key under which build and deal share cached work; the
     * lock test uses "8" as another user.
     */
    private static final String USER = "7";

    private DynamicObject cny;
    private DynamicObject company;
    private DynamicObject centreX;
    private DynamicObject centreY;
    private DynamicObject byCentre;
    private DynamicObject itemA;
    private DynamicObject itemB;
    private DynamicObject itemC;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId(USER);
        cny = save("bd_currency", "name", "人民币");
        company = save("haos_adminorghr", "name", "公司1");
        centreX = save("bos_costcenter", "name", "X");
        centreY = save("bos_costcenter", "name", "Y");
        // A summary dimension whose caltablefield is costcenter, so template rows using it split
        // bill entries by cost centre.
        byCentre = save("hsas_allotsumdim", "caltablefield", "costcenter");
        // The index values give the items a fixed order.
        itemA = save("hsbs_salaryitem", "name", "基本工资", "index", 1);
        itemB = save("hsbs_salaryitem", "name", "绩效工资", "index", 2);
        itemC = save("hsbs_salaryitem", "name", "补贴", "index", 3);
    }

    @Test
    public void buildsOneBillPerCompanySummedByTheTemplateDimensions() {
        // One template row groups by cost centre over all three items; "0" is the looser use
        // requirement, compared with "1" in the checks test.
        scope(company, template("0", group(byCentre, itemA, itemB, itemC)));
        long d1 = detail(company, "张三", centreX, "1", itemA, "100", itemB, "50");
        long d2 = detail(company, "李四", centreX, "1", itemA, "30");
        long d3 = detail(company, "王五", centreY, "1", itemA, "20");
        // On-hold status "4" is refused with feedback; the other details use "1".
        long stopped = detail(company, "赵六", centreY, "4", itemA, "10");

        // buildAllotBill returns null when nothing blocks it; the bill is saved only by the
        // following dealAllotBillAppcheInfo call.
        assertNull(new HSASAllotBillService().buildAllotBill(new Object[] {d1, d2, d3, stopped}, USER));
        Map<String, Object> result = new HSASAllotBillService().dealAllotBillAppcheInfo(USER);

        assertEquals(1, result.get("successAllotBillCount"));
        assertEquals(3, result.get("successAllotDetailCount"));
        // The error text is "档案编号" plus the salary file number (SF plus the name) and 分摊明细：,
        // followed by the same feedback stored on the detail.
        assertEquals(Collections.singleton("档案编号SF赵六分摊明细：赵六的停缓发状态为终止发放，不能生成费用分配单"),
            result.get("errorMsgSet"));
        DynamicObject bill = onlyBill();
        assertEquals("HSAS_ALLOTBILL000001", bill.getString("billno"));
        assertEquals(company.getPkValue(), bill.getLong("headcompany.id"));
        assertEquals(3, bill.getInt("headcount"));
        assertEquals("C", bill.getString("billstatus"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Two entries, one per cost centre. Centre X sums 张三 and 李四: item A 100 + 30 = 130, item B
        // 50. Centre Y has only 王五's 20, because the stopped detail's 10 is excluded.
        assertEquals(2, entries.size());
        assertEquals(centreX.getPkValue(), entries.get(0).getLong("costcenter.id"));
        assertEquals(Arrays.asList("基本工资=130", "绩效工资=50"), amounts(entries.get(0)));
        assertEquals(centreY.getPkValue(), entries.get(1).getLong("costcenter.id"));
        assertEquals(Arrays.asList("基本工资=20"), amounts(entries.get(1)));
        // Each saved bill also gets a business task asking for a voucher to be built from it.
        DynamicObject task = BusinessDataServiceHelper.load("iep_businesstask", null, null)[0];
        assertEquals("hsas_allotbill", task.getString("business"));
        assertEquals("buildvoucher", task.getString("oper"));
        assertEquals(bill.getPkValue(), task.getLong("entityid"));
        // Every included detail is marked "B" and linked to the bill by number and by id.
        for (long id : new long[] {d1, d2, d3}) {
            DynamicObject detail = Store.find("hsas_allotdetail", id);
            assertEquals("B", detail.getString("allotbillstatus"));
            assertEquals("HSAS_ALLOTBILL000001", detail.getString("allotbill"));
            assertEquals(bill.getPkValue(), detail.getLong("allot.id"));
        }
        // The refused detail stays "A" and keeps its reason as feedback.
        assertEquals("A", Store.find("hsas_allotdetail", stopped).getString("allotbillstatus"));
        assertEquals("赵六的停缓发状态为终止发放，不能生成费用分配单",
            Store.find("hsas_allotdetail", stopped).getString("allotbillfeedback"));
        // The deal step empties the user's summarizing cache entry.
        assertNull(SWCAppCache.get("createallotbill_summarizing_appcache").get(USER));
    }

    @Test
    public void detailsThatFailTheChecksKeepTheirReason() {
        // One company uses a "0" template and another a "1" template, both over items A and B. A
        // third company has no template scope.
        scope(company, template("0", group(byCentre, itemA, itemB)));
        DynamicObject strictCompany = save("haos_adminorghr", "name", "公司2");
        scope(strictCompany, template("1", group(byCentre, itemA, itemB)));
        // Under the "1" template a detail lacking one template item is refused and the missing
        // item is named; under "0" only a detail sharing no item at all is refused.
        long lacking = detail(strictCompany, "张三", centreX, "1", itemA, "100");
        long noTemplate = detail(save("haos_adminorghr", "name", "公司3"), "李四", centreX, "1", itemA, "100");
        long noCommonItem = detail(company, "王五", centreX, "1", itemC, "100");
        // a platform-sized id: the lock list comes back from the JSON cache as Long only beyond the int range
        long locked = detail(company, "赵六", centreX, "1", itemA, "100", "id", 3000000001L);
        // USER holds no locks, while user "8" holds the locked detail id, so USER's build treats
        // that detail as taken by someone else.
        Map<String, List<Long>> locks = new LinkedHashMap<>();
        locks.put(USER, new ArrayList<>());
        locks.put("8", Arrays.asList(locked));
        SWCAppCache.get("createallotbill_lock_appcache").put("createallotbill_lock_appcache", locks);

        new HSASAllotBillService().buildAllotBill(new Object[] {lacking, noTemplate, noCommonItem, locked}, USER);
        Map<String, Object> result = new HSASAllotBillService().dealAllotBillAppcheInfo(USER);

        assertEquals("分摊明细缺少分配模板要求的薪酬项目：[绩效工资]", feedback(lacking));
        assertEquals("公司没有启用的费用分配模板", feedback(noTemplate));
        assertEquals("分摊明细的薪酬项目与分配模板的薪酬项目没有交集", feedback(noCommonItem));
        assertEquals("该分摊明细正由其他用户生成费用分配单", feedback(locked));
        // Four details fail four different checks, giving four distinct messages.
        assertEquals(4, ((java.util.Set<?>) result.get("errorMsgSet")).size());
        // Every detail failed, so no bill is saved.
        assertEquals(0, Store.count("hsas_allotbill", null));
    }

    @Test
    public void aSumPastThirteenIntegerDigitsStopsTheBill() {
        scope(company, template("0", group(byCentre, itemA)));
        // Each amount alone has 13 integer digits; their sum 11000000000000 has 14, so the build
        // returns a message naming the item instead of null.
        long d1 = detail(company, "张三", centreX, "1", itemA, "9000000000000");
        long d2 = detail(company, "李四", centreX, "1", itemA, "2000000000000");

        assertEquals("薪酬项目：基本工资，生成费用分配单时汇总后的金额长度过长【整数位超过13位】，可减少选择的记录，再生成费用分配单",
            new HSASAllotBillService().buildAllotBill(new Object[] {d1, d2}, USER));
    }

    @Test
    public void aSecondBatchOfTheSameCompanyMergesIntoItsBill() {
        scope(company, template("0", group(byCentre, itemA, itemB, itemC)));
        long d1 = detail(company, "张三", centreX, "1", itemA, "100", itemB, "50");
        long d2 = detail(company, "李四", centreX, "1", itemA, "30", itemC, "5");

        // Two builds for the same user run before one deal; the second detail merges into the
        // first bill: headcount 2, item A 100 + 30 = 130, B 50, C 5.
        new HSASAllotBillService().buildAllotBill(new Object[] {d1}, USER);
        new HSASAllotBillService().buildAllotBill(new Object[] {d2}, USER);
        Map<String, Object> result = new HSASAllotBillService().dealAllotBillAppcheInfo(USER);

        assertEquals(2, result.get("successAllotDetailCount"));
        DynamicObject bill = onlyBill();
        assertEquals(2, bill.getInt("headcount"));
        assertEquals(Arrays.asList("基本工资=130", "绩效工资=50", "补贴=5"),
            amounts(bill.getDynamicObjectCollection("entryentity").get(0)));
    }

    @Test
    public void billEntriesFollowTheTemplateRowOrder() {
        // Eleven template rows, one item each and no dimension; with eleven, a string sort of the
        // names would place 项目10 right after 项目1, so the expected list shows the entries keep
        // template row order.
        Object[][] groups = new Object[11][];
        List<Object> itemsAndAmounts = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            DynamicObject item = save("hsbs_salaryitem", "name", "项目" + i, "index", i);
            groups[i] = group(null, item);
            itemsAndAmounts.add(item);
            itemsAndAmounts.add("1");
        }
        scope(company, template("0", groups));
        // Pairs each of the eleven items with an amount of 1.
        long d1 = detail(company, "张三", centreX, "1", itemsAndAmounts.toArray());

        new HSASAllotBillService().buildAllotBill(new Object[] {d1}, USER);
        new HSASAllotBillService().dealAllotBillAppcheInfo(USER);

        List<String> order = new ArrayList<>();
        for (DynamicObject entry : onlyBill().getDynamicObjectCollection("entryentity")) {
            order.add(entry.getDynamicObjectCollection("subentryentity").get(0).getString("salaryitem.name"));
        }
        assertEquals(Arrays.asList("项目0", "项目1", "项目2", "项目3", "项目4", "项目5", "项目6", "项目7", "项目8", "项目9",
            "项目10"), order);
    }

    @Test
    public void theBillListMapsVouchersToBillsOncePerPage() {
        // Vouchers 901, 902 and 903 point at bills 11, 12 and 13; asking for bills 11 and 12
        // returns voucher id strings mapped to bill id strings, so 903 is left out.
        voucher(901L, 11L);
        voucher(902L, 12L);
        voucher(903L, 13L);
        FormView view = new FormView("hsas_allotbill");
        HSASAllotBillService service = new HSASAllotBillService();
        Map<String, String> expected = new HashMap<>();
        expected.put("901", "11");
        expected.put("902", "12");

        assertEquals(expected, service.getVoucherIdRefAllotIdMap(Arrays.asList("11", "12"), view));
        // The vouchers are deleted, yet the same map comes back, so the result is held for the
        // view; after clearVouncherIdMap the query sees the empty table.
        DB.execute(DBRoute.of("fa"), "DELETE FROM T_GL_VOUCHER", null);
        assertEquals(expected, service.getVoucherIdRefAllotIdMap(Arrays.asList("11", "12"), view));
        service.clearVouncherIdMap(view);
        assertEquals(new HashMap<>(), service.getVoucherIdRefAllotIdMap(Arrays.asList("11", "12"), view));
    }

    private static void voucher(long voucherId, long billId) {
        DB.execute(DBRoute.of("fa"), "INSERT INTO T_GL_VOUCHER (FID, FSOURCEBILLID) VALUES (?, ?)",
            new Object[] {voucherId, billId});
    }

    private static DynamicObject onlyBill() {
        DynamicObject[] bills = BusinessDataServiceHelper.load("hsas_allotbill", null, null);
        // Fails unless exactly one bill exists.
        assertEquals(1, bills.length);
        return bills[0];
    }

    private static List<String> amounts(DynamicObject entry) {
        List<String> amounts = new ArrayList<>();
        for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
            // Formats each sub-entry as name=amount with trailing zeros stripped, e.g. 130.00
            // becomes "130", in sub-entry order.
            amounts.add(sub.getString("salaryitem.name") + "=" + sub.getBigDecimal("calamount").stripTrailingZeros()
                .toPlainString());
        }
        return amounts;
    }

    private static String feedback(long detailId) {
        return Store.find("hsas_allotdetail", detailId).getString("allotbillfeedback");
    }

    private static Object[] group(DynamicObject dimension, DynamicObject... items) {
        // A null dimension gives a template row with no summary dimension.
        return new Object[] {dimension, items};
    }

    private static DynamicObject template(String useRequire, Object[]... groups) {
        // The number is made unique with a fresh id; each group becomes one template row, its
        // dimension in asumdim and one allottplitem per item.
        DynamicObject tpl = obj("hsas_allottpl", "number", "TPL" + Store.newId(), "tpluserequire", useRequire);
        for (Object[] group : groups) {
            DynamicObject entry = tpl.getDynamicObjectCollection("entryentity").addNew();
            entry.set("asumdim", group[0]);
            for (DynamicObject item : (DynamicObject[]) group[1]) {
                entry.getDynamicObjectCollection("allottplitem").addNew().set("fbasedataid", item);
            }
        }
        return save(tpl);
    }

    private static void scope(DynamicObject adminOrg, DynamicObject tpl) {
        // Binds the template to the admin org and enables the binding with "1".
        save("hsas_allottplscope", "allottpl", tpl, "adminorg", adminOrg, "enable", "1");
    }

    /**
     * Company and admin org are the same record, every detail starts at bill status "A", and each
     * person and salary file is saved fresh with the file number SF plus the name.
     */
    private long detail(DynamicObject detailCompany, String name, DynamicObject centre, String onHoldStatus,
        Object... itemsAndAmounts) {
        DynamicObject detail = obj("hsas_allotdetail", "company", detailCompany, "adminorg", detailCompany, "calcur",
            cny, "person", save("hsas_person", "name", name), "salaryfile", save("hsas_salaryfile", "number", "SF" + name),
            "costcenter", centre, "onholdstatus", onHoldStatus, "allotbillstatus", "A", "exquotation", "0",
            "exratedate", Timestamp.valueOf("2024-03-31 00:00:00"));
        for (int i = 0; i < itemsAndAmounts.length; i += 2) {
            // An "id" pair sets the detail's id instead of adding an item entry; the pair still
            // takes two slots.
            if ("id".equals(itemsAndAmounts[i])) {
                detail.set("id", itemsAndAmounts[i + 1]);
                continue;
            }
            DynamicObject entry = detail.getDynamicObjectCollection("hsas_allotdetailentry").addNew();
            // Amounts are passed as strings to keep them exact. The calculated and assigned
            // amounts are equal, with a rate of 1 in one currency.
            BigDecimal amount = new BigDecimal((String) itemsAndAmounts[i + 1]);
            set(entry, "salaryitem", itemsAndAmounts[i], "calcurrency", cny, "assucurrency", cny, "caexrate",
                BigDecimal.ONE, "calamount", amount, "assuamount", amount);
        }
        return (Long) save(detail).getPkValue();
    }

    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, values);
        return obj;
    }

    private static void set(DynamicObject obj, Object... values) {
        // Values alternate name and value; an odd count throws when the last value is read.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
    }

    private static DynamicObject save(String entity, Object... values) {
        return save(obj(entity, values));
    }

    private static DynamicObject save(DynamicObject obj) {
        // Returns the same object so callers can read its id after saving.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
