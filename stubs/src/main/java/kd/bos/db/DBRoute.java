// Stand-in for the host platform: a database route; every route reaches the one H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute permission = new DBRoute("permission");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute workflow = new DBRoute("wf");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
