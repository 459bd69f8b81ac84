/*
 * Dispatches SendOnHoldMsgTask with a message scene and two on-hold bills for the fixture's person
 * and cal table, one unsent with a release date and one already sent without one. The task must
 * finish without error, send a single message built from the unsent bill, and store that bill as
 * sent.
 */
package kd.swc.hsas.business.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.standin.ServiceCalls;
import kd.bos.standin.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsas.business.onhold.OnHoldFixture;

public class SendOnHoldMsgTaskTest {
    private OnHoldFixture f;

    @Before
    public void setUp() {
        f = new OnHoldFixture();
    }

    @Test
    public void theTaskSendsEachUnsentBillsMessageAndMarksItSent() {
        // msgstatus "0" marks the bill as unsent.
        DynamicObject held = bill("0", "2024-05-31");
        DynamicObject sent = bill("1", null);
        JobInfo job = new JobInfo();
        job.setTaskClassname(SendOnHoldMsgTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("scene", "onholdbillsubmit");
        params.put("bills", new DynamicObject[] {held, sent});
        job.setParams(params);

        JobClient.dispatch(job);

        // No error was recorded for the dispatched job.
        assertNull(JobClient.getDispatched().get(0).error);
        List<ServiceCalls.Call> calls = ServiceCalls.calls("sendMessage");
        // The already-sent bill produces no message.
        assertEquals(1, calls.size());
        MessageInfo msg = (MessageInfo) calls.get(0).args[0];
        assertEquals("onholdbillsubmit", msg.getTplScene());
        assertEquals("hsas_onholdbill", msg.getEntityNumber());
        assertEquals(held.getPkValue(), msg.getBizDataId());
        // The content combines the person's name, the bill period and the planned release date,
        // with dates written using slashes.
        assertEquals("张三，您在2024/03/01~2024/03/31的薪资已停缓发。计划解薪日期为2024/05/31。", msg.getContent());
        // The sent bill's msgstatus is saved back as "1".
        assertEquals("1", Store.find("hsas_onholdbill", held.getPkValue()).getString("msgstatus"));
    }

    private DynamicObject bill(String msgStatus, String releaseDate) {
        DynamicObject bill = OnHoldFixture.obj("hsas_onholdbill");
        bill.set("person", f.person.getPkValue());
        bill.set("caltableid", f.calTable.getPkValue());
        bill.set("startdate", OnHoldFixture.day("2024-03-01"));
        bill.set("enddate", OnHoldFixture.day("2024-03-31"));
        // A null release date is stored as null.
        bill.set("releasedate", releaseDate == null ? null : OnHoldFixture.day(releaseDate));
        bill.set("msgstatus", msgStatus);
        OnHoldFixture.save(bill);
        return bill;
    }
}
