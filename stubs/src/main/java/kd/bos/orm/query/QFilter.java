// Stand-in for the platform's query filter (kd.bos.orm.query): one condition with nested and/or conditions, which
// and()/or() append in place. It evaluates itself against stored objects: dotted paths, entry fields (any row, or the
// row a flat query binds), the QCP operators, values compared as a database would.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Convert;
import kd.bos.standin.Store;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, "and"));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, "or"));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getFilter().copy(), n.getOp()));
        }
        return c;
    }

    /** The property paths this filter reads. */
    public void collectProperties(List<String> into) {
        if (property != null) {
            into.add(property);
        }
        for (QFilterNest n : nests) {
            n.getFilter().collectProperties(into);
        }
    }

    /** Whether an object (with the entry rows a flat query binds) passes: nests apply left to right. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = testOwn(obj, bound);
        for (QFilterNest n : nests) {
            result = n.isAnd() ? result && n.getFilter().test(obj, bound) : result || n.getFilter().test(obj, bound);
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj, Map<String, DynamicObject> bound) {
        if (property == null) {
            return true;
        }
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        List<Object> candidates;
        if (property.matches("-?\\d+")) {
            candidates = new ArrayList<>();
            candidates.add(property);
        } else {
            candidates = Store.values(obj, property, bound);
        }
        for (Object v : candidates) {
            if (check(op, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean check(String op, Object v) {
        switch (op) {
            case "=":
            case "==":
                return Convert.compare(v, value) == 0;
            case "!=":
            case "<>":
                return Convert.compare(v, value) != 0;
            case ">":
                return Convert.compare(v, value) > 0;
            case ">=":
                return Convert.compare(v, value) >= 0;
            case "<":
                return Convert.compare(v, value) < 0;
            case "<=":
                return Convert.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
            // ftlike is matched here as a plain like pattern, whereas the platform runs a
            // full-text search for it.
            case "ftlike":
                return like(v);
            case "not like":
                return !like(v);
            case "is null":
                return v == null || "".equals(Convert.toStr(v).trim());
            case "is not null":
                return !(v == null || "".equals(Convert.toStr(v).trim()));
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object candidate : Convert.toList(value)) {
            if (Convert.compare(v, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        String pattern = Convert.toStr(value);
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
            .matcher(Convert.toStr(v)).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value instanceof Object[]
            ? java.util.Arrays.toString((Object[]) value) : value);
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(' ').append(n.getOp()).append(' ').append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final QFilter filter;
        private final String op;

        public QFilterNest(QFilter filter, String op) {
            this.filter = filter;
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equalsIgnoreCase(op);
        }
    }
}
