/*
 * Contract for per-frequency strategies that set up the generate form and build calculation-period
 * entry rows. Its default helpers shift dates by a rule, toggle whether fields are required and
 * visible, test a frequency against a list, and build the seven-column entry template.
 * Implementations fill rows in that template's field order.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.cal.vo.BatchGenerateReturnInfo;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *  按照频率生成核算期间profile
 */
public interface CalPeriodFrequencyService {

    /**
     * 判断生成核算期间必录项是否填写
     */
    boolean parametersMandatory();

    /**
     * 生成核算期间插件：根据核算频率设置辅助参数字段可见性
     */
    void setVisible(IDataModel model);

    /**
     * 生成核算期间插件：根据核算频率检查按钮是否可用
     * @param map 用于保存特殊参数
     */
    boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map);

    /**
     * 根据开始时间、生成行数、以及ristRow生成核算期间明细行
     * @return 生成行索引
     */
    int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo);

    /**
     * 按照规则计算日期
     */
    default Date addDayByRule(Date date,String addRule,int day){
        // "add" moves the date forward by day days and "sub" moves it back; for example, the 10th
        // with "sub" and 3 gives the 7th. Any other rule, null included, returns the date
        // unchanged.
        if(SWCStringUtils.equals("add",addRule)) {
            return  SWCDateTimeUtils.addDay(date,day);
        }
        if(SWCStringUtils.equals("sub",addRule)) {
            //减法相当于加负数
            return SWCDateTimeUtils.addDay(date,0-day);
        }
        return date;
    }

    /**
     * 设置字段必录
     */
    default void setFieldMustInput(boolean flag,AbstractFormPlugin abstractFormPlugin,String... key){
        for(String str:key) {
            // Each key must name a FieldEdit control, and the same flag sets both required input
            // and visibility.
            FieldEdit fieldEdit = abstractFormPlugin.getControl(str);
            fieldEdit.setMustInput(flag);
            fieldEdit.setVisible(str,flag);
        }
    }

    /**
     * 可按照传入的拒绝频率列表判断是否继续执行
     */
    default boolean checkAllowOrNot(CalFrequencyEnum[] NOT_BATCH_GENERATE,String frequency){
        // Returns true when the frequency is in the given list; a code that matches no constant
        // makes valueOf throw.
        return Arrays.asList(NOT_BATCH_GENERATE).contains(CalFrequencyEnum.valueOf(frequency));
    }

    /**
     * 判断核算频率是否选择
     */
    default boolean frequencyNotNull(String frequency){
        // Returns true when the frequency is empty, so true means no frequency was chosen.
        return SWCStringUtils.isEmpty(frequency);
    }

    /**
     * 初始化一个模板
     */
    default TableValueSetter createTableValueSetter() {
        // The field order here fixes the position of each value in the arrays passed to addRow.
        TableValueSetter entry = new TableValueSetter();
        entry.addField("periodcalfrequency");
        entry.addField("startdate");
        entry.addField("enddate");
        entry.addField("ratedate");
        entry.addField("paydate");
        entry.addField("periodyear");
        entry.addField("perioddate");
        return entry;
    }


}
