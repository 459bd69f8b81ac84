/*
 * Sends message-center notifications about calculation-task creation template events. The
 * constants are scene codes for the scene argument. sendMsg builds a MessageInfo through
 * initMessageInfo and hands it to MessageCenterServiceHelper. Every message gets type "message",
 * the fixed entity number hsas_caltasktplcfghis, and the given business data id. The channels are
 * joined into one comma-separated notify type.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Description: 核算任务创建模板推送消息
 */
public class CalTaskNewTplMsgHelper {

    /** 模板调用失败提醒 */
    public final static String MSG_SCENE_TASKTPLCALLFAIL = "hsas_tasktplcallfail";

    /** 周期调用失败提醒 */
    public final static String MSG_SCENE_TASKPERIODCALLFAIL = "hsas_taskperiodcallfail";

    /** 按周期创建的核算任务在业务周期已存在 */
    public final static String MSG_SCENE_TASKEXISTBEFORE = "hsas_taskexistbefore";

    /** 核算任务数据创建失败 */
    public final static String MSG_SCENE_TASKNEWDATAFAIL = "hsas_tasknewdatafail";

    /** 核算主体人员增减规则停用 */
    public final static String MSG_SCENE_PERSONADDRULEDISABLE = "hsas_personaddruledisable";

    /** 核算主体人员增减规则版本不存在 */
    public final static String MSG_SCENE_PERSONRULEVNOTEXIST = "hsas_personrulevnotexist";

    /**
     * receviers become the message's user ids, and bizDataId identifies the source record within
     * the fixed entity.
     */
    public static void sendMsg(String scene, List<Long> receviers, List<String> channels, Long bizDataId,
            String msgTitle, String msgContent, String msgTag){
        MessageInfo msgInfo = initMessageInfo(scene, receviers, channels, bizDataId, msgTitle, msgContent, msgTag);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

    private static MessageInfo initMessageInfo(String scene, List<Long> receviers, List<String> channels, Long bizDataId,
                                               String msgTitle, String msgContent, String msgTag) {
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setTitle(msgTitle);
        msgInfo.setContent(msgContent);
        msgInfo.setTag(msgTag);
        msgInfo.setUserIds(receviers);
        msgInfo.setType("message");
        // The entity number does not depend on the scene, so bizDataId must point into
        // hsas_caltasktplcfghis.
        msgInfo.setEntityNumber("hsas_caltasktplcfghis");

        // 消息源业务数据ID
        msgInfo.setBizDataId(bizDataId);

        // 设置消息模板场景
        msgInfo.setTplScene(scene);

        // 通知方式
        StringBuilder notifyType = new StringBuilder();
        // A comma is appended after every channel, and the last one is then removed. For example,
        // ["a", "b"] becomes "a,b," and then "a,b".
        for (String channel : channels) {
            notifyType.append(channel).append(',');
        }
        // channels must hold at least one entry. With none, lastIndexOf returns -1, and
        // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
        notifyType.deleteCharAt(notifyType.lastIndexOf(","));
        msgInfo.setNotifyType(notifyType.toString());

        return msgInfo;
    }
}
