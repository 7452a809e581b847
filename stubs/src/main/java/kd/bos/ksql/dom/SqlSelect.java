// Stand-in for the host platform: a parsed KSQL query; tableSource is its first table after FROM.
package kd.bos.ksql.dom;

public class SqlSelect extends SqlSelectBase {
    public SqlTableSourceBase tableSource;
}
