/*
 * Builds, in one constructor, the dictionary records the formula tests parse against: data types,
 * item and function types, salary items, functions with parameter rows, a basic-data item, a
 * standard item and a business item. Host.reset and the user id come first, then every save.
 * formula() saves a formula base for a chosen salary item and returns an unsaved formula carrying
 * the text. dataMap() then loads the dictionaries for that formula the way the formula form does.
 */
package kd.swc.hsas.business.formula;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsbp.common.constants.ProrationConstants;

/**
 * The dictionaries the formula tests share, for country 86: salary items 基本工资 SL001 and 应发合计 SL003 (fixed
 * pay), 绩效工资 SL002 (floating pay), 岗位名称 SL004 (text), and ones the editor must not offer (another country's,
 * a disabled one, the proration numerator); functions 取整 (one decimal) and 截取 (text, integer) and a proration
 * function; basic data field 社保基数 of 社保 (BC001); standard item 岗位标准; business item 出勤天数 (integer).
 */
public class FormulaFixture {
    /**
     * Kept as fields so tests can pass them to formula(). grossPay serves as the result item in
     * the parse and format tests.
     */
    public final DynamicObject basicPay;
    public final DynamicObject grossPay;
    public final DynamicObject textItem;

    public FormulaFixture() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        DynamicObject num = dataType("num");
        DynamicObject text = dataType("text");
        // The type index sets the load order: fixed pay (1) comes before floating pay (2), which
        // is why 基本工资, 应发合计 and 岗位名称 are listed before 绩效工资.
        DynamicObject fixed = type("hsbs_salaryitemtype", "01", "固定薪资", 1);
        DynamicObject floating = type("hsbs_salaryitemtype", "02", "浮动薪资", 2);
        // The arguments after the data type are area type, country and enable. Area type 1 items
        // carry country 0, while area type 2 items carry a country, and 86 matches the formulas
        // built below.
        basicPay = salaryItem("基本工资", "SL001", fixed, num, "1", 0L, "1");
        salaryItem("绩效工资", "SL002", floating, num, "2", 86L, "1");
        grossPay = salaryItem("应发合计", "SL003", fixed, num, "1", 0L, "1");
        textItem = salaryItem("岗位名称", "SL004", fixed, text, "1", 0L, "1");
        // SL005 belongs to country 1, and SL006 differs from SL001, apart from name and code, only
        // in enable 0. The data helper test expects neither in the loaded salary items.
        salaryItem("外籍津贴", "SL005", fixed, num, "2", 1L, "1");
        salaryItem("停用项目", "SL006", fixed, num, "1", 0L, "0");
        // The numerator gets the fixed id from ProrationConstants so a test can load it by that
        // id.
        salaryItem(ProrationConstants.NUMERATOR_SALARYITEM_ID, "分子", "SL007", fixed, num, "1", 0L, "1");

        DynamicObject math = type("hsbs_functype", "01", "数学函数", 1);
        DynamicObject textFunc = type("hsbs_functype", "02", "文本函数", 2);
        // The proration function type needs the fixed PRORATION_FUNC_TYPE_ID, so it is built by
        // hand instead of through type(). Its index 9 places 比例天数 after 取整 and 截取.
        DynamicObject proration = obj("hsbs_functype");
        proration.set("id", ProrationConstants.PRORATION_FUNC_TYPE_ID);
        proration.set("number", "09");
        proration.set("name", "比例函数");
        proration.set("index", 9);
        save(proration);
        // Arguments are name, unique code, define, type, return data type, and then one data type
        // per parameter. So 截取 returns text and takes a text and an integer.
        function("取整", "FC001", "round", math, "num", "num");
        function("截取", "FC002", "substr", textFunc, "text", "text", "int");
        function("比例天数", "FC009", "prorateDays", proration, "num");

        DynamicObject bc = obj("hsbs_itemdefine");
        bc.set("number", "BC01");
        bc.set("name", "社保");
        bc.set("group", type("hsbs_itemgroup", "G01", "社保组", 1));
        // The basic-data field lives in the item's entryentity rows. A formula names it 社保基数 and
        // compiles it to BC001.
        DynamicObject field = bc.getDynamicObjectCollection("entryentity").addNew();
        field.set("fieldalias", "社保基数");
        field.set("fieldtype", "num");
        field.set("uniquecode", "BC001");
        enabled(bc);

        DynamicObject sd = obj("hsbs_standarditem");
        sd.set("number", "SD01");
        sd.set("name", "岗位标准");
        sd.set("uniquecode", "SD001");
        // The standard item has area type 1 and no country. The business item below has area type
        // 2 and country 86, matching the formulas.
        sd.set("areatype", "1");
        enabled(sd);

        DynamicObject bs = obj("hsbs_bizitem");
        bs.set("number", "BS01");
        bs.set("name", "出勤天数");
        bs.set("uniquecode", "BS001");
        bs.set("bizitemcategory", type("hsbs_bizitemcategory", "C01", "考勤类", 1));
        // The int data type makes 出勤天数 compile to getFieldValueAsInteger, compared against Integer
        // values rather than BigDecimal.
        bs.set("datatype", dataType("int"));
        bs.set("areatype", "2");
        bs.set("country", 86L);
        enabled(bs);
    }

    /** A formula of country 86 for the salary item, written as the text. */
    public DynamicObject formula(String text, DynamicObject salaryItem) {
        // Only the base is saved, and the formula is returned unsaved. For grossPay the base gets
        // number FSL003 and name 应发合计公式. The salary item set here is the expression's result, so a
        // formula for 应发合计 that references 应发合计 is rejected by the parser.
        DynamicObject base = obj("hsas_formulabase");
        base.set("number", "F" + salaryItem.getString("number"));
        base.set("name", salaryItem.getString("name") + "公式");
        base.set("salaryitem", salaryItem);
        base.set("country", 86L);
        base.set("areatype", "2");
        save(base);
        DynamicObject formula = obj("hsas_formula");
        formula.set("formulabase", base);
        formula.set("salaryitem", salaryItem);
        formula.set("originalexp", text);
        return formula;
    }

    /** The dictionaries as the formula form loads them. */
    public Map<String, Map<String, Map<String, Object>>> dataMap(DynamicObject formula) {
        // A fresh hsas_formula view is built on each call.
        return FormulaDataServiceHelper.getAllItemAndFuncData(new FormView("hsas_formula"), formula);
    }

    private static DynamicObject dataType(String showType) {
        DynamicObject dataType = obj("hsbs_datatype");
        dataType.set("showtype", showType);
        save(dataType);
        return dataType;
    }

    private static DynamicObject type(String entity, String number, String name, int index) {
        DynamicObject type = obj(entity);
        type.set("number", number);
        type.set("name", name);
        type.set("index", index);
        save(type);
        return type;
    }

    private static DynamicObject salaryItem(String name, String uniqueCode, DynamicObject type,
        DynamicObject dataType, String areaType, long country, String enable) {
        return salaryItem(0L, name, uniqueCode, type, dataType, areaType, country, enable);
    }

    private static DynamicObject salaryItem(long id, String name, String uniqueCode, DynamicObject type,
        DynamicObject dataType, String areaType, long country, String enable) {
        DynamicObject item = obj("hsbs_salaryitem");
        item.set("id", id);
        // The unique code doubles as the number, which is where formula() gets the SL part of the
        // base number.
        item.set("number", uniqueCode);
        item.set("name", name);
        item.set("uniquecode", uniqueCode);
        item.set("salaryitemtype", type);
        item.set("datatype", dataType);
        item.set("areatype", areaType);
        item.set("country", country);
        item.set("status", "C");
        item.set("enable", enable);
        save(item);
        return item;
    }

    private static void function(String name, String uniqueCode, String define, DynamicObject type,
        String dataType, String... paramTypes) {
        DynamicObject func = obj("hsbs_funcdefine");
        func.set("number", uniqueCode);
        func.set("name", name);
        func.set("uniquecode", uniqueCode);
        func.set("define", define);
        func.set("functype", type);
        func.set("funcdatatype", dataType);
        DynamicObjectCollection params = func.getDynamicObjectCollection("entryentity");
        // Parameter rows are named p1, p2 and so on in argument order. So 截取 has rows p1 and p2,
        // and a call with one argument fails the count check.
        for (int i = 0; i < paramTypes.length; i++) {
            DynamicObject param = params.addNew();
            param.set("paramdatatype", paramTypes[i]);
            param.set("paramname", "p" + (i + 1));
        }
        enabled(func);
    }

    /**
     * Status C with enable 1 is the state given to every record the tests expect to be loaded.
     */
    private static void enabled(DynamicObject obj) {
        obj.set("status", "C");
        obj.set("enable", "1");
        save(obj);
    }

    static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Saves one object through the array-taking SaveServiceHelper.save.
     */
    static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }
}
