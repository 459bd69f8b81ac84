// Working replacement of the salary base module's object utilities (kd.swc.hsbp.common.util).
package kd.swc.hsbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;

public class SWCObjectUtils {
    /** Empty as the platform's ObjectUtils says, and a blank text too. */
    public static boolean isEmpty(Object o) {
        return o instanceof CharSequence ? o.toString().trim().isEmpty() : ObjectUtils.isEmpty(o);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
