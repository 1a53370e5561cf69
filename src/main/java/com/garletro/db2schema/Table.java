/*
 * Loads one table's definition from the DB2 system catalog and compares two such tables, printing
 * each difference found. The constructor runs four catalog queries in turn on the given
 * connection: table attributes, user-defined indexes, columns and foreign keys. Along the way it
 * builds nested PrimaryKey, TbSpace, Index and ForeignKey objects from the same connection. equals
 * does the comparison, with the receiver as source and the argument as target. It buffers
 * table-level mismatch lines in a Formatter, prints them, then calls the nested objects' equals so
 * they report their own differences; it returns true only when no check failed.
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
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class Table {
	
	/**
	 * These six attributes are filled from the single syscat.tables row and stay null if no row
	 * matches.
	 */
	private Integer colcount; 
	private String datacap;
	private String compression;
	private String droprule;
	private String tsname;
	private String ixtsname;
	/**
	 * Built with the label "DATA", so its mismatch lines are prefixed "DATA TS".
	 */
	private TbSpace tbspace;
	private PrimaryKey primarykey;
	/**
	 * Keyed by index name only, so a later row with the same name replaces the earlier entry.
	 */
	private HashMap<String,Index> indexesmap = new HashMap<>();
	private HashMap<String,ForeignKey> foreignkeysmap = new HashMap<>();
	/**
	 * Maps each column name to a seven-element list of strings that equals reads by position 0 to
	 * 6, in the order the constructor adds them.
	 */
	private HashMap<String,LinkedList<String>> colpropmap;
	/**
	 * The statements are fields so the finally block can close whichever of them were opened
	 * before a failure.
	 */
	private PreparedStatement tabpropstmt;
	private PreparedStatement idxliststmt;
	private PreparedStatement colpropstmt;
	private PreparedStatement fkliststmt;

	public Table(String tabname, String schemaname, Connection tconn) {
		
		String tabpropquery = "select TABNAME, "
				+ "TBSPACE, TBSPACEID, INDEX_TBSPACE, COLCOUNT, DATACAPTURE, "
				+ "COMPRESSION, DROPRULE from syscat.tables "
				+ "where tabname=? and tabschema=? with ur";
		
		String idxlistquery = "select INDSCHEMA, INDNAME from "
				+ "syscat.indexes where tabname=? and tabschema=? and USER_DEFINED=1 with ur";
		
		// DATATYPE is assembled in SQL as name(length,scale): a DECIMAL of length 10 and scale 2
		// yields "DECIMAL(10,2)", so a change in length or scale shows up as a datatype mismatch.
		String colpropquery = "select colname, colno, "
				+ "typename||'('||rtrim(char(length))||','||rtrim(char(scale))||')' as datatype , "
				+ "nulls, inline_length, identity, generated, partkeyseq from syscat.columns "
				+ "where TABSCHEMA=? and TABNAME=? order by colno with ur";
		
		String fklistquery = "select CONSTNAME, TABNAME, TABSCHEMA "
				+ "from syscat.references"
				+ " where TABSCHEMA=?"
				+ " and "
				+ "TABNAME=?"
				+ " with ur";
		
		// A SQLException is printed and stops the run, so no half-built table is compared. All
		// four statements are closed in finally.
		try {
			tabpropstmt = tconn.prepareStatement(tabpropquery);
			tabpropstmt.setString(1, tabname);
			tabpropstmt.setString(2, schemaname);
			
			ResultSet trs = tabpropstmt.executeQuery();
			
			// One row is expected. If the table is not found, primarykey and tbspace stay null and
			// equals compares them as nulls.
			while(trs.next()) {
				tsname =trs.getString("TBSPACE");
				ixtsname=trs.getString("INDEX_TBSPACE");
				colcount=trs.getInt("COLCOUNT");
				datacap=trs.getString("DATACAPTURE");
				compression=trs.getString("COMPRESSION");
				droprule=trs.getString("DROPRULE");
				primarykey = new PrimaryKey(tabname, schemaname, tconn);
				tbspace =  new TbSpace("DATA",trs.getInt("TBSPACEID"), tconn);
			}
			
			idxliststmt = tconn.prepareStatement(idxlistquery);
			idxliststmt.setString(1, tabname);
			idxliststmt.setString(2, schemaname);
			
			ResultSet irs = idxliststmt.executeQuery();
			while(irs.next()) {
				// User-defined indexes only; the schema is passed to Index but is not part of the
				// map key.
				indexesmap.put(irs.getString("INDNAME"), new Index(irs.getString("INDSCHEMA"),irs.getString("INDNAME"), tconn));
			}

			colpropstmt = tconn.prepareStatement(colpropquery);
			colpropstmt.setString(1, schemaname);
			colpropstmt.setString(2, tabname);
			
			ResultSet crs = colpropstmt.executeQuery();
			
			colpropmap = new HashMap<>();
			
			LinkedList<String> colproplist;
			
			// per column: colno, datatype, nulls, inline length, identity, generated, partkeyseq
			while(crs.next()) {
				colproplist = new LinkedList<String>();
				// getInt maps SQL NULL to 0, so a null number is stored as the string "0"; for
				// example, a column outside the partitioning key with null PARTKEYSEQ gets "0".
				colproplist.add(Integer.toString(crs.getInt("COLNO")));
				colproplist.add(crs.getString("DATATYPE"));
				colproplist.add(crs.getString("NULLS"));
				colproplist.add(Integer.toString(crs.getInt("INLINE_LENGTH")));
				colproplist.add(crs.getString("IDENTITY"));
				colproplist.add(crs.getString("GENERATED"));
				colproplist.add(Integer.toString(crs.getInt("PARTKEYSEQ")));
				colpropmap.put(crs.getString("COLNAME"), colproplist);
			}
			
			fkliststmt = tconn.prepareStatement(fklistquery);
			fkliststmt.setString(1, schemaname);
			fkliststmt.setString(2, tabname);
			
			ResultSet fkrs = fkliststmt.executeQuery();
			while(fkrs.next()) {
				// Foreign keys are keyed by constraint name, which equals uses to pair source and
				// target constraints.
				foreignkeysmap.put(fkrs.getString("CONSTNAME"), new ForeignKey(fkrs.getString("CONSTNAME"), tabname, schemaname, tconn));
			}
			
		} catch (SQLException ex) {
			// Any catalog failure ends the process with status 1 rather than leaving a partly
			// loaded table.
			DbException.printSQLException(ex);
			System.exit(1);
		} finally {
			try {
				// Closing each statement also closes the result set it produced, so the result
				// sets are not closed separately.
				if(tabpropstmt != null) tabpropstmt.close();
				if(idxliststmt != null) idxliststmt.close();
				if(colpropstmt != null) colpropstmt.close();
				if(fkliststmt != null) fkliststmt.close();
			}
			catch (SQLException e) {
				DbException.printSQLException(e);
			}
		}
		
	}
	

	/**
	 * Returns the live map rather than a copy, so changes made through it affect later equals
	 * calls.
	 */
	public HashMap<String, LinkedList<String>> getColpropmap() {
		return colpropmap;
	}


	/**
	 * Stores the given map as is; equals expects every list in it to hold all seven positions.
	 */
	public void setColpropmap(HashMap<String, LinkedList<String>> colpropmap) {
		this.colpropmap = colpropmap;
	}


	@Override
	public int hashCode() {
		// Combines the scalar attributes, the index map and the tablespace with the usual
		// multiplier of 31, counting null as 0. Columns, foreign keys and the primary key are not
		// hashed.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((colcount == null) ? 0 : colcount.hashCode());
		result = prime * result + ((compression == null) ? 0 : compression.hashCode());
		result = prime * result + ((datacap == null) ? 0 : datacap.hashCode());
		result = prime * result + ((droprule == null) ? 0 : droprule.hashCode());
		result = prime * result + ((indexesmap == null) ? 0 : indexesmap.hashCode());
		result = prime * result + ((tbspace == null) ? 0 : tbspace.hashCode());
		result = prime * result + ((tsname == null) ? 0 : tsname.hashCode());
		result = prime * result + ((ixtsname == null) ? 0 : ixtsname.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		
		// The Formatter buffers report lines, and try-with-resources closes it on every return
		// path.
		try (Formatter tbfmt = new Formatter()) {
			boolean tflag=true;

			// An identical reference does not return early; the full comparison still runs against
			// itself.
			if (this == obj)
				tflag = true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Table other = (Table) obj;
			// A null on only one side clears the flag without printing. A value mismatch prints
			// the SOURCE and TARGET values after a label left-justified to 75 characters.
			if (colcount == null) {
				if (other.colcount != null)
					tflag = false;
			}
			else if (!colcount.equals(other.colcount)) {
				tbfmt.format("%-75s %s %n", "\t\tTABLE \"COLCOUNT\" MISMATCH --> ", new StringBuilder().append("SOURCE ").append(colcount).append(" TARGET ").append(other.colcount).toString());
				tflag = false;
			}
			if (compression == null) {
				if (other.compression != null)
					tflag = false;
			}
			else if (!compression.equals(other.compression)) {
				tbfmt.format("%-75s %s %n", "\t\tTABLE \"COMPRESSION\" MISMATCH --> ", new StringBuilder().append("SOURCE ").append(compression).append(" TARGET ").append(other.compression).toString());
				tflag = false;
			}
			if (datacap == null) {
				if (other.datacap != null)
					tflag = false;
			}
			else if (!datacap.equals(other.datacap)) {
				tbfmt.format("%-75s %s %n", "\t\tTABLE \"DATACAPTURE\"  MISMATCH --> ", new StringBuilder().append("SOURCE ").append(datacap).append(" TARGET ").append(other.datacap).toString());
				tflag = false;
			}
			if (droprule == null) {
				if (other.droprule != null)
					tflag = false;
			}
			else if (!droprule.equals(other.droprule)) {
				tbfmt.format("%-75s %s %n", "\t\tTABLE \"DROPRULE\"  MISMATCH --> ", new StringBuilder().append("SOURCE ").append(droprule).append(" TARGET ").append(other.droprule).toString());
				tflag = false;
			}
			if(tsname == null) {
				if(other.tsname != null) tflag= false;
			}
			else if(!tsname.equals(other.tsname)) {
				tbfmt.format("%-75s %s %n", "\t\tTABLE DATA TS NAME MISMATCH --> ", new StringBuilder().append("SOURCE ").append(tsname).append(" TARGET ").append(other.tsname).toString());
				tflag=false;
			}
			if(ixtsname == null) {
				if(other.ixtsname != null) tflag= false;
			}
			else if(!ixtsname.equals(other.ixtsname)) {
					tbfmt.format("%-75s %s %n", "\t\tTABLE INDEX TS NAME MISMATCH --> ", new StringBuilder().append("SOURCE ").append(ixtsname).append(" TARGET ").append(other.ixtsname).toString());
					tflag=false;
			}
			
			Set<String> thisset = colpropmap.keySet();
			Set<String> otherset = other.colpropmap.keySet();
				
			// Sets.difference is a view of the names present in this table but absent from the
			// other, so columns that exist only in the target are never reported.
			Set<String> missingcols = Sets.difference(thisset, otherset);
				
			// Like missing foreign keys and indexes, a missing column clears tflag.
			for(String missingcol:missingcols){
				tbfmt.format("%-75s %s %n", "\t\tMISSING COLUMN IN TARGET --> ", new StringBuilder().append("\"").append(missingcol.trim()).append("\"").toString());
				tflag = false;
			}
					
			LinkedList<String> thisll;
			LinkedList<String> otherll;
				
			// Each source column is paired with its target by scanning the target's entries for
			// the same name. If "ID" is colno "0" in the source and "1" in the target, the line
			// reports SOURCE POSITION 0 TARGET POSITION 1.
			for (Map.Entry<String, LinkedList<String>> thisentry:colpropmap.entrySet()) {
				for(Map.Entry<String, LinkedList<String>> otherentry:other.colpropmap.entrySet()) {
					if(thisentry.getKey().equals(otherentry.getKey())) {
							
						thisll = thisentry.getValue();
						otherll = otherentry.getValue();
							
						if(!thisll.get(0).equals(otherll.get(0))) {
							tbfmt.format("%-75s %s %n","\t\tMISMATCH COLUMN ORDER BETWEEN SOURCE AND TARGET --> ",new StringBuilder().append("\"").append(thisentry.getKey().trim()).append("\"").append(" SOURCE POSITION ").append(thisll.get(0)).append(" TARGET POSITION ").append(otherll.get(0)).toString());
							tflag = false;
						}
								
						if(!thisll.get(1).equals(otherll.get(1))) {
							tbfmt.format("%-75s %s %n",new StringBuilder().append("\t\tMISMATCH COLUMN ").append("\"").append(thisentry.getKey().trim()).append("\" ").append("DATATYPE --> ").toString(),new StringBuilder().append("SOURCE ").append(thisll.get(1)).append(" TARGET ").append(otherll.get(1)).toString());
							tflag = false;
						}
						if(!thisll.get(2).equals(otherll.get(2))) {
							tbfmt.format("%-75s %s %n",new StringBuilder().append("\t\tMISMATCH COLUMN ").append("\"").append(thisentry.getKey().trim()).append("\" ").append("NULLABILITY --> ").toString(),new StringBuilder().append("SOURCE ").append(thisll.get(2)).append(" TARGET ").append(otherll.get(2)).toString());
							tflag = false;
						}
						if(!thisll.get(3).equals(otherll.get(3))) {
							// Unlike the other column lines, the inline-length label also names
							// the source datatype.
							tbfmt.format("%-75s %s %n",new StringBuilder().append("\t\tMISMATCH COLUMN ").append("\"").append(thisentry.getKey().trim()).append("\" ").append(thisll.get(1)).append(" INLINE LENGTH --> ").toString(),new StringBuilder().append("SOURCE ").append(thisll.get(3)).append(" TARGET ").append(otherll.get(3)).toString());
							tflag = false;
						}
						if(!thisll.get(4).equals(otherll.get(4))) {
							tbfmt.format("%-75s %s %n",new StringBuilder().append("\t\tMISMATCH COLUMN ").append("\"").append(thisentry.getKey().trim()).append("\" ").append("IDENTITY --> ").toString(),new StringBuilder().append("SOURCE ").append(thisll.get(4)).append(" TARGET ").append(otherll.get(4)).toString());
							tflag = false;
						}
						if(!thisll.get(5).equals(otherll.get(5))) {
							tbfmt.format("%-75s %s %n",new StringBuilder().append("\t\tMISMATCH COLUMN ").append("\"").append(thisentry.getKey().trim()).append("\" ").append("GENERATED --> ").toString(),new StringBuilder().append("SOURCE ").append(thisll.get(5)).append(" TARGET ").append(otherll.get(5)).toString());
							tflag = false;
						}
						if(!thisll.get(6).equals(otherll.get(6))) {
							// Position 6 holds PARTKEYSEQ, which is reported under the label
							// HASHKEY SEQUENCE.
							tbfmt.format("%-75s %s %n",new StringBuilder().append("\t\tMISMATCH COLUMN ").append("\"").append(thisentry.getKey().trim()).append("\" ").append("HASHKEY SEQUENCE --> ").toString(),new StringBuilder().append("SOURCE ").append(thisll.get(6)).append(" TARGET ").append(otherll.get(6)).toString());
							tflag = false;
						}
							
					}
				}
			}
			Set<String> thisfks = foreignkeysmap.keySet();
			Set<String> otherfks = other.foreignkeysmap.keySet();
			
			Set<String> missingfks = Sets.difference(thisfks, otherfks);
			// The common names are kept for the nested comparisons that run after the table-level
			// lines are printed.
			Set<String> commonfks = Sets.intersection(thisfks, otherfks);
			
			for(String missingfk:missingfks) {
				tbfmt.format("%-75s %s %n", "\t\tMISSING FOREIGN KEY IN TARGET --> ", new StringBuilder().append("\"").append(missingfk).append("\"").toString());
				tflag = false;
			}
			
			Set<String> thisindexes = indexesmap.keySet();
			Set<String> otherindexes = other.indexesmap.keySet();
			
			Set<String> missingindexes = Sets.difference(thisindexes,otherindexes);
			Set<String> commonindexes = Sets.intersection(thisindexes, otherindexes);
			
			for(String missingindex:missingindexes) {
				tbfmt.format("%-75s %s %n", "\t\tMISSING INDEX IN TARGET --> ", new StringBuilder().append("\"").append(missingindex).append("\"").toString());
				tflag = false;
			}
			
			// table-level differences are printed before the nested objects report their own
			if(!tflag) System.out.print(tbfmt);
			
			// PrimaryKey reports its own differences, so no line is buffered here.
			if (primarykey == null) {
				if (other.primarykey != null)
					tflag = false;
			}
			else if (!primarykey.equals(other.primarykey)) {
				tflag = false;
			}
			
			for(String commonfk:commonfks) {
				// equals is evaluated before the && so that every common constraint is compared
				// and prints its report, even once tflag is already false.
				boolean fkflag = foreignkeysmap.get(commonfk).equals(other.foreignkeysmap.get(commonfk));
				tflag = fkflag && tflag;
			}
			
			// Same pattern as the foreign keys: every index common to both sides is compared and
			// reports its own mismatches.
			for(String commonindex:commonindexes) {
				boolean ixflag = indexesmap.get(commonindex).equals(other.indexesmap.get(commonindex));
				tflag = ixflag && tflag;
			}
		
			// The tablespace is compared last, so its lines print after those of the indexes.
			if (tbspace == null) {
				if (other.tbspace != null)
					tflag = false;
			}
			else if (!tbspace.equals(other.tbspace)) {
				tflag = false;
			}
			
			return tflag;
		}
	
	}

}
