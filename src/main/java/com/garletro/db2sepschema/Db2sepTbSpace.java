/*
 * Reads one tablespace's properties from the catalog by numeric id and compares two of them field
 * by field, printing a labelled line for each difference. The caller's type label only tags the
 * output and is passed on to the buffer pool. The buffer pool is loaded from the tablespace's
 * BUFFERPOOLID and compared last.
 */
package com.garletro.db2sepschema;

import com.garletro.dbcommon.DbException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Formatter;

public class Db2sepTbSpace {
    /**
     * Label supplied by the caller, such as "DATA" from the table; it prefixes each mismatch line.
     */
    private String type;
    private String tbspace;
    private String tbspacetype;
    private String datatype;
    private Integer extentsize; 
    private Integer pagesize;
    private String dbpgname;
    private Db2sepBufferPool bufferpool;
    private Statement tbspstmt;
	/**
	 * tbspaceid is appended into the query text, so id 2 gives "... where tbspaceid=2 with ur". If
	 * no row matches, every property stays null and no buffer pool is built.
	 */
	public Db2sepTbSpace(String type,Integer tbspaceid, Connection tsconn) {
        this.type=type;
        String tbspquery="select TBSPACE,TBSPACETYPE,DATATYPE,EXTENTSIZE,PREFETCHSIZE, PAGESIZE,DBPGNAME,BUFFERPOOLID from syscat.tablespaces where tbspaceid="
			+tbspaceid+" with ur";
		try {
            tbspstmt=tsconn.createStatement();
            ResultSet tbsprs=tbspstmt.executeQuery(tbspquery);
            while (tbsprs.next()) {
                this.tbspace=tbsprs.getString("TBSPACE");
                this.tbspacetype=tbsprs.getString("TBSPACETYPE");
				this.datatype=tbsprs.getString("DATATYPE");
				this.extentsize=tbsprs.getInt("EXTENTSIZE");
				this.pagesize=tbsprs.getInt("PAGESIZE");
				this.dbpgname=tbsprs.getString("DBPGNAME");
				// The buffer pool is created inside the row loop on the same connection, before
				// tbspstmt is closed in the finally block.
				this.bufferpool=new Db2sepBufferPool(this.type,tbsprs.getInt("BUFFERPOOLID"),tsconn);
            }
        } catch (SQLException ex) {
            DbException.printSQLException(ex);
            System.exit(1);
        } finally {
            if (tbspstmt != null) {
                try {
                    tbspstmt.close();
                } catch (SQLException ex) {
                    DbException.printSQLException(ex);
                }
            }
        }
     
    }
	/**
	 * Covers the five properties that equals compares field by field; type, the tablespace name
	 * and the buffer pool are left out.
	 */
	@Override
	public int hashCode() {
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
		// tsflag only ever moves from true to false, so every property is checked and all
		// mismatches are gathered before printing.
		boolean tsflag=true;
		try (Formatter tbsfmt=new Formatter();){
			if (this == obj)
			tsflag=true;
			if (obj == null)
			return false;
			if (getClass() != obj.getClass())
			return false;
			Db2sepTbSpace other = (Db2sepTbSpace) obj;
			// The tablespace name appears in each output line but is never compared, so two spaces
			// with different names and the same properties are equal.
			if (datatype == null) {
				if (other.datatype != null)
				tsflag=false;
			} else if (!datatype.equals(other.datatype)) {
				// Each line shows the name beside the value, e.g. SOURCE USERSPACE1 4 TARGET TS2
				// 8, so a reader can tell which tablespaces differ.
				tbsfmt.format("%-75s %s %n","\t\t"+type+" TS "+"\""+"DATATYPE"+"\""+" MISMATCH --> ","SOURCE "+tbspace+" "+datatype+" TARGET "+other.tbspace+" "+other.datatype);
				tsflag=false;
			}
			if (dbpgname == null) {
				if (other.dbpgname != null)
				tsflag=false;
			} else if (!dbpgname.equals(other.dbpgname)) {
				tbsfmt.format("%-75s %s %n","\t\t"+type+" TS "+"\""+"DBPGNAME"+"\""+" MISMATCH --> ","SOURCE "+tbspace+" "+dbpgname+" TARGET "+other.tbspace+" "+other.dbpgname);
				tsflag=false;
			}
			if (extentsize == null) {
				if (other.extentsize != null)
				tsflag=false;
			} else if (!extentsize.equals(other.extentsize)) {
				tbsfmt.format("%-75s %s %n","\t\t"+type+" TS "+"\""+"EXTENTSIZE"+"\""+" MISMATCH --> ","SOURCE "+tbspace+" "+extentsize+" TARGET "+other.tbspace+" "+other.extentsize);
				tsflag=false;
			}
			if (pagesize == null) {
				if (other.pagesize != null)
				tsflag=false;
			} else if (!pagesize.equals(other.pagesize)) {
				tbsfmt.format("%-75s %s %n","\t\t"+type+" TS "+"\""+"PAGESIZE"+"\""+" MISMATCH --> ","SOURCE "+tbspace+" "+pagesize+" TARGET "+other.tbspace+" "+other.pagesize);
				tsflag=false;
			}
			if (tbspacetype == null) {
				if (other.tbspacetype != null)
				tsflag=false;
			} else if (!tbspacetype.equals(other.tbspacetype)) {
				tbsfmt.format("%-75s %s %n","\t\t"+type+" TS "+"\""+"TBSPACETYPE"+"\""+" MISMATCH --> ","SOURCE "+tbspace+" "+tbspacetype+" TARGET "+other.tbspace+" "+other.tbspacetype);
				tsflag=false;
			}
			// Printed before the buffer pool check, so any buffer pool output follows this
			// tablespace's lines.
			if (!tsflag)
				System.out.print(tbsfmt);
			if (bufferpool == null) {
				if (other.bufferpool != null)
				tsflag=false;
			} else if (!bufferpool.equals(other.bufferpool))
			tsflag=false;
		}
		return tsflag;
	}

}
