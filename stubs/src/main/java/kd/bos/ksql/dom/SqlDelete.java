// Stand-in for the host platform: the delete part of a parsed KSQL statement.
package kd.bos.ksql.dom;

public class SqlDelete {
    public SqlTableSourceBase tableSource;
}
