/*
 * Reports an approval-bill template can refer to, with a lookup from code to label.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 审批单模板引用报表，编码存于 hsas_approvebilltpl.schemeentryentity.referreport
 */
public enum ApproveBillTplEnum {
    SALARYDETAILRPT("1", "薪资明细表", "ApproveBillTplEnum_0"),
    SALARYSUMRPT("2", "薪资汇总表", "ApproveBillTplEnum_1");

    private final String code;
    private final String desc;
    private final String resId;

    ApproveBillTplEnum(String code, String desc, String resId) {
        this.code = code;
        this.desc = desc;
        this.resId = resId;
    }

    /**
     * Loads the label from swc-hsas-common on each call rather than keeping a fixed string.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, resId, "swc-hsas-common");
    }

    /**
     * A null or unknown code, such as 3, returns an empty string.
     */
    public static String getDesc(String code) {
        for (ApproveBillTplEnum value : values()) {
            if (value.code.equals(code)) {
                return value.getDesc();
            }
        }
        return "";
    }
}
