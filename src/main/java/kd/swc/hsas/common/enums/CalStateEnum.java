/*
 * Calculation states with integer codes 1 to 11 and localized labels, with lookups from a code
 * either to its label or to the constant.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核算状态，编码存于 hsas_caltable.calstate（与 hsbp 的 CalStateEnum 同一编码空间）
 */
public enum CalStateEnum {
    UNCAL(1, "待核算", "CalStateEnum_0"),
    CALING(2, "核算中", "CalStateEnum_1"),
    CALED(3, "已核算", "CalStateEnum_2"),
    AUDITING(4, "审核中", "CalStateEnum_3"),
    AUDIT(5, "已审核", "CalStateEnum_4"),
    WAIT_APPROVALED(6, "待审批", "CalStateEnum_5"),
    APPROVALING(7, "审批中", "CalStateEnum_6"),
    APPROVALED(8, "审批通过", "CalStateEnum_7"),
    APPROVALED_NOT_PASS(9, "审批不通过", "CalStateEnum_8"),
    APPROVAL(10, "已审批", "CalStateEnum_9"),
    SETTLE_ACCOUNTS(11, "已结账", "CalStateEnum_10");

    private final int code;
    private final String desc;
    private final String resId;

    CalStateEnum(int code, String desc, String resId) {
        this.code = code;
        this.desc = desc;
        this.resId = resId;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resId, "swc-hsas-common");
    }

    /**
     * An unmatched code, such as 0 or 12, returns an empty string.
     */
    public static String getDesc(int code) {
        for (CalStateEnum value : values()) {
            if (value.code == code) {
                return value.getDesc();
            }
        }
        return "";
    }

    /**
     * 编码对应的核算状态，未知编码按待核算
     */
    public static CalStateEnum getCalState(Integer code) {
        for (CalStateEnum value : values()) {
            // The null check must come first, because value.code == code unboxes the Integer and a
            // null would throw NullPointerException; with the check, null falls through to UNCAL.
            if (code != null && value.code == code) {
                return value;
            }
        }
        // Also reached for any code outside 1 to 11: 99 gives UNCAL, so callers cannot tell an
        // unknown code from a real pending state.
        return UNCAL;
    }
}
