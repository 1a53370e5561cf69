/*
 * Collects the base tables of one schema and compares them with those of a target schema. The
 * constructor fills tableset from syscat.tables. tabsCompare first reports source tables that are
 * absent from the target. It then builds a Db2sepTable on each side for every table present in
 * both, and uses their equals to decide each table's result. Both connections must stay open until
 * tabsCompare finishes, since the table objects query through them.
 */
package com.garletro.db2sepschema;

import com.garletro.dbcommon.DbException;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Db2sepSchema {
	private String 	 		schemaname;

	/**
	 * Insertion-ordered, so tables are handled in the order the catalog returned them.
	 */
	private Set<String> 	tableset;
	private PreparedStatement	tabstmt;
	private Connection 		sconn;
	
	public Db2sepSchema(String schemaname, Connection sconn) {
		super();
		this.schemaname = schemaname;
		this.sconn = sconn;

		tableset = new LinkedHashSet<String>();
		
		
		
		String tabsetquery = new StringBuilder()
				.append("select tabname from syscat.tables where tabschema=?")
				.append(" and type='T'").toString();
		try {
			tabstmt = sconn.prepareStatement(tabsetquery);
			tabstmt.setString(1, schemaname);
			ResultSet trs = tabstmt.executeQuery();
			while(trs.next()) {
				tableset.add(trs.getString("TABNAME"));
			}
		}catch (SQLException e) {
			DbException.printSQLException(e);
			// Any catalog failure ends the process with status 1.
			System.exit(1);
		}
		finally {
			if(tabstmt!=null) {
				try {
					tabstmt.close();
				} catch (SQLException e) {
					DbException.printSQLException(e);
				}
			}
		}
	}
	/**
	 * This schema acts as the source and trgschema as the target. Tables that exist only in the
	 * target are not reported.
	 */
	public void tabsCompare(Db2sepSchema trgschema) 
	{
		Set<String> difference = Sets.difference(this.tableset, trgschema.tableset);
		if(difference.size()!=0) {
			System.out.println("\tFollowing table(s) do not exist in target schema " + trgschema.schemaname);
		}
		
		try(Formatter sfmt = new Formatter()){
			for(String tabname : difference) {
				sfmt.format("%-75s %s %n", "\t\tMISSING TABLE --> ", tabname);
			}
			// The buffer is printed, followed by a blank line, even when no table is missing.
			System.out.print(sfmt);
			System.out.println();
		}
		
		// Guava's intersection iterates in the order of tableset, so common tables follow the
		// source order.
		Set<String> intersection = Sets.intersection(tableset, trgschema.tableset);
		Map<String, Db2sepTable> srctablepropmap = new HashMap<String, Db2sepTable>(); 
		Map<String,Db2sepTable> trgtablepropmap = new HashMap<String, Db2sepTable>(); 

		for(String tabname : intersection)
		{
			srctablepropmap.put(tabname, new Db2sepTable(tabname, schemaname, sconn));
			trgtablepropmap.put(tabname, new Db2sepTable(tabname, trgschema.schemaname, trgschema.sconn));
			System.out.println("\tComparing table " + tabname + " between source and target");
			// Only a true result prints the no-discrepancy line; any detail about a mismatch comes
			// from the equals call itself.
			if(srctablepropmap.get(tabname).equals(trgtablepropmap.get(tabname)))
			System.out.println("\t\tNo Discrepancies!");
			System.out.println();
		}
		
	}

}
