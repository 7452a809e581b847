// Stand-in for the host platform: the table source of a parsed KSQL statement.
package kd.bos.ksql.dom;

public abstract class SqlTableSourceBase {
}
