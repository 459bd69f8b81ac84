/*
 * Generates half-month calculation periods for a form where the user picks two days of the month,
 * and runs the form-side checks for that choice. setVisible switches the form to the two
 * half-month day fields. parametersMandatory and checkButtonEnable check those days before the
 * batch operation runs. batchGenerateCalPeriod then writes the requested number of rows into the
 * entryentity table, with the two days taking turns as period boundaries. Day 31 is treated as
 * month-end through CalPeriodMonthFrequencyImpl.getLastDayOfMonth.
 */
package kd.swc.hsas.business.cal.service;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.cal.vo.BatchGenerateReturnInfo;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 频率为半月：
 * 起始都可用：
 * 结束根据频率生成即可
 *
 */
public class CalPeriodHalfMonthFrequencyImpl implements CalPeriodFrequencyService {

    /**
     * Start days that count as month-end when the second chosen day is 31; a start on the 29th,
     * 30th or 31st then makes batchGenerateCalPeriod swap the two days.
     */
    private static HashSet<Integer> lastDay = new HashSet<>(16);

    static {
        lastDay.add(29);
        lastDay.add(30);
        lastDay.add(31);
    }

    private AbstractFormPlugin abstractFormPlugin;

    /**
     * Form model that the chosen days are read from; batchGenerateCalPeriod casts it to
     * AbstractFormDataModel, so it must be one.
     */
    private IDataModel model;

    public CalPeriodHalfMonthFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }

    /**
     * 判断生成核算期间必录项是否填写
     */
    @Override
    public boolean parametersMandatory() {
        // Returns true, meaning a value is still missing, when either half-month day reads as 0.
        DynamicObject dataEntity = model.getDataEntity();
        int secSelectDay = dataEntity.getInt("halfmonthsecday");
        int firstSelectDay = dataEntity.getInt("halfmonthfirstday");
        if (firstSelectDay == 0 || secSelectDay == 0) {
            return true;
        }
        return false;
    }

    /**
     * Makes both half-month days mandatory and frees and clears the monthly and weekly day fields,
     * so values from another frequency do not stay in the model.
     */
    @Override
    public void setVisible(IDataModel model) {
        IFormView view = abstractFormPlugin.getView();
        setFieldMustInput(true, abstractFormPlugin, "halfmonthfirstday", "halfmonthsecday");
        setFieldMustInput(false, abstractFormPlugin, "monthday", "weekday");
        view.setVisible(Boolean.TRUE, "salfmonthfrequencyrule");
        view.setVisible(Boolean.FALSE, "monthfrequencyrule", "weekfrequencyrule");
        model.setValue("monthday", null);
        model.setValue("weekday", null);
    }

    /**
     * 需要根据参数是否选择进行调整 半月频率：
     * 1.日期二必须选正确，且
     * 2.任何一个选了，另一个必须选,否则按钮不可用。
     */
    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        DynamicObject dataEntity = model.getDataEntity();
        int secSelectDay = dataEntity.getInt("halfmonthsecday");
        int firstSelectDay = dataEntity.getInt("halfmonthfirstday");

        // Both days go into map before any check, so the caller gets them even when the operation
        // is refused.
        map.put("halfmonthfirstday", firstSelectDay);
        map.put("halfmonthsecday", secSelectDay);

        FormOperate operate = (FormOperate)args.getSource();
        RefObject<String> operationKey = new RefObject<>();
        // When the operation option carries an "operation" variable, the day checks are skipped
        // and the operation goes ahead.
        if(operate.getOption().tryGetVariableValue("operation",operationKey)) {
            return true;
        }
        // An unset day returns false without cancelling args and without an error code.
        if (firstSelectDay == 0 || secSelectDay == 0) {
            return false;
        }

        // The days must lie 13 to 16 apart in either order: days 1 and 15 give 14 and pass, while
        // 1 and 20 give 19, cancel args and put code -2 into map.
        int interval = Math.abs(secSelectDay - firstSelectDay);
        if (interval >= 13 && interval <= 16) {
            return true;
        }
        args.setCancel(true);
        map.put("code", -2);
        return false;
    }

    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        // 1.获取最后行次日期，以及生成行数
        int firstSelectDay = batchGenerateReturnInfo.getHalfMonthFirstDay();
        int secSelectDay = batchGenerateReturnInfo.getHalfMonthSecDay();
        Date startDate = batchGenerateReturnInfo.getStartDate();
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        // 开始日期落在第二个日期上时交换两个日期
        if (secSelectDay == Integer.parseInt(SWCDateTimeUtils.format(startDate, "dd")) || lastDay.contains(Integer.parseInt(SWCDateTimeUtils.format(startDate, "dd"))) && secSelectDay == 31) {
            int temp = firstSelectDay;
            firstSelectDay = secSelectDay;
            secSelectDay = temp;
        }
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.model;
        // Rows are gathered in entry and inserted in one batch between beginInit and endInit, so
        // endInit must come after batchCreateNewEntryRow.
        abstractFormDataModel.beginInit();
        TableValueSetter entry = createTableValueSetter();
        String rateDateUseField = batchGenerateReturnInfo.getRateDateUseField();
        String rateDateRule = batchGenerateReturnInfo.getRateDateRule();
        int rateDateDay = batchGenerateReturnInfo.getRateDateDay();
        String payDateUseField = batchGenerateReturnInfo.getPayDateUseField();
        String payDateRule = batchGenerateReturnInfo.getPayDateRule();
        int payDateDay = batchGenerateReturnInfo.getPayDateDay();
        String periodDateUseField = batchGenerateReturnInfo.getPeriodDateUseField();

        // Example: days 1 and 16 from 1 January give a first boundary of 16 January, so the first
        // row runs from 1 to 15 January.
        Date endDate = getEndDate(startDate, firstSelectDay, secSelectDay);
        for (int index = 0; index < createRowCount; index++) {
            // Each row ends the day before its boundary, and that boundary becomes the next row's
            // start.
            Date endDateValue = SWCDateTimeUtils.addDay(endDate, -1L);
            entry.addRow(new Object[]{batchGenerateReturnInfo.getCalFrequencyPkValue(), startDate, endDateValue, "startdate".equals(rateDateUseField) ? addDayByRule(startDate, rateDateRule, rateDateDay)
                    : addDayByRule(endDateValue, rateDateRule, rateDateDay), "startdate".equals(payDateUseField) ? addDayByRule(startDate, payDateRule, payDateDay)
                    : addDayByRule(endDateValue, payDateRule, payDateDay), "startdate".equals(periodDateUseField) ? startDate : endDateValue, "startdate".equals(periodDateUseField) ? startDate : endDateValue});
            // temp holds the boundary just used, which becomes the next start, or supplies the
            // month whose last day starts the next row when the first day is 31.
            Date temp = endDate;
            // With 31 as the first day after the swap, even rows move the boundary to the end of
            // the current boundary's month and odd rows move it to one month after the start. From
            // 31 January with days 31 and 15, the boundaries are 15 Feb, 28 Feb, 15 Mar and 31
            // Mar.
            if (firstSelectDay == 31) {
                if (index % 2 == 0) {
                    endDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(temp);
                    startDate = temp;
                } else {
                    endDate = addMonth(startDate, 1);
                    startDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(temp);
                }
            } else if (secSelectDay == 31) {
                if (index % 2 == 0) {
                    endDate = addMonth(startDate, 1);
                } else {
                    endDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(addMonth(startDate, 1));
                }
                startDate = temp;
            } else {
                // The boundary is one month after the start, on the first day for even rows and on
                // the second day for odd rows. With days 1 and 16 from 1 January, the next
                // boundaries are 1 Feb and then 16 Feb.
                endDate = addMonthKeepDay(startDate, index % 2 == 0 ? firstSelectDay : secSelectDay);
                startDate = temp;
            }
        }
        int[] batchCreateNewEntryRow = abstractFormDataModel.batchCreateNewEntryRow("entryentity", entry);
        abstractFormDataModel.endInit();
        return batchCreateNewEntryRow;
    }

    /**
     * Moves one month ahead and caps the day at that month's length: 16 January with day 30 gives
     * 28 February in a common year.
     */
    private static Date addMonthKeepDay(Date date, int day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return cal.getTime();
    }

    public static Date addMonth(Date startDate, int month) {
        // plusMonths clamps a day that does not exist in the target month, so 31 January plus one
        // month gives the last day of February.
        LocalDateTime localDateTime = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().plusMonths(month);
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }


    /**
     * Gives the first boundary. When the first day is smaller it falls in the start's own month,
     * on the second day or on the month's last day if that day is 31. Otherwise it falls in the
     * next month: days 20 and 5 from 20 March give 5 April.
     */
    private Date getEndDate(Date startDate, int firstSelectDay, int secSelectDay) {
        Calendar cal = Calendar.getInstance();
        Date endDate;
        if (firstSelectDay < secSelectDay) {
            if (secSelectDay == 31) {
                endDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(startDate);
            } else {
                cal.setTime(startDate);
                cal.set(Calendar.DAY_OF_MONTH, secSelectDay);
                endDate = cal.getTime();
            }
        } else {
            cal.setTime(startDate);
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, secSelectDay);
            endDate = cal.getTime();
        }
        return endDate;

    }
}
