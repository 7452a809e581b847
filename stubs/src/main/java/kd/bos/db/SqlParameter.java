// Stand-in for the host platform: a named, typed SQL parameter of the DB layer; DB binds its value by position.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
