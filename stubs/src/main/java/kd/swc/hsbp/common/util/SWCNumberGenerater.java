// Working replacement of the salary base module's number generator (kd.swc.hsbp.common.util): prefix, the date and
// time to the second, and a serial that runs on in this JVM, so numbers made in the same second differ.
package kd.swc.hsbp.common.util;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class SWCNumberGenerater {
    private static final SWCNumberGenerater INSTANCE = new SWCNumberGenerater();

    private final AtomicLong serial = new AtomicLong();

    public static SWCNumberGenerater getInstance() {
        return INSTANCE;
    }

    public String generaterNextNumber(Date date, String prefix) {
        return String.format("%s%s%04d", prefix, SWCDateTimeUtils.format(date, "yyyyMMddHHmmss"),
            serial.incrementAndGet() % 10000);
    }
}
