// Working replacement of the salary base module's list utilities (kd.swc.hsbp.common.util).
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class SWCListUtils {
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** The list cut into parts of at most size elements. */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        if (list == null) {
            return parts;
        }
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return parts;
    }
}
