// Stand-in of the host platform: SQL on an H2 database per route, made from the classpath script db/<route>.sql.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
	private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<Row> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= md.getColumnCount(); i++) {
					values.put(md.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(new Row(values));
			}
			return new DataSet(rows);
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void execute(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement ps = prepare(route, sql, params)) {
			ps.execute();
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Drops the data of every route used so far and runs its script again. */
	public static synchronized void reset() {
		try {
			for (Map.Entry<String, Connection> e : CONNECTIONS.entrySet()) {
				try (Statement st = e.getValue().createStatement()) {
					st.execute("DROP ALL OBJECTS");
				}
				runScript(e.getValue(), e.getKey());
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = connection(route.route).prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	private static synchronized Connection connection(String route) throws SQLException {
		Connection c = CONNECTIONS.get(route);
		if (c == null) {
			// This stub opens, for each route, an in-memory H2 database named after the route, or
			// the URL in the system property db.url.<route>, and runs that route's script the
			// first time the route is used; the platform's DB instead sends the SQL to the
			// database configured for the route.
			c = DriverManager.getConnection(System.getProperty("db.url." + route, "jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1"));
			runScript(c, route);
			CONNECTIONS.put(route, c);
		}
		return c;
	}

	private static void runScript(Connection c, String route) throws SQLException {
		try (Statement st = c.createStatement()) {
			st.execute("RUNSCRIPT FROM 'classpath:db/" + route + ".sql'");
		}
	}
}
