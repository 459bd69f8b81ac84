// Working replacement of the salary base module's date utilities (kd.swc.hsbp.common.util).
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.standin.Convert;

public class SWCDateTimeUtils {

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd" and the like. */
    public static Date parseDate(String text) throws ParseException {
        Date d = text == null ? null : Convert.parseDate(text.trim());
        if (d == null) {
            throw new ParseException("Unparseable date: \"" + text + "\"", 0);
        }
        return d;
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f.parse(text);
    }

    public static Date addDay(Date date, long days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, (int) days);
        return c.getTime();
    }

    public static Date getOffsetDate(Date date, int days) {
        return addDay(date, days);
    }

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /** The month, 1 to 12. */
    public static int getMonth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    private static int field(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }

    /** The date at 00:00:00.000. */
    public static Date getDateWithoutMinTs(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Whether the first date's day is before the second's. */
    public static boolean dayBefore(Date a, Date b) {
        return getDateWithoutMinTs(a).before(getDateWithoutMinTs(b));
    }
}
