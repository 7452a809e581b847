// Stand-in for the host platform: a parsed KSQL insert statement.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlInsert;

public class SqlInsertStmt extends SqlStmt {
    public SqlInsert insert = new SqlInsert();
}
