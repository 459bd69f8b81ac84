// Working replacement of the salary base module's salary-slip release states (kd.swc.hsbp.common.enums): the code is
// kept in hsas_caltable.salarystatus.
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    NORELEASE("0"),
    UNRELEASE("1"),
    RELEASEING("2"),
    RELEASED("3"),
    RELEASEFAILED("4"),
    RECOVEREING("5"),
    RECOVERED("6"),
    INVALID("7");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The state of a code, or null for an unknown code. */
    public static ReleaseStateEnum getByStatus(String code) {
        for (ReleaseStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
