/*
 * Checks that the calculation service starts a payroll calculation run for one task. setUp saves
 * four salary items, a rounding function and a rule whose formula entries are stored with
 * dependants first. Each test then saves calculation table rows and calls cal. The success case
 * checks three things: the rows and records written to the store, the parameters cached under the
 * new record id, and the outbound calculate call. The two failure cases change a formula after
 * setUp and expect cal to throw a specific message.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.ServiceCalls;
import kd.bos.standin.Store;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CalTableCalServiceTest {
    /**
     * Built and saved in setUp; tests that change a formula entry edit this object and save it
     * again.
     */
    private DynamicObject rule;
    /**
     * Every calculation table row and every cal call uses this task id; the execution check
     * against taskId + 1 relies on that id never being used.
     */
    private long taskId = 900L;
    /**
     * Formulas keyed by the name given to formula(), so a test can change one formula's
     * dependencies after setUp, for example the one named 应发.
     */
    private final Map<String, DynamicObject> formulas = new HashMap<>();

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        DynamicObject base = item("SL_BASE", "基本工资");
        DynamicObject gross = item("SL_GROSS", "应发合计");
        DynamicObject net = item("SL_NET", "实发合计");
        // Saved but never added to the rule, so a formula depending on SL_SOCIAL refers to an item
        // outside the rule.
        item("SL_SOCIAL", "社保基数");
        DynamicObject func = obj("hsbs_funcdefine");
        func.set("uniquecode", "FC_ROUND");
        func.set("define", "ROUND(数值,小数位)");
        save(func);
        rule = obj("hsas_calrulehis");
        rule.set("name", "月薪规则");
        // With proration handled, this id comes back as the key "77" in prorationItemRelationKey,
        // mapped to SL_GROSS, the only formula marked isconvert "1".
        rule.set("prorationrule", 77L);
        // 依赖在后的公式排在前面，计算时须按依赖排序
        entry(net, formula(net, "实发", "SL_GROSS", "FC_ROUND", "0"));
        // Entry order ends up NET, GROSS, BASE; NET depends on GROSS and uses FC_ROUND, GROSS
        // depends on BASE, and BASE has no formula.
        entry(gross, formula(gross, "应发", "SL_BASE", null, "1"));
        entry(base, null);
        save(rule);
    }

    @Test
    public void calStartsARunWithTheFormulasInDependencyOrder() throws Exception {
        // The main row is in state "3"; the child points at it through calmainid; the third row is
        // in state "1" and is not passed to cal.
        long main = calTable("3", 0L);
        long child = calTable("3", main);
        long other = calTable("1", 0L);
        assertFalse(CalTableCalHelper.validatorCalTaskIsInExecution(taskId, "cal"));

        // Only the main id is passed; the child is still moved to state 2, so cal reaches it
        // through calmainid, while the unrelated row keeps state 1.
        Long recordId = new CalTableCalService().cal(taskId, Collections.singletonList(main), param(true));

        assertEquals(2, Store.find("hsas_caltable", main).getInt("calstate"));
        assertEquals(2, Store.find("hsas_caltable", child).getInt("calstate"));
        assertEquals(1, Store.find("hsas_caltable", other).getInt("calstate"));
        DynamicObject record = Store.find("hsas_calrecord", recordId);
        assertEquals(taskId, record.getLong("caltask"));
        // The total count is 1, matching the single id passed, even though the child row also
        // changes state.
        assertEquals(1, record.getInt("totalcount"));
        // This value is the salaryItemCount from param, not a count taken from the rule.
        assertEquals(3, record.getInt("salaryitemcount"));
        assertEquals("1", record.getString("calstatus"));
        DynamicObject[] batches = load("hsas_calbatch", recordId);
        assertEquals(1, batches.length);
        assertEquals(1, load("hsas_caloperation", recordId).length);
        assertEquals("1", load("hsas_caloperation", recordId)[0].getString("optype"));

        // The cache region is named per record id, and the run parameters sit under the key
        // taskId_recordId inside it.
        ISWCAppCache cache = SWCAppCache.get("SWC_CAL_" + recordId);
        Map<String, Object> params = cache.get(taskId + "_" + recordId, Map.class);
        List<String> order = new ArrayList<>();
        for (Object f : (List<?>) params.get("formulaList")) {
            order.add((String) ((Map<?, ?>) ((Map<?, ?>) f).get("salaryItem")).get("uniqueCode"));
        }
        // The cached order reverses the entry order: BASE has no dependency, GROSS needs BASE, NET
        // needs GROSS.
        assertEquals(Arrays.asList("SL_BASE", "SL_GROSS", "SL_NET"), order);
        // Only items that carry a formula are listed for saving, in rule entry order; BASE is left
        // out.
        assertEquals(Arrays.asList("SL_NET", "SL_GROSS"), params.get("needsavesalaryItemList"));
        assertEquals(Collections.singletonMap("77", Collections.singletonList("SL_GROSS")),
            params.get("prorationItemRelationKey"));
        assertEquals(Collections.singletonMap("FC_ROUND", "ROUND(数值,小数位)"), params.get("fcMapKey"));
        assertEquals(Collections.singletonList(String.valueOf(batches[0].getPkValue())),
            params.get("calBatchIdList"));
        // Stores each row's state from before cal, keyed by the row id as a string; the child's
        // state was "3".
        Map<?, ?> states = cache.get("cache_caltablestate_key_" + recordId, Map.class);
        assertEquals("3", states.get(String.valueOf(child)));
        Map<?, ?> batch = cache.get("calbatch_" + batches[0].getPkValue(), Map.class);
        assertEquals("[" + main + "]", String.valueOf(batch.get("calTableIdList")));

        // The first calculate call carries exactly the task id and the new record id.
        assertEquals(Arrays.asList(taskId, recordId), Arrays.asList(ServiceCalls.calls("calculate").get(0).args));
        assertTrue(CalTableCalHelper.validatorCalTaskIsInExecution(taskId, "cal"));
        assertFalse(CalTableCalHelper.validatorCalTaskIsInExecution(taskId + 1, "cal"));
    }

    @Test
    public void aFormulaOnAnItemOutsideTheRuleIsRefused() {
        // Index 2 is the BASE entry, the third added in setUp.
        DynamicObject base = rule.getDynamicObjectCollection("calruleitementry").get(2);
        base.set("formula", formula(base.getDynamicObject("salaryitem"), "基本工资", "SL_SOCIAL", null, "0"));
        save(rule);
        long main = calTable("3", 0L);
        try {
            new CalTableCalService().cal(taskId, Collections.singletonList(main), param(false));
            fail();
        } catch (Exception e) {
            assertEquals("公式[基本工资]中存在薪酬项目依赖[社保基数]未计算", e.getMessage());
        }
        // The refusal comes before any write: the main row keeps state 3 and no calculation record
        // exists.
        assertEquals(3, Store.find("hsas_caltable", main).getInt("calstate"));
        assertEquals(0, Store.count("hsas_calrecord", null));
    }

    @Test
    public void formulasThatDependOnEachOtherAreACycle() {
        DynamicObject formula = formulas.get("应发");
        // GROSS now depends on NET while NET still depends on GROSS; the message names both
        // formulas in rule entry order.
        formula.set("dependonsitem", "SL_NET");
        save(formula);
        long main = calTable("3", 0L);
        try {
            new CalTableCalService().cal(taskId, Collections.singletonList(main), param(false));
            fail();
        } catch (Exception e) {
            assertEquals("存在薪酬项目循环依赖的公式，请检查公式[实发、应发]", e.getMessage());
        }
    }

    /**
     * These are the keys cal reads from its parameter map; proration decides whether
     * prorationItemRelationKey is filled.
     */
    private Map<String, Object> param(boolean proration) {
        Map<String, Object> param = new HashMap<>();
        param.put("calRuleHisId", rule.getPkValue());
        param.put("ishandleproration", proration);
        param.put("salaryItemCount", 3);
        param.put("calTaskStartDate", "2024-03-01");
        param.put("calTaskEndDate", "2024-03-31");
        param.put("paySubjectHisId", 5L);
        param.put("starttime", new Date());
        return param;
    }

    private DynamicObject item(String code, String name) {
        DynamicObject item = obj("hsbs_salaryitem");
        item.set("uniquecode", code);
        item.set("name", name);
        save(item);
        return item;
    }

    /** A formula base and its formula for an item; returns the base (what the rule entry refers to). */
    private DynamicObject formula(DynamicObject item, String name, String dependItems, String funcs, String convert) {
        DynamicObject base = obj("hsas_formulabase");
        base.set("name", name);
        base.set("salaryitem", item);
        base.set("isconvert", convert);
        save(base);
        DynamicObject formula = obj("hsas_formula");
        formula.set("formulabase", base);
        // The expression and the dependency field carry the same string, e.g. "result = SL_GROSS"
        // and "SL_GROSS".
        formula.set("executeexp", "result = " + dependItems);
        formula.set("dependonsitem", dependItems);
        formula.set("dependonfunc", funcs);
        save(formula);
        // A second formula with the same name replaces the earlier map entry.
        formulas.put(name, formula);
        return base;
    }

    private void entry(DynamicObject item, DynamicObject formula) {
        DynamicObject row = new DynamicObject(
            rule.getDynamicObjectCollection("calruleitementry").getDynamicObjectType());
        row.set("salaryitem", item);
        row.set("formula", formula);
        // Entries without a formula get isconvert "0"; otherwise the flag is copied from the
        // formula base.
        row.set("isconvert", formula == null ? "0" : formula.getString("isconvert"));
        rule.getDynamicObjectCollection("calruleitementry").add(row);
    }

    /**
     * mainId 0 marks a main row; any other value links the row to that main row's id.
     */
    private long calTable(String calState, long mainId) {
        DynamicObject row = obj("hsas_caltable");
        row.set("caltask", taskId);
        row.set("calstate", calState);
        row.set("calmainid", mainId);
        return save(row);
    }

    private static DynamicObject[] load(String entity, Long recordId) {
        // Only id and optype are selected, filtered on the record field equal to the given record
        // id.
        return BusinessDataServiceHelper.load(entity, "id,optype", new QFilter[] {new QFilter("record", "=", recordId)});
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        // The id is read after saving, so it relies on save having assigned one.
        return obj.getLong("id");
    }
}
