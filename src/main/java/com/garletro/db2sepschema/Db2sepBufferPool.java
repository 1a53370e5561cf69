/*
 * Loads one buffer pool's catalog row by its numeric id over a JDBC connection and compares two
 * such snapshots field by field. The constructor runs a single uncommitted-read query against
 * syscat.bufferpools, copies the columns into fields and closes its statement. equals then checks
 * name, page count, page size, block pages, block size and partition group name. It collects one
 * line per difference in a Formatter and prints them together to standard output before returning
 * false. The type string only labels those lines.
 */
package com.garletro.db2sepschema;

import com.garletro.dbcommon.DbException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Formatter;

public class Db2sepBufferPool {

	/**
	 * Label put at the start of every mismatch line; it takes no part in equals or hashCode.
	 */
	private String type;
	private String bpname;
	private String dbpgname;
	private Integer npages;
	private Integer pagesize;
	private Integer numblockpages;
	private Integer blocksize;
	private Statement bpstmt;

	/**
	 * A failed query prints the SQL error and ends the JVM with status 1, so a constructed object
	 * always reflects a completed query. If no row matches bpid, every field except type stays
	 * null; if several rows match, the last row read wins.
	 */
	public Db2sepBufferPool(String type, Integer bpid, Connection bconn) {

		this.type = type;
		String bpquery = new StringBuilder("select BPNAME, BUFFERPOOLID, DBPGNAME, NPAGES, PAGESIZE, NUMBLOCKPAGES, BLOCKSIZE from syscat.bufferpools where bufferpoolid=").append(bpid).append(" with ur").toString();

		try {

			bpstmt = bconn.createStatement();
			ResultSet bprs = bpstmt.executeQuery(bpquery);

			while(bprs.next()) {

				this.bpname=bprs.getString("BPNAME");
				this.dbpgname=bprs.getString("DBPGNAME");
				// getInt yields 0 for an SQL NULL, so once a row has been read these Integer
				// fields are never null.
				this.npages=bprs.getInt("NPAGES");
				this.pagesize=bprs.getInt("PAGESIZE");
				this.numblockpages=bprs.getInt("NUMBLOCKPAGES");
				this.blocksize=bprs.getInt("BLOCKSIZE");

			}

		} catch (SQLException e) {

			DbException.printSQLException(e);
			System.exit(1);

		} finally {

			// The null check covers createStatement itself failing, which leaves bpstmt null; a
			// failure while closing is only printed.
			if (bpstmt != null) {

				try {

					bpstmt.close();

				} catch (SQLException e) {

					DbException.printSQLException(e);

				}
			}
		}
	}

	/**
	 * Combines five fields with multiplier 31, a null adding 0; with all five null the result is
	 * 31^5 = 28629151. Every field used here is also compared by equals, so equal objects hash
	 * alike.
	 */
	@Override
	public int hashCode() {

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

		// Mismatch lines build up here and are printed in one piece at the end, only when some
		// field differed; try-with-resources closes the Formatter on every return path.
		try (Formatter bpfmt  = new Formatter();) {

			boolean bpflag = true;

			if (this == obj) return bpflag;
			if (obj == null) {

				bpflag = false;
				return bpflag;

			}

			if (getClass() != obj.getClass()) {

				bpflag = false;
				return bpflag;

			}

			Db2sepBufferPool other = (Db2sepBufferPool) obj;

			// When one side's value is null and the other's is not, the method returns false at
			// once without printing and skips the checks below. A non-null difference instead
			// records a line and carries on, so all such differences get reported.
			if (bpname == null) {

				if (other.bpname != null) {

					bpflag = false;
					return bpflag;

				}

			} else if (!bpname.equals(other.bpname)) {

				// Each line pads the label to 75 characters, then adds a space, the SOURCE/TARGET
				// detail and the platform line separator. For example, type DATA with pools A and
				// B gives the padded label "\t\tDATA TS BUFFERPOOL NAME MISMATCH --> " followed by
				// SOURCE "A"  TARGET B.
				bpfmt.format("%-75s %s %n",new StringBuilder("\t\t").append(this.type).append(" TS BUFFERPOOL NAME MISMATCH --> ").toString(),new StringBuilder("SOURCE \"").append(this.bpname).append("\" ").append(" TARGET ").append(other.bpname).toString());
				bpflag = false;

			}

			if (npages == null) {

				if (other.npages != null) {

					bpflag = false;
					return bpflag;

				}

			} else if (!npages.equals(other.npages)) {

				bpfmt.format("%-75s %s %n",new StringBuilder("\t\t").append(this.type).append(" TS BUFFERPOOL \"NPAGES\" MISMATCH --> ").toString(),new StringBuilder("SOURCE \"").append(this.bpname).append("\" ").append(npages).append(" TARGET ").append(other.bpname).append(" ").append(other.npages).toString());
				bpflag = false;

			}

			if (pagesize == null) {

				if (other.pagesize != null) {

					bpflag = false;
					return bpflag;

				}

			} else if (!pagesize.equals(other.pagesize)) {

				bpfmt.format("%-75s %s %n",new StringBuilder("\t\t").append(this.type).append(" TS BUFFERPOOL \"PAGESIZE\" MISMATCH --> ").toString(),new StringBuilder("SOURCE \"").append(this.bpname).append("\" ").append(pagesize).append(" TARGET ").append(other.bpname).append(" ").append(other.pagesize).toString());
				bpflag = false;

			}

			if (numblockpages == null) {

				if (other.numblockpages != null) {

					bpflag = false;
					return bpflag;

				}

			} else if (!numblockpages.equals(other.numblockpages)) {

				bpfmt.format("%-75s %s %n",new StringBuilder("\t\t").append(this.type).append(" TS BUFFERPOOL NUMBER OF BLOCK PAGES MISMATCH --> ").toString(),new StringBuilder("SOURCE \"").append(this.bpname).append("\" ").append(numblockpages).append(" TARGET ").append(other.bpname).append(" ").append(other.numblockpages).toString());
				bpflag = false;

			}

			if (blocksize == null) {

				if (other.blocksize != null) {

					bpflag = false;
					return bpflag;

				}

			} else if (!blocksize.equals(other.blocksize)) {

				bpfmt.format("%-75s %s %n",new StringBuilder("\t\t").append(this.type).append(" TS BUFFERPOOL \"BLOCKSIZE\" MISMATCH --> ").toString(),new StringBuilder("SOURCE \"").append(this.bpname).append("\" ").append(blocksize).append(" TARGET ").append(other.bpname).append(" ").append(other.blocksize).toString());
				bpflag = false;

			}

			if (dbpgname == null) {

				if (other.dbpgname != null) {

					bpflag = false;
					return bpflag;

				}

			} else if (!dbpgname.equals(other.dbpgname)) {

				bpfmt.format("%-75s %s %n",new StringBuilder("\t\t").append(this.type).append(" TS BUFFERPOOL \"DBPGNAME\" MISMATCH --> ").toString(),new StringBuilder("SOURCE \"").append(this.bpname).append("\" ").append(dbpgname).append(" TARGET ").append(other.bpname).append(" ").append(other.dbpgname).toString());
				bpflag = false;

			}

			// Printing the Formatter writes its accumulated text, so nothing is printed for
			// matching pools.
			if (!bpflag) {

				System.out.print(bpfmt);

			}

			return bpflag;

		}
	}
}
