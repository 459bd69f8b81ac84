/*
 * Hold statuses with integer codes 0 to 5; labels are reachable only through the static lookup,
 * which loads them from swc-hsas-common.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 停缓发状态，编码存于 hsas_onholdbill.status、hsas_onholdfile.status，及核算结果、发放明细、分摊明细的 onholdstatus
 */
public enum OnHoldStatusEnum {
    STATUS_SAVE(0, "保存", "OnHoldStatusEnum_0"),
    STATUS_RELEASE(1, "解除停缓发", "OnHoldStatusEnum_1"),
    STATUS_ONHOLD(2, "停缓发", "OnHoldStatusEnum_2"),
    STATUS_TOPAY(3, "待发放", "OnHoldStatusEnum_3"),
    STATUS_STOPPAY(4, "终止发放", "OnHoldStatusEnum_4"),
    ABANDON(5, "作废", "OnHoldStatusEnum_5");

    private final int code;
    private final String desc;
    private final String resId;

    OnHoldStatusEnum(int code, String desc, String resId) {
        this.code = code;
        this.desc = desc;
        this.resId = resId;
    }

    public int getCode() {
        return code;
    }

    /**
     * Searches the six constants in order; an unmatched code, such as 6, returns an empty string
     * rather than throwing.
     */
    public static String getDesc(int code) {
        for (OnHoldStatusEnum value : values()) {
            if (value.code == code) {
                return ResManager.loadKDString(value.desc, value.resId, "swc-hsas-common");
            }
        }
        return "";
    }
}
