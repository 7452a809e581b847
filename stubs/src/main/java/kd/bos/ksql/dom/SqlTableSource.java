// Stand-in for the host platform: a table named in a parsed KSQL statement.
package kd.bos.ksql.dom;

public class SqlTableSource extends SqlTableSourceBase {
    public String name;

    public SqlTableSource(String name) {
        this.name = name;
    }
}
