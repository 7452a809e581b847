// Stand-in for the host platform: a parsed KSQL delete statement.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlDelete;

public class SqlDeleteStmt extends SqlStmt {
    public SqlDelete delete = new SqlDelete();
}
