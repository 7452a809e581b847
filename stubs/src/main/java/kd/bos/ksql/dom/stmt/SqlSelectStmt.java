// Stand-in for the host platform: a parsed KSQL select statement.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlSelectBase;

public class SqlSelectStmt extends SqlStmt {
    public SqlSelectBase select;
}
