// Stand-in for the platform's raw SQL access (kd.bos.db): one in-process H2 database for every route. The schema is
// every db/*.sql resource; the handler gets the real JDBC ResultSet.
package kd.bos.db;

import java.io.File;
import java.io.IOException;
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
import java.util.Enumeration;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.Store;

public class DB {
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

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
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

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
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
}
