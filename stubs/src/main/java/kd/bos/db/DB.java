// Stand-in for the platform's raw SQL access (kd.bos.db): one in-process H2 database for every route. The schema is
// every db/*.sql resource; the handler gets the real JDBC ResultSet. A table declared by a comment line
// "-- rows of entity[.entry]" just before its CREATE TABLE holds the store's rows of that entity, as one database
// stands behind both on the platform: a statement naming it sees them, and an UPDATE or DELETE on it changes them
// (FID the object's id, FENTRYID the entry row's, F + field, F + reference + ID; "FX encrypts field" names the
// column holding an encrypted field, whose plain column then holds 0).
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.Convert;
import kd.bos.standin.Store;

public class DB {
    private static final Pattern STORE_TABLE = Pattern.compile(
        "--[^\\n]*\\brows of (\\w+)(?:\\.(\\w+))?([^\\n]*)\\n\\s*CREATE TABLE (\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ENCRYPTS = Pattern.compile("\\b(F\\w+) encrypts (\\w+)");
    private static final Map<String, StoreTable> STORE_TABLES = new HashMap<>();
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:swc;DB_CLOSE_DELAY=-1;MODE=MSSQLServer");
            loadSchema(connection);
        }
        return connection;
    }

    /** Drops every table and loads the schema again (a host starting afresh). */
    public static synchronized void reset() {
        try {
            try (Statement st = connection().createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            loadSchema(connection);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    private static void loadSchema(Connection conn) throws SQLException {
        STORE_TABLES.clear();
        try {
            Enumeration<URL> dirs = DB.class.getClassLoader().getResources("db");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".sql"));
                if (files == null) {
                    continue;
                }
                Arrays.sort(files);
                for (File f : files) {
                    String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    for (String sql : text.split(";")) {
                        Matcher m = STORE_TABLE.matcher(sql);
                        if (m.find()) {
                            StoreTable t = new StoreTable(m.group(4), m.group(1), m.group(2));
                            for (Matcher e = ENCRYPTS.matcher(m.group(3)); e.find();) {
                                t.encrypted.put(e.group(1).toUpperCase(Locale.ROOT),
                                    e.group(2).toLowerCase(Locale.ROOT));
                            }
                            STORE_TABLES.put(t.name, t);
                        }
                        if (!sql.trim().isEmpty()) {
                            try (Statement st = conn.createStatement()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new SQLException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbcValue(params[i]));
            }
        }
        return ps;
    }

    private static Object jdbcValue(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /**
     * The route is ignored in this stub, and every statement runs on one in-memory H2 database,
     * unlike the platform, which sends a statement to the database its route names.
     */
    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            fill(sql);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /**
     * As in query, this stub ignores the route.
     */
    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try {
            List<StoreTable> named = fill(sql);
            List<Map<Object, Map<String, Object>>> before = new ArrayList<>();
            for (StoreTable t : named) {
                before.add(t.rows());
            }
            int count;
            try (PreparedStatement ps = prepare(sql, params)) {
                count = ps.executeUpdate();
            }
            for (int i = 0; i < named.size(); i++) {
                named.get(i).writeBack(before.get(i));
            }
            return count;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < paramsList.size(); i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(names, rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static long genLongId(String tableName) {
        return Store.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    /** Fills the tables the statement names that hold the store's rows, and returns them. */
    private static List<StoreTable> fill(String sql) throws SQLException {
        List<StoreTable> named = new ArrayList<>();
        for (StoreTable t : STORE_TABLES.values()) {
            if (t.pattern.matcher(sql).find()) {
                t.fill();
                named.add(t);
            }
        }
        return named;
    }

    /** A table of the schema that holds the store's rows of an entity, or of one of its entries. */
    private static final class StoreTable {
        private static final Encrypter ENCRYPTER = EncrypterFactory.getEncrypter();
        final String name;
        final String entity;
        final String entry;
        final Pattern pattern;
        /** The column holding an encrypted field, to the field. */
        final Map<String, String> encrypted = new HashMap<>();
        /** The table's columns, read once. */
        private List<String> columns;

        StoreTable(String name, String entity, String entry) {
            this.name = name.toUpperCase(Locale.ROOT);
            this.entity = entity;
            this.entry = entry;
            this.pattern = Pattern.compile("\\b" + name + "\\b", Pattern.CASE_INSENSITIVE);
        }

        /** The store's rows: each object, or each row of the entry of each object. */
        private List<DynamicObject[]> storeRows() {
            List<DynamicObject[]> rows = new ArrayList<>();
            for (DynamicObject obj : Store.stored(entity)) {
                if (entry == null) {
                    rows.add(new DynamicObject[] {obj, obj});
                    continue;
                }
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    rows.add(new DynamicObject[] {obj, row});
                }
            }
            return rows;
        }

        private Object key(DynamicObject[] row) {
            return Convert.normId(row[1].getPkValue());
        }

        void fill() throws SQLException {
            try (Statement st = connection().createStatement()) {
                st.execute("DELETE FROM " + name);
            }
            for (DynamicObject[] row : storeRows()) {
                List<String> names = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (String column : columns()) {
                    Object v = columnValue(column, row);
                    if (v != null) {
                        names.add(column);
                        values.add(v);
                    }
                }
                String marks = String.join(",", Collections.nCopies(names.size(), "?"));
                try (PreparedStatement ps = prepare("INSERT INTO " + name + " (" + String.join(",", names)
                    + ") VALUES (" + marks + ")", values.toArray())) {
                    ps.executeUpdate();
                }
            }
        }

        private List<String> columns() throws SQLException {
            if (columns != null) {
                return columns;
            }
            columns = new ArrayList<>();
            try (Statement st = connection().createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + name + " WHERE 1 = 0")) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getMetaData().getColumnName(i).toUpperCase(Locale.ROOT));
                }
            }
            return columns;
        }

        /** The table's rows by the key of their store row, each column to its value. */
        Map<Object, Map<String, Object>> rows() throws SQLException {
            Map<Object, Map<String, Object>> rows = new HashMap<>();
            try (Statement st = connection().createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + name)) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnName(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.put(Convert.normId(row.get(entry == null ? "FID" : "FENTRYID")), row);
                }
            }
            return rows;
        }

        /** The field a column names on a row: F + field, else F + reference + ID. */
        private static String field(String column, DynamicObject row) {
            String field = column.substring(1).toLowerCase(Locale.ROOT);
            if (!row.containsProperty(field) && field.length() > 2 && field.endsWith("id")) {
                return field.substring(0, field.length() - 2);
            }
            return field;
        }

        private Object columnValue(String column, DynamicObject[] row) {
            if ("FID".equals(column)) {
                return row[0].getPkValue();
            }
            if ("FENTRYID".equals(column) && entry != null) {
                return row[1].getPkValue();
            }
            if (encrypted.containsKey(column)) {
                Object v = row[1].get(encrypted.get(column));
                return v == null ? null : ENCRYPTER.encode(Convert.toStr(v));
            }
            String field = field(column, row[1]);
            Object v = row[1].containsProperty(field) ? row[1].get(field) : null;
            if (v != null && encrypted.containsValue(field)) {
                return BigDecimal.ZERO;
            }
            if (v instanceof DynamicObject) {
                return Convert.normId(((DynamicObject) v).getPkValue());
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? "1" : "0";
            }
            return v instanceof ILocaleString ? Convert.toStr(v) : v;
        }

        /** Carries the changes of a statement into the store: changed columns to their fields, deleted rows gone. */
        void writeBack(Map<Object, Map<String, Object>> before) throws SQLException {
            Map<Object, Map<String, Object>> after = rows();
            List<Object> deleted = new ArrayList<>();
            for (DynamicObject[] row : storeRows()) {
                Map<String, Object> was = before.get(key(row));
                Map<String, Object> now = after.get(key(row));
                if (was == null) {
                    continue;
                }
                if (now == null) {
                    if (entry == null) {
                        deleted.add(row[0].getPkValue());
                    } else {
                        row[0].getDynamicObjectCollection(entry).remove(row[1]);
                    }
                    continue;
                }
                for (Map.Entry<String, Object> cell : now.entrySet()) {
                    if (!Objects.equals(was.get(cell.getKey()), cell.getValue())) {
                        writeBack(cell.getKey(), row[1], now);
                    }
                }
            }
            Store.delete(entity, deleted);
        }

        private void writeBack(String column, DynamicObject row, Map<String, Object> now) {
            if ("FID".equals(column) || "FENTRYID".equals(column) && entry != null) {
                return;
            }
            String field = encrypted.containsKey(column) ? encrypted.get(column) : field(column, row);
            if (encrypted.containsValue(field)) {
                String cipher = null;
                for (Map.Entry<String, String> e : encrypted.entrySet()) {
                    if (e.getValue().equals(field)) {
                        cipher = Convert.toStr(now.get(e.getKey()));
                    }
                }
                Object plain = now.get("F" + field.toUpperCase(Locale.ROOT));
                row.set(field, typed(row.get(field),
                    cipher == null || cipher.trim().isEmpty() ? plain : ENCRYPTER.decode(cipher.trim())));
                return;
            }
            Object old = row.containsProperty(field) ? row.get(field) : null;
            Object v = now.get(column);
            if (!field.equals(column.substring(1).toLowerCase(Locale.ROOT))) {
                long id = Convert.toLong(v);
                if (old instanceof DynamicObject) {
                    DynamicObject ref = new DynamicObject(((DynamicObject) old).getDynamicObjectType());
                    ref.getValues().put("id", id);
                    row.set(field, id == 0L ? null : ref);
                } else {
                    row.set(field, id);
                }
                return;
            }
            row.set(field, typed(old, v));
        }

        /** A value read from the table, of the type the field's value has. */
        private static Object typed(Object old, Object v) {
            if (old instanceof Boolean) {
                return Convert.toBool(v);
            }
            if (old instanceof BigDecimal) {
                return Convert.toDecimal(v);
            }
            if (old instanceof Long) {
                return Convert.toLong(v);
            }
            if (old instanceof Integer) {
                return (int) Convert.toLong(v);
            }
            return old instanceof String ? Convert.toStr(v) : v;
        }
    }
}
