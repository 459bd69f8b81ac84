// Working replacement of the salary base module's history helper (kd.swc.hsbp.business.history): the default end of a
// record version's effective range (2999-12-31).
package kd.swc.hsbp.business.history;

import java.util.Calendar;
import java.util.Date;

public class BaseDataHistoryHelper {

    public static Date getDefBsled() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
