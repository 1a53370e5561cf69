/*
 * Captures a database's configuration parameters and compares two such snapshots. The constructor
 * reads every row of the DB_GET_CFG table function into a map from parameter name to a two-item
 * list of value and flags. equals walks only the names that both snapshots share and skips
 * parameters that are AUTOMATIC on both sides. It reports flag or value mismatches into a
 * formatter and prints them under one header. It then returns whether no mismatch was found.
 */
package com.garletro.db2env;

import com.garletro.dbcommon.DbException;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class DbCfg {

	/**
	 * Keys are parameter names. Each list holds VALUE at index 0 and VALUE_FLAGS at index 1, the
	 * positions that equals reads.
	 */
	private HashMap<String, LinkedList<String>> dbcfgmap;
	
	public DbCfg (Connection dbconn) {
		
		setDbcfgmap(new HashMap<String, LinkedList<String>>());
		Statement dbcfgstmt = null;
		// Read with uncommitted isolation so the snapshot takes no locks; a failed query prints
		// the error and stops the run.
		String dbcfgquery = "select NAME, VALUE, VALUE_FLAGS from table(sysproc.DB_GET_CFG()) as dbmcfg with ur";
		try {
			dbcfgstmt = dbconn.createStatement();
			ResultSet dbrs = dbcfgstmt.executeQuery(dbcfgquery);
			while ( dbrs.next() ) {
				LinkedList<String> internal_ll = new LinkedList<String>();
				internal_ll.add(dbrs.getString("VALUE"));
				internal_ll.add(dbrs.getString("VALUE_FLAGS"));
				// A repeated NAME replaces the earlier entry, so each name keeps only its last
				// row.
				getDbcfgmap().put(dbrs.getString("NAME"), internal_ll);
			}
		} catch (SQLException e) {
			DbException.printSQLException(e);
			System.exit(1);
		} finally {
			if ( dbcfgstmt != null ) {
				try {
					dbcfgstmt.close();
				} catch (SQLException e) {
					DbException.printSQLException(e);
				}
			}
		}
	}

	/**
	 * @return the dbcfgmap
	 */
	public HashMap<String, LinkedList<String>> getDbcfgmap() {
		return dbcfgmap;
	}

	/**
	 * @param dbcfgmap the dbcfgmap to set
	 */
	public void setDbcfgmap(HashMap<String, LinkedList<String>> dbcfgmap) {
		this.dbcfgmap = dbcfgmap;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dbcfgmap == null) ? 0 : dbcfgmap.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		try ( Formatter dbfmt = new Formatter() ) {
			if (this == obj) {
				// The same instance returns true before the header is printed, so nothing is
				// output in that case.
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			DbCfg other = (DbCfg) obj;			
			boolean dbflag = true;
			Set<String> thisdbcfg = this.dbcfgmap.keySet();
			Set<String> otherdbcfg = other.dbcfgmap.keySet();
			// A parameter present on only one side falls outside this view and is neither compared
			// nor reported.
			Set<String> intersection = Sets.intersection(thisdbcfg, otherdbcfg);
			for (String dbcfg : intersection) {
				// parameters set to AUTOMATIC on both sides are not compared
				if ( this.dbcfgmap.get(dbcfg).get(1).equals("AUTOMATIC")
						&& other.dbcfgmap.get(dbcfg).get(1).equals("AUTOMATIC")  ) {
					continue;
				}
				// A null value is rewritten in place to the string NULL inside the snapshot's own
				// list. The value comparison below therefore never sees null, and later reads of
				// either map see NULL.
				if ( this.dbcfgmap.get(dbcfg).get(0) == null ) {
					this.dbcfgmap.get(dbcfg).set(0, "NULL");
				}
				if ( other.dbcfgmap.get(dbcfg).get(0) == null ) {
					other.dbcfgmap.get(dbcfg).set(0, "NULL");
				}
				
				// If exactly one side is AUTOMATIC, this is reported as a flag mismatch without
				// comparing values, and the line shows the two flags.
				if ( (this.dbcfgmap.get(dbcfg).get(1).equals("AUTOMATIC")
							&& ! other.dbcfgmap.get(dbcfg).get(1).equals("AUTOMATIC"))
						|| ( ! this.dbcfgmap.get(dbcfg).get(1).equals("AUTOMATIC")
							&& other.dbcfgmap.get(dbcfg).get(1).equals("AUTOMATIC")) ) {
					// The label is left-justified in 75 columns so that the SOURCE/TARGET text
					// lines up across reported lines.
					dbfmt.format(
							"%-75s %s %n",  
							new StringBuilder("\t\tDB CFG Parameter \"")
								.append(dbcfg.toUpperCase())
								.append("\" AUTOMATIC FLAG MISMATCH --> ")
								.toString(),
							new StringBuilder("SOURCE \"")
								.append(this.dbcfgmap.get(dbcfg).get(1))
								.append("\" TARGET \"")
								.append(other.dbcfgmap.get(dbcfg).get(1))
								.append("\"")
								.toString());
					dbflag = false;
				} else {
					// Reached when neither side is AUTOMATIC. Values compare as exact strings, so
					// 1024 against 2048 yields a MISMATCH line showing both.
					if ( ! this.dbcfgmap.get(dbcfg).get(0).equals(other.dbcfgmap.get(dbcfg).get(0)) ) {
						dbfmt.format(
								"%-75s %s %n",  
								new StringBuilder("\t\tDB CFG Parameter \"")
									.append(dbcfg.toUpperCase())
									.append("\" MISMATCH --> ")
									.toString(),
								new StringBuilder("SOURCE \"")
									.append(this.dbcfgmap.get(dbcfg).get(0))
									.append("\" TARGET \"")
									.append(other.dbcfgmap.get(dbcfg).get(0))
									.append("\"")
									.toString());
						dbflag = false;
					}
				}
			}
			System.out.println("\tComparing DATABASE Configuration:");
			// Findings are buffered and printed only after the header, so the header comes first.
			if ( ! dbflag )
				System.out.print(dbfmt);
			else
				System.out.println("\t\tNo Discrepancies");
			return dbflag;
		}
	}

	
}
