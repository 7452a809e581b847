// Stand-in for the host platform: snapshots of every H2 table, to print the rows a step changed.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class DbDiff {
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
            out.put(table, DB.query(DBRoute.base, "select * from " + table, rs -> {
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
            }));
        }
        return out;
    }

    /** "+ table row" for rows added, "- table row" for rows removed (an update shows both). */
    public static List<String> diff(Map<String, List<String>> before, Map<String, List<String>> after) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : after.entrySet()) {
            List<String> old = new ArrayList<>(before.getOrDefault(e.getKey(), List.of()));
            for (String row : old) {
                if (!e.getValue().contains(row)) {
                    out.add("- " + e.getKey() + " " + row);
                }
            }
            for (String row : e.getValue()) {
                if (!old.remove(row)) {
                    out.add("+ " + e.getKey() + " " + row);
                }
            }
        }
        return out;
    }
}
