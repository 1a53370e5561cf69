/*
 * Stand-in for a Db2 server (not IBM's driver or server): a JDBC driver for URLs
 * jdbc:db2standin:<path of a .sql file>. Each file is an in-memory HSQLDB database in Db2
 * syntax mode, made the first time from catalog.sql (Db2's catalog) and then the file's rows.
 */
package db2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class Db2StandInDriver implements Driver {

	private static final String PREFIX = "jdbc:db2standin:";
	private static final Set<String> loaded = new HashSet<String>();

	static {
		try {
			DriverManager.registerDriver(new Db2StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Path file = Path.of(url.substring(PREFIX.length())).toAbsolutePath().normalize();
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:" + file.toString().replace(';', '_')
				+ ";sql.syntax_db2=true", "SA", "");
		synchronized (loaded) {
			// Rows are loaded only on the first connection to a file in this JVM; later changes to
			// the file are not seen.
			if (loaded.add(file.toString())) {
				try (InputStream catalog = Db2StandInDriver.class.getResourceAsStream("catalog.sql")) {
					run(conn, new String(catalog.readAllBytes(), StandardCharsets.UTF_8));
					run(conn, Files.readString(file));
				} catch (IOException e) {
					loaded.remove(file.toString());
					throw new SQLException("Cannot read " + file, "08001", e);
				}
			}
		}
		// Db2's CHAR(integer) gives the digits, HSQLDB's the character with that code
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					if (method.getName().equals("prepareStatement"))
						args[0] = ((String) args[0]).replaceAll("(?i)\\bchar\\(([^()]*)\\)", "cast($1 as varchar(11))");
					try {
						return method.invoke(conn, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	// runs a script of statements that each end with a semicolon at the end of a line
	private static void run(Connection conn, String script) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			for (String sql : script.split(";[ \\t]*(\\R|\\z)")) {
				if (!sql.isBlank())
					stmt.execute(sql);
			}
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
