/*
 * Daily-frequency strategy for building calculation-period rows. It needs no extra parameters and
 * always allows the generate button. It also hides the month, week and half-month rule fields and
 * clears their values. batchGenerateCalPeriod writes one row per day into the model's
 * "entryentity" entry, in the column order defined by createTableValueSetter.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Date;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.cal.vo.BatchGenerateReturnInfo;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 频率为日：
 * 起始都可用：
 * 结束根据频率生成即可
 *
 */
public class CalPeriodDayFrequencyImpl implements CalPeriodFrequencyService{

    /**
     * The plugin supplies the view and controls, and the model must be an AbstractFormDataModel,
     * because batch generation casts it.
     */
    private AbstractFormPlugin abstractFormPlugin;
    private IDataModel model;

    public CalPeriodDayFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }

    @Override
    public boolean parametersMandatory() {
        return false;
    }

    @Override
    public void setVisible(IDataModel model) {
        IFormView view = abstractFormPlugin.getView();
        // Passing false both drops the required flag and hides each of these fields.
        setFieldMustInput(false,abstractFormPlugin,"monthday","weekday","halfmonthfirstday","halfmonthsecday");
        view.setVisible(Boolean.FALSE,"monthfrequencyrule","weekfrequencyrule","salfmonthfrequencyrule");
        // Clears leftover half-month and month settings so they are not kept with a daily
        // frequency.
        model.setValue("halfmonthfirstday",null);
        model.setValue("halfmonthsecday",null);
        model.setValue("monthday",null);
    }

    /**
     * @param map 用于保存特殊参数
     */
    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        return true;
    }


    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        // 1.获取最后行次日期，以及生成行数
        Date startDate = batchGenerateReturnInfo.getStartDate();
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.model;
        // beginInit and endInit enclose the batch insert of rows.
        abstractFormDataModel.beginInit();
        TableValueSetter entry = createTableValueSetter();
        String rateDateRule = batchGenerateReturnInfo.getRateDateRule();
        int rateDateDay = batchGenerateReturnInfo.getRateDateDay();
        String payDateRule = batchGenerateReturnInfo.getPayDateRule();
        int payDateDay = batchGenerateReturnInfo.getPayDateDay();
        for(int index = 0; index < createRowCount; index++) {
                // Start, end, period year and period date all take the same day, and rate and pay
                // dates are shifted by their rules; for example, a start on the 10th with rate
                // rule "add" and 2 gives a rate date of the 12th.
                entry.addRow(new Object[]{batchGenerateReturnInfo.getCalFrequencyPkValue(),startDate,startDate,addDayByRule(startDate, rateDateRule, rateDateDay), addDayByRule(startDate, payDateRule, payDateDay),startDate,startDate});
            // Moves forward one day, so three rows from the 10th cover the 10th, 11th and 12th.
            startDate = SWCDateTimeUtils.addDay(startDate, 1L);
        }
        // Returns the indexes of the new entry rows to the caller.
        int[] batchCreateNewEntryRow = abstractFormDataModel.batchCreateNewEntryRow("entryentity", entry);
        abstractFormDataModel.endInit();
        return batchCreateNewEntryRow;
    }



}
