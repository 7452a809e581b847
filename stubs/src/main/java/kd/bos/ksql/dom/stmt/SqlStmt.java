// Stand-in for the host platform: a parsed KSQL statement of a kind without its own class here.
package kd.bos.ksql.dom.stmt;

public class SqlStmt {
}
