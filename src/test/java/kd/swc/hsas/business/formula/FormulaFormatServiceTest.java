/*
 * Checks FormulaFormatService's two layouts. formatFormulaExp works on the raw text, and
 * getFormattedFormula works on a FormulaInfo produced by FormulaParseService.
 */
package kd.swc.hsas.business.formula;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;

public class FormulaFormatServiceTest {
    private FormulaFixture fixture;

    @Before
    public void setUp() {
        fixture = new FormulaFixture();
    }

    @Test
    public void formatBreaksLinesBeforeKeywordsOutsideTextAndComments() throws Exception {
        // Keywords inside the quoted "那么", the block comment and the line comment stay in place.
        // Only 并且 and 那么 outside them get a line break, placed after the space before them.
        // Leading spaces are dropped.
        DynamicObject formula = fixture.formula("  如果 SL[岗位名称] = \"那么\" 并且 SL[基本工资] > 1 /* 如果 */ 那么 结果 = 1 "
            + "// 否则 结果 = 2\n否则 结果 = 0", fixture.grossPay);
        assertEquals("如果 SL[岗位名称] = \"那么\" \n并且 SL[基本工资] > 1 /* 如果 */ \n那么 结果 = 1 // 否则 结果 = 2\n否则 结果 = 0",
            new FormulaFormatService().formatFormulaExp(formula));
    }

    @Test
    public void formattedFormulaHasOneLinePerClause() throws Exception {
        DynamicObject formula = fixture.formula("如果 SL[基本工资] > 1\n并且 SL[绩效工资] > 2 那么 结果 = 1 否则\n结果 = 0",
            fixture.grossPay);
        // The written line break inside the condition is not kept, so 并且 stays on the 如果 line. 那么
        // and 否则 each begin a line, and every line ends with a space and a newline.
        FormulaInfo info = new FormulaParseService().parseFormula(formula, fixture.dataMap(formula));
        assertEquals("如果 SL[基本工资] > 1 并且 SL[绩效工资] > 2 \n那么 结果 = 1 \n否则 结果 = 0 \n",
            new FormulaFormatService().getFormattedFormula(info));
    }
}
