// Stand-in for the platform's filter utilities (kd.bos.orm.query).
package kd.bos.orm.query;

import java.util.LinkedHashSet;

import kd.bos.standin.Convert;

public class QFilterUtil {

    /** The distinct values of an array, a collection or a single value. */
    public static Object[] getWithoutDuplicateInValues(Object value) {
        return new LinkedHashSet<>(Convert.toList(value)).toArray();
    }
}
