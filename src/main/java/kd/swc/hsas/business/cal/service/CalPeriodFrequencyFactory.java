/*
 * Picks the calculation-period strategy for a frequency code. An empty code gives the default
 * strategy. Any other code must exactly equal a CalFrequencyEnum constant name, or valueOf throws
 * IllegalArgumentException.
 */
package kd.swc.hsas.business.cal.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 根据频率获取具体实现
 */
public class CalPeriodFrequencyFactory {
    public static CalPeriodFrequencyService getCalPeriodFrequencyService(String frequency, AbstractFormPlugin abstractFormPlugin, IDataModel model){
        if(SWCStringUtils.isEmpty(frequency)){
            return new DefaultFrequencyImpl(abstractFormPlugin, model);
        }
        CalFrequencyEnum calFrequencyEnum = CalFrequencyEnum.valueOf(frequency);
        CalPeriodFrequencyService calPeriodFrequencyService;
        switch (calFrequencyEnum) {
            case MONTH:
                calPeriodFrequencyService = new CalPeriodMonthFrequencyImpl(abstractFormPlugin, model);
                break;
            // Weekly and biweekly share one strategy.
            case WEEK:
            case BIWEEKLY:
                calPeriodFrequencyService = new CalPeriodWeekFrequencyImpl(abstractFormPlugin, model);
                break;
            case HALF_MONTH:
                calPeriodFrequencyService = new CalPeriodHalfMonthFrequencyImpl(abstractFormPlugin, model);
                break;
            case DAY:
                calPeriodFrequencyService = new CalPeriodDayFrequencyImpl(abstractFormPlugin, model);
                break;
            // Any other enum constant gets the default strategy.
            default:
                calPeriodFrequencyService = new DefaultFrequencyImpl(abstractFormPlugin, model);
                break;
        }
        return calPeriodFrequencyService;
    }
}
