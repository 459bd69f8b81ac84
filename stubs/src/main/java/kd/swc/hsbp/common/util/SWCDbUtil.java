// Working replacement of the salary base module's SQL utilities (kd.swc.hsbp.common.util), over the platform's DB.
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class SWCDbUtil {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }

    public static <T> T query(String route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(DBRoute.of(route), sql, params, handler);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return DB.update(route, sql, params);
    }

    public static int update(String route, String sql, Object[] params) {
        return DB.update(DBRoute.of(route), sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return DB.executeBatch(route, sql, params);
    }

    public static int[] executeBatch(String route, String sql, List<Object[]> params) {
        return DB.executeBatch(DBRoute.of(route), sql, params);
    }
}
