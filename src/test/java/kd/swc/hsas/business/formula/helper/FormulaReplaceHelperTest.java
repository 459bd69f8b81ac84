/*
 * Parses one formula written with Chinese keywords and item names, then converts it with
 * replaceToLocale. For the session's own language no locale code is stored. For en_US the stored
 * text has English keywords, with item and function numbers in place of their names.
 */
package kd.swc.hsas.business.formula.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.business.formula.FormulaFixture;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;

public class FormulaReplaceHelperTest {

    @Test
    public void anotherLanguageGetsTheLanguageNeutralText() throws Exception {
        FormulaFixture fixture = new FormulaFixture();
        DynamicObject formula = fixture.formula("如果 SL[基本工资] > 1 那么\n  结果 = FC[取整](SL[绩效工资])", fixture.grossPay);
        FormulaInfo info = new FormulaParseService().parseFormula(formula, fixture.dataMap(formula));
        FormulaReplaceHelper helper = new FormulaReplaceHelper();
        // Asking for the current language adds no entry, so getLocaleCodes stays null until a
        // different language is requested.
        helper.replaceToLocale(ResManager.getLanguage(), info);
        assertNull(info.getLocaleCodes());
        helper.replaceToLocale("en_US", info);
        assertEquals(Collections.singletonMap("en_US", "IF [SL001] > 1 THEN\n  RESULT = FC001([SL002])"),
            info.getLocaleCodes());
    }
}
