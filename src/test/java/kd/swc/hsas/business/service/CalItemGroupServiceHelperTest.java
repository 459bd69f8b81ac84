/*
 * Calls two CalItemGroupServiceHelper methods used when formulas are added to a calculation item
 * group. One test feeds formulas selected from a list and checks which survive, which errors are
 * reported and which unique codes are collected. The other test checks how salary items a formula
 * depends on are added to a list.
 */
package kd.swc.hsas.business.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

public class CalItemGroupServiceHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    public void formulasSharingASalaryItemAreAllRejected() {
        DynamicObject basicPay = save(obj("hsbs_salaryitem", "SL001", "基本工资"));
        DynamicObject bonus = save(obj("hsbs_salaryitem", "SL002", "奖金"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(formula("F01", "基本工资公式", basicPay)));
        rows.add(new ListSelectedRow(formula("F02", "奖金公式", bonus)));
        // The third formula uses the same salary item as the first.
        rows.add(new ListSelectedRow(formula("F03", "基本工资新公式", basicPay)));
        List<String> errors = new ArrayList<>();
        List<String> uniqueCodes = new ArrayList<>();
        Map<String, DynamicObject> selected = CalItemGroupServiceHelper.getSelectFormulaMap(rows, errors, uniqueCodes);
        // Map keys are salary item primary keys as strings, and only the bonus formula's item
        // remains.
        assertEquals(Arrays.asList(bonus.getPkValue().toString()), new ArrayList<>(selected.keySet()));
        // Each formula sharing an item gets its own error, prefixed with its name, so both basic
        // pay formulas are rejected.
        assertEquals(Arrays.asList("基本工资公式：薪酬项目有多个对应的公式，无法添加", "基本工资新公式：薪酬项目有多个对应的公式，无法添加"),
            errors);
        // The collected code is the salary item's unique code, which obj sets to the number.
        assertEquals(Arrays.asList("SL002"), uniqueCodes);
    }

    @Test
    public void itemsAFormulaDependsOnAreAddedOnce() {
        Map<String, String> formulaCache = new HashMap<>();
        // Both cache fields hold comma-separated unique codes.
        formulaCache.put("dependonsitem", "SL001,SL002");
        formulaCache.put("dependonsitemforfunc", "SL002,SL003");
        List<String> needAdd = new ArrayList<>();
        // SL001 is already in the given list and is skipped, and SL002 appears in both fields but
        // is added once. The result follows the first field, then the second.
        CalItemGroupServiceHelper.addDependOnSalaryItemToList(Arrays.asList("SL001"), formulaCache, needAdd);
        assertEquals(Arrays.asList("SL002", "SL003"), needAdd);
    }

    private static Long formula(String number, String name, DynamicObject salaryItem) {
        DynamicObject formula = obj("hsas_formulabase", number, name);
        formula.set("salaryitem", salaryItem);
        return (Long) save(formula).getPkValue();
    }

    private static DynamicObject obj(String entity, String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", name);
        obj.set("uniquecode", number);
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
