// Stand-in for the host platform: the update part of a parsed KSQL statement.
package kd.bos.ksql.dom;

public class SqlUpdate {
    public SqlTableSource updateTable;
}
