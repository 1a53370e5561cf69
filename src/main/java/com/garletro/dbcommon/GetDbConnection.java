package com.garletro.dbcommon;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a connection to a database by its JDBC URL; a Db2 URL carries the user and password, as
 * in jdbc:db2://host:50000/DBNAME:user=NAME;password=SECRET;
 */
public class GetDbConnection {

	public static Connection getConnection(String dbtype, String dburl) {
		Connection conn = null;
		try {
			if (dbtype.equals("db2")) {
				Class.forName("com.ibm.db2.jcc.DB2Driver");
			}
			// Only the db2 type loads the IBM driver class by name; any other type needs a driver
			// DriverManager already knows.
			conn = DriverManager.getConnection(dburl);
		} catch (ClassNotFoundException e) {
			System.err.println(new StringBuilder("JDBC driver not found: ").append(e.getMessage()).toString());
			System.exit(1);
		} catch (SQLException e) {
			DbException.printSQLException(e);
			System.exit(1);
		}
		// Any failure exits with status 1, so callers never receive null.
		return conn;
	}

}
