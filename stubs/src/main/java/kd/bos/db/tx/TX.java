// Stand-in for the host platform: nested required transactions on one H2 connection per thread; a rollback
// also puts the entity store back as it was when the outer transaction began.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> ROLLBACK = new ThreadLocal<>();
    private static final ThreadLocal<Object> STORE = new ThreadLocal<>();

    public static Connection current() {
        return CONN.get();
    }

    public static TXHandle required() {
        if (CONN.get() != null) {
            return new TXHandle(false);
        }
        try {
            Connection c = DB.newConnection();
            c.setAutoCommit(false);
            CONN.set(c);
            ROLLBACK.set(false);
            STORE.set(host.Store.snapshot());
            return new TXHandle(true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This stub ignores the name and behaves exactly like required().
     */
    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle beginRequired() {
        return required();
    }

    static void markRollback() {
        ROLLBACK.set(true);
    }

    static void end(boolean owner) {
        if (!owner) {
            return;
        }
        Connection c = CONN.get();
        CONN.remove();
        try {
            if (Boolean.TRUE.equals(ROLLBACK.get())) {
                c.rollback();
                host.Store.restore(STORE.get());
            } else {
                c.commit();
            }
            c.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ROLLBACK.remove();
            STORE.remove();
        }
    }
}
