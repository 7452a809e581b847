// Stand-in for the host platform: the query part of a parsed KSQL select statement.
package kd.bos.ksql.dom;

public abstract class SqlSelectBase {
}
