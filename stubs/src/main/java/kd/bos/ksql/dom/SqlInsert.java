// Stand-in for the host platform: the insert part of a parsed KSQL statement.
package kd.bos.ksql.dom;

public class SqlInsert {
    public String tableName;
}
