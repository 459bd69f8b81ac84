// Part of the platform stand-in: value conversions shared by DynamicObject, rows, filters and the store.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Convert {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};

    private Convert() {
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toStr(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        Date d = parseDate(s);
        if (d == null) {
            throw new IllegalArgumentException("not a date: " + s);
        }
        return d;
    }

    /** Parses the usual date texts; null when none fits. */
    public static Date parseDate(String s) {
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            try {
                if (s.length() == pattern.replace("'", "").length()) {
                    return f.parse(s);
                }
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    public static boolean isEmptyId(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() == 0L;
        }
        String s = toStr(v).trim();
        return s.isEmpty() || "0".equals(s);
    }

    /** A key value as the store keeps it: numbers (and numeric text) as Long. */
    public static Object normId(Object v) {
        if (v instanceof DynamicObject) {
            return normId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number && !(v instanceof BigDecimal && ((BigDecimal) v).scale() > 0)) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) v);
        }
        return v;
    }

    /** The values of an array, a collection or a single value. */
    public static List<Object> toList(Object v) {
        if (v == null) {
            return new ArrayList<>();
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            List<Object> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return new ArrayList<>(Collections.singletonList(v));
    }

    /**
     * Compares two values as a database would: numbers by value, dates by time, booleans as 1/0, references by id, the
     * rest as text. A missing value compares as the other side's empty value (0, "", false).
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            int sign = a == null ? -1 : 1;
            if (other instanceof Number || other instanceof Boolean) {
                int c = toDecimal(other).signum();
                return a == null ? -c : c;
            }
            if (other instanceof String && ((String) other).trim().isEmpty()) {
                return 0;
            }
            return sign;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDateOrNull(a);
            Date db = toDateOrNull(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = decimalOrNull(a);
            BigDecimal nb = decimalOrNull(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return toStr(a).compareTo(toStr(b));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return normId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal decimalOrNull(Object v) {
        try {
            return toDecimal(v);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Date toDateOrNull(Object v) {
        try {
            return toDate(v);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
