// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.db;

/** Names the database that SQL runs on. */
public class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
