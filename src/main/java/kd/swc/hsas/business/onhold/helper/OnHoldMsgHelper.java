/*
 * Sends SMS notices for on-hold salary bills. sendOnHoldMsgByBillCollection merges new and updated
 * bills and dispatches a realtime job whose task class is SendOnHoldMsgTask, passing the scene and
 * the bills as parameters. sendOnHoldMsg re-queries the given bills and keeps only those with
 * msgstatus "0". It sends one message-center SMS per bill, marks each bill "1", and saves them all
 * in one update. getMsgContent builds each message body from the person's name and the bill's
 * dates.
 */
package kd.swc.hsas.business.onhold.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsas.business.schedule.SendOnHoldMsgTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 停缓发消息辅助类
 */
public class OnHoldMsgHelper {

    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * 停缓发单提交后，将新增及更新的停缓发单交由停缓发消息发送定时任务发送消息
     *
     * @param scene        消息场景
     * @param newBills     新增的停缓发单
     * @param updatedBills 更新的停缓发单
     */
    public static void sendOnHoldMsgByBillCollection(String scene, DynamicObjectCollection newBills,
                                                     DynamicObjectCollection updatedBills) {
        // New bills come first, then updated ones. A bill present in both collections is added
        // twice.
        List<DynamicObject> bills = new ArrayList<>(newBills.size() + updatedBills.size());
        bills.addAll(newBills);
        bills.addAll(updatedBills);
        if (bills.isEmpty()) {
            // With no bills, no job is dispatched.
            return;
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("scene", scene);
        // The job gets exactly two parameters, "scene" and "bills", with the bills passed as an
        // array.
        params.put("bills", bills.toArray(new DynamicObject[0]));
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hsas");
        jobInfo.setName("SendOnHoldMsgTask");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(SendOnHoldMsgTask.class.getName());
        // The job runs as the current request's user. The user id is parsed as a long, so a
        // non-numeric id throws NumberFormatException before anything is dispatched.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }

    /**
     * 发送停缓发单消息（消息状态为未发送的单据），发送后消息状态置为已发送
     *
     * @param bills 停缓发单
     * @param scene 消息场景
     */
    public static void sendOnHoldMsg(DynamicObject[] bills, String scene) {
        List<Long> billIdList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIdList.add(bill.getLong("id"));
        }
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter filter = new QFilter("id", QCP.in, billIdList);
        // Only bills whose msgstatus is "0" are sent. A bill already set to "1" by an earlier call
        // is skipped, so repeated calls do not resend it.
        filter.and(new QFilter("msgstatus", QCP.equals, "0"));
        DynamicObject[] onHoldArr = onHoldHelper.query(
                "id,person,phoneno,caltask,salaryfile,startdate,enddate,releasedate,msgstatus", new QFilter[]{filter});
        for (DynamicObject onHold : onHoldArr) {
            MessageInfo msgInfo = new MessageInfo();
            msgInfo.setTitle(ResManager.loadKDString("停缓发通知", "OnHoldMsgHelper_0", SWC_HSAS_BUSINESS, new Object[0]));
            msgInfo.setContent(getMsgContent(onHold));
            msgInfo.setType("message");
            msgInfo.setEntityNumber("hsas_onholdbill");
            // 消息源业务数据ID
            msgInfo.setBizDataId(onHold.getLong("id"));
            // 设置消息模板场景，接收人为停缓发单上的手机号
            msgInfo.setTplScene(scene);
            msgInfo.setNotifyType("sms");
            // Each message is sent before its status changes. Statuses are saved only by the
            // single update after the loop, so an exception partway through leaves every status
            // unsaved, including those of messages already sent.
            MessageCenterServiceHelper.sendMessage(msgInfo);
            onHold.set("msgstatus", "1");
        }
        // One update covers the whole array. When no bill matches, it is called with an empty
        // array.
        onHoldHelper.update(onHoldArr);
    }

    private static String getMsgContent(DynamicObject onHold) {
        String personName = onHold.getString("person.name");
        // Start and end dates are formatted as yyyy/MM/dd with no null check, unlike releasedate
        // below.
        String startDate = SWCDateTimeUtils.format(onHold.getDate("startdate"), "yyyy/MM/dd");
        String endDate = SWCDateTimeUtils.format(onHold.getDate("enddate"), "yyyy/MM/dd");
        String content = String.format(ResManager.loadKDString("%s，您在%s~%s的薪资已停缓发。", "OnHoldMsgHelper_1",
                SWC_HSAS_BUSINESS, new Object[0]), personName, startDate, endDate);
        // The planned release sentence is appended only when releasedate is set. Otherwise the
        // content ends after the on-hold sentence.
        if (onHold.getDate("releasedate") != null) {
            content += String.format(ResManager.loadKDString("计划解薪日期为%s。", "OnHoldMsgHelper_2",
                    SWC_HSAS_BUSINESS, new Object[0]), SWCDateTimeUtils.format(onHold.getDate("releasedate"), "yyyy/MM/dd"));
        }
        return content;
    }
}
