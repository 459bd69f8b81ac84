// Working replacement of the salary base module's calc states (kd.swc.hsbp.common.enums); it shares the code space of
// the application's kd.swc.hsas.common.enums.CalStateEnum (hsas_caltable.calstate).
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL(1), CALING(2), CALED(3);

    private final int code;

    CalStateEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
