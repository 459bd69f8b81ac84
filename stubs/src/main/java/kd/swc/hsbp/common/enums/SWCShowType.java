// Working replacement of the salary base module's show type of a data type (kd.swc.hsbp.common.enums): how a salary
// item's value shows in a grid (hsbs_datatype.showtype).
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("text"),
    INT("int"),
    AMOUNT("amount"),
    NUM("num"),
    BOOL("bool"),
    DATE("date");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
