/*
 * Reads a table's primary key from the DB2 catalog and compares a source key with a target key.
 * The constructor groups the rows of sysibm.sqlprimarykeys into pkpropmap, keyed by key name; each
 * value is a list of [column name, key position] pairs in key order. equals walks every source key
 * against every target key and buffers a line for each problem it finds. These cover missing keys,
 * differing system-generated names, missing or extra columns, and shifted positions, and the
 * buffer is printed only when something differed.
 */
package com.garletro.db2sepschema;

import com.garletro.dbcommon.DbException;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class Db2sepPrimaryKey {
	private String pk_name;
	private String column_name;
	private Integer key_seq;

	// column_name, key_seq
	private LinkedHashMap<String, LinkedList<LinkedList<String>>> pkpropmap;
	/**
	 * Package-private, and closed in the constructor's finally block.
	 */
	PreparedStatement pkpropstmt;

	public Db2sepPrimaryKey(String tabname, String schemaname, Connection pkconn) {
		// Rows come back sorted by key_seq, so each column list below is built in key position
		// order.
		String pkquery = new StringBuilder()
			.append("select pk_name, column_name, key_seq from ")
			.append("sysibm.sqlprimarykeys where TABLE_SCHEM =?").append(" ")
			.append("and TABLE_NAME=?").append(" order by key_seq").append(" with ur").toString();

		
		try {
			pkpropstmt = pkconn.prepareStatement(pkquery);
			pkpropstmt.setString(1, schemaname);
			pkpropstmt.setString(2, tabname);
			ResultSet pkrs = pkpropstmt.executeQuery();
			// A table without a primary key leaves this map empty rather than null.
			pkpropmap = new LinkedHashMap<String, LinkedList<LinkedList<String>>>();

			while (pkrs.next()) {
				LinkedList<String> listofcolprops = new LinkedList<String>();
				// Fetches any list already started for this key name, so that the rows of a
				// multi-column key land in one list. For example, key PK1 on (A, B) ends up as PK1
				// -> [[A, 1], [B, 2]].
				LinkedList<LinkedList<String>> listofpkcols =  pkpropmap.get(pkrs.getObject("PK_NAME"));
				if(listofpkcols==null) {
					listofpkcols = new LinkedList<LinkedList<String>>();
				}
				listofcolprops.add(pkrs.getString("COLUMN_NAME"));
				// The position is stored as a string, so later position checks are string
				// equality, for example "1" against "2".
				listofcolprops.add(Integer.toString(pkrs.getInt("KEY_SEQ")));
				listofpkcols.add(listofcolprops);
				pkpropmap.put(pkrs.getString("PK_NAME"), listofpkcols);
			}

		} catch (SQLException e) {
			DbException.printSQLException(e);
			// A failing catalog query ends the whole process with status 1.
			System.exit(1);
		} finally {
			if (pkpropstmt != null) {
				try {
					pkpropstmt.close();
				} catch (SQLException e) {
					DbException.printSQLException(e);
				}
			}
		}

	}
	
	

	public String getPk_name() {
		return pk_name;
	}



	public void setPk_name(String pk_name) {
		this.pk_name = pk_name;
	}



	public String getColumn_name() {
		return column_name;
	}



	public void setColumn_name(String column_name) {
		this.column_name = column_name;
	}



	public Integer getKey_seq() {
		return key_seq;
	}



	public void setKey_seq(Integer key_seq) {
		this.key_seq = key_seq;
	}



	public LinkedHashMap<String, LinkedList<LinkedList<String>>> getPkpropmap() {
		return pkpropmap;
	}



	public void setPkpropmap(LinkedHashMap<String, LinkedList<LinkedList<String>>> pkpropmap) {
		this.pkpropmap = pkpropmap;
	}



	/**
	 * Hashes only pkpropmap, which also holds the key names, matching the data that equals
	 * inspects.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pkpropmap == null) ? 0 : pkpropmap.hashCode());
		return result;
	}



	/**
	 * In every message this object is the SOURCE key and obj is the TARGET key. The result is
	 * false whenever any message was buffered.
	 */
	@Override
	public boolean equals(Object obj) {
		try (Formatter pkfmt = new Formatter()) {
			boolean pkflag = true;
			if (this == obj) {
				pkflag = true;
				return pkflag;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}

			Db2sepPrimaryKey other = (Db2sepPrimaryKey) obj;

			// A key that the target lacks gives the loops below nothing to compare it with.
			if (other.pkpropmap.isEmpty()) {
				// Each source key name is reported trimmed and quoted. The loops below then do
				// nothing, because the target map has no entries.
				for (String pkname : pkpropmap.keySet()) {
					pkfmt.format("%-75s %s %n", "\t\tMISSING PRIMARY KEY IN TARGET --> ",
							new StringBuilder().append("\"").append(pkname.trim()).append("\"").toString());
					pkflag = false;
				}
			}
			for (Map.Entry<String, LinkedList<LinkedList<String>>> thispkentry : pkpropmap.entrySet()) {
				for (Map.Entry<String, LinkedList<LinkedList<String>>> otherpkentry : other.pkpropmap.entrySet()) {
					// Names starting with SQL on both sides are treated as system-generated, and a
					// differing pair is reported as a warning that still makes the result false.
					// Other name differences are not reported.
					if (thispkentry.getKey().startsWith("SQL") && otherpkentry.getKey().startsWith("SQL")) {
						if(!thispkentry.getKey().equals(otherpkentry.getKey())) {
						pkfmt.format("%-75s %s %n", "\t\tWARNING SYSTEM GENERATED PRIMARY KEY NAMES DIFFER --> ",
								new StringBuilder()
								.append("SOURCE ")
								.append("\"").append(thispkentry.getKey().trim()).append("\"")
								.append(" TARGET ")
								.append("\"").append(otherpkentry.getKey().trim()).append("\"").toString());
						pkflag = false;
						}
					}
					
					LinkedList<LinkedList<String>> thisouterll = thispkentry.getValue();
					LinkedList<LinkedList<String>> otherouterll = otherpkentry.getValue();


					// Linked sets keep the column names in key order, so reported differences list
					// the columns in that order.
					LinkedHashSet<String> thispkcolnameset = new LinkedHashSet<String>();
					LinkedHashSet<String> otherpkcolnameset = new LinkedHashSet<String>();
					
					for(LinkedList<String> thisinnerll : thisouterll) {
						thispkcolnameset.add(thisinnerll.get(0));
					}
					for(LinkedList<String> otherinnerll : otherouterll) {
						otherpkcolnameset.add(otherinnerll.get(0));
					}
					
					// Columns present on one side only are reported, missing ones then extra ones.
					Set<String> trgpkcolsmissing = Sets.difference(thispkcolnameset, otherpkcolnameset);
					
					// Sets.difference returns a view that prints with the set's own brackets. For
					// example, source {A, B} against target {A, C} gives missing "[B]" and then
					// extra "[C]".
					if(trgpkcolsmissing.size() != 0)
					{
					pkfmt.format("%-75s %s %n",
							"\t\tMISSING PRIMARY KEY COLUMN(S) IN TARGET --> ", 
							new StringBuilder().append("\"").append(trgpkcolsmissing).append("\"").toString());
					pkflag = false;
					}	
					Set<String> trgpkcolsextra = Sets.difference(otherpkcolnameset, thispkcolnameset);
					if(trgpkcolsextra.size() != 0)
					{
					pkfmt.format("%-75s %s %n",
							"\t\tEXTRA PRIMARY KEY COLUMN(S) IN TARGET --> ", 
							new StringBuilder().append("\"").append(trgpkcolsextra).append("\"").toString());
					pkflag = false;
					}	

					// Every source column is checked against every target column. Only pairs with
					// the same name but a different position produce a line, for example A at
					// position 1 in the source and 2 in the target.
					for(LinkedList<String> thisinnerll : thisouterll) {
						for (LinkedList<String> otherinnerll : otherouterll) {
							
							boolean samecolname = thisinnerll.get(0).equals(otherinnerll.get(0));
							boolean samecolseq = thisinnerll.get(1).equals(otherinnerll.get(1));
							
							if(samecolname && samecolseq) {
								// continue to next
							}
							else if(samecolname && !samecolseq){
								pkfmt.format("%-75s %s %n",
										"\t\tMISMATCH PRIMARY KEY COLUMN SEQUENCE --> ",
										new StringBuilder().append("SOURCE ")
												.append("\"").append(thisinnerll.get(0)).append("\"")
												.append(" POSITION ").append(thisinnerll.get(1))
												.append(" TARGET ")
												.append("\"").append(otherinnerll.get(0)).append("\"")
												.append(" POSITION ").append(otherinnerll.get(1)).toString());
								pkflag = false;
							}	
						}
					}

				}
			}

			// All buffered lines are printed together once every pair of keys has been checked.
			if (!pkflag) {
				System.out.print(pkfmt);
			}

			return pkflag;
		}

	}

}
