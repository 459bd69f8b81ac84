/*
 * Handles the calculation frequencies that have no specific rule: season, year, half year and
 * other. It is built around a form plugin and its data model. It hides the month, week and
 * half-month rule groups and clears their day fields. It also reports whether batch generation is
 * allowed and keeps the operation button disabled. Batch generation adds rows to "entryentity"
 * that carry only the frequency key.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Arrays;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.cal.vo.BatchGenerateReturnInfo;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;

/**
 * @Description 周期生成规则-默认业务实现类 季度、年、半年、其他的都按默认处理。
 */
public class DefaultFrequencyImpl implements CalPeriodFrequencyService{

    // 不支持批量生成的算薪频率类型： 季度、年、其他、半年
    private static final CalFrequencyEnum[] NOT_BATCH_GENERATE = new CalFrequencyEnum[]{CalFrequencyEnum.SEASON, CalFrequencyEnum.YEAR,
            CalFrequencyEnum.OTHER, CalFrequencyEnum.HALF_YEAR};
    private AbstractFormPlugin abstractFormPlugin;
    private IDataModel model;

    public DefaultFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }

    /**
     * 是否允许批量生成
     * @return
     */
    @Override
    public boolean parametersMandatory() {
        // The stored type must match a CalFrequencyEnum constant name. Enum.valueOf throws if it
        // does not match, or if the value is null.
        String frequency = this.model.getDataEntity().getString("calfrequency.type");
        // Returns false for SEASON, YEAR, OTHER and HALF_YEAR, and true for every other constant.
        return !Arrays.asList(NOT_BATCH_GENERATE).contains(CalFrequencyEnum.valueOf(frequency));
    }

    @Override
    public void setVisible(IDataModel model) {
        IFormView view = abstractFormPlugin.getView();
        // Clears the must-input flag before hiding the fields, so hidden day fields cannot block a
        // save.
        setFieldMustInput(false, abstractFormPlugin, "monthday", "weekday", "halfmonthfirstday","halfmonthsecday");
        // 其他、季度、年、半年不可录入，置空
        view.setVisible(Boolean.FALSE, "monthfrequencyrule", "weekfrequencyrule", "salfmonthfrequencyrule");
        // Uses the model passed as an argument rather than the field, and clears the half-month
        // and month day values. weekday is not cleared here.
        model.setValue("halfmonthfirstday", null);
        model.setValue("halfmonthsecday", null);
        model.setValue("monthday", null);
    }

    /**
     * 检查按钮是否可用
     * @param args
     * @param map
     * @return
     */
    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        // Always reports the button as unavailable, whatever the event or map contains.
        return false;
    }

    /**
     * 批量生成
     * @param batchGenerateReturnInfo
     * @return
     */
    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) model;
        // Row creation runs between beginInit and endInit, so that all rows are added by the
        // single batchCreateNewEntryRow call.
        abstractFormDataModel.beginInit();
        TableValueSetter entry = createTableValueSetter();
        for (int index = 0; index < createRowCount; index++) {
            // Each row fills only its first column with the frequency key and leaves the other six
            // null. A count of zero adds no rows.
            entry.addRow(new Object[] { batchGenerateReturnInfo.getCalFrequencyPkValue(), null, null, null, null,null,null});
        }
        int[] createNewEntryRow = abstractFormDataModel.batchCreateNewEntryRow("entryentity", entry);
        abstractFormDataModel.endInit();
        // Returns the result of batchCreateNewEntryRow for the rows added to "entryentity".
        return createNewEntryRow;
    }
}
