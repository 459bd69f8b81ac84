// Working replacement of the salary base module's form-show helper (kd.swc.hsbp.business.servicehelper): the show
// parameter of the platform's operation result form, carrying the operation name, the summary and the error lines.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SWCShowFormServiceHelper {

    public static FormShowParameter getOperationResultParameter(String operateName, String message,
        List<String> errorMsgList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setCaption(operateName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operateName", operateName);
        parameter.setCustomParam("title", message);
        parameter.setCustomParam("errorMsgList", errorMsgList);
        return parameter;
    }
}
