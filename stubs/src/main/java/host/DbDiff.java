// Stand-in for the host platform: snapshots of every H2 table, to print the rows a step changed (rows the entity
// store wrote are printed as its store: lines instead).
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class DbDiff {
    private static final List<String> STORED = new ArrayList<>();

    private DbDiff() {
    }

    /** Every row of every table of the public schema, as text. */
    public static Map<String, List<String>> snapshot() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        List<String> tables = DB.query(DBRoute.base, "select table_name from information_schema.tables where table_schema = 'public' order by table_name", rs -> {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            return names;
        });
        for (String table : tables) {
            out.put(table, rows(table, null, null));
        }
        return out;
    }

    /** The rows of a table as text, all or those whose column holds the value. */
    static List<String> rows(String table, String column, Object value) {
        String where = column == null ? "" : " where " + column + " = ?";
        return DB.query(DBRoute.base, "select * from " + table + where, column == null ? null : new Object[]{value}, rs -> {
            List<String> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder("{");
                for (int i = 1; i <= n; i++) {
                    sb.append(i > 1 ? ", " : "").append(rs.getMetaData().getColumnLabel(i)).append('=').append(kd.bos.algo.DataSet.plain(rs.getObject(i)));
                }
                rows.add(sb.append('}').toString());
            }
            return rows;
        });
    }

    /** Rows the entity store wrote or removed ("+ table row", "- table row"); its store: line tells of them. */
    static synchronized void written(List<String> removed, List<String> added) {
        STORED.addAll(removed);
        STORED.addAll(added);
    }

    /**
     * "+ table row" for rows added, "- table row" for rows removed (an update shows both); a row that the entity
     * store wrote is left out, as its store: line tells of it, unless SQL changed it again.
     */
    public static synchronized List<String> diff(Map<String, List<String>> before, Map<String, List<String>> after) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : after.entrySet()) {
            List<String> old = new ArrayList<>(before.getOrDefault(e.getKey(), List.of()));
            for (String row : old) {
                if (!e.getValue().contains(row) && !STORED.remove("- " + e.getKey() + " " + row)) {
                    out.add("- " + e.getKey() + " " + row);
                }
            }
            for (String row : e.getValue()) {
                if (!old.remove(row) && !STORED.remove("+ " + e.getKey() + " " + row)) {
                    out.add("+ " + e.getKey() + " " + row);
                }
            }
        }
        STORED.clear();
        return out;
    }
}
