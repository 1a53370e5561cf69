package com.garletro.dbcommon;

import java.sql.SQLException;

/**
 * Prints an SQL error and every exception chained to it to standard error.
 */
public class DbException {

	public static void printSQLException(SQLException ex) {
		// An SQLException iterates over its chain of next exceptions and their causes, so each
		// gets its own line.
		for (Throwable e : ex) {
			StringBuilder sb = new StringBuilder();
			if (e instanceof SQLException) {
				sb.append("SQLState: ").append(((SQLException) e).getSQLState())
					.append(" Error Code: ").append(((SQLException) e).getErrorCode())
					.append(" ");
			}
			sb.append("Message: ").append(e.getMessage());
			System.err.println(sb.toString());
		}
	}

}
