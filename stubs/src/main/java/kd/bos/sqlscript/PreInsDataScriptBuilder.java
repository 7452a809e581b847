// Stand-in for the host platform: builds the pre-installed data script of a table: one INSERT statement
// per row that "select <fields> from <table> where <where>" finds, each ending with ";" and a line break.
// The map holds the script under "sql"; this stand-in writes no XML part.
package kd.bos.sqlscript;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

    public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String selectFields, String where,
            String orderBy, Object[] params) {
        List<String> columns = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            if (!f.trim().isEmpty()) {
                columns.add(f.trim());
            }
        }
        String select = "select " + String.join(", ", columns) + " from " + tableName
                + (where == null || where.trim().isEmpty() ? "" : " where " + where)
                + (orderBy == null || orderBy.trim().isEmpty() ? "" : " order by " + orderBy);
        String sql = DB.query(route, select, params, rs -> {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= columns.size(); i++) {
                    values.add(literal(rs.getObject(i)));
                }
                sb.append("INSERT INTO ").append(tableName).append('(').append(String.join(",", columns))
                        .append(") VALUES (").append(String.join(",", values)).append(");\n");
            }
            return sb.toString();
        });
        Map<String, Object> out = new HashMap<>();
        out.put("sql", sql);
        return out;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof java.util.Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) + "'";
        }
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob clob = (java.sql.Clob) v;
                v = clob.getSubString(1, (int) clob.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
