// Stand-in for the host platform: SQL on a given data center; every account reaches the one H2 database.
package kd.bos.session.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;

public class DBUtils {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }

    public static boolean execute(Account account, DBRoute route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }

    public static <T> T query(Account account, DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }
}
