// Stand-in for the platform's string utilities (kd.bos.util).
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
