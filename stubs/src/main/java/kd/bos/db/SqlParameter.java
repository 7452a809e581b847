// Stand-in for the host platform: a named, typed SQL parameter; DB binds its value by position.
package kd.bos.db;

public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
