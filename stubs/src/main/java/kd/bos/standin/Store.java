// Part of the platform stand-in: the one in-memory store of saved objects, per entity number. The platform's data
// services (BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper, DeleteServiceHelper, ORM) and the base
// module's SWCDataServiceHelper all read and write it. Ids come from one counter.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {
    /**
     * Saved objects live only in this static map, keyed by lower-cased entity number and then by
     * normalised id, so they are lost when the JVM ends or clear runs, unlike the platform's data
     * services, which write saved objects to the database.
     */
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000000000L);

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store (a host starting afresh). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    /** The stored object itself (read only), or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        if (entity == null || id == null) {
            return null;
        }
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(entity.toLowerCase(Locale.ROOT));
        return t == null ? null : t.get(Convert.normId(id));
    }

    /** A new object of the entity, typed from metadata where resources hold it. */
    public static DynamicObject newObject(String entity) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        return obj;
    }

    /** The stored objects of an entity themselves, for the SQL tables that hold its rows. */
    public static synchronized List<DynamicObject> stored(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized DynamicObject save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (entity == null) {
            throw new IllegalArgumentException("an object without an entity number cannot be saved");
        }
        if (Convert.isEmptyId(obj.get("id"))) {
            obj.set("id", newId());
        }
        assignEntryIds(obj);
        Object id = Convert.normId(obj.getPkValue());
        LinkedHashMap<Object, DynamicObject> t = table(entity);
        DynamicObject stored = t.get(id);
        DynamicObject copy = copy(obj, true);
        if (stored == null) {
            t.put(id, copy);
        } else {
            stored.getValues().putAll(copy.getValues());
        }
        return obj;
    }

    private static void assignEntryIds(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (Convert.isEmptyId(row.get("id"))) {
                        row.set("id", newId());
                    }
                    if (Convert.isEmptyId(row.get("seq"))) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignEntryIds(row);
                }
            }
        }
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        LinkedHashMap<Object, DynamicObject> t = table(entity);
        int n = 0;
        for (Object id : ids) {
            if (t.remove(Convert.normId(id)) != null) {
                n++;
            }
        }
        return n;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            if (matches(o, filters, null)) {
                ids.add(o.getPkValue());
            }
        }
        return delete(entity, ids);
    }

    /** Copies of the objects that pass the filters, keeping the selected top-level properties (all for null/"*"). */
    public static synchronized List<DynamicObject> load(String entity, String select, QFilter[] filters,
        String orderBy, int top) {
        List<Context> ctx = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            if (matches(o, filters, null)) {
                ctx.add(new Context(o, null));
            }
        }
        sort(ctx, orderBy);
        List<String> keep = null;
        if (select != null && !select.trim().isEmpty() && !"*".equals(select.trim())) {
            keep = new ArrayList<>();
            keep.add("id");
            for (String[] f : parseSelect(select)) {
                String head = f[0].indexOf('.') > 0 ? f[0].substring(0, f[0].indexOf('.')) : f[0];
                keep.add(head.toLowerCase(Locale.ROOT));
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Context c : ctx) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject copy = copy(c.obj, false);
            if (keep != null) {
                copy.getValues().keySet().retainAll(withEntries(copy, keep));
            }
            result.add(copy);
        }
        return result;
    }

    /**
     * The kept names and the entries whose rows (or sub-entry rows) hold one of them: selecting an entry's field loads
     * the entry.
     */
    private static List<String> withEntries(DynamicObject obj, List<String> keep) {
        List<String> names = new ArrayList<>(keep);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (String name : keep) {
                    if (!"id".equals(name) && holds((DynamicObjectCollection) e.getValue(), name)) {
                        names.add(e.getKey());
                        break;
                    }
                }
            }
        }
        return names;
    }

    /** Whether a row of the entry, or of one of its sub-entries, holds the name. */
    private static boolean holds(DynamicObjectCollection rows, String name) {
        for (DynamicObject row : rows) {
            if (row.getValues().containsKey(name)) {
                return true;
            }
            for (Object v : row.getValues().values()) {
                if (v instanceof DynamicObjectCollection && holds((DynamicObjectCollection) v, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Flat rows, one per object (or per entry row where selected fields go through an entry), keyed by the selected
     * name or its alias; a reference reads as its id.
     */
    public static synchronized DynamicObjectCollection query(String entity, String select, QFilter[] filters,
        String orderBy, int top) {
        List<String[]> fields = parseSelect(select);
        List<String> paths = new ArrayList<>();
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        List<Context> ctx = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            List<String> chain = entryChain(o, paths);
            for (Map<String, DynamicObject> bound : expand(o, chain, 0, new HashMap<>())) {
                if (matches(o, filters, bound)) {
                    ctx.add(new Context(o, bound));
                }
            }
        }
        sort(ctx, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Context c : ctx) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] f : fields) {
                Object v = first(values(c.obj, f[0], c.bound));
                if (v instanceof DynamicObject) {
                    v = Convert.normId(((DynamicObject) v).getPkValue());
                } else if (v instanceof DynamicObjectCollection) {
                    continue;
                } else if (v instanceof Date) {
                    v = new Date(((Date) v).getTime());
                }
                row.set(f[1], v);
            }
            rows.add(row);
        }
        return rows;
    }

    public static synchronized int count(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : table(entity).values()) {
            if (matches(o, filters, null)) {
                n++;
            }
        }
        return n;
    }

    private static boolean matches(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Parses "a, b.c as x, d y" into {path, key} pairs. */
    public static List<String[]> parseSelect(String select) {
        List<String[]> fields = new ArrayList<>();
        if (select == null) {
            return fields;
        }
        for (String part : select.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                fields.add(new String[] {words[0], words[words.length - 1]});
            } else if (words.length == 2) {
                fields.add(new String[] {words[0], words[1]});
            } else {
                fields.add(new String[] {words[0], words[0]});
            }
        }
        return fields;
    }

    /** The values a path reaches from an object: several where it passes an entry that no binding fixes. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        collect(obj, path, "", bound, out);
        return out;
    }

    private static void collect(DynamicObject obj, String path, String prefix, Map<String, DynamicObject> bound,
        List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0 || obj.containsProperty(path)) {
            out.add(obj.get(path));
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object v = obj.containsProperty(head) ? obj.get(head) : null;
        if (v instanceof DynamicObjectCollection) {
            String p = (prefix.isEmpty() ? head : prefix + "." + head).toLowerCase(Locale.ROOT);
            if (bound != null && bound.containsKey(p)) {
                collect(bound.get(p), rest, p, bound, out);
                return;
            }
            DynamicObjectCollection coll = (DynamicObjectCollection) v;
            if (coll.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : coll) {
                collect(row, rest, p, bound, out);
            }
            return;
        }
        out.add(obj.get(path));
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** The entry path (e.g. ["entry", "entry.subentry"]) the given paths pass through on this object. */
    private static List<String> entryChain(DynamicObject o, List<String> paths) {
        List<String> best = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            DynamicObject cur = o;
            String prefix = "";
            String[] segs = path.split("\\.");
            for (int i = 0; i < segs.length - 1 && cur != null; i++) {
                if (cur.containsProperty(path.substring(prefix.isEmpty() ? 0 : prefix.length() + 1))) {
                    break;
                }
                Object v = cur.containsProperty(segs[i]) ? cur.get(segs[i]) : null;
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                if (!(v instanceof DynamicObjectCollection)) {
                    break;
                }
                chain.add(prefix.toLowerCase(Locale.ROOT));
                DynamicObjectCollection coll = (DynamicObjectCollection) v;
                cur = coll.isEmpty() ? null : coll.get(0);
            }
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        return best;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> chain, int level,
        Map<String, DynamicObject> bound) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        if (level >= chain.size()) {
            out.add(bound);
            return out;
        }
        String p = chain.get(level);
        String name = p.substring(p.lastIndexOf('.') + 1);
        Object v = obj == null ? null : obj.get(name);
        List<DynamicObject> items = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
        if (items == null || items.isEmpty()) {
            Map<String, DynamicObject> b = new HashMap<>(bound);
            b.put(p, null);
            out.addAll(expand(null, chain, level + 1, b));
            return out;
        }
        for (DynamicObject item : items) {
            Map<String, DynamicObject> b = new HashMap<>(bound);
            b.put(p, item);
            out.addAll(expand(item, chain, level + 1, b));
        }
        return out;
    }

    private static final class Context {
        final DynamicObject obj;
        final Map<String, DynamicObject> bound;

        Context(DynamicObject obj, Map<String, DynamicObject> bound) {
            this.obj = obj;
            this.bound = bound;
        }
    }

    private static void sort(List<Context> ctx, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Context> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            final String path = words[0];
            final boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Context> c = (x, y) -> {
                int r = Convert.compare(first(values(x.obj, path, x.bound)), first(values(y.obj, path, y.bound)));
                return desc ? -r : r;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            ctx.sort(cmp);
        }
    }

    /** A deep copy of an object and its entries. */
    public static DynamicObject copy(DynamicObject o) {
        return copy(o, false);
    }

    private static DynamicObject copy(DynamicObject o, boolean forStore) {
        return copy(o, forStore, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject o, boolean forStore, IdentityHashMap<Object, Object> seen) {
        Object done = seen.get(o);
        if (done != null) {
            return (DynamicObject) done;
        }
        DynamicObject c = new DynamicObject(o.getDynamicObjectType());
        seen.put(o, c);
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            c.getValues().put(e.getKey(), copyValue(e.getValue(), forStore, seen, c));
        }
        return c;
    }

    private static Object copyValue(Object v, boolean forStore, IdentityHashMap<Object, Object> seen,
        DynamicObject owner) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection coll = new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) {
                coll.add(copy(row, forStore, seen));
            }
            return coll;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            String entity = ref.getDynamicObjectType().getName();
            if (forStore && entity != null && !Convert.isEmptyId(ref.get("id"))
                && find(entity, ref.getPkValue()) != null) {
                // kept by id: reading it goes to the stored object
                DynamicObject stub = new DynamicObject(ref.getDynamicObjectType());
                stub.getValues().put("id", ref.getPkValue());
                return stub;
            }
            return copy(ref, forStore, seen);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }
}
