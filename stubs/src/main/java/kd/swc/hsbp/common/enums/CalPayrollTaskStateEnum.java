// Working replacement of the salary base module's payroll task states (kd.swc.hsbp.common.enums); the code is what
// hsas_calpayrolltask.taskstatus stores.
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    UNCAL("1"), PROCESSING("2"), CALED("3"), ABNORMAL("4");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
