/*
 * Reads one buffer pool's catalog row into boxed fields when constructed, then compares two
 * instances through equals, which buffers a formatted line for each differing property and prints
 * them together before returning. The type string is carried only into those report lines and
 * takes no part in equality or hashing. hashCode mixes five of the six compared fields, so two
 * instances that equals accepts always share a hash.
 */
package com.garletro.db2schema;

import com.garletro.dbcommon.DbException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Formatter;

/*
This class fetches the buffer pool and 
related properties. 
Compares the buffer pool objects in source and target. 
 */

public class BufferPool {
	
	private  String bpname;
	private  String dbpgname;
	/**
	 * getInt returns 0 for SQL NULL, so once a row is read these integers are never null; they
	 * remain null only when no row matched the id.
	 */
	private  Integer npages;
	private  Integer pagesize;
	private  Integer numblockpages;
	private  Integer blocksize;
	private String type;  //Tablespace type 
	/**
	 * Kept as a field so the finally block can reach it; it is closed before the constructor
	 * returns, and under JDBC rules closing it also closes its result set.
	 */
	private Statement bpstmt;
	
	/**
	 * Loads one buffer pool row by id. With no matching row every field stays null, and with
	 * several rows the last one wins. An SQL error is printed and stops the run.
	 */
	public BufferPool(String type,Integer bpid, Connection bconn) {
		this.type = type;
		// The id is joined into the SQL text directly, and with ur makes the read run with
		// uncommitted-read isolation.
		String bpquery = "select BPNAME, BUFFERPOOLID, DBPGNAME, NPAGES, PAGESIZE, NUMBLOCKPAGES, "
				+ "BLOCKSIZE from syscat.bufferpools where bufferpoolid="+bpid+" with ur";
		try {
			bpstmt = bconn.createStatement();
			ResultSet bprs = bpstmt.executeQuery(bpquery);
			while(bprs.next()) {
				bpname		 =  bprs.getString("BPNAME");
                dbpgname     =  bprs.getString("DBPGNAME");
                npages  	 =  bprs.getInt("NPAGES");    
                pagesize     =  bprs.getInt("PAGESIZE");  
                numblockpages=  bprs.getInt("NUMBLOCKPAGES");
                blocksize    =  bprs.getInt("BLOCKSIZE");  
			}
		} catch (SQLException e) {
			DbException.printSQLException(e);
			System.exit(1);
		}
		finally {
			if(null != bpstmt) {
				try {
					bpstmt.close();
				} catch (SQLException e) {
					DbException.printSQLException(e);
				}
			}
		}
	}

	@Override
	public int hashCode() {
		// Starts at 1 and multiplies by 31 before adding each field, with null counting as 0; with
		// all five fields null the result is 31^5 = 28629151.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((blocksize == null) ? 0 : blocksize.hashCode());
		result = prime * result + ((bpname == null) ? 0 : bpname.hashCode());
		result = prime * result + ((dbpgname == null) ? 0 : dbpgname.hashCode());
		result = prime * result + ((npages == null) ? 0 : npages.hashCode());
		result = prime * result + ((pagesize == null) ? 0 : pagesize.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Mismatch lines are collected in memory, and try-with-resources closes the formatter on
		// every return. A field that is null here but set on the other side returns false at once,
		// unprinted and with the later fields unchecked, while a differing non-null value is
		// recorded and the checks go on.
		try(Formatter bpfmt = new Formatter()) {
			boolean bpflag = true;
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BufferPool other = (BufferPool) obj;
			if (bpname == null) {
				if (other.bpname != null)
					return false;
			} else if (!bpname.equals(other.bpname)) {
				// The label is left-aligned and padded to 75 characters so the source and target
				// values line up in one column.
				bpfmt.format("%-75s %s %n", "\t\t"+type+ " TS BUFFERPOOL NAME MISMATCH --> "
						,"SOURCE \""+bpname+"\" "+" TARGET "+other.bpname);
				bpflag = false;
			}
			if (npages == null) {
				if (other.npages != null)
					return false;
			} else if (!npages.equals(other.npages)) {
				bpfmt.format("%-75s %s %n", "\t\t"+type+ " TS BUFFERPOOL \"NPAGES\" MISMATCH --> "
						,"SOURCE \""+bpname+"\" "+ npages +" TARGET " + other.bpname +" "+ other.npages);
				bpflag = false;
			}
			if (pagesize == null) {
				if (other.pagesize != null)
					return false;
			} else if (!pagesize.equals(other.pagesize)) {
				bpfmt.format("%-75s %s %n", "\t\t"+type+ " TS BUFFERPOOL \"PAGESIZE\" MISMATCH --> "
						,"SOURCE \""+bpname+"\" "+ pagesize +" TARGET " + other.bpname +" "+ other.pagesize);
				bpflag = false;
			}
			if (numblockpages == null) {
				if (other.numblockpages != null)
					return false;
			} else if (!numblockpages.equals(other.numblockpages)) {
				bpfmt.format("%-75s %s %n", "\t\t"+type+ " TS BUFFERPOOL NUMBER OF BLOCK PAGES MISMATCH --> "
						,"SOURCE \""+bpname+"\" "+ numblockpages+" TARGET " + other.bpname +" "+ other.numblockpages);
				bpflag = false;
			}
			if (blocksize == null) {
				if (other.blocksize != null)
					return false;
			} else if (!blocksize.equals(other.blocksize)) {
				bpfmt.format("%-75s %s %n", "\t\t"+type+ " TS BUFFERPOOL \"BLOCKSIZE\" MISMATCH --> "
						,"SOURCE \""+bpname+"\" "+ blocksize +" TARGET " + other.bpname +" "+ other.blocksize);
				bpflag = false;
			}
			if (dbpgname == null) {
				if (other.dbpgname != null)
					return false;
			} else if (!dbpgname.equals(other.dbpgname)) {
				bpfmt.format("%-75s %s %n", "\t\t"+type+ " TS BUFFERPOOL \"DBPGNAME\" MISMATCH --> "
						,"SOURCE \""+bpname+"\" "+ dbpgname +" TARGET " + other.bpname +" "+ other.dbpgname);
				bpflag = false;
			}
			// Printing happens once, and only if at least one difference was recorded, so a
			// matching pair writes nothing.
			if(!bpflag) {
				System.out.print(bpfmt);
			}
			return bpflag;
		}
		
	}
	

}
