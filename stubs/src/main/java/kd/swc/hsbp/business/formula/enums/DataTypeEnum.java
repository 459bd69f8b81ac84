// Working replacement of the salary base module's formula data types (kd.swc.hsbp.business.formula.enums), found by the
// show-type codes of the data type base data (num, amount, int, bool, date, text).
package kd.swc.hsbp.business.formula.enums;

import java.util.Arrays;
import java.util.List;

public enum DataTypeEnum {
    NUMBERIC("num", "amount"), INTEGER("int"), BOOLEAN("bool"), DATE("date"), STRING("text");

    private final List<String> codes;

    DataTypeEnum(String... codes) {
        this.codes = Arrays.asList(codes);
    }

    /** The data type of a show-type code, or null for an unknown code. */
    public static DataTypeEnum getDataType(String code) {
        for (DataTypeEnum type : values()) {
            if (type.codes.contains(code)) {
                return type;
            }
        }
        return null;
    }
}
