/*
 * Returns the salary items an approval template may list, read through a data service helper on
 * the salary item entity, with status C and enable 1 as the query filter.
 */
package kd.swc.hsas.business.approve;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 审批单模板设置服务
 */
public class ApproveSettingService {

    /**
     * 审批单模板可展示的薪酬项目：已审核、已启用
     * @param entityNumber 模板实体编码
     * @return id, name, datatype.storagetype
     */
    public static DataSet getSalaryItem(String entityNumber) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        // Rows come back sorted by index and then by number, so items with equal index keep a
        // stable number order.
        return helper.queryDataSet(entityNumber, "id,name,datatype.storagetype", new QFilter[]{filter},
                "index asc,number asc");
    }
}
