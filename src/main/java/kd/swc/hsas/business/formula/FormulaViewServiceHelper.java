/*
 * Helpers for formula forms: one pushes a value into a custom formula editor control, and the
 * other decides whether the form must be read-only. The read-only check reads the "status" field
 * for the current-formula entity "hsas_formula" and the "datastatus" field for any other entity.
 */
package kd.swc.hsas.business.formula;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;

public class FormulaViewServiceHelper {

    public static void setValueToFormulaEdit(CustomControl formulaeditor, String formulaExample) {
        Map<String, Object> data = new HashMap(3);
        data.put("method", "setValue");
        data.put("key", "");
        data.put("value", formulaExample);
        // The current time in milliseconds goes in "date", so repeated calls with the same value
        // still send differing data to the control.
        data.put("date", String.valueOf((new Date()).getTime()));
        formulaeditor.setData(data);
    }

    /**
     * 是否为查看状态
     *
     * @param model
     * @param formView
     * @return
     */
    public static boolean isViewStatus(IDataModel model, IFormView formView) {
        String entityId = formView.getEntityId();
        if("hsas_formula".equals(entityId)) {
            return isViewStatusForCurr(model,formView);
        }
        return isViewStatusForHis(model,formView);
    }

    /**
     * 历史公式是否为查看状态
     *
     * @param model
     * @param formView
     * @return
     */
    private static boolean isViewStatusForHis(IDataModel model, IFormView formView) {
        String dataStatus = (String) model.getValue("datastatus");
        // Read-only when datastatus is non-null and not "-5", or when the form was opened in VIEW
        // status. Since && binds before ||, VIEW status alone is enough.
        if (dataStatus != null && !"-5".equals(dataStatus)
                || OperationStatus.VIEW.equals(formView.getFormShowParameter().getStatus())) {
            return true;
        }
        return false;
    }

    /**
     * 当前公式是否为查看状态
     *
     * @param model
     * @param formView
     * @return
     */
    private static boolean isViewStatusForCurr(IDataModel model,IFormView formView) {
        String status = (String) model.getValue("status");
        // Same rule using status and "A": status "A" in a non-view form gives false, and any other
        // non-null status gives true.
        if (status != null && !"A".equals(status)
                || OperationStatus.VIEW.equals(formView.getFormShowParameter().getStatus())) {
            return true;
        }
        return  false;
    }
}
