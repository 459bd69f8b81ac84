// Stand-in for the platform file service's string utility (kd.bos.fs.util).
package kd.bos.fs.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
