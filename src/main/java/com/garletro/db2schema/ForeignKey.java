/*
 * Loads one foreign-key constraint's catalog properties and its column-to-position map when
 * constructed, then compares a source and a target instance through equals, printing one formatted
 * line per difference it finds. The constructor runs the properties query first and the column
 * query second, both bound to the same schema, table and constraint name, and closes both
 * statements before returning. hashCode folds seven fields, the column map among them, with a
 * 31-multiplier scheme.
 */
package com.garletro.db2schema;

import com.garletro.dbcommon.DbException;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Set;

public class ForeignKey {
	
	private String constname;
	private String reftabschema;
	private String reftabname;
	/**
	 * getInt yields 0 for SQL NULL, so this is null only when no properties row matched.
	 */
	private Integer colcount; 
	private String deleterule;
	private String updaterule;
	/**
	 * Column name to its COLSEQ position within the key; a name returned twice keeps its last
	 * position. It is built before the column query runs, so it is empty, not null, when that
	 * query returns no rows.
	 */
	private HashMap<String,Integer> fkcolseqmap;
	private PreparedStatement fkpropstmt;
	private PreparedStatement fkcolseqstmt;
		
	/**
	 * Reads the constraint's properties and its column positions with two separate parameterised
	 * queries on the same connection. An SQL error is printed and stops the run.
	 */
	public ForeignKey(String fkname, String tabname, String schemaname, Connection fkconn) {
		
		String fkpropquery = "select CONSTNAME, REFTABSCHEMA, REFTABNAME, COLCOUNT,"
				+ " DELETERULE, UPDATERULE from syscat.references "
				+ "where TABSCHEMA=?"+ " and " + "TABNAME=? and "
				+ "CONSTNAME=? with ur";
		
		// Joins the constraint to its key-column usage rows on schema, table and constraint name,
		// giving the constraint's own columns with their positions.
		String fkcolseqquery = "select b.COLNAME, b.colseq from syscat.references a,"
				+ "syscat.keycoluse b where a.tabname=b.tabname and a.tabschema=b.tabschema "
				+ "and a.constname=b.constname and " 
				+ "a.tabschema=? and "+ "a.tabname=? and "
				+ "a.CONSTNAME=? with ur";

		try {
			// Placeholders are bound in the order schema, table, constraint name, matching their
			// order in the where clause.
			fkpropstmt = fkconn.prepareStatement(fkpropquery);
			fkpropstmt.setString(1, schemaname);
			fkpropstmt.setString(2, tabname);
			fkpropstmt.setString(3, fkname);
			ResultSet fkpqrs = fkpropstmt.executeQuery();
			while(fkpqrs.next()) {
			
				constname          =  fkpqrs.getString("CONSTNAME");
				reftabschema	   =  fkpqrs.getString("REFTABSCHEMA");
				reftabname		   =  fkpqrs.getString("REFTABNAME");
				colcount		   =  fkpqrs.getInt("COLCOUNT");
				deleterule		   =  fkpqrs.getString("DELETERULE");
				updaterule		   =  fkpqrs.getString("UPDATERULE");			       	
			}   	
			fkcolseqmap = new HashMap<String, Integer>();
			fkcolseqstmt = fkconn.prepareStatement(fkcolseqquery);
			fkcolseqstmt.setString(1, schemaname);
			fkcolseqstmt.setString(2, tabname);
			fkcolseqstmt.setString(3, fkname);
			ResultSet fkcsqrs = fkcolseqstmt.executeQuery();
			while(fkcsqrs.next()) {		
				fkcolseqmap.put(fkcsqrs.getString("COLNAME"), fkcsqrs.getInt("COLSEQ"));
			}
		}
		catch (SQLException e ) {
			DbException.printSQLException(e);
			System.exit(1);
		}
		finally {
			if(null != fkpropstmt) {
				try {
					fkpropstmt.close();
				} catch (SQLException e) {
					DbException.printSQLException(e);
				}
			}
			// Each close has its own catch, so a failure closing the first statement does not keep
			// the second open.
			if(null != fkcolseqstmt) {
				try {
					fkcolseqstmt.close();
				} catch (SQLException e) {
					DbException.printSQLException(e);
				}
			}
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// An empty column map hashes to 0, the same as a null one.
		result = prime * result + ((colcount == null) ? 0 : colcount.hashCode());
		result = prime * result + ((constname == null) ? 0 : constname.hashCode());
		result = prime * result + ((deleterule == null) ? 0 : deleterule.hashCode());
		result = prime * result + ((fkcolseqmap == null) ? 0 : fkcolseqmap.hashCode());
		result = prime * result + ((reftabname == null) ? 0 : reftabname.hashCode());
		result = prime * result + ((reftabschema == null) ? 0 : reftabschema.hashCode());
		result = prime * result + ((updaterule == null) ? 0 : updaterule.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		// Unlike the buffer pool comparison, a one-sided null parent table, parent schema or rule
		// only clears the flag, with nothing printed, and checking continues; only a one-sided
		// null colcount returns false at once.
		try(Formatter fkfmt = new Formatter()) {
			boolean fkflag = true;
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ForeignKey other = (ForeignKey) obj;
			if (reftabname == null) {
				if (other.reftabname != null)
					fkflag = false;
			} else if (!reftabname.equals(other.reftabname)) {
				fkfmt.format("%-75s %s %n",
						"\t\tMISMATCH FOREIGN KEY PARENT TABLE --> ", "SOURCE \"" + constname + "\""
								+ reftabname + " TARGET " + "\"" + other.constname + "\"" + other.reftabname);
				fkflag = false;
			}
			if (reftabschema == null) {
				if (other.reftabschema != null)
					fkflag = false;
			} else if (!reftabschema.equals(other.reftabschema)) {
				fkfmt.format("%-75s %s %n",
						"\t\tMISMATCH FOREIGN KEY PARENT TABLE SCHEMA --> ", "SOURCE \"" + constname + "\""
								+ reftabschema + " TARGET " + "\"" + other.constname + "\"" + other.reftabschema);
				fkflag = false;
			}
			if (colcount == null) {
				if (other.colcount != null)
					return false;
			} else if (!colcount.equals(other.colcount)) {
				fkfmt.format("%-75s %s %n", "\t\tMISMATCH FOREIGN KEY \"COLCOUNT\" --> ",
						"SOURCE \"" + constname + "\"" + colcount + " TARGET " + "\"" + other.constname + "\""
								+ other.colcount);
				fkflag = false;
			}
			// Sets.difference gives the keys here that are absent on the other side, so only
			// columns missing from the target are reported. For source {A, B} and target {A, C}
			// the line lists [B], and C is not mentioned.
			Set<String> thisfkcols = fkcolseqmap.keySet();
			Set<String> otherfkcols = other.fkcolseqmap.keySet();
			Set<String> difference = Sets.difference(thisfkcols, otherfkcols);
			if (difference.size() != 0) {
				fkfmt.format("%-75s %s %n", "\t\tMISSING FOREIGN KEY " + constname + " COLUMN(S) IN TARGET --> ",
						difference);
				fkflag = false;
			}
			// Every pair of key names is visited, but only a pair with the same column name under
			// the same constraint name is compared, so this acts as a lookup per shared column.
			// Column A at position 1 in the source and 2 in the target prints SOURCE POSITION 1
			// TARGET POSITION 2.
			for (String thisfkcolkey : fkcolseqmap.keySet()) {
				for (String otherfkcolkey : other.fkcolseqmap.keySet()) {
					if (constname.equals(other.constname) 
							&& thisfkcolkey.equals(otherfkcolkey)
							&& fkcolseqmap.get(thisfkcolkey) != other.fkcolseqmap.get(otherfkcolkey)) {
						fkfmt.format("%-75s %s %n",
								"\t\tMISMATCH FOREIGN KEY " + constname + "'s COLUMN " + "\"" + thisfkcolkey + "\""
										+ " SEQUENCE --> ",
								"SOURCE POSITION " + fkcolseqmap.get(thisfkcolkey) + " TARGET " + "POSITION "
										+ other.fkcolseqmap.get(otherfkcolkey));
						fkflag = false;
					}
				}
			}
			if (deleterule == null) {
				if (other.deleterule != null)
					fkflag = false;
			} else if (!deleterule.equals(other.deleterule)) {
				fkfmt.format("%-75s %s %n", "\t\tMISMATCH FOREIGN KEY \"DELETERULE\" --> ",
						"SOURCE \"" + constname + "\"" + deleterule + " TARGET " + "\"" + other.constname + "\""
								+ other.deleterule);
				fkflag = false;
			}
			if (updaterule == null) {
				if (other.updaterule != null)
					fkflag = false;
			} else if (!updaterule.equals(other.updaterule)) {
				fkfmt.format("%-75s %s %n", "\t\tMISMATCH FOREIGN KEY \"UPDATERULE\" --> ",
						"SOURCE \"" + constname + "\"" + updaterule + " TARGET " + "\"" + other.constname + "\""
								+ other.updaterule);
				fkflag = false;
			}
			// The buffered lines are written together only when some difference was recorded.
			if (!fkflag) {
				System.out.print(fkfmt);
			}
			return fkflag;
		}
	}
	
}
