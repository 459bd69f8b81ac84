/*
 * Parses formulas written for FormulaFixture's 应发合计 (SL003) item. It checks the generated execute
 * code, the unique-key form of the text, the collected item codes, and the error messages for bad
 * input. Every formula goes through parse(), which builds the formula and its dictionaries fresh
 * and hands both to FormulaParseService.
 */
package kd.swc.hsas.business.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;

public class FormulaParseServiceTest {
    private FormulaFixture fixture;

    @Before
    public void setUp() {
        fixture = new FormulaFixture();
    }

    @Test
    public void arithmeticOfMixedPriorityIsCompiledLeftToRight() throws Exception {
        FormulaInfo info = parse("结果 = SL[基本工资] - 2 * 3 - 1 + SL[绩效工资] / 2");
        // The code loops over SL003's section keys, adding a value per section, and then sums
        // them. Here 2 * 3 forms the inner multiply, and the subtractions and addition nest from
        // the left: add(subtract(subtract(SL001, 2*3), 1), SL002 / 2). An integer next to a
        // BigDecimal operand is wrapped in new BigDecimal, while 2 * 3 stays on Integer values.
        assertEquals("    BigDecimal SL003=null;\n"
            + "List itemSectionList =  getItemSectionList(\"SL003\");\n"
            + "String sectionKey = null;\n"
            + "for(int i=0;i<itemSectionList.size();i++) {\n"
            + "sectionKey = (String)itemSectionList.get(i);\n"
            + "setCurrentSectionKey(sectionKey);\n"
            + "\tSL003=add(subtract(subtract(getResultValueAsBigDecimal(\"SL001\"),"
            + "multiply(Integer.valueOf(2),Integer.valueOf(3))),new BigDecimal(String.valueOf(Integer.valueOf(1)))),"
            + "divide(getResultValueAsBigDecimal(\"SL002\"),new BigDecimal(String.valueOf(Integer.valueOf(2)))));\n"
            + "    addResultValue(\"SL003\",SL003,sectionKey);\n"
            + "}\n"
            + " sumItemResultValue(\"SL003\");", info.getExecuteCode());
        // In the unique-key form, 结果 becomes RESULT and each SL[name] becomes [unique code], with
        // the rest kept as written.
        assertEquals("RESULT = [SL001] - 2 * 3 - 1 + [SL002] / 2", info.getUniqueKeyCode());
        assertEquals(Arrays.asList("SL001", "SL002"), Arrays.asList(info.getSlUniqueCodes().toArray()));
    }

    @Test
    public void conditionsAndAFunctionCompileToIfElseCode() throws Exception {
        FormulaInfo info = parse("如果 SL[基本工资] > 5000 并且 BS[出勤天数] >= 20 那么\n"
            + "    结果 = SL[基本工资] * 1.1 + FC[取整](BC[社保基数] / SL[绩效工资])\n"
            + "否如 SD[岗位标准] != 0 那么\n"
            + "    结果 = SD[岗位标准]\n"
            + "否则\n"
            + "    结果 = 0");
        String code = info.getExecuteCode();
        // 否如 compiles to else if. Salary items are read with getResultValueAsBigDecimal, while BC,
        // BS and SD fields go through getFieldValueAs… with the section key and result item SL003.
        // The literal 1.1 becomes new BigDecimal("1.1"), and 取整 becomes a call to round.
        assertTrue(code, code.contains("    if((isGreaterThan(getResultValueAsBigDecimal(\"SL001\"),"
            + "new BigDecimal(String.valueOf(Integer.valueOf(5000))))"
            + "&&isGreaterOrEqual(getFieldValueAsInteger(\"BS001\",sectionKey,\"SL003\"),Integer.valueOf(20)))){\n"
            + "\tSL003=add(multiply(getResultValueAsBigDecimal(\"SL001\"),new BigDecimal(\"1.1\")),"
            + "round(divide(getFieldValueAsBigDecimal(\"BC001\",sectionKey,\"SL003\"),"
            + "getResultValueAsBigDecimal(\"SL002\"))));\n"
            + "    }else if(isNotEqual(getFieldValueAsBigDecimal(\"SD001\",sectionKey,\"SL003\"),"
            + "new BigDecimal(String.valueOf(Integer.valueOf(0))))){\n"
            + "\tSL003=getFieldValueAsBigDecimal(\"SD001\",sectionKey,\"SL003\");\n"
            + "    }else{\n"
            + "\tSL003=new BigDecimal(String.valueOf(Integer.valueOf(0)));\n"
            + "    }\n"));
        assertEquals("IF [SL001] > 5000 AND [BS001] >= 20 THEN\n"
            + "    RESULT = [SL001] * 1.1 + FC001([BC001] / [SL002])\n"
            + "ELSEIF [SD001] != 0 THEN\n"
            + "    RESULT = [SD001]\n"
            + "ELSE\n"
            + "    RESULT = 0", info.getUniqueKeyCode());
        // SL002 appears only inside the 取整 call, so it is collected by getSlForFuncUniqueCodes,
        // leaving getSlUniqueCodes with SL001 alone.
        assertEquals("[SL001][SL002][BC001][BS001][SD001][FC001]", info.getSlUniqueCodes() + ""
            + info.getSlForFuncUniqueCodes() + info.getBcUniqueCodes() + info.getBsUniqueCodes()
            + info.getSdUniqueCodes() + info.getFcUniqueCodes());
    }

    @Test
    public void orThenAndKeepsTheWrittenGrouping() throws Exception {
        String code = parse("如果 SL[基本工资] > 1 或者 SL[绩效工资] > 1 并且 BS[出勤天数] > 1 那么\n    结果 = 1")
            .getExecuteCode();
        // 或者 and 并且 nest in written order as (A || B) && C; 并且 is given no higher precedence.
        assertTrue(code, code.contains("if(((isGreaterThan(getResultValueAsBigDecimal(\"SL001\"),"));
        assertTrue(code, code.contains("||isGreaterThan(getResultValueAsBigDecimal(\"SL002\"),"
            + "new BigDecimal(String.valueOf(Integer.valueOf(1)))))&&isGreaterThan("));
    }

    @Test
    public void aTabSeparatesWords() throws Exception {
        FormulaInfo info = parse("如果\tSL[基本工资] > 1 那么\n\t结果 = 1");
        // Each tab becomes four spaces in the unique-key form, both after 如果 and at the start of
        // the second line.
        assertEquals("IF    [SL001] > 1 THEN\n    RESULT = 1", info.getUniqueKeyCode());
    }

    @Test
    public void mistakesAreReportedWithLineAndColumn() {
        assertFails("结果 = SL[基本工资] +\n  工资", "第2行，第3列，存在未定义的关键字[工资]");
        assertFails("结果 = SL[基本工资", "第1行，第8列，存在多余的左中括号\"[\"");
        // Using the formula's own result item is reported at the item's column, 6. A type mismatch
        // with the result item carries no position, and a 如果 without 那么 is reported where it
        // starts.
        assertFails("结果 = SL[应发合计] + 1", "第1行，第6列，薪酬项目[应发合计]维护错误，不能使用公式基本信息中的薪酬项目");
        assertFails("结果 = FC[截取](SL[岗位名称])", "第1行，第6列，函数[FC[截取]]的参数有2个，维护了1个，不正确");
        assertFails("结果 = SL[岗位名称]",
            "结果表达式返回值的数据类型与薪酬项目[应发合计]的数据类型不匹配，薪酬项目的数据类型为数值，而结果表达式返回值的数据类型为文本");
        assertFails("如果 SL[基本工资] > 1 结果 = 1", "第1行，第1列，存在多余的[如果]没有匹配");
    }

    /**
     * fail() throws AssertionError, which catch (Exception) does not catch, so a formula that
     * parses still fails the test.
     */
    private void assertFails(String text, String message) {
        try {
            parse(text);
            fail(text);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    private FormulaInfo parse(String text) throws Exception {
        // Every formula is written for grossPay, which is why SL003 is the variable in the execute
        // code.
        DynamicObject formula = fixture.formula(text, fixture.grossPay);
        return new FormulaParseService().parseFormula(formula, fixture.dataMap(formula));
    }
}
