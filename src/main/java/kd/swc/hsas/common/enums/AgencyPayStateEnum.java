/*
 * Agency payout state with one constant, NOT_GENERATE, whose code is the string 0.
 */
package kd.swc.hsas.common.enums;

/**
 * 代理发放状态，编码存于 hsas_paydetail.agencypaystate
 */
public enum AgencyPayStateEnum {
    NOT_GENERATE("0");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
