/*
 * Post-calculation actions, each with a string code and a label loaded from the swc-hsas-common
 * resources on every lookup.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核算后处理方式，编码以逗号分隔存于 hsas_calpayrolltask.aftercal
 */
public enum AfterCalEnum {
    AUTO_AUDIT("1", "自动审核", "AfterCalEnum_0"),
    AUTO_PAYDETAIL("2", "自动生成发放明细", "AfterCalEnum_1");

    private final String code;
    private final String desc;
    private final String resId;

    AfterCalEnum(String code, String desc, String resId) {
        this.code = code;
        this.desc = desc;
        this.resId = resId;
    }

    /**
     * Matches a single code, so a stored list such as "1,2" must be split first; a null, joined or
     * unknown code returns an empty string.
     */
    public static String getDesc(String code) {
        for (AfterCalEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.desc, value.resId, "swc-hsas-common");
            }
        }
        return "";
    }
}
