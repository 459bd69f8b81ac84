/*
 * Tests how item proration data on calculation table rows is queried and turned into display rows.
 * A main row of task 77 gets entries for two salary items plus proration details, and a child row
 * points to it through calmainid. The first test chains the queries, each step's output feeding
 * the next, then builds parent and child entries and flattens them; the second pins down how
 * getItemValue picks a field and rounds.
 */
package kd.swc.hsas.business.proration.helper;

import static org.junit.Assert.assertEquals;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsas.business.proration.vo.ItemProrationEntryInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCCurrencyType;

public class ItemProrationHelperTest {
    /**
     * Primary keys of the two salary items saved in setUp; calTable and detail link entries and
     * details to them.
     */
    private long basePay;
    private long bonus;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        basePay = save(obj("hsbs_salaryitem", "number", "SI001", "name", "基本工资"));
        bonus = save(obj("hsbs_salaryitem", "number", "SI002", "name", "奖金"));
    }

    @Test
    public void calcRowsAndTheirProrationDetailsAreFlattenedWithRoundedValues() {
        long main = calTable(77L, 0L, "1234.5678");
        // The child row has no entries and is found only through calmainid pointing at main; the
        // task 88 row must not come back for task 77.
        long child = calTable(77L, main, null);
        calTable(88L, 0L, "1");
        // Details for basePay are saved with index 2 before index 1, yet the expected output lists
        // index 1 first; the bonus detail drops out once only basePay is selected.
        detail(main, basePay, 2, "634.4428");
        detail(main, basePay, 1, "600.125");
        detail(main, bonus, 1, "9");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");

        List<Long> calIds = new ArrayList<>();
        for (DynamicObject row : ItemProrationHelper.getCalTableInfo(helper, Arrays.asList(main), 77L)) {
            calIds.add(row.getLong("id"));
        }
        assertEquals(Arrays.asList(main, child), calIds);
        List<Long> itemIds = new ArrayList<>();
        List<Long> prorationIds = new ArrayList<>();
        Map<Long, List<Long>> calIdItems = new HashMap<>();
        Map<String, Map<String, Object>> gridItems = new HashMap<>();
        // Only SI001 is in the grid, so although both items carry isitemproration 1, only basePay
        // is expected back.
        gridItems.put("SI001", new HashMap<>());
        ItemProrationHelper.getItemProrationMap(helper, calIds, itemIds, prorationIds, calIdItems, gridItems);
        assertEquals(Arrays.asList(basePay), itemIds);
        assertEquals(Arrays.asList(main), prorationIds);
        assertEquals(Arrays.asList(basePay), calIdItems.get(main));

        // 结果界面：核算行为父行，折算明细为子行
        Map<Long, ItemProrationEntryInfo> infos = new LinkedHashMap<>();
        Map<Long, List<Long>> children = new HashMap<>();
        List<Long> parents = new ArrayList<>();
        // The currency code picks the amount field: the calculation currency reads calamountvalue,
        // the original currency reads oriamountvalue.
        int calCurrency = SWCCurrencyType.CALCURRENCY.getCode();
        QFilter filter = new QFilter("id", "in", prorationIds).and("hsas_caltableentry.salaryitem", "in", itemIds);
        for (DynamicObject row : ItemProrationHelper.getCalTableItemProration(helper, filter, "index")) {
            ItemProrationEntryInfo parent = info(0L, row.getString("hsas_caltableentry.salaryitem.name"),
                ItemProrationHelper.getItemValue(calCurrency, "amount", 2, row, 1020L, "hsas_caltableentry."));
            infos.put(parent.getId(), parent);
            parents.add(parent.getId());
            // Details are fetched by the same id lists rather than per row; a single parent row is
            // expected here, so each detail is attached once.
            for (DynamicObject detail : ItemProrationHelper.getProrarionDetail(prorationIds, itemIds)) {
                ItemProrationEntryInfo info = info(parent.getId(), detail.getString("index"),
                    ItemProrationHelper.getItemValue(calCurrency, "amount", 2, detail, 1030L, ""));
                infos.put(info.getId(), info);
                children.computeIfAbsent(parent.getId(), k -> new ArrayList<>()).add(info.getId());
            }
        }
        List<ItemProrationEntryInfo> result = new ArrayList<>();
        // The expected output lists each parent followed by its children, in the order of the
        // parents list.
        ItemProrationHelper.getRsList(parents, infos, children, result);
        List<String> shown = new ArrayList<>();
        for (ItemProrationEntryInfo info : result) {
            shown.add((info.getPid() == 0 ? "" : "  ") + info.getSalaryItem() + "=" + info.getItemValue());
        }
        assertEquals(Arrays.asList("基本工资=1234.56", "  1=600.13", "  2=634.45"), shown);
    }

    @Test
    public void itemValueFollowsTheFieldTypeCurrencyAndRoundingRule() {
        DynamicObject detail = obj("hsas_itemproratedetail", "numvalue", "2.345", "calamountvalue", "-1.005",
            "oriamountvalue", "7.5");
        // The same 2.345 gives 2.35 under rule 1010 and 2.34 under rule 1020.
        assertEquals("2.35", ItemProrationHelper.getItemValue(0, "num", 2, detail, 1010L, ""));
        assertEquals("2.34", ItemProrationHelper.getItemValue(0, "num", 2, detail, 1020L, ""));
        assertEquals("-1.01", ItemProrationHelper.getItemValue(SWCCurrencyType.CALCURRENCY.getCode(), "amount", 2,
            detail, 1030L, ""));
        // Original currency reads oriamountvalue 7.5, and scale 0 gives 8; an unknown rule such as
        // 9999 maps to HALF_UP.
        assertEquals("8", ItemProrationHelper.getItemValue(SWCCurrencyType.ORICURRENCY.getCode(), "amount", 0,
            detail, 0L, ""));
        // A field type other than num or amount yields zero at the given scale, and an object with
        // no values yields 0.0 at scale 1.
        assertEquals("0.00", ItemProrationHelper.getItemValue(0, "text", 2, detail, 1010L, ""));
        assertEquals("0.0", ItemProrationHelper.getItemValue(0, "num", 1, obj("hsas_itemproratedetail"), 1010L, ""));
        assertEquals(RoundingMode.HALF_UP, ItemProrationHelper.getRoundingMode(9999L));
    }

    private long calTable(long task, long mainId, String amount) {
        // Each row is marked prorated with index 1 and calstate 2; entries are added only when an
        // amount is given, one per salary item, all with that amount.
        DynamicObject cal = obj("hsas_caltable", "caltask", task, "calmainid", mainId, "isproration", "1",
            "index", 1, "calstate", "2");
        if (amount != null) {
            DynamicObjectCollection entries = cal.getDynamicObjectCollection("hsas_caltableentry");
            for (long item : new long[] {basePay, bonus}) {
                DynamicObject entry = entries.addNew();
                // The entry holds the stored item object rather than its id, so the query can read
                // hsas_caltableentry.salaryitem.name.
                entry.set("salaryitem", Store.find("hsbs_salaryitem", item));
                entry.set("isitemproration", "1");
                entry.set("calamountvalue", amount);
            }
        }
        return save(cal);
    }

    private void detail(long calId, long item, int index, String amount) {
        save(obj("hsas_itemproratedetail", "caltableid", calId, "salaryitem", item, "index", index,
            "calamountvalue", amount));
    }

    private static ItemProrationEntryInfo info(long pid, Object salaryItem, Object value) {
        ItemProrationEntryInfo info = new ItemProrationEntryInfo();
        // Ids serve as keys in infos and children, so each call must yield a distinct id.
        info.setId(ItemProrationHelper.getProrationId());
        info.setPid(pid);
        info.setSalaryItem(salaryItem);
        info.setItemValue(value);
        return info;
    }

    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Reads the primary key after saving, which is how setUp and calTable obtain the ids they
     * return.
     */
    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }
}
