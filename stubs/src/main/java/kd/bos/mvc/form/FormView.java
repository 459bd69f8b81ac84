// Part of the platform stand-in: a form view as a plain object. It holds the page's show parameter, model, page cache,
// controls (the host adds them) and child views, and records what the code showed: forms, messages, confirms, field
// tips, visibility and enabling, updated views, control metadata, invoked operations and returned data.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private final FormShowParameter showParameter;
    private final String entityId;
    private IDataModel model;
    private IFormView parentView;
    private IFormView mainView;
    private final Map<String, Object> controls = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private Object focusRowPkId;
    private Object returnData;
    private boolean closed;

    public final List<FormShowParameter> shownForms = new ArrayList<>();
    /** Messages shown, each as "kind: text" with kind message, tip, error, success, confirm or fieldtip. */
    public final List<String> messages = new ArrayList<>();
    public final List<ConfirmCallBackListener> confirmListeners = new ArrayList<>();
    public final List<FieldTip> fieldTips = new ArrayList<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    /** Enabling by key, or by "key#row" for an entry row. */
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final List<String> updatedViews = new ArrayList<>();
    public final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    public final List<String> operations = new ArrayList<>();
    public final List<IFormView> sentActions = new ArrayList<>();

    public FormView(String formId) {
        this(formId, new FormShowParameter());
    }

    public FormView(String formId, FormShowParameter showParameter) {
        this.showParameter = showParameter;
        this.entityId = formId;
        if (showParameter.getFormId() == null) {
            showParameter.setFormId(formId);
        }
        this.model = new FormDataModel(formId);
        services.put(IPageCache.class, PageCache.of(showParameter.getPageId()));
        services.put(IClientViewProxy.class, new IClientViewProxy());
        services.put(IFormController.class, new IFormController() {
        });
        VIEWS.put(showParameter.getPageId(), this);
    }

    /** The view open under a page id (kd.bos.mvc.SessionManager). */
    public static FormView of(String pageId) {
        return VIEWS.get(pageId);
    }

    public static void clearAll() {
        VIEWS.clear();
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
        if (parentView != null) {
            showParameter.setParentPageId(parentView.getPageId());
        }
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getPageId() {
        return showParameter.getPageId();
    }

    public String getEntityId() {
        return entityId;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> cls) {
        return (T) services.get(cls);
    }

    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** Records the parameter and opens the form: a view under its page id, this view its parent. */
    public void showForm(FormShowParameter parameter) {
        // Opening only records the parameter and builds an in-memory view under that page id, and
        // only if none is registered there. Nothing is rendered, and no plugin of the new form
        // runs, unlike the platform.
        shownForms.add(parameter);
        if (!VIEWS.containsKey(parameter.getPageId())) {
            new FormView(parameter.getFormId(), parameter).setParentView(this);
        }
    }

    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    /**
     * The message type is ignored here, and the listener is only stored. Nothing calls it back
     * unless the host does so from confirmListeners.
     */
    public void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener) {
        messages.add("message: " + msg);
        confirmListeners.add(listener);
    }

    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    public void showFieldTip(FieldTip tip) {
        fieldTips.add(tip);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + msg);
        confirmListeners.add(listener);
    }

    /**
     * The detail and confirm type are dropped here, as are the button names and custom value in
     * the two overloads below. Each ends in the plain three-argument showConfirm.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(msg, options, listener);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        showConfirm(msg, options, listener);
    }

    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, value);
        }
    }

    public void updateView(String key) {
        updatedViews.add(key);
    }

    public void updateView() {
        updatedViews.add("");
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, null);
    }

    /**
     * The key is only recorded and the option ignored, so an empty OperationResult comes back. The
     * platform runs the operation and reports its outcome.
     */
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        operations.add(operationKey);
        return new OperationResult();
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * Closing only sets the flag. The view stays in VIEWS under its page id, so of() and getView()
     * still find it until clearAll().
     */
    public void close() {
        closed = true;
    }
}
