// Stand-in for the host platform: raw SQL on one H2 in-memory database in PostgreSQL mode.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

/**
 * Every call gets its connection from connection(), which returns the current TX connection if
 * there is one and otherwise a shared auto-commit one. The first time a connection is opened, the
 * schema is filled in, and because of DB_CLOSE_DELAY=-1 the in-memory database outlives closed
 * connections, so the schema is loaded only once. newConnection calls connection() first so that
 * the schema exists. SQL passes through translate before it is prepared. The route argument is
 * never read, and checked SQL errors come back as RuntimeException.
 */
public class DB {
    public static final String URL = "jdbc:h2:mem:host;MODE=PostgreSQL;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH";
    private static Connection shared;
    private static boolean created;

    /** The connection of the current transaction, or the shared auto-commit one. */
    public static synchronized Connection connection() {
        Connection tx = TX.current();
        if (tx != null) {
            return tx;
        }
        try {
            if (shared == null || shared.isClosed()) {
                shared = DriverManager.getConnection(URL);
                if (!created) {
                    created = true;
                    createSchema(shared);
                }
            }
            return shared;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Connection newConnection() throws SQLException {
        connection();
        return DriverManager.getConnection(URL);
    }

    /** Drops every object and creates the schema again, as the database starts. */
    public static synchronized void reset() {
        execute(DBRoute.base, "drop all objects");
        createSchema(connection());
    }

    /** The host's tables (host-schema.sql, in stubs) and the module's own (schema.sql, shipped with it). */
    private static void createSchema(Connection c) {
        for (String name : new String[]{"/host-schema.sql", "/schema.sql"}) {
            try (java.io.InputStream in = DB.class.getResourceAsStream(name); java.sql.Statement st = c.createStatement()) {
                st.execute(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            } catch (SQLException | java.io.IOException e) {
                throw new RuntimeException(name, e);
            }
        }
    }

    private static final java.util.regex.Pattern TS = java.util.regex.Pattern.compile("\\{ts\\s*'(\\d{4})-(\\d{1,2})-(\\d{1,2})\\s+([\\d:]+)'\\}");

    /** The host's SQL translation, as far as this module's SQL needs it: {ts'...'} literals. */
    static String translate(String sql) {
        java.util.regex.Matcher m = TS.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, String.format("TIMESTAMP '%s-%02d-%02d %s'", m.group(1),
                    Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4)));
        }
        return m.appendTail(sb).toString();
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(translate(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
                ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp) ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
            }
        }
        return ps;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(connection(), sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(connection(), sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(translate(sql))) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(connection(), sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Named parameters are bound by position, in the order given. */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = params == null ? null : new Object[params.length];
        for (int i = 0; values != null && i < params.length; i++) {
            values[i] = params[i].getValue();
        }
        return query(route, sql, values, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::of);
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "select count(*) from information_schema.tables where lower(table_name) = ?",
                new Object[]{tableName.toLowerCase()}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static long genLongId(String tableName) {
        return Store.nextId();
    }
}
