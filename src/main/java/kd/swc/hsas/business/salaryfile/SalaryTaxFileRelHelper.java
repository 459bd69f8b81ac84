package kd.swc.hsas.business.salaryfile;

import com.kingdee.bos.ctrl.common.util.ObjectUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * All members are static; state for each page lives in the page cache of the view passed in, not
 * in this class.
 */
public class SalaryTaxFileRelHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryTaxFileRelHelper.class);

    /**
     * 薪酬档案与个税业务档案映射关系
     */
    private static final Map<String, String> SALARY_TAX_FIELD_MAPPING = new HashMap<>(8);

    /**
     * 个税业务档案与薪酬档案映射关系
     */
    private static final Map<String, String> TAX_SALARY_FIELD_MAPPING = new HashMap<>(8);

    /**
     * 页面编码与需要必填校验字段的映射关系
     */
    private static final Map<String, Set<String>> NEED_VALIDATE_FIELD_MAP = new HashMap<>(4);

    /**
     * 是否添加个税业务档案字段名
     */
    public static final String FIELD_NAME_ADD_TAX_FILE_CHECKBOX = "addtaxfilecheckbox";

    /**
     * 个税业务档案对应子页面id
     */
    public static final String TAX_FILE_PAGE_ID = "taxFilePageId";
    /**
     * 个税业务档案缓存临时表
     */
    public static final String HSAS_TAX_FILE_TMP = "hsas_taxfiletmp";
    /**
     * 添加个税业务档案子页面的编码
     */
    public static final String HSAS_ADD_TAX_FILE_TMP = "hsas_addtaxfiletmp";
    /**
     * 添加发薪档案新增页面的编码
     */
    public static final String HSAS_ADD_SALARY_FILE = "hsas_addsalaryfile";
    /**
     * 薪酬档案页面的编码
     */
    public static final String HSAS_SALARY_FILE = "hsas_salaryfile";
    /**
     * 个税档案页面的编码
     */
    public static final String ITC_TAX_FILE = "itc_taxfile";
    /**
     * 个税档案生效日期字段
     */
    public static final String ITC_TAX_FILE_BSED = "bsed";
    /**
     * 个税档案失效日期字段
     */
    public static final String ITC_TAX_FILE_BSLED = "bsled";
    /**
     * 薪酬档案生效日期字段
     */
    public static final String SALARY_FILE_BSED = "bsed";
    /**
     * 薪酬档案失效日期字段
     */
    public static final String SALARY_FILE_BSLED = "bsled";

    /**
     * Key of the button shown in place of the standard save when a tax file is added to an
     * existing salary file; showOrHideTaxFile switches between the two.
     */
    public static final String BTN_SAVE_TAX_FILE = "savetaxfile";

    /**
     * Container around the embedded tax sub-page; it is hidden whenever the checkbox is off or the
     * user lacks tax permission.
     */
    public static final String ADD_TAX_FILE_FLEX = "addtaxfileflex";

    /**
     * 个税应用标识
     */
    public static final String APP_ID_HASH_ITC = "17/+CT1QBPNP";

    /**
     * 薪酬档案个税关联关系对象
     */
    public static final String HSAS_SALARY_TAX_FILE_REL = "hsas_salarytaxfilerel";

    /**
     * Resource project name passed to every ResManager.loadKDString call here when localized
     * messages are looked up.
     */
    public static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * 校验操作
     */
    public static final int TODO_VALIDATE = 1;
    /**
     * 保存（推送）个税业务档案操作
     */
    public static final int TODO_SAVE = 2;
    /**
     * 校验并保存（推送）个税业务档案操作
     */
    public static final int TODO_VALIDATE_AND_SAVE = 3;


    static {
        // Keys are salary form fields and values are the tax form fields they feed; depcytype and
        // bsed map to themselves.
        SALARY_TAX_FIELD_MAPPING.put("payrollregion", "taxregion");
        SALARY_TAX_FIELD_MAPPING.put("depcytype", "depcytype");
        SALARY_TAX_FIELD_MAPPING.put("adminorg", "attachadminorg");
        SALARY_TAX_FIELD_MAPPING.put("bsed", "bsed");

        // Inverts the pairs above. The four values are distinct, so all four come back, e.g.
        // taxregion -> payrollregion; a duplicate value would make a later entry overwrite an
        // earlier one.
        for (Map.Entry<String, String> entry : SALARY_TAX_FIELD_MAPPING.entrySet()) {
            TAX_SALARY_FIELD_MAPPING.put(entry.getValue(), entry.getKey());
        }

        // Ordered sets fix the order of labels in the combined required-field message, e.g. a
        // missing person is listed before a missing bsed.
        Set<String> salaryFieldNeedValidate = new LinkedHashSet<>();
        // Keyed by form id: validateRequiredFiled and showFieldTips look up the set by the view's
        // form id, so a form with any other id gets no required checks.
        NEED_VALIDATE_FIELD_MAP.put(HSAS_ADD_SALARY_FILE, salaryFieldNeedValidate);
        salaryFieldNeedValidate.add("person");
        salaryFieldNeedValidate.add("org");
        salaryFieldNeedValidate.add("payrollregion");
        salaryFieldNeedValidate.add("depcytype");
        salaryFieldNeedValidate.add("payrollgroup");
        salaryFieldNeedValidate.add("paysubject");
        salaryFieldNeedValidate.add("adminorg");
        salaryFieldNeedValidate.add("empgroup");
        salaryFieldNeedValidate.add("department");
        salaryFieldNeedValidate.add("paystatus");
        salaryFieldNeedValidate.add("bsed");


        // org, depcytype, adminorg, empgroup and bsed also appear in the salary set; a label the
        // salary pass already reported is not listed again, because the validFields set is shared.
        Set<String> taxFieldNeedValidate = new LinkedHashSet<>();
        NEED_VALIDATE_FIELD_MAP.put(HSAS_ADD_TAX_FILE_TMP, taxFieldNeedValidate);
        taxFieldNeedValidate.add("org");
        taxFieldNeedValidate.add("taxregion");
        taxFieldNeedValidate.add("depcytype");
        taxFieldNeedValidate.add("adminorg");
        taxFieldNeedValidate.add("attachadminorg");
        taxFieldNeedValidate.add("empgroup");
        taxFieldNeedValidate.add("taxunit");
        taxFieldNeedValidate.add("admindivision");
        taxFieldNeedValidate.add("starttaxdate");
        taxFieldNeedValidate.add("bsed");

    }

    /**
     * 根据是否包含个税业务档案页面重新计算弹窗高度。
     * @param showParameter 页面参数对象
     */
    public static void resetHeight(FormShowParameter showParameter) {
        // 设置默认弹出框尺寸
        OpenStyle style = showParameter.getOpenStyle();
        // Creates and attaches an open style and an inline style when they are missing, so the
        // height set below lands on the parameter that will be shown.
        style = style == null ? new OpenStyle() : style;
        showParameter.setOpenStyle(style);

        StyleCss cssValue = style.getInlineStyleCss();
        cssValue = cssValue == null ? new StyleCss() : cssValue;
        style.setInlineStyleCss(cssValue);

        // Same permission check as in showOrHideTaxFile; the two must stay in step so that the
        // dialog size matches whether the tax section is shown.
        boolean hasPerm = SWCPermissionServiceHelper.hasPermission(Long.valueOf(RequestContext.get().getUserId()),
                RequestContext.get().getOrgId(), APP_ID_HASH_ITC, ITC_TAX_FILE,
                "47156aff000000ac");
        // The result travels to the opened page as the custom param hasTaxPerm.
        showParameter.setCustomParam("hasTaxPerm", hasPerm);

        // The taller dialog is used only with permission; without it, showOrHideTaxFile hides
        // every tax control.
        if (hasPerm) {
            cssValue.setHeight("670px");
        } else {
            cssValue.setHeight("410px");
        }
    }

    /**
     * 根据个税权限及是否传入薪酬档案id，控制个税业务档案相关控件的显示。
     * 传入薪酬档案id时，表示为已有薪酬档案单独添加个税业务档案。
     * @param view 视图对象。
     */
    public static void showOrHideTaxFile(IFormView view) {
        boolean hasPerm = SWCPermissionServiceHelper.hasPermission(Long.valueOf(RequestContext.get().getUserId()),
                RequestContext.get().getOrgId(), APP_ID_HASH_ITC, ITC_TAX_FILE,
                "47156aff000000ac");
        // 无个税权限需要隐藏是否添加个税业务档案
        if (!hasPerm) {
            // Clears the checkbox as well as hiding it, so standardValidate and saveTaxFile later
            // read false and skip all tax work.
            view.getModel().getDataEntity().set(FIELD_NAME_ADD_TAX_FILE_CHECKBOX, Boolean.FALSE);
            view.setVisible(Boolean.FALSE, new String[] {BTN_SAVE_TAX_FILE, ADD_TAX_FILE_FLEX,
                    FIELD_NAME_ADD_TAX_FILE_CHECKBOX});
            return;
        }

        Long salaryFileId = (Long) view.getFormShowParameter().getCustomParam("salaryFileId");

        DynamicObject dataEntity = view.getModel().getDataEntity();

        // A non-null, non-zero salaryFileId means a tax file is being added to an existing salary
        // file: salary fields are locked, the standard save is swapped for BTN_SAVE_TAX_FILE and
        // the checkbox is forced on. An id of 0L takes the else branch, the same as null.
        if (salaryFileId != null && !Long.valueOf(0L).equals(salaryFileId)) {
            view.setEnable(Boolean.FALSE, "addsalaryfilefields");
            view.setVisible(Boolean.FALSE, new String[] {FIELD_NAME_ADD_TAX_FILE_CHECKBOX,
                    "save"});
            view.setVisible(Boolean.TRUE, BTN_SAVE_TAX_FILE);
            dataEntity.set(FIELD_NAME_ADD_TAX_FILE_CHECKBOX, Boolean.TRUE);
            // Writes the model state, including the forced checkbox, back to the model cache.
            view.getModel().updateCache();
        } else {
            view.setVisible(Boolean.FALSE, BTN_SAVE_TAX_FILE);
            view.setVisible(Boolean.TRUE, "save");
        }

        // Read after the branch above, so an existing salary file always gives true here, while a
        // new one follows the user's choice.
        boolean addTaxFileFlag = dataEntity.getBoolean(FIELD_NAME_ADD_TAX_FILE_CHECKBOX);
        if (!addTaxFileFlag) {
            view.setVisible(Boolean.FALSE, ADD_TAX_FILE_FLEX);
            return;
        }

        // 子页面尚未渲染时嵌入
        if (view.getPageCache().get(TAX_FILE_PAGE_ID) == null) {
            embedTaxFileAdd(view);
        }

        view.setVisible(Boolean.TRUE, ADD_TAX_FILE_FLEX);

    }

    /**
     * 在是否添加个税业务档案勾选后[下方展示]布置子页面
     * @param view 薪酬档案视图
     */
    private static void embedTaxFileAdd(IFormView view) {
        // Seeds each tax field key with the current value of its mapped salary field as a custom
        // param, e.g. taxregion receives payrollregion's value.
        FormShowParameter showParameter = new FormShowParameter();
        for (Map.Entry<String, String> entry : TAX_SALARY_FIELD_MAPPING.entrySet()) {
            showParameter.setCustomParam(entry.getKey(), view.getModel().getValue(entry.getValue()));
        }
        // Renders the tax form inside this view's taxfileplaceflex container instead of a separate
        // window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("taxfileplaceflex");
        showParameter.setFormId(HSAS_ADD_TAX_FILE_TMP);
        view.showForm(showParameter);
        // The page id is read after showForm; storing it is what lets the later getView calls find
        // the sub-page.
        view.getPageCache().put(TAX_FILE_PAGE_ID, showParameter.getPageId());
    }

    /**
     * 根据薪酬档案上填入的信息填充个税业务档案一些值
     * @param view 薪酬档案视图
     * @param taxFileView 个税业务档案视图
     */
    public static void initTaxFileBySalaryFile(IFormView view, IFormView taxFileView,
                                                  boolean force) {
        // Does nothing when no tax view is given.
        if (taxFileView != null) {
            IDataModel model = view.getModel();
            IDataModel taxModel = taxFileView.getModel();
            // Walks every tax entity property and copies only those with a reverse mapping, so at
            // most four fields are overwritten, even when the salary value is empty.
            DataEntityPropertyCollection properties = taxModel.getDataEntity().getDataEntityType().getProperties();
            for (IDataEntityProperty property: properties) {
                String mapping = TAX_SALARY_FIELD_MAPPING.get(property.getName());
                if (!SWCStringUtils.isEmpty(mapping)) {
                    taxModel.setValue(property.getName(), model.getValue(mapping));
                }
            }

            taxFileView.getModel().updateCache();

            // Sends the sub-view's updates out through this view, as the other sub-view updates
            // here do.
            view.sendFormAction(taxFileView);
        }
    }

    /**
     * 个人发薪档案某字段更新
     * @param view 当前页面，可能是嵌入了个税业务档案子页面的薪酬档案/或者薪酬档案。
     * @param fieldKey 字段名
     * @param newValue 字段的新的值
     */
    public static void propertyOfSalaryChanged(IFormView view, String fieldKey, Object newValue) {
        // 取消/勾选是否添加个税业务档案
        if (FIELD_NAME_ADD_TAX_FILE_CHECKBOX.equals(fieldKey)) {
            // Checkbox toggles go back through showOrHideTaxFile, which embeds the sub-page the
            // first time the box is checked.
            showOrHideTaxFile(view);
            return;
        }

        // Only the four mapped salary fields are passed on, e.g. a change to adminorg sets
        // attachadminorg on the tax page.
        String taxFieldMapping = SALARY_TAX_FIELD_MAPPING.get(fieldKey);
        if (taxFieldMapping == null) {
            // 个税业务档案没有对应字段
            return;
        }

        // If no tax view is found for the cached id, the change is not passed on.
        IFormView taxFileView = view.getView(view.getPageCache().get(TAX_FILE_PAGE_ID));
        if (taxFileView != null) {
            taxFileView.getModel().setValue(taxFieldMapping, newValue);
            taxFileView.getModel().updateCache();
            view.sendFormAction(taxFileView);
        }
    }

    /**
     * 个税业务档案字段更新后检查是否与薪酬档案不一致
     *
     * @param view 个税业务档案视图
     * @param property 更新的字段属性
     * @param newValue 字段的新的值
     */
    public static void propertyOfTaxChanged(IFormView view, IDataEntityProperty property, Object newValue) {
        // Callers must pass a view that has a parent view, because the parent's form id is read at
        // once.
        IFormView parentView = view.getParentView();
        // 当前个税业务档案在薪酬档案中展示时才需要校验，否则不需要校验
        if (!HSAS_ADD_SALARY_FILE.equals(parentView.getFormShowParameter().getFormId())) {
            return;
        }

        String fieldKey = property.getName();

        // Only mapped tax fields are compared, e.g. a new taxregion is checked against the
        // parent's payrollregion.
        String salaryFieldMapping = TAX_SALARY_FIELD_MAPPING.get(fieldKey);
        if (salaryFieldMapping != null) {
            // Equal values, or an empty salary value, count as no conflict, so a tax value may be
            // set freely while the salary side is blank.
            Object salaryFieldValue = parentView.getModel().getDataEntity().get(salaryFieldMapping);
            // 1、值相等
            if (ObjectUtil.equals(salaryFieldValue, newValue)) {
                return;
            }
            // 2、薪酬档案字段没有值而个税业务档案有值
            if (ObjectUtils.isEmpty(salaryFieldValue)) {
                return;
            }
            // 3、个税业务档案有值，且于薪酬档案的值不一致，提示弹框
            Control control = view.getControl(fieldKey);
            // Focus is taken off the edited field before the message appears.
            if (control instanceof FieldEdit) {
                ((FieldEdit)control).setFocus(false);
            }
            showConfirm(view, property);

        }
    }



    /**
     * 查找用于显示消息提示的视图。
     * 是否在薪酬档案子界面添加个税业务档案， 是就返回薪酬档案所在的IFormView视图， 不是就本身
     * @param view 视图对象。
     * @return 视图对象
     */
    public static IFormView findViewForMsg(IFormView view) {
        // A tax view embedded in the add-salary-file form reports through its parent; any other
        // view, including one without a parent, reports through itself.
        IFormView parentView = view.getParentView();
        if (parentView != null && HSAS_ADD_SALARY_FILE.equals(parentView.getFormShowParameter().getFormId())) {
            return parentView;
        }
        return view;
    }

    /**
     * 某个字段值和薪酬档案中不一致时显示提示信息
     *
     * @param view 个税业务档案视图
     * @param property 不一致的字段属性
     */
    private static void showConfirm(IFormView view, IDataEntityProperty property) {
        // The display name is joined into the default text and also passed as the format argument
        // for translated resources.
        String localeValue = property.getDisplayName().getLocaleValue();
        String msg = ResManager.loadKDString("当前个人发薪档案关联的个税业务档案的" + localeValue + "不一致",
                "SalaryFileTaxAddNewPlugin_1", SWC_HSAS_BUSINESS, new Object[] {localeValue});
        // Turns literal backslash-r-backslash-n sequences in the loaded text into real line
        // breaks; a blank message is left unchanged.
        msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
        FieldEdit control = (FieldEdit)view.getControl(property.getName());
        view.showMessage(msg);
    }

    /**
     * 保存（推送）前校验。
     * 根据是否添加个税业务档案执行不同的校验。
     * @param view 视图对象。
     * @return true - 表示保存，false - 表示不保存
     */
    public static boolean standardValidate(IFormView view) {
        // One message buffer and one set of display names are shared by the salary and tax checks,
        // so all missing fields end up in a single tip.
        StringBuilder query = new StringBuilder();
        Long salaryFileId = (Long)view.getFormShowParameter().getCustomParam("salaryFileId");
        Set<String> validFields = new HashSet<>(16);
        // bothAdd is true when no salary file exists yet (null or 0 id); only then are the salary
        // required fields and the salary date range checked.
        boolean bothAdd = (salaryFileId == null || Long.valueOf(0L).equals(salaryFileId));
        if (bothAdd) {
            validateRequiredFiled(view, query, validFields);
        }
        DynamicObject salaryFile = view.getModel().getDataEntity();
        boolean addTaxFileFlag = salaryFile.getBoolean(FIELD_NAME_ADD_TAX_FILE_CHECKBOX);
        if (addTaxFileFlag) {
            // When the checkbox is on but no tax view is found, every tax check below is skipped.
            IFormView taxFileView = view.getView(view.getPageCache().get(TAX_FILE_PAGE_ID));
            if (taxFileView != null) {
                // 1、个税业务档案新增子页面的必填校验
                validateRequiredFiled(taxFileView, query, validFields);
                view.sendFormAction(taxFileView);

                // Removes the separator appended after the last label, using the loaded
                // separator's length, e.g. with a one-character separator the final character is
                // dropped.
                if (query.length() > 0) {
                    String fieldTipsSplit = ResManager.loadKDString("，", "SalaryFileTaxAddNewPlugin_7", SWC_HSAS_BUSINESS, new Object[0]);
                    int prefixSplitLength = fieldTipsSplit.length();
                    if (prefixSplitLength > 0) {
                        query.delete(query.length() - prefixSplitLength, query.length());
                    }

                    // The prefix is loaded with an empty argument, and the full text is then
                    // loaded again with the field list as its argument.
                    String prefix = ResManager.loadKDString("请按要求填写：", "SalaryFileTaxAddNewPlugin_4", SWC_HSAS_BUSINESS, new Object[] {""});
                    String suffix = query.toString();
                    view.showTipNotification(ResManager.loadKDString(prefix + suffix, "SalaryFileTaxAddNewPlugin_4", SWC_HSAS_BUSINESS, new Object[] {suffix}));

                    return false;
                }

                // 2、个税业务档案时间校验（生效日期校验）
                DynamicObject taxFile = taxFileView.getModel().getDataEntity();

                // Tax dates pass when either one is null; otherwise the expiry must be strictly
                // after the effective date, so bsed equal to bsled fails.
                Date taxBsed = taxFile.getDate(ITC_TAX_FILE_BSED);
                Date taxExpire = taxFile.getDate(ITC_TAX_FILE_BSLED);

                Date salaryBsed = salaryFile.getDate(SALARY_FILE_BSED);
                Date salaryExpire = salaryFile.getDate(SALARY_FILE_BSLED);

                // Same rule applied to the salary dates: an error only when both are set and the
                // expiry is not after the effective date.
                boolean salaryEffectRangeError =
                        salaryBsed != null && salaryExpire != null && !salaryExpire.after(salaryBsed);

                if (!(taxBsed == null || taxExpire == null || taxExpire.after(taxBsed))) {
                    // When both ranges are wrong on a new file, one combined message is shown; a
                    // wrong salary range on its own is reported below.
                    if (salaryEffectRangeError && bothAdd) {
                        view.showErrorNotification(ResManager.loadKDString(
                                "失效日期必须大于生效日期或者为空。",
                                "SalaryFileTaxAddNewPlugin_2", SWC_HSAS_BUSINESS, new Object[0]));
                    } else {
                        view.showErrorNotification(ResManager.loadKDString(
                                "个税业务档案的失效日期必须大于生效日期或者为空。",
                                "SalaryFileTaxAddNewPlugin_31", SWC_HSAS_BUSINESS, new Object[0]));
                    }

                    return false;
                }

                if (salaryEffectRangeError && bothAdd) {
                    view.showErrorNotification(ResManager.loadKDString(
                            "个人发薪档案的失效日期必须大于生效日期或者为空。",
                            "SalaryFileTaxAddNewPlugin_32", SWC_HSAS_BUSINESS, new Object[0]));
                    return false;
                }

                // 3、个税业务档案绑定关系数据的校验
                BaseResult<Object> valResult = SalaryTaxFileRelServiceHelper.validateRel(taxFile,
                        salaryFile, null, bothAdd,
                        new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL));
                if (!valResult.isSuccess()) {
                    view.showErrorNotification(valResult.getMessage());
                    return false;
                }

                // 4、个税业务档案个税登记校验
                BaseResult<DynamicObject> result = SalaryTaxFileRelServiceHelper.validateTaxCfg(taxFile);
                if (!result.isSuccess()) {
                    view.showErrorNotification(result.getMessage());
                    return false;
                }
            }

        } else {
            // 5、个税业务档案不添加时需要校验薪酬档案
            if (query.length() > 0) {
                // On this path the trailing separator is removed as exactly one character.
                query.deleteCharAt(query.length() - 1);

                String prefix = ResManager.loadKDString("请按要求填写：", "SalaryFileTaxAddNewPlugin_4", SWC_HSAS_BUSINESS, new Object[] {""});
                String suffix = query.toString();
                view.showTipNotification(ResManager.loadKDString(prefix + suffix, "SalaryFileTaxAddNewPlugin_4", SWC_HSAS_BUSINESS, new Object[] {suffix}));

                return false;
            }
        }
        return true;
    }

    /**
     * 校验必填字段
     * @param view 视图对象
     * @param failField 存储提示信息的容器，循环调用达到累加效果
     * @param validFields 累加辅助
     */
    private static void validateRequiredFiled(IFormView view, StringBuilder failField, Set<String> validFields) {
        IDataModel model = view.getModel();
        // The form id chooses the field set; a form without a set returns with no checks.
        Set<String> fieldSet = NEED_VALIDATE_FIELD_MAP.get(view.getFormShowParameter().getFormId());
        if (fieldSet == null) {
            return;
        }
        String fieldTipsSplit = ResManager.loadKDString("，", "SalaryFileTaxAddNewPlugin_7", SWC_HSAS_BUSINESS, new Object[0]);
        Map<String, IDataEntityProperty> fields = model.getDataEntityType().getFields();
        for (String fieldName : fieldSet) {
            // Fields missing from this form's entity type are skipped, so a set may list keys that
            // a given form lacks.
            IDataEntityProperty property = fields.get(fieldName);
            if (property == null) {
                continue;
            }
            // showFieldTipsInner also shows a success tip on each field that passes.
            if (!showFieldTipsInner(view, property, model.getValue(fieldName))) {
                String localeValue = property.getDisplayName().getLocaleValue();
                // Dedup is by display name: a label already in the buffer is not added again,
                // though its error tip was still shown.
                if (validFields.contains(localeValue)) {
                    continue;
                }
                // Each missing field adds its quoted label followed by the separator, e.g.
                // “A”，“B”，; the caller removes the trailing separator.
                failField.append(ResManager.loadKDString("“" + localeValue + "”", "SalaryFileTaxAddNewPlugin_6", SWC_HSAS_BUSINESS, new Object[] {localeValue})).append(fieldTipsSplit);
                validFields.add(localeValue);
            }
        }
    }

    /**
     * 校验单个字段的值，仅校验当前页面需要必填校验的字段。
     * @param view 视图对象。
     * @param property 字段属性对象
     * @param value 予校验的值
     * @return true 校验通过，false 校验未通过
     */
    public static boolean showFieldTips(IFormView view, IDataEntityProperty property, Object value) {
        String fieldName = property.getName();
        Set<String> fieldSet = NEED_VALIDATE_FIELD_MAP.get(view.getFormShowParameter().getFormId());
        // Fields outside the current form's set always pass and show no tip.
        if (fieldSet != null && fieldSet.contains(fieldName)) {
            return showFieldTipsInner(view, property, value);
        }
        return true;
    }

    /**
     * 显示校验提示信息并返回校验结果。
     * 显示信息及颜色根据校验结果分别显示。
     * @param view View
     * @param property 字段属性
     * @param value 值
     * @return true 校验通过，false 校验未通过
     */
    private static boolean showFieldTipsInner(IFormView view, IDataEntityProperty property, Object value) {
        String fieldName = property.getName();
        String notEmptyTips = ResManager.loadKDString("值不能为空", "SalaryFileTaxAddNewPlugin_5", SWC_HSAS_BUSINESS, new Object[0]);
        // 非只读字段且值为空时提示错误
        if (!(property.getReadOnly()) && SWCObjectUtils.isEmpty(value)) {
            view.showFieldTip(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.scope, fieldName, notEmptyTips));
            return false;
        } else {
            // A passing field gets a tip marked as success for its key.
            FieldTip tip = new FieldTip();
            tip.setFieldKey(fieldName);
            tip.setSuccess(true);
            view.showFieldTip(tip);
            return true;
        }
    }

    /**
     * 保存（推送）操作
     * @param view 视图对象。
     * @param salaryFileId salaryFileId 当前的薪酬档案id，如果是编辑传过来的编辑的薪酬档案id，添加时为下一次新增的薪酬档案id。
     * @param todoType 需要继续做的事情
     * @param taxOnly 是否单独推送个税业务档案
     * @return 处理结果，成功时携带个税业务档案的数据，失败时携带失败的原因
     */
    public static BaseResult<DynamicObject> saveTaxFile(IFormView view, long salaryFileId, int todoType, boolean taxOnly) {
        DynamicObject salaryEntity = view.getModel().getDataEntity();
        boolean addTaxFileFlag = salaryEntity.getBoolean(FIELD_NAME_ADD_TAX_FILE_CHECKBOX);
        // With the checkbox off there is nothing to push, so the result is a success with a null
        // body.
        if (!addTaxFileFlag) {
            return BaseResult.success(null);
        }
        IFormView taxFileView = view.getView(view.getPageCache().get(TAX_FILE_PAGE_ID));
        if (taxFileView == null) {
            LOGGER.error("TaxFileView not loaded when addtaxfilecheckbox is checked");
            return BaseResult.fail(ResManager.loadKDString("没有添加个税档案数据。",
                    "SalaryFileTaxAddNewPlugin_8", SWC_HSAS_BUSINESS, new Object[0]));
        }

        DynamicObject taxEntity = taxFileView.getModel().getDataEntity();
        // taxFileId is written to the cache only after a failed push; when present, the retry
        // reuses that temporary id instead of generating a new one for hsas_taxfiletmp.
        String taxFileIdStr = view.getPageCache().get("taxFileId");
        long taxFileTmpId;
        if (SWCStringUtils.isEmpty(taxFileIdStr)) {
            // 新增
            taxFileTmpId = ORM.create().genLongId(HSAS_TAX_FILE_TMP);
        } else {
            taxFileTmpId = Long.parseLong(taxFileIdStr);
        }
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        // The view's tax entity is replaced by the one returned here, and that one is pushed and
        // returned.
        taxEntity = SalaryTaxFileRelServiceHelper.copySalaryPropToTax(dataServiceHelper,
                salaryEntity, taxEntity, salaryFileId, taxFileTmpId);

        BatchResult<DynamicObject> result = SalaryTaxFileRelServiceHelper.pushTaxFilesByApp(todoType, taxEntity);

        // The result counts as a failure only when neither isSuccess nor isEqualSuccess holds.
        if (!result.isSuccess() && !result.isEqualSuccess()) {
            // A validation-only call returns before any page state changes; an unknown failure is
            // still returned as a success carrying the result's status for the caller to inspect.
            if (todoType == TODO_VALIDATE) {
                if (result.isFailForUnKnown()) {
                    return BaseResult.success(taxEntity).ofStatus(result.getStatus());
                } else {
                    return BaseResult.fail(result.getMessage());
                }
            }

            // 保存个税业务档案时出错，生成的那个id可以用，记录到页面cache
            view.getFormShowParameter().setCustomParam("salaryFileId", salaryFileId);

            // The show parameter and the cache both keep the salary file id, so when it is
            // non-zero, showOrHideTaxFile below takes the existing-file branch: salary fields lock
            // and the tax-only save button appears.
            view.getPageCache().put("salaryFileId", String.valueOf(salaryFileId));
            // 记录上taxFileId，后面需要继续保存该档案
            view.getPageCache().put("taxFileId", String.valueOf(taxFileTmpId));

            showOrHideTaxFile(view);

            // When the push can be resumed, the tax data is backed up for the later push.
            if (result.isContinue()) {
                // 备份当前的个税数据，方便后面重新推送
                SalaryTaxFileRelServiceHelper.backUpForPushTaxFail(taxEntity);
            }

            // taxOnly chooses wording without the salary-saved prefix; isContinue chooses retry
            // wording over a plain save failure.
            if (taxOnly) {
                if (result.isContinue()) {
                    view.showErrorNotification(ResManager.loadKDString("个税业务档案因为（"
                                    + result.getMessage() + "）数据推送失败，系统稍后会重新推送，请留意进度。",
                            "SalaryFileTaxAddNewPlugin_10", SWC_HSAS_BUSINESS, new Object[] {result.getMessage()}));
                } else {
                    view.showErrorNotification(ResManager.loadKDString("个税业务档案因为（"
                                    + result.getMessage() + "）数据保存失败。",
                            "SalaryFileTaxAddNewPlugin_10", SWC_HSAS_BUSINESS, new Object[] {result.getMessage()}));
                }
            } else {
                if (result.isContinue()) {
                    view.showErrorNotification(ResManager.loadKDString("个人发薪档案保存成功，个税业务档案因为（"
                                    + result.getMessage() + "）数据推送失败，系统稍后会重新推送，请留意进度。",
                            "SalaryFileTaxAddNewPlugin_12", SWC_HSAS_BUSINESS, new Object[] {result.getMessage()}));
                } else {
                    view.showErrorNotification(ResManager.loadKDString("个人发薪档案保存成功，个税业务档案因为（"
                                    + result.getMessage() + "）数据保存失败。",
                            "SalaryFileTaxAddNewPlugin_12", SWC_HSAS_BUSINESS, new Object[] {result.getMessage()}));
                }
            }
            return BaseResult.fail(result.getMessage());
        }

        // Success records are handled only for save codes (2 or 3), never for a validation-only
        // call.
        if (todoType > TODO_VALIDATE) {
            SalaryTaxFileRelServiceHelper.dealSuccessRecords(dataServiceHelper, result.getSuccessResult());
        }

        return BaseResult.success(taxEntity);
    }

    /**
     * Loads the tax file by id and a tax person filtered by taxfile = pkId, then opens the view;
     * neither record is null-checked before openTaxBase reads it.
     */
    public static void doShowTaxFilePreview(String pkId, IFormView view, boolean useParentView) {
        // 业务档案对象
        SWCDataServiceHelper taxFileHelper = new SWCDataServiceHelper("itc_taxfile");
        DynamicObject taxFileDyObj = taxFileHelper.queryOne(pkId);

        // 人员对象
        SWCDataServiceHelper taxPersonHelper = new SWCDataServiceHelper("itc_taxperson");
        QFilter filter = new QFilter("taxfile", "=", pkId);
        DynamicObject taxPersonDyObj = taxPersonHelper.queryOne(new QFilter[] {filter});

        // 打开多视图页面
        openTaxBase(pkId, taxFileDyObj, taxPersonDyObj, view, useParentView);
    }

    /**
     * Looks up the form and configuration for the file's tax region, the app for that region and
     * the related file ids, stopping with a notification at the first empty answer.
     */
    public static void openTaxBase(String pkId, DynamicObject taxFile, DynamicObject taxPerson,
                                  IFormView formView, boolean useParentView) {
        // 根据个税区域获取对应的页面编码和方案CFGID
        Map<String, Object> params = new HashMap<>(4);
        // The same region id is sent under two key spellings.
        params.put("taxregionid", taxFile.getLong("taxregion.id"));
        params.put("taxRegionId", taxFile.getLong("taxregion.id"));
        Map<String, Object> dynFileInfo =
                (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitbs",
                        "ISITBSService",
                        "getPageCfgMapByTaxRegionId", new Object[] {params});
        // An empty or null lookup result means no view configuration is available.
        if (Objects.isNull(dynFileInfo) || dynFileInfo.isEmpty()) {
            formView.showErrorNotification(ResManager.loadKDString("没有可用的多视图方案，请检查多视图配置。",
                    "TaxFileServiceHelper_2", SWC_HSAS_BUSINESS, new Object[0]));
            return;
        }
        // 返回结果验证
        if (Objects.isNull(dynFileInfo.get("cfgid"))) {
            formView.showErrorNotification((String)dynFileInfo.get("resultMsg"));
            return;
        }
        // 获取应用信息
        Map<String, Object> appInfo = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                "sitbs", "ISITBSService", "getAppInfoByTaxRegionId", new Object[] {params});
        // taxAppNumber from this map names the service that answers the related-file query below.
        if (appInfo == null) {
            formView.showErrorNotification(ResManager.loadKDString("所选个税管理属地没有关联的国家地区应用，请重新选择。",
                    "SalaryFileTaxAddNewPlugin_21", SWC_HSAS_BUSINESS, new Object[0]));
            return;
        }

        // 获取关联档案
        Map<String, String> relateFileIds =
                (Map<String, String>) SWCMServiceUtils.invokeSITService(
                        (String)appInfo.get("taxAppNumber"), "ITaxFileService", "queryAllTaxFileRelatedPkId",
                        new Object[] {pkId});
        // A null related-file map is reported as a discarded file.
        if (relateFileIds == null) {
            formView.showErrorNotification(ResManager.loadKDString(
                    "该档案已废弃，不能操作。", "SalaryFileTaxAddNewPlugin_13", SWC_HSAS_BUSINESS, new Object[0]));
            return;
        }
        // 弹框
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId(String.valueOf(dynFileInfo.get("formid")));
        // 组织自定义参数
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("cfgid", dynFileInfo.get("cfgid"));
        customParams.put("relateFileIds", relateFileIds);
        customParams.put("taxfileid", pkId);
        customParams.put("status", taxFile.get("status"));
        formShowParameter.setCaption(
                ResManager.loadKDString("个税业务档案 - " + taxPerson.getString("name"),
                        "TaxFileServiceHelper_1", SWC_HSAS_BUSINESS, new Object[] {taxPerson.getString("name")}));
        formShowParameter.setCustomParams(customParams);
        // Built from the session id, the parameter's app id and the file id, so opening the same
        // file again in one session gives the same page id.
        String pageId = RequestContext.getOrCreate().getGlobalSessionId() + formShowParameter.getAppId() + pkId;
        formShowParameter.setPageId(pageId);
        // 打开新的页面
        if (useParentView) {
            // useParentView sends showForm through the parent view instead of this one.
            formView.getParentView().showForm(formShowParameter);
        } else {
            formView.showForm(formShowParameter);
        }

        if (formView.getMainView() != null) {
            // Sends the pending actions to the main view when one exists.
            formView.sendFormAction(formView.getMainView());
        }

    }
}
