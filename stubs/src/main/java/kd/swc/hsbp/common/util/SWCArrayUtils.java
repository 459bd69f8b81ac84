// Working replacement of the salary base module's array utilities (kd.swc.hsbp.common.util).
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {
    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
