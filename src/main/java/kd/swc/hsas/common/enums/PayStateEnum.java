/*
 * Payout states of a calculation result, stored as string codes 0 to 4, with a label lookup and a
 * default state.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发放状态，编码存于 hsas_caltable.paystate
 */
public enum PayStateEnum {
    UNCREATE("0", "未生成发放明细", "PayStateEnum_0"),
    UNPAY("1", "未发放", "PayStateEnum_1"),
    PAYING("2", "发放中", "PayStateEnum_2"),
    PAID("3", "已发放", "PayStateEnum_3"),
    CREATEDBILL("4", "已生成发放单", "PayStateEnum_4");

    private final String code;
    private final String desc;
    private final String resId;

    PayStateEnum(String code, String desc, String resId) {
        this.code = code;
        this.desc = desc;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resId, "swc-hsas-common");
    }

    /**
     * Always returns UNCREATE, whose code is 0.
     */
    public static PayStateEnum getDefault() {
        return UNCREATE;
    }

    /**
     * Compares with equals on each constant's code, so a null or a padded code such as 01 returns
     * an empty string.
     */
    public static String getDesc(String code) {
        for (PayStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.getDesc();
            }
        }
        return "";
    }
}
