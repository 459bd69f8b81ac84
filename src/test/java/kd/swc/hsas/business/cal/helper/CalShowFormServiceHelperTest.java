/*
 * Checks the show parameters CalShowFormServiceHelper builds for three forms: the modal batch
 * period generator, its result dialog and the period-type page opened for editing. The values
 * given to the generator come back as custom parameters under the same keys, and the result dialog
 * turns its message list into HTML.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.standin.Host;

public class CalShowFormServiceHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    public void opensTheGenerateDialogItsResultAndAPeriodType() {
        Map<String, Object> values = new HashMap<>();
        // A half-month frequency with its two start days; each value is expected to reappear as a
        // custom parameter.
        values.put("calfrequency", 7L);
        values.put("calfrequency.type", "HALF_MONTH");
        values.put("halfmonthfirstday", 1);
        values.put("halfmonthsecday", 16);
        CloseCallBack callBack = new CloseCallBack("plugin", "generate");
        FormShowParameter generate = CalShowFormServiceHelper.getBatchGenerateForm(values, callBack);
        assertEquals("hsas_calperiodgenerate", generate.getFormId());
        assertEquals(ShowType.Modal, generate.getOpenStyle().getShowType());
        assertEquals("HALF_MONTH", generate.getCustomParam("calfrequency.type"));
        assertEquals(16, (int) generate.getCustomParam("halfmonthsecday"));
        assertEquals(callBack, generate.getCloseCallBack());

        Date start = new Date();
        // Row count 3 is passed through unchanged. The two messages become two padded div blocks
        // joined with no separator.
        FormShowParameter result = CalShowFormServiceHelper.getBatchGenerateResultForm(callBack, "批量生成", 3, start,
            false, Arrays.asList("第1行开始日期为空", "第2行开始日期为空"));
        assertEquals("hsas_generateresult", result.getFormId());
        assertEquals(3, (int) result.getCustomParam("rowcount"));
        assertEquals("<div style='padding:11px;'>第1行开始日期为空</div><div style='padding:11px;'>第2行开始日期为空</div>",
            result.getCustomParam("msg"));

        // Period type 12 opens in edit status in a new main tab, on the given page id.
        BaseShowParameter periodType = CalShowFormServiceHelper.getCalPeriodForm(12L, "page-1");
        assertEquals("hsas_calperiodtype", periodType.getFormId());
        assertEquals(12L, periodType.getPkId());
        assertEquals(OperationStatus.EDIT, periodType.getStatus());
        assertEquals("page-1", periodType.getPageId());
        assertEquals(ShowType.MainNewTabPage, periodType.getOpenStyle().getShowType());
    }
}
