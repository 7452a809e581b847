// Stand-in for the host platform: a named, typed SQL parameter (the DB layer's, under its data-entity name).
package kd.bos.dataentity;

public class SqlParameter extends kd.bos.db.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
