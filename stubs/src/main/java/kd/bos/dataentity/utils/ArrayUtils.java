// Stand-in for the platform's array utilities (kd.bos.dataentity.utils).
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static Object[] addAll(Object[] a, Object[] b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        Object[] all = new Object[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
