// Stand-in of the host platform: the name of a database.
package kd.bos.db;

public class DBRoute {
	final String route;

	public DBRoute(String route) { this.route = route; }
}
