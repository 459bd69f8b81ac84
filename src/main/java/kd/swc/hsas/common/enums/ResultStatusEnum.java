/*
 * Service result status codes; the only one is ERROR, with value 500.
 */
package kd.swc.hsas.common.enums;

/**
 * 服务返回结果的状态码
 */
public enum ResultStatusEnum {
    ERROR(500);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
