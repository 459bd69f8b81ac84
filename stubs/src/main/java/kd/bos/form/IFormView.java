// Stand-in for the platform's form view interface (kd.bos.form). kd.bos.mvc.form.FormView is the plain object that
// holds a page's model, cache and controls and records what was shown.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T> T getControl(String key);

    <T> T getService(Class<T> cls);

    IFormView getView(String pageId);

    IFormView getParentView();

    IFormView getMainView();

    Object getReturnData();

    Object getFocusRowPkId();

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showFieldTip(FieldTip tip);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void updateView();

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();
}
