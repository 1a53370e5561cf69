/*
 * Loads one index's properties from the DB2 catalog and compares a source index with a target one.
 * The constructor reads a single row from syscat.indexes and builds a tablespace object from its
 * tablespace id. equals checks each property field and buffers a line for every mismatch, taking
 * the source value from this object and the target value from the argument. It prints that buffer
 * only when something differed, then defers to the tablespace's own equals.
 */
package com.garletro.db2sepschema;

import com.garletro.dbcommon.DbException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Formatter;

public class Db2sepIndex {
	private String        indschema;
	private String        indname;
	private String        colnames;
	private String        uniquerule;
	private Integer       colcount;
	private String        indextype;
	private String        reverse_scans;
	private String        compression;
	private Db2sepTbSpace tbspace;
	/**
	 * Kept as a field but closed in the constructor's finally block, so it is not usable after
	 * construction.
	 */
	private PreparedStatement idxstmt;

	public Db2sepIndex(String indschema, String indname, Connection iconn) {
		super();
		this.indschema = indschema;
		this.indname = indname;

		// with ur reads at DB2's uncommitted-read isolation, so the catalog rows are read without
		// waiting on other transactions' locks.
		String idxlistquery = new StringBuilder()
				.append("select COLNAMES, UNIQUERULE, COLCOUNT, INDEXTYPE, REVERSE_SCANS, COMPRESSION, TBSPACEID ")
				.append("from syscat.indexes ").append("where indname=?").append(" and ")
				.append("indschema=?").append(" with ur").toString();

		try {
			idxstmt = iconn.prepareStatement(idxlistquery);
			idxstmt.setString(1, indname);
			idxstmt.setString(2, indschema);
			ResultSet idxrs = idxstmt.executeQuery();
			// The lookup is by name and schema. With no row, every property and tbspace stay null;
			// with several rows, the last one wins.
			while (idxrs.next()) {
				colnames = idxrs.getString("COLNAMES");
				uniquerule = idxrs.getString("UNIQUERULE");
				// getInt yields 0 for SQL NULL, so colcount is non-null whenever a row was read.
				colcount = idxrs.getInt("COLCOUNT");
				indextype = idxrs.getString("INDEXTYPE");
				reverse_scans = idxrs.getString("REVERSE_SCANS");
				compression = idxrs.getString("COMPRESSION");
				tbspace = new Db2sepTbSpace("INDEX", idxrs.getInt("TBSPACEID"), iconn);
			}
		} catch (SQLException e) {
			DbException.printSQLException(e);
			// Any catalog failure ends the whole process with status 1.
			System.exit(1);
		} finally {
			// Closing the statement also closes idxrs, which is never closed on its own.
			if (idxstmt != null) {
				try {
					idxstmt.close();
				} catch (SQLException e) {
					DbException.printSQLException(e);
				}
			}
		}
	}

	/**
	 * Hashes exactly the fields that equals compares and leaves out indname and indschema, so
	 * equal objects keep equal hashes even when their names differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((colcount == null) ? 0 : colcount.hashCode());
		result = prime * result + ((colnames == null) ? 0 : colnames.hashCode());
		result = prime * result + ((compression == null) ? 0 : compression.hashCode());
		result = prime * result + ((indextype == null) ? 0 : indextype.hashCode());
		result = prime * result + ((reverse_scans == null) ? 0 : reverse_scans.hashCode());
		result = prime * result + ((tbspace == null) ? 0 : tbspace.hashCode());
		result = prime * result + ((uniquerule == null) ? 0 : uniquerule.hashCode());
		return result;
	}

	/**
	 * Reports differences as a side effect, with this object as SOURCE and obj as TARGET. Each
	 * mismatch sets iflag false without returning early, so every differing property gets listed.
	 */
	@Override
	public boolean equals(Object obj) {
		try (Formatter idxfmt = new Formatter()) {
			boolean iflag = true;

			if (this == obj) {
				iflag = true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}

			Db2sepIndex other = (Db2sepIndex) obj;

			// A null on this side against a non-null target counts as a mismatch but writes no
			// message.
			if (colcount == null) {
				if (other.colcount != null) {
					iflag = false;
				}
			} else if (!colcount.equals(other.colcount))

			{
				// Each line pads the label to 75 characters and then appends the values. For
				// example, a source count of 2 and a target count of 3 on IX1 give the label
				// followed by SOURCE 2 TARGET  3, with two spaces before the target value.
				idxfmt.format("%-75s %s %n", new StringBuilder().append("\t\tINDEX ").append("\"").append(indname)
						.append("\"").append(" NUMBER OF COLUMNS MISMATCH --> ").toString(),
						new StringBuilder().append("SOURCE ").append(colcount).append(" TARGET ").append(" ")
								.append(other.colcount).toString());
				iflag = false;
			}
			if (colnames == null) {
				if (other.colnames != null) {
					iflag = false;
				}
			} else if (!colnames.equals(other.colnames)) {
				idxfmt.format("%-75s %s %n", new StringBuilder().append("\t\tINDEX ").append("\"").append(indname)
						.append("\"").append(" COLUMN NAMES MISMATCH --> ").toString(),
						new StringBuilder().append("SOURCE ").append(colnames).append(" TARGET ").append(" ")
								.append(other.colnames).toString());
				iflag = false;
			}
			if (uniquerule == null) {
				if (other.uniquerule != null) {
					iflag = false;
				}
			} else if (!uniquerule.equals(other.uniquerule)) {
				idxfmt.format("%-75s %s %n", new StringBuilder().append("\t\tINDEX ").append("\"").append(indname)
						.append("\"").append(" PROPERTY UNIQUERULE MISMATCH --> ").toString(),
						new StringBuilder().append("SOURCE ").append(uniquerule).append(" TARGET ").append(" ")
								.append(other.uniquerule).toString());
				iflag = false;
			}

			if (reverse_scans == null) {
				if (other.reverse_scans != null) {
					iflag = false;
				}
			} else if (!reverse_scans.equals(other.reverse_scans)) {
				idxfmt.format("%-75s %s %n", new StringBuilder().append("\t\tINDEX ").append("\"").append(indname)
						.append("\"").append(" PROPERTY REVERSESCANS MISMATCH --> ").toString(),
						new StringBuilder().append("SOURCE ").append(reverse_scans).append(" TARGET ").append(" ")
								.append(other.reverse_scans).toString());
				iflag = false;
			}

			if (compression == null) {
				if (other.compression != null) {
					iflag = false;
				}
			} else if (!compression.equals(other.compression)) {
				idxfmt.format("%-75s %s %n", new StringBuilder().append("\t\tINDEX ").append("\"").append(indname)
						.append("\"").append(" PROPERTY COMPRESSION MISMATCH --> ").toString(),
						new StringBuilder().append("SOURCE ").append(compression).append(" TARGET ").append(" ")
								.append(other.compression).toString());
				iflag = false;
			}

			if (indextype == null) {
				if (other.indextype != null) {
					iflag = false;
				}
			} else if (!indextype.equals(other.indextype)) {
				idxfmt.format("%-75s %s %n", new StringBuilder().append("\t\tINDEX ").append("\"").append(indname)
						.append("\"").append(" PROPRETY INDEXTYPE MISMATCH --> ").toString(),
						new StringBuilder().append("SOURCE ").append(indextype).append(" TARGET ").append(" ")
								.append(other.indextype).toString());
				iflag = false;
			}

			// The buffer is printed before the tablespace check, so it holds only the property
			// mismatches above. A tablespace mismatch only changes the return value here.
			if (!iflag) {
				System.out.print(idxfmt);
			}

			// Either tbspace is null when that side's lookup found no row.
			if (tbspace == null) {
				if (other.tbspace != null) {
					iflag = false;
				}
			} else if (!tbspace.equals(other.tbspace)) {
				iflag = false;
			}

			return iflag;
		}
	}

}
