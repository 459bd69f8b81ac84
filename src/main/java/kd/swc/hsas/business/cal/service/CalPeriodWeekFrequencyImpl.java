/*
 * Manages the weekly pay-frequency form: it makes the weekday field required, shows only the
 * weekly rule group and clears the half-month and month day fields. It checks that a weekday was
 * chosen before the operation runs, and generates calculation period rows. Each row is a
 * fixed-length date range. The next row starts the day after the previous one ends, and every row
 * is written to the entry grid in one batch call.
 */
package kd.swc.hsas.business.cal.service;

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
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 计算周期 按【周】计算
 *
 */
public class CalPeriodWeekFrequencyImpl implements CalPeriodFrequencyService {

    private AbstractFormPlugin abstractFormPlugin;

    /**
     * Form model read by parametersMandatory, checkButtonEnable and batchGenerateCalPeriod;
     * setVisible uses its own parameter of the same name instead.
     */
    private IDataModel model;

    public CalPeriodWeekFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }

    /**
     * Returns true exactly when weekday reads 0, meaning no weekday has been picked yet.
     */
    @Override
    public boolean parametersMandatory() {
        DynamicObject queryParams = model.getDataEntity();
        int weekday = queryParams.getInt("weekday");
        if (weekday == 0) {
            return true;
        }
        return false;
    }

    /**
     * 设置【周】相关参数的值
     *
     * @param model:上下文
     */
    @Override
    public void setVisible(IDataModel model) {

        // The half-month and month day fields are made optional, hidden and set to null, so values
        // left from another frequency do not stay on the entity.
        IFormView view = abstractFormPlugin.getView();

        // 设置必填
        setFieldMustInput(true, abstractFormPlugin, "weekday");
        setFieldMustInput(false, abstractFormPlugin, "halfmonthfirstday", "halfmonthsecday", "monthday");

        // 显示
        view.setVisible(Boolean.TRUE, "weekfrequencyrule");
        view.setVisible(Boolean.FALSE, "monthfrequencyrule", "salfmonthfrequencyrule");

        // 值改变
        model.setValue("halfmonthfirstday", null);
        model.setValue("halfmonthsecday", null);
        model.setValue("monthday", null);
    }

    /**
     * Blocks the operation while weekday is 0; otherwise passes the chosen weekday on to the
     * caller through the map.
     */
    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        DynamicObject queryParams = model.getDataEntity();
        int weekday = queryParams.getInt("weekday");
        if (weekday == 0) {
            return Boolean.FALSE;
        }
        map.put("weekday", weekday);
        return Boolean.TRUE;
    }

    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo generateReturnInfo) {

        Date startDate = generateReturnInfo.getStartDate();

        int createRowCount = generateReturnInfo.getCreateRowCount();
        String frequency = generateReturnInfo.getCalFrequencyType();
        // Days added to a start date to get its end date. For WEEK it is 6, so a start on day 1
        // ends on day 7, a seven-day period; for any other frequency it is 13, a fourteen-day
        // period.
        int period = 13;
        if (CalFrequencyEnum.valueOf(frequency).equals(CalFrequencyEnum.WEEK)) {
            period = 6;
        }

        AbstractFormDataModel formDataModel = (AbstractFormDataModel)model;

        // The model stays in init mode from here until endInit, around the single
        // batchCreateNewEntryRow call that adds all rows.
        formDataModel.beginInit();
        // 构建TableValueSetter出参
        TableValueSetter setter = createTableValueSetter();

        String rateDateUseField = generateReturnInfo.getRateDateUseField();
        String rateDateRule = generateReturnInfo.getRateDateRule();
        int rateDateDay = generateReturnInfo.getRateDateDay();
        String payDateUseField = generateReturnInfo.getPayDateUseField();
        String payDateRule = generateReturnInfo.getPayDateRule();
        int payDateDay = generateReturnInfo.getPayDateDay();
        String periodDateUseField = generateReturnInfo.getPeriodDateUseField();

        for (int i = 0; i < createRowCount; i++) {

            Date endDate = SWCDateTimeUtils.addDay(startDate, period);

            // Rate and pay dates are anchored on the start or the end date, as their UseField
            // says, then shifted by addDayByRule with the configured rule and day count.
            setter.addRow(new Object[] {generateReturnInfo.getCalFrequencyPkValue(), startDate, endDate,
                // 计薪日
                "startdate".equals(rateDateUseField) ? addDayByRule(startDate, rateDateRule, rateDateDay)
                    : addDayByRule(endDate, rateDateRule, rateDateDay),
                // 发薪日
                "startdate".equals(payDateUseField) ? addDayByRule(startDate, payDateRule, payDateDay)
                    : addDayByRule(endDate, payDateRule, payDateDay),
                // 核算起始日
                "startdate".equals(periodDateUseField) ? startDate : endDate,
                // 核算截止日
                "startdate".equals(periodDateUseField) ? startDate : endDate});

            // The next period starts one day after this end date, so periods never overlap or
            // leave gaps; with period 6, day 1–7 is followed by day 8–14.
            startDate = SWCDateTimeUtils.addDay(endDate, 1L);
        }

        // Returns the indexes of the rows just created in entryentity.
        int[] createRowIndex = formDataModel.batchCreateNewEntryRow("entryentity", setter);
        formDataModel.endInit();
        return createRowIndex;
    }
}
