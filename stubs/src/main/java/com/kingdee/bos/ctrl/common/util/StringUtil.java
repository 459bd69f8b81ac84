// Stand-in for the platform's legacy string utility (com.kingdee.bos.ctrl.common.util).
package com.kingdee.bos.ctrl.common.util;

public class StringUtil {

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
