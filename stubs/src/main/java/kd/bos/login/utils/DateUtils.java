// Stand-in for the platform's date formatting (kd.bos.login.utils): the first argument is the pattern.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String formatDate(Date date, Object... args) {
        String pattern = args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).format(date);
    }
}
