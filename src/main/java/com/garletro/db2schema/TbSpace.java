/*
 * Loads one tablespace's attributes from syscat.tablespaces by numeric id and compares two such
 * objects, printing each difference. The constructor also builds a BufferPool from the row's
 * buffer pool id and passes on the type label. equals prints its own mismatch lines first and then
 * defers to the BufferPool's equals. The type label prefixes every report line.
 */
package com.garletro.db2schema;

import com.garletro.dbcommon.DbException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Formatter;

public class TbSpace {
	
	/**
	 * The type is a report label only, such as "DATA"; it is neither compared nor hashed.
	 */
	private String type;
	/**
	 * The name appears in report lines but is not compared, so two differently named tablespaces
	 * with the same attributes count as equal.
	 */
	private String tbspace;
	private String tbspacetype;
	private String datatype;
	private Integer extentsize;
	private Integer pagesize;
	private String dbpgname;
	private BufferPool bufferpool;
	private Statement tbspstmt;

	
	/**
	 * Because tbspaceid is an Integer, concatenating it into the SQL text is enough. A null id
	 * produces "tbspaceid=null", which is a query error that stops the run. If no row matches,
	 * every field stays null.
	 */
	public TbSpace(String type, Integer tbspaceid, Connection tsconn) {
		this.type=type;
		String tbspquery = new StringBuilder().append("select " + "TBSPACE,"
				+ "TBSPACETYPE," + "DATATYPE," + "EXTENTSIZE," + "PREFETCHSIZE, "
				+ "PAGESIZE," + "DBPGNAME,"
				+ "BUFFERPOOLID from syscat.tablespaces " + "where tbspaceid=")
				.append(tbspaceid).append(" with ur").toString();
		try {
			tbspstmt = tsconn.createStatement();
			ResultSet tbsprs = tbspstmt.executeQuery(tbspquery);
			
			// One row is expected for an id. The buffer pool is built inside the loop, so it stays
			// null when no row matches.
			while (tbsprs.next()) {
				tbspace=tbsprs.getString("TBSPACE");
				tbspacetype=tbsprs.getString("TBSPACETYPE");
				datatype=tbsprs.getString("DATATYPE");
				extentsize=tbsprs.getInt("EXTENTSIZE");
				pagesize=tbsprs.getInt("PAGESIZE");
				dbpgname=tbsprs.getString("DBPGNAME");
				bufferpool=new BufferPool(this.type,tbsprs.getInt("BUFFERPOOLID"), tsconn);
			}
		} catch (SQLException ex) {
			DbException.printSQLException(ex);
			System.exit(1);
		} finally {
			try {
				if (tbspstmt != null) tbspstmt.close();
			} catch (SQLException e) {
				DbException.printSQLException(e);
			}
		}

	}



	@Override
	public int hashCode() {
		// Hashes the same five attributes that equals compares directly, with null counting as 0;
		// the name, the type label and the buffer pool are left out.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datatype == null) ? 0 : datatype.hashCode());
		result = prime * result + ((dbpgname == null) ? 0 : dbpgname.hashCode());
		result = prime * result + ((extentsize == null) ? 0 : extentsize.hashCode());
		result = prime * result + ((pagesize == null) ? 0 : pagesize.hashCode());
		result = prime * result + ((tbspacetype == null) ? 0 : tbspacetype.hashCode());
		return result;
	}



	@Override
	public boolean equals(Object obj) {
		
		try (Formatter tbsfmt = new Formatter()) {
			
			boolean tsflag = true;
			// No early return for the same reference; the comparison still runs in full.
			if (this == obj)
				tsflag= true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TbSpace other = (TbSpace) obj;
			// A null on only one side clears the flag without printing a line.
			if (datatype == null) {
				if (other.datatype != null)
					tsflag = false;
			}
			else if (!datatype.equals(other.datatype)) {
				tbsfmt.format("%-75s %s %n",new StringBuilder().append("\t\t").append(type).append(" TS ").append("\"").append("DATATYPE").append("\"").append(" MISMATCH --> ").toString() , new StringBuilder().append("SOURCE ").append(tbspace).append(" ").append(datatype).append(" TARGET ").append(other.tbspace).append(" ").append(other.datatype).toString());
				tsflag = false;
			}
			if (dbpgname == null) {
				if (other.dbpgname != null)
					tsflag = false;
			}
			else if (!dbpgname.equals(other.dbpgname)) {
				tbsfmt.format("%-75s %s %n", new StringBuilder().append("\t\t").append(type).append(" TS ").append("\"").append("DBPGNAME").append("\"").append(" MISMATCH --> ").toString(), new StringBuilder().append("SOURCE ").append(tbspace).append(" ").append(dbpgname).append(" TARGET ").append(other.tbspace).append(" ").append(other.dbpgname).toString());
				tsflag = false;
			}
			if (extentsize == null) {
				if (other.extentsize != null)
					tsflag = false;
			}
			else if (!extentsize.equals(other.extentsize)) {
				tbsfmt.format("%-75s %s %n", new StringBuilder().append("\t\t").append(type).append(" TS ").append("\"").append("EXTENTSIZE").append("\"").append(" MISMATCH --> ").toString(), new StringBuilder().append("SOURCE ").append(tbspace).append(" ").append(extentsize).append(" TARGET ").append(other.tbspace).append(" ").append(other.extentsize).toString());
				
				tsflag = false;
			}
			if (pagesize == null) {
				if (other.pagesize != null)
					tsflag = false;
			}
			else if (!pagesize.equals(other.pagesize)) {
				// For page sizes 4096 and 8192 under type "DATA", the line is a padded "DATA TS
				// "PAGESIZE" MISMATCH -->" label followed by SOURCE name 4096 TARGET name 8192.
				tbsfmt.format("%-75s %s %n", new StringBuilder().append("\t\t").append(type).append(" TS ").append("\"").append("PAGESIZE").append("\"").append(" MISMATCH --> ").toString(), new StringBuilder().append("SOURCE ").append(tbspace).append(" ").append(pagesize).append(" TARGET ").append(other.tbspace).append(" ").append(other.pagesize).toString());
				tsflag = false;
			}
			if (tbspacetype == null) {
				if (other.tbspacetype != null)
					tsflag = false;
			}
			else if (!tbspacetype.equals(other.tbspacetype)) {
				tbsfmt.format("%-75s %s %n", new StringBuilder().append("\t\t").append(type).append(" TS ").append("\"").append("TBSPACETYPE").append("\"").append(" MISMATCH --> ").toString(), new StringBuilder().append("SOURCE ").append(tbspace).append(" ").append(tbspacetype).append(" TARGET ").append(other.tbspace).append(" ").append(other.tbspacetype).toString());
				
				tsflag = false;
			}
			
			// Buffered tablespace lines are printed before the buffer pool comparison, so the
			// buffer pool's own report follows them.
			if(!tsflag) System.out.print(tbsfmt);
			
			if (bufferpool == null) {
				if (other.bufferpool != null)
					tsflag = false;
			}
			else if (!bufferpool.equals(other.bufferpool)) {
				tsflag = false;
			}
			return tsflag;
		}
	}

}
