// Stand-in for the host platform: the KSQL statement parser. It reads the statement kind and its table:
// DELETE [FROM] t, INSERT INTO t, UPDATE t, SELECT ... FROM t (the first FROM outside brackets and quotes);
// any other kind is a plain SqlStmt, and a statement that names no table is refused.
package kd.bos.ksql.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.exception.ParserException;

public class SqlStmtParser {
    private static final String NAME = "\\s+\"?([A-Za-z_][A-Za-z0-9_$.]*)\"?";
    private static final Pattern DELETE = Pattern.compile("(?is)^delete(?:\\s+from)?" + NAME + ".*");
    private static final Pattern INSERT = Pattern.compile("(?is)^insert\\s+into" + NAME + ".*");
    private static final Pattern UPDATE = Pattern.compile("(?is)^update" + NAME + "\\s+set\\b.*");
    private static final Pattern FROM = Pattern.compile("(?is)^from" + NAME + ".*");

    private final String sql;

    public SqlStmtParser(String sql) {
        this.sql = sql == null ? "" : sql.trim();
    }

    public SqlStmt stmt() throws ParserException {
        String word = sql.split("\\s+", 2)[0].toLowerCase();
        Matcher m;
        switch (word) {
            case "delete":
                m = match(DELETE, sql);
                SqlDeleteStmt delete = new SqlDeleteStmt();
                delete.delete.tableSource = new SqlTableSource(m.group(1));
                return delete;
            case "insert":
                m = match(INSERT, sql);
                SqlInsertStmt insert = new SqlInsertStmt();
                insert.insert.tableName = m.group(1);
                return insert;
            case "update":
                m = match(UPDATE, sql);
                SqlUpdateStmt update = new SqlUpdateStmt();
                update.update.updateTable = new SqlTableSource(m.group(1));
                return update;
            case "select":
                m = match(FROM, sql.substring(topLevelFrom()));
                SqlSelect select = new SqlSelect();
                select.tableSource = new SqlTableSource(m.group(1));
                SqlSelectStmt stmt = new SqlSelectStmt();
                stmt.select = select;
                return stmt;
            default:
                if (word.isEmpty()) {
                    throw new ParserException("empty statement");
                }
                return new SqlStmt();
        }
    }

    private Matcher match(Pattern p, String text) throws ParserException {
        Matcher m = p.matcher(text);
        if (!m.matches()) {
            throw new ParserException("cannot parse: " + sql);
        }
        return m;
    }

    /** Index of the first FROM keyword outside brackets and quoted text. */
    private int topLevelFrom() throws ParserException {
        int depth = 0;
        boolean quoted = false;
        String lower = sql.toLowerCase();
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && lower.startsWith("from", i)
                    && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)))
                    && (i + 4 < sql.length() && Character.isWhitespace(sql.charAt(i + 4)))) {
                return i;
            }
        }
        throw new ParserException("no FROM in: " + sql);
    }
}
