/*
 * Date helper with a single overlap check for validity ranges.
 */
package kd.swc.hsas.common.utils;

import java.util.Date;

/**
 * 日期工具类
 */
public class HsasDateUtil {

    private HsasDateUtil() {
    }

    /**
     * 两个时间段[生效日期, 失效日期)是否重叠，日期为空表示不限
     */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        // Ends are exclusive: for [day1, day2) and [day2, day3), start2.before(end1) is false, so
        // the ranges do not overlap.
        boolean firstStartsBeforeSecondEnds = start1 == null || end2 == null || start1.before(end2);
        boolean secondStartsBeforeFirstEnds = start2 == null || end1 == null || start2.before(end1);
        return firstStartsBeforeSecondEnds && secondStartsBeforeFirstEnds;
    }
}
