/*
 * Scheduled job that takes a scene string and an array of bills from the job parameters and hands
 * them to OnHoldMsgHelper to send messages.
 */
package kd.swc.hsas.business.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;

/**
 * 停缓发消息发送定时任务
 */
public class SendOnHoldMsgTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(SendOnHoldMsgTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        // Values are cast directly, so a wrong type throws ClassCastException, and exceptions from
        // the helper are not caught here and leave execute.
        String scene = (String) params.get("scene");
        DynamicObject[] onHoldBills = (DynamicObject[]) params.get("bills");
        OnHoldMsgHelper.sendOnHoldMsg(onHoldBills,scene);
    }
}
