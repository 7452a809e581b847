// Stand-in for the host platform: a parsed KSQL update statement.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlUpdate;

public class SqlUpdateStmt extends SqlStmt {
    public SqlUpdate update = new SqlUpdate();
}
