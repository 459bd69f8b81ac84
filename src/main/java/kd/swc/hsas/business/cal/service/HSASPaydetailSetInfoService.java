/*
 * Fills a pay detail object from three sources: a payroll calculation-table record, a payment
 * setting entity and the calculation task held by the pay detail service. setCalItemInfo copies
 * task, person, organization, employment, receiver, bank and period fields, and sets the pay state
 * and agency pay state to their initial codes. setHisItemInfo links the salary file and pay
 * setting versions by id. Both methods only write to detailObj, and the caller must supply a
 * record that carries a person version.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class HSASPaydetailSetInfoService {
    /**
     * Each state field is written with its initial code, so passing in a detailObj that is being
     * reused resets its pay and agency pay progress.
     */
    public static void setCalItemInfo(DynamicObject dyObj, HSASPaydetailService paydetailService, DynamicObject ent,
        DynamicObject detailObj) {
        // 发放核算表
        detailObj.set("caltableid", dyObj.getLong("id"));
        // 核算任务
        detailObj.set("caltask", paydetailService.getCalTaskId());

        // 发放状态 未发放
        detailObj.set("paystate", PayStateEnum.UNPAY.getCode());

        // 停发状态
        String onHoldStatus = dyObj.getString("onholdstatus");
        // The on-hold status is copied from the source record instead of being defaulted like the
        // pay state.
        detailObj.set("onholdstatus", onHoldStatus);

        // 人员
        DynamicObject personv = dyObj.getDynamicObject("personv");
        detailObj.set("personhis", personv);
        // The detail number comes from the person version's employee number.
        detailObj.set("number", personv.getString("empnumber"));

        // 人员组
        DynamicObject salaryfilev = dyObj.getDynamicObject("salaryfilev");
        // The employee group is written only when a salary file version exists; otherwise that
        // field keeps whatever detailObj already held.
        if (null != salaryfilev) {
            long empgroupId = salaryfilev.getLong("empgroup.id");
            detailObj.set("empgroup", empgroupId);
        }

        // 薪资核算组
        long payrollgroupvid = dyObj.getLong("payrollgroupv.id");
        detailObj.set("payrollgrouphis", payrollgroupvid);

        // 支付账户
        String paytype = ent.getString("paytype");
        detailObj.set("paytype", paytype);
        // Only paytype "2" takes this branch, where the account relation is a fixed constant and
        // the receiver is the person; any other value, including null, takes both from ent.
        if (SWCStringUtils.equals(paytype, "2")) {
            // 发放方式为个人时
            detailObj.set("payrollacrel", 1010L);
            detailObj.set("receivername", personv.get("name"));
        } else {
            long socialreltypeid = ent.getLong("socialreltypeid.id");
            detailObj.set("payrollacrel", socialreltypeid);
            Object receivername = ent.get("receivername");
            detailObj.set("receivername", receivername);
        }
        //收款银行
        long bebankId = ent.getLong("bebank.id");
        detailObj.set("bebank", bebankId);
        // 银行账户
        String bankaccount = ent.getString("bankaccount");
        detailObj.set("bankaccount", bankaccount);
        // 组织
        long orgId = dyObj.getLong("org.id");
        detailObj.set("org", orgId);

        // 行政组织
        long adminOrgId = dyObj.getLong("adminorg.id");
        detailObj.set("adminorg", adminOrgId);

        // 法人实体
        long company = dyObj.getLong("company.id");
        detailObj.set("company", company);

        // 行政部门
        long department = dyObj.getLong("department.id");
        detailObj.set("department", department);

        // 职位
        long position = dyObj.getLong("position.id");
        detailObj.set("position", position);

        // 岗位
        long job = dyObj.getLong("job.id");
        detailObj.set("job", job);

        // 用工关系状态
        long laborrelstatus = dyObj.getLong("laborrelstatus.id");
        detailObj.set("laborrelstatus", laborrelstatus);

        // 用工关系类型
        long laborreltype = dyObj.getLong("laborreltype.id");
        detailObj.set("laborreltype", laborreltype);

        // 入职日期
        Date entrydate = dyObj.getDate("entrydate");
        detailObj.set("entrydate", entrydate);

        // 转正日期
        Date regulardate = dyObj.getDate("regulardate");
        detailObj.set("regulardate", regulardate);

        // 离职日期
        Date actualquitdate = dyObj.getDate("actualquitdate");
        detailObj.set("quitdate", actualquitdate);

        // 发放核算周期类型、日期、次数
        DynamicObject calTask = paydetailService.getCalTask();
        String periodcategory = calTask.getString("periodcategory");
        detailObj.set("periodcategory", periodcategory);
        detailObj.set("payrolldate", calTask.getDate("payrolldate"));
        Date payrolldate = calTask.getDate("payrolldate");
        String calcount = calTask.getString("calcount");
        // calperiod is written only when both the payroll date and the count are present;
        // otherwise it is left unset. For example, count "2" gives the date formatted by the
        // localized year-month pattern followed by "第2次".
        if (null != payrolldate && SWCStringUtils.isNotEmpty(calcount)) {
            String paryrollDateStr = SWCDateTimeUtils.format(payrolldate, ResManager.loadKDString("yyyy年MM月",
                "HSASPaydetailSetInfoService_0", "swc-hsas-business", new Object[0]));
            String calperiod = String.format(ResManager.loadKDString("%s第%s次", "HSASPaydetailSetInfoService_1",
                "swc-hsas-business", new Object[0]), paryrollDateStr, calcount);
            detailObj.set("calperiod", calperiod);
        }
        // 代理发放状态
        detailObj.set("agencypaystate", AgencyPayStateEnum.NOT_GENERATE.getCode());
    }

    /**
     * Only the ids of the two versions are stored, not the objects themselves.
     */
    public static void setHisItemInfo(DynamicObject salaryfilev, DynamicObject paysettingv,
        DynamicObject detailObj) {
        detailObj.set("salaryfilehis", salaryfilev.getLong("id"));
        detailObj.set("paysettinghis", paysettingv.getLong("id"));
    }


}
