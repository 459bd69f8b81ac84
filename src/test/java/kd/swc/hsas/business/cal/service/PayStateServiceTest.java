/*
 * Checks PayStateService.getDescByCode: code "3" gets its description, an empty or null code is
 * described as no pay detail generated, an unknown code gives an empty string, and the boolean
 * constructor describes code "1".
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.Host;

public class PayStateServiceTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    public void describesACodeAndTakesAnEmptyCodeAsNotCreated() {
        PayStateService service = new PayStateService();
        assertEquals("已发放", service.getDescByCode("3"));
        assertEquals("未生成发放明细", service.getDescByCode(""));
        assertEquals("未生成发放明细", service.getDescByCode(null));
        assertEquals("", service.getDescByCode("9"));
        assertEquals("未发放", new PayStateService(true).getDescByCode("1"));
    }
}
