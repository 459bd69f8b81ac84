// Stand-in for the platform's message center service (kd.bos.servicehelper.workflow): each message sent is recorded
// through kd.bos.standin.ServiceCalls ("bos", "MessageCenterService", "sendMessage"); the answer is a new message id.
package kd.bos.servicehelper.workflow;

import kd.bos.standin.ServiceCalls;
import kd.bos.standin.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo messageInfo) {
        ServiceCalls.invoke("bos", "MessageCenterService", "sendMessage", new Object[] {messageInfo});
        return Store.newId();
    }
}
