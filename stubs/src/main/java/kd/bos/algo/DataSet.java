// Stand-in for the host platform: the rows of a query, read once in order.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int pos;

    private DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public static DataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[md.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = plain(rs.getObject(i + 1));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    /** A CLOB is read as its text, as the host's data sets do. */
    public static Object plain(Object value) throws SQLException {
        if (value instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(pos++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Closing does nothing here because the rows are already held in memory, while the host's data
     * set closes its underlying query.
     */
    @Override
    public void close() {
    }
}
