/*
 * Generates monthly calculation periods that start on a chosen day of the month, and runs the
 * form-side checks for that choice. setVisible switches the form to the single month-day field,
 * and parametersMandatory and checkButtonEnable check that a day is set. batchGenerateCalPeriod
 * then writes the requested rows into entryentity, each ending the day before the next start. The
 * half-month generator also uses the static addMonth and getLastDayOfMonth helpers.
 */
package kd.swc.hsas.business.cal.service;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.cal.vo.BatchGenerateReturnInfo;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 频率为月：
 * 起始都可用：
 * 结束根据频率生成即可
 *
 */
public class CalPeriodMonthFrequencyImpl implements CalPeriodFrequencyService {

    private AbstractFormPlugin abstractFormPlugin;

    /**
     * Form model that monthday is read from; batchGenerateCalPeriod casts it to
     * AbstractFormDataModel, so it must be one.
     */
    private IDataModel model;

    public CalPeriodMonthFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }

    @Override
    public boolean parametersMandatory() {
        // Returns true, meaning the month day is still missing, when it reads as 0.
        DynamicObject dataEntity = model.getDataEntity();
        int selectDay = dataEntity.getInt("monthday");
        if (selectDay == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void setVisible(IDataModel model) {
        // Makes monthday mandatory and frees and clears the half-month and weekly fields, so
        // values from another frequency do not stay in the model.
        IFormView view = abstractFormPlugin.getView();
        setFieldMustInput(true, abstractFormPlugin, "monthday");
        setFieldMustInput(false, abstractFormPlugin, "halfmonthfirstday", "halfmonthsecday", "weekday");
        view.setVisible(Boolean.TRUE, "monthfrequencyrule");
        view.setVisible(Boolean.FALSE, "salfmonthfrequencyrule", "weekfrequencyrule");
        model.setValue("halfmonthfirstday", null);
        model.setValue("halfmonthsecday", null);
        model.setValue("weekday", null);
    }

    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        DynamicObject dataEntity = model.getDataEntity();
        int selectDay = dataEntity.getInt("monthday");
        // An unset day returns false without cancelling args, and only a set day is put into map.
        if (selectDay == 0) {
            return false;
        }
        map.put("monthday", selectDay);
        return true;
    }

    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        // 1.获取最后行次日期，以及生成行数
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        int startDay = batchGenerateReturnInfo.getMonthDay();
        Date startDate = batchGenerateReturnInfo.getStartDate();
        boolean flag = true;
        // flag is false only for day 31, which switches every boundary to month-end.
        if (startDay == 31) {
            flag = false;
        }

        // Rows are gathered in entry and inserted in one batch between beginInit and endInit, so
        // endInit must come after the insert.
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.model;
        abstractFormDataModel.beginInit();
        TableValueSetter entry = createTableValueSetter();
        String rateDateUseField = batchGenerateReturnInfo.getRateDateUseField();
        String rateDateRule = batchGenerateReturnInfo.getRateDateRule();
        int rateDateDay = batchGenerateReturnInfo.getRateDateDay();
        String payDateUseField = batchGenerateReturnInfo.getPayDateUseField();
        String payDateRule = batchGenerateReturnInfo.getPayDateRule();
        int payDateDay = batchGenerateReturnInfo.getPayDateDay();
        String periodDateUseField = batchGenerateReturnInfo.getPeriodDateUseField();
        // firstStartDate stays fixed so every boundary is counted from it: from 30 January the
        // boundaries are 28 February and then 30 March, rather than sliding to the 28th.
        Date firstStartDate = startDate;
        for (int index = 0; index < createRowCount; index++) {
            Date endDate;
            if (flag) {
                endDate = addMonth(firstStartDate, index + 1);
            }
            // 31日的特殊处理：取下月的最后一天
            else {
                // From a month-end start the boundary is the last day of the following month: 31
                // January gives 28 February and then 31 March.
                endDate = getLastDayOfMonth(addMonth(startDate, 1));
            }
            Date endDateValue = SWCDateTimeUtils.addDay(endDate, -1L);
            // Columns in order: frequency key, start, end, rate date, pay date, then the period
            // date twice; each derived date counts from the start or the end, as its UseField
            // says.
            entry.addRow(new Object[]{batchGenerateReturnInfo.getCalFrequencyPkValue(), startDate, endDateValue, "startdate".equals(rateDateUseField) ? addDayByRule(startDate, rateDateRule, rateDateDay)
                    : addDayByRule(endDateValue, rateDateRule, rateDateDay), "startdate".equals(payDateUseField) ? addDayByRule(startDate, payDateRule, payDateDay)
                    : addDayByRule(endDateValue, payDateRule, payDateDay), "startdate".equals(periodDateUseField) ? startDate : endDateValue, "startdate".equals(periodDateUseField) ? startDate : endDateValue});
            startDate = endDate;
        }
        int[] batchCreateNewEntryRow = abstractFormDataModel.batchCreateNewEntryRow("entryentity", entry);
        abstractFormDataModel.endInit();
        return batchCreateNewEntryRow;
    }

    public static Date addMonth(Date startDate, int month) {
        // plusMonths in the system time zone clamps a day that does not exist in the target month,
        // so 31 January plus one month gives the last day of February.
        LocalDateTime localDateTime = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().plusMonths(month);
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Moves the date to its month's actual last day and keeps the time of day, so a February date
     * gives the 28th or the 29th.
     */
    public static Date getLastDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, last);
        return cal.getTime();
    }
}
