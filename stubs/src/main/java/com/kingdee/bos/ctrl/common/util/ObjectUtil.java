// Stand-in for the platform's legacy object utility (com.kingdee.bos.ctrl.common.util).
package com.kingdee.bos.ctrl.common.util;

public class ObjectUtil {

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
