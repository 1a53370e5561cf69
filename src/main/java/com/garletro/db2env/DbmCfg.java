/*
 * Snapshots database manager configuration parameters and compares two such snapshots. Rows from
 * the DBM_GET_CFG table function become map entries keyed by parameter name, each holding the
 * value and then its flags. equals checks only the names both sides share and skips those that are
 * AUTOMATIC on both. It flags the case where just one side is AUTOMATIC and otherwise compares
 * values, buffering each finding for printing under a single header. The result is true only when
 * nothing was found.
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

public class DbmCfg {

	/**
	 * Each list holds VALUE at index 0 and VALUE_FLAGS at index 1; equals depends on that order.
	 */
	private HashMap<String, LinkedList<String>> dbmcfgmap;
	
	public DbmCfg (Connection dbmconn) {
		
		setDbmcfgmap(new HashMap<String, LinkedList<String>>());
		Statement dbmcfgstmt = null;
		// Uncommitted read, so no locks are taken; a SQL failure is printed and stops the run.
		String dbmcfgquery = "select NAME, VALUE, VALUE_FLAGS from table(sysproc.DBM_GET_CFG()) as dbmcfg with ur";
		try {
			dbmcfgstmt = dbmconn.createStatement();
			ResultSet dbmrs = dbmcfgstmt.executeQuery(dbmcfgquery);
			while ( dbmrs.next() ) {
				LinkedList<String> internal_ll = new LinkedList<String>();
				internal_ll.add(dbmrs.getString("VALUE"));
				internal_ll.add(dbmrs.getString("VALUE_FLAGS"));
				// If NAME repeats, the later row overwrites the earlier one.
				getDbmcfgmap().put(dbmrs.getString("NAME"), internal_ll);
			}
		} catch (SQLException e) {
			DbException.printSQLException(e);
			System.exit(1);
		} finally {
			if ( dbmcfgstmt != null ) {
				try {
					dbmcfgstmt.close();
				} catch (SQLException e) {
					DbException.printSQLException(e);
				}
			}
		}
	}

	/**
	 * @return the dbmcfgmap
	 */
	public HashMap<String, LinkedList<String>> getDbmcfgmap() {
		return dbmcfgmap;
	}

	/**
	 * @param dbmcfgmap the dbmcfgmap to set
	 */
	public void setDbmcfgmap(HashMap<String, LinkedList<String>> dbmcfgmap) {
		this.dbmcfgmap = dbmcfgmap;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dbmcfgmap == null) ? 0 : dbmcfgmap.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		try ( Formatter dbmfmt = new Formatter() ) {
			if (this == obj) {
				// Comparing an instance with itself returns true at once, without printing the
				// header.
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			DbmCfg other = (DbmCfg) obj;			
			boolean dbmflag = true;
			Set<String> thisdbmcfg = this.dbmcfgmap.keySet();
			Set<String> otherdbmcfg = other.dbmcfgmap.keySet();
			// This is a live view of the names common to both maps. Names unique to one side are
			// silently left out of the comparison.
			Set<String> intersection = Sets.intersection(thisdbmcfg, otherdbmcfg);
			for (String dbmcfg : intersection) {
				// parameters set to AUTOMATIC on both sides are not compared
				if ( this.dbmcfgmap.get(dbmcfg).get(1).equals("AUTOMATIC")
						&& other.dbmcfgmap.get(dbmcfg).get(1).equals("AUTOMATIC")  ) {
					continue;
				}
				// A missing value is replaced in place by the string NULL in both snapshots, so
				// the equals call below has a non-null receiver. For example, null against 0
				// reports SOURCE "NULL" TARGET "0".
				if ( this.dbmcfgmap.get(dbmcfg).get(0) == null ) {
					this.dbmcfgmap.get(dbmcfg).set(0, "NULL");
				}
				if ( other.dbmcfgmap.get(dbmcfg).get(0) == null ) {
					other.dbmcfgmap.get(dbmcfg).set(0, "NULL");
				}
				// A one-sided AUTOMATIC flag is reported on its own, and the values are not
				// compared in that case.
				if ( (this.dbmcfgmap.get(dbmcfg).get(1).equals("AUTOMATIC")
							&& ! other.dbmcfgmap.get(dbmcfg).get(1).equals("AUTOMATIC"))
						|| ( ! this.dbmcfgmap.get(dbmcfg).get(1).equals("AUTOMATIC")
							&& other.dbmcfgmap.get(dbmcfg).get(1).equals("AUTOMATIC")) ) {
					// The first column is padded to 75 characters so the SOURCE/TARGET part aligns
					// from line to line.
					dbmfmt.format("%-75s %s %n",  
							new StringBuilder("\t\tDBM CFG Parameter \"")
								.append(dbmcfg.toUpperCase())
								.append("\" AUTOMATIC FLAG MISMATCH --> ")
								.toString(),
							new StringBuilder("SOURCE \"")
								.append(this.dbmcfgmap.get(dbmcfg).get(1))
								.append("\" TARGET \"")
								.append(other.dbmcfgmap.get(dbmcfg).get(1))
								.append("\"")
								.toString());
					dbmflag = false;
				} else {
					// With neither side AUTOMATIC, values must match exactly as strings, including
					// case and spacing.
					if ( ! this.dbmcfgmap.get(dbmcfg).get(0).equals(other.dbmcfgmap.get(dbmcfg).get(0)) ) {
						dbmfmt.format("%-75s %s %n",  
								new StringBuilder("\t\tDBM CFG Parameter \"")
									.append(dbmcfg.toUpperCase())
									.append("\" MISMATCH --> ")
									.toString(),
								new StringBuilder("SOURCE \"")
									.append(this.dbmcfgmap.get(dbmcfg).get(0))
									.append("\" TARGET \"")
									.append(other.dbmcfgmap.get(dbmcfg).get(0))
									.append("\"")
									.toString());
						dbmflag = false;
					}
				}
			}
			System.out.println("\tComparing DATABASE MANAGER Configuration:");
			// The buffered findings print under the header only if at least one mismatch was
			// recorded.
			if ( ! dbmflag )
				System.out.print(dbmfmt);
			else
				System.out.println("\t\tNo Discrepancies");
			return dbmflag;	
		}
	}

	
}
