/*
 * Checks that CalTaskNewTplMsgHelper.sendMsg builds a MessageInfo for the task-exists scene and
 * passes it to sendMessage. The test reads that message back from the recorded service calls.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.Host;
import kd.bos.standin.ServiceCalls;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class CalTaskNewTplMsgHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    public void sendsTheTemplateNoticeThroughEachChannel() {
        List<Long> receivers = Arrays.asList(7L, 8L);
        CalTaskNewTplMsgHelper.sendMsg(CalTaskNewTplMsgHelper.MSG_SCENE_TASKEXISTBEFORE, receivers,
            Arrays.asList("email", "sms"), 31L, "核算任务已存在", "2024年3月的核算任务已存在", "TPL001");
        // Both channels travel in one message as 'email,sms'. The scene constant maps to the
        // hsas_taskexistbefore template scene, and 31 becomes the business data id on
        // hsas_caltasktplcfghis.
        MessageInfo msg = (MessageInfo) ServiceCalls.calls("sendMessage").get(0).args[0];
        assertEquals("hsas_taskexistbefore", msg.getTplScene());
        assertEquals("email,sms", msg.getNotifyType());
        assertEquals(receivers, msg.getUserIds());
        assertEquals("message", msg.getType());
        assertEquals("hsas_caltasktplcfghis", msg.getEntityNumber());
        assertEquals(Long.valueOf(31L), msg.getBizDataId());
        assertEquals("2024年3月的核算任务已存在", msg.getContent());
        assertEquals("TPL001", msg.getTag());
    }
}
