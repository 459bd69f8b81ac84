// Working replacement of the salary base module's number checks (kd.swc.hsbp.common.util).
package kd.swc.hsbp.common.util;

public class SWCNumberValidateUtils {
    public static boolean isRealNumber(String s) {
        return s != null && s.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
    }

    public static boolean isInteger(String s) {
        return s != null && s.trim().matches("[-+]?\\d+");
    }
}
