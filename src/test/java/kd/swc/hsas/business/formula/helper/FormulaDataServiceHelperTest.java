/*
 * Checks how FormulaDataServiceHelper loads the salary items, functions, and basic-data, standard
 * and business items a formula may use, keyed by kind and then by name. It also checks how the
 * editor's keyword sets and look-ups draw on them. Each test builds a fresh FormulaFixture and
 * uses one hsas_formula view for all its calls.
 */
package kd.swc.hsas.business.formula.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.formula.FormulaFixture;
import kd.swc.hsbp.common.constants.ProrationConstants;

public class FormulaDataServiceHelperTest {
    private FormulaFixture fixture;
    private FormView view;

    @Before
    public void setUp() {
        fixture = new FormulaFixture();
        view = new FormView("hsas_formula");
    }

    @Test
    public void loadsTheEnabledDictionariesOfTheFormulasCountryOnce() {
        DynamicObject formula = fixture.formula("结果 = 1", fixture.grossPay);
        Map<String, Map<String, Map<String, Object>>> dataMap =
            FormulaDataServiceHelper.getAllItemAndFuncData(view, formula);
        // Only enabled items of the formula's country appear, fixed pay before floating. SL005
        // (country 1), SL006 (enable 0) and the proration numerator are left out.
        assertEquals(Arrays.asList("基本工资", "应发合计", "岗位名称", "绩效工资"),
            Arrays.asList(dataMap.get("salaryitemkey").keySet().toArray()));
        assertEquals("text", dataMap.get("salaryitemkey").get("岗位名称").get("showtype"));
        assertEquals(Arrays.asList("取整", "截取"), Arrays.asList(dataMap.get("funcKey").keySet().toArray()));
        // Parameter rows come through under entryentity as maps, in argument order.
        assertEquals(Arrays.asList("p1", "p2"), ((List<Map<String, Object>>) dataMap.get("funcKey").get("截取")
            .get("entryentity")).stream().map(p -> p.get("paramname")).collect(Collectors.toList()));
        assertEquals("BC001", dataMap.get("bcitemkey").get("社保基数").get("uniquecode"));
        // The standard item's datatype reads amount, and the business item carries its category's
        // name as bizTypeName.
        assertEquals("amount", dataMap.get("sditemkey").get("岗位标准").get("datatype"));
        assertEquals("考勤类", dataMap.get("bsitemkey").get("出勤天数").get("bizTypeName"));

        DynamicObject func = BusinessDataServiceHelper.newDynamicObject("hsbs_funcdefine");
        func.set("name", "新函数");
        func.set("enable", "1");
        func.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {func});
        // A third enabled function is saved after the first load, yet a second load with the same
        // view still reports two functions.
        assertEquals(2, FormulaDataServiceHelper.getAllItemAndFuncData(view, formula).get("funcKey").size());
    }

    @Test
    public void aProrationFormulaGetsNoSalaryItemsButTheProrationFunctions() {
        // The numerator is loaded by its fixed id and used as the formula's result item.
        DynamicObject numerator =
            BusinessDataServiceHelper.loadSingle(ProrationConstants.NUMERATOR_SALARYITEM_ID, "hsbs_salaryitem");
        Map<String, Map<String, Map<String, Object>>> dataMap =
            FormulaDataServiceHelper.getAllItemAndFuncData(view, fixture.formula("结果 = 1", numerator));
        // A formula for the numerator gets an empty salary item map. Its functions add 比例天数, of
        // the proration type, after the two ordinary ones.
        assertTrue(dataMap.get("salaryitemkey").isEmpty());
        assertEquals(Arrays.asList("取整", "截取", "比例天数"),
            Arrays.asList(dataMap.get("funcKey").keySet().toArray()));
    }

    @Test
    public void theEditorGetsItsKeywordsAndLooksUpFunctionsAndItems() {
        Map<String, Map<String, Map<String, Object>>> dataMap =
            FormulaDataServiceHelper.getAllItemAndFuncData(view, fixture.formula("结果 = 1", fixture.grossPay));
        // getEditorKey runs after the load on the same view. Its sItemKey equals the names just
        // loaded, and bItemKey joins the basic-data, business and standard item names.
        Map<String, Object> keys = FormulaDataServiceHelper.getEditorKey(view, null, null);
        assertEquals(new HashSet<>(Arrays.asList("如果", "否如", "否则", "那么", "包含")), keys.get("conditionKey"));
        assertEquals(new HashSet<>(Arrays.asList("并且", "或者")), keys.get("joinKey"));
        assertEquals(dataMap.get("salaryitemkey").keySet(), keys.get("sItemKey"));
        assertEquals(new HashSet<>(Arrays.asList("社保基数", "出勤天数", "岗位标准")), keys.get("bItemKey"));
        assertEquals(new HashSet<>(Arrays.asList("取整", "截取")), keys.get("funcKey"));
        assertEquals(new HashSet<>(Arrays.asList("结果")), keys.get("result"));

        // The id is taken from the loaded function map and passed as a String.
        String id = String.valueOf(dataMap.get("funcKey").get("截取").get("id"));
        assertEquals("substr", FormulaDataServiceHelper.findFuncById(id, view).get("define"));
        // Looking up 工资 returns the two items whose names include it, SL001 and SL002. 应发合计 and
        // 岗位名称 do not include it.
        assertEquals(Arrays.asList("SL001", "SL002"), FormulaDataServiceHelper.findItemByName("工资", "salaryitemkey",
            dataMap).stream().map(item -> item.get("uniquecode")).collect(Collectors.toList()));
    }
}
