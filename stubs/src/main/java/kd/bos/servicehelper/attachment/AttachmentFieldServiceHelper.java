// Stand-in for the platform's attachment field service (kd.bos.servicehelper.attachment): the file service keeps a
// page's uploaded temp files; the call is recorded through kd.bos.standin.ServiceCalls.
package kd.bos.servicehelper.attachment;

import kd.bos.standin.ServiceCalls;

public class AttachmentFieldServiceHelper {

    public static void saveTempAttachments(String pageId) {
        ServiceCalls.invoke("bos", "AttachmentFieldServiceHelper", "saveTempAttachments", new Object[] {pageId});
    }
}
