/*
 * Checks the table comparison rules. compare writes shared tablespace and buffer pool rows plus
 * test rows into two in-memory databases, with schema S in the source and S or S2 in the target,
 * runs tabsCompare and captures the report. Parameterized tests run each rule through both Schema
 * and Db2sepSchema, so both must print the same lines. The helpers build insert rows with a {S}
 * schema placeholder, and table cuts out one table's report.
 */
package com.garletro.db2schema;

import static com.garletro.dbcommon.StandIn.db;
import static com.garletro.dbcommon.StandIn.printed;
import static com.garletro.dbcommon.StandIn.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.garletro.db2sepschema.Db2sepSchema;
import com.garletro.db2sepschema.Db2sepTable;

/**
 * The table rules, through Schema (the same schema name on both sides) and through Db2sepSchema
 * (schema S of the source against S2 of the target), as Db2Diff joins them.
 */
class TableRulesTest {

	/**
	 * Buffer pool BP1 and tablespace TS1, both id 1, on both sides; the tablespace's last column
	 * links it to its buffer pool, as the BPS case shows.
	 */
	static final String SPACE = "insert into SYSCAT.BUFFERPOOLS values ('BP1', 1, null, 1000, 4096, 0, 0);\n"
			+ "insert into SYSCAT.TABLESPACES values ('TS1', 1, 'D', 'L', 32, 32, 4096, 'G', 1);\n";

	@TempDir
	Path dir;

	private String compare(boolean sep, String src, String trg) throws Exception {
		String trgschema = sep ? "S2" : "S";
		// The placeholder lets one row string serve both sides; only the target's schema name
		// depends on sep.
		Connection s = db(dir, "s", SPACE + src.replace("{S}", "S"));
		Connection t = db(dir, "t", SPACE + trg.replace("{S}", trgschema));
		return printed(() -> {
			if (sep)
				new Db2sepSchema("S", s).tabsCompare(new Db2sepSchema(trgschema, t));
			else
				new Schema("S", s).tabsCompare(new Schema(trgschema, t));
		});
	}

	/**
	 * tbspaceid picks the tablespace, and through it the buffer pool, compared for this table.
	 */
	static String tab(String tab, int tbspaceid) {
		return "insert into SYSCAT.TABLES values ('{S}', '" + tab + "', 'T', 'TS', " + tbspaceid + ", null, 2, 'N', 'N', 'N');\n";
	}

	static String col(String tab, String col, int colno, String type, int length, String nulls) {
		return "insert into SYSCAT.COLUMNS values ('{S}', '" + tab + "', '" + col + "', " + colno + ", '" + type + "', "
				+ length + ", 0, '" + nulls + "', 0, 'N', ' ', null);\n";
	}

	/**
	 * One row per key column: seq is its position in the key, and name repeats for every column of
	 * one key.
	 */
	static String pk(String tab, String col, int seq, String name) {
		return "insert into SYSIBM.SQLPRIMARYKEYS values ('{S}', '" + tab + "', '" + col + "', " + seq + ", '" + name + "');\n";
	}

	// the report of one table
	static String table(String out, String tab) {
		// The trailing space keeps T from matching TSS. The cut ends at the first newline of the
		// following blank line, so "No Discrepancies!\n\n" comes back ending in "!\n". A table
		// without a heading makes substring throw.
		String report = out.substring(out.indexOf("\tComparing table " + tab + " "));
		return report.substring(0, report.indexOf("\n\n") + 1);
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void columnOrderDatatypeAndNullabilityAreReported(boolean sep) throws Exception {
		// ID and NAME swap positions, and NAME grows from 40 to 60 and turns nullable; only ID's
		// move from 0 to 1 is checked.
		String out = compare(sep, tab("T", 1) + col("T", "ID", 0, "INTEGER", 4, "N") + col("T", "NAME", 1, "VARCHAR", 40, "N"),
				tab("T", 1) + col("T", "NAME", 0, "VARCHAR", 60, "Y") + col("T", "ID", 1, "INTEGER", 4, "N"));
		shows(table(out, "T"), "\t\tMISMATCH COLUMN ORDER BETWEEN SOURCE AND TARGET --> \"ID\" SOURCE POSITION 0 TARGET POSITION 1 \n",
				"\t\tMISMATCH COLUMN \"NAME\" DATATYPE --> SOURCE VARCHAR(40,0) TARGET VARCHAR(60,0) \n",
				"\t\tMISMATCH COLUMN \"NAME\" NULLABILITY --> SOURCE N TARGET Y \n");
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void aMissingColumnForeignKeyOrIndexAloneMakesTheTableUnequal(boolean sep) throws Exception {
		String both = tab("SAME", 1) + col("SAME", "ID", 0, "INTEGER", 4, "N") + tab("COLS", 1) + col("COLS", "ID", 0, "INTEGER", 4, "N")
				+ tab("FKS", 1) + tab("IXS", 1);
		// Only the source has COLS.EMAIL, foreign key F1 on FKS and index I1 on IXS, each table
		// otherwise equal to its target.
		String out = compare(sep, both + col("COLS", "EMAIL", 1, "VARCHAR", 80, "Y")
				+ "insert into SYSCAT.REFERENCES values ('F1', '{S}', 'FKS', 'REF', 'P', 1, 'A', 'A');\n"
				+ "insert into SYSCAT.INDEXES values ('{S}', 'I1', '{S}', 'IXS', 1, '+ID', 'D', 1, 'REG', 'Y', 'N', 1);\n", both);
		assertEquals("\tComparing table SAME between source and target\n\t\tNo Discrepancies!\n", table(out, "SAME"));
		shows(table(out, "COLS"), "\t\tMISSING COLUMN IN TARGET --> \"EMAIL\" \n");
		shows(table(out, "FKS"), "\t\tMISSING FOREIGN KEY IN TARGET --> \"F1\" \n");
		shows(table(out, "IXS"), "\t\tMISSING INDEX IN TARGET --> \"I1\" \n");
		// Two pieces means No Discrepancies! appears once, for SAME alone.
		assertEquals(2, out.split("No Discrepancies!").length, out);
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void primaryKeyNamesColumnsAndPositionsAreCompared(boolean sep) throws Exception {
		String tabs = tab("GEN", 1) + tab("COLS", 1) + tab("SEQ", 1) + tab("NAMED", 1) + tab("GONE", 1) + tab("MORE", 1);
		// GEN's differing key names give only a warning on generated names, while NAMED's PK_X
		// against PK_Y counts as no discrepancy. COLS loses B, SEQ swaps A and B, GONE has no
		// target key and MORE gains B.
		String out = compare(sep,
				tabs + pk("GEN", "ID", 1, "SQL230101") + pk("COLS", "A", 1, "PK2") + pk("COLS", "B", 2, "PK2")
						+ pk("SEQ", "A", 1, "PK3") + pk("SEQ", "B", 2, "PK3") + pk("NAMED", "ID", 1, "PK_X")
						+ pk("GONE", "ID", 1, "PK4") + pk("MORE", "A", 1, "PK5"),
				tabs + pk("GEN", "ID", 1, "SQL230202") + pk("COLS", "A", 1, "PK2")
						+ pk("SEQ", "B", 1, "PK3") + pk("SEQ", "A", 2, "PK3") + pk("NAMED", "ID", 1, "PK_Y")
						+ pk("MORE", "A", 1, "PK5") + pk("MORE", "B", 2, "PK5"));
		shows(table(out, "GEN"), "\t\tWARNING SYSTEM GENERATED PRIMARY KEY NAMES DIFFER --> SOURCE \"SQL230101\" TARGET \"SQL230202\" \n");
		shows(table(out, "COLS"), "\t\tMISSING PRIMARY KEY COLUMN(S) IN TARGET --> \"[B]\" \n");
		shows(table(out, "SEQ"), "\t\tMISMATCH PRIMARY KEY COLUMN SEQUENCE --> SOURCE \"A\" POSITION 1 TARGET \"A\" POSITION 2 \n");
		shows(table(out, "NAMED"), "\t\tNo Discrepancies!\n");
		shows(table(out, "GONE"), "\t\tMISSING PRIMARY KEY IN TARGET --> \"PK4\" \n");
		shows(table(out, "MORE"), "\t\tEXTRA PRIMARY KEY COLUMN(S) IN TARGET --> \"[B]\" \n");
	}

	@Test
	void aTableClosesEveryStatementThatItsPartsOpen() throws Exception {
		Connection s = db(dir, "s", (SPACE + tab("T", 1) + col("T", "ID", 0, "INTEGER", 4, "N") + pk("T", "ID", 1, "PK1")
				+ "insert into SYSCAT.INDEXES values ('{S}', 'I1', '{S}', 'T', 1, '+ID', 'D', 1, 'REG', 'Y', 'N', 1);\n"
				+ "insert into SYSCAT.REFERENCES values ('F1', '{S}', 'T', 'REF', 'P', 1, 'A', 'A');\n").replace("{S}", "S"));
		Set<Object> open = new HashSet<>();
		// Each object a Connection call returns is recorded and wrapped in a proxy of that call's
		// return type. Closing it through the proxy removes it, so an unclosed statement stays in
		// the set; result sets are not counted.
		Connection counted = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object stmt = method.invoke(s, args);
					open.add(stmt);
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { method.getReturnType() }, (p, m, a) -> {
						if (m.getName().equals("close"))
							open.remove(stmt);
						return m.invoke(stmt, a);
					});
				});
		// T has a column, primary key, index and foreign key; every statement the constructor
		// opens for them must be closed when it returns.
		new Db2sepTable("T", "S", counted);
		assertEquals(0, open.size(), open.toString());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void foreignKeyIndexTableSpaceAndBufferPoolPropertiesMakeTheTableUnequal(boolean sep) throws Exception {
		String tabs = tab("FKS", 1) + tab("IXS", 1) + tab("TSS", 2) + tab("BPS", 3)
				+ "insert into SYSCAT.BUFFERPOOLS values ('BP2', 2, null, 1000, 4096, 0, 0);\n"
				+ "insert into SYSCAT.TABLESPACES values ('TS3', 3, 'D', 'L', 32, 32, 4096, 'G', 2);\n";
		String fk = "insert into SYSCAT.REFERENCES values ('F1', '{S}', 'FKS', 'REF', 'P', 1, 'A', '%s');\n";
		String ix = "insert into SYSCAT.INDEXES values ('{S}', 'I1', '{S}', 'IXS', 1, '%s', 'D', 1, 'REG', 'Y', 'N', 1);\n";
		String ts2 = "insert into SYSCAT.TABLESPACES values ('TS2', 2, 'D', 'L', %d, 32, 4096, 'G', 1);\n";
		// The target differs in F1's update rule (A against R), I1's columns (+A against +B),
		// TS2's extent size (32 against 16) and, through the replace on tabs, BP2's pages (1000
		// against 2000). BPS reaches BP2 through TS3.
		String out = compare(sep, tabs + fk.formatted("A") + ix.formatted("+A") + ts2.formatted(32),
				tabs.replace("('BP2', 2, null, 1000", "('BP2', 2, null, 2000") + fk.formatted("R") + ix.formatted("+B")
						+ ts2.formatted(16));
		shows(table(out, "FKS"), "\t\tMISMATCH FOREIGN KEY \"UPDATERULE\" --> SOURCE \"F1\"A TARGET \"F1\"R \n");
		shows(table(out, "IXS"), "\t\tINDEX \"I1\" COLUMN NAMES MISMATCH --> SOURCE +A TARGET +B \n");
		shows(table(out, "TSS"), "\t\tDATA TS \"EXTENTSIZE\" MISMATCH --> SOURCE TS2 32 TARGET TS2 16 \n");
		shows(table(out, "BPS"), "\t\tDATA TS BUFFERPOOL \"NPAGES\" MISMATCH --> SOURCE \"BP2\" 1000 TARGET BP2 2000 \n");
		// Every table has one difference, so none may report No Discrepancies!.
		assertTrue(!out.contains("No Discrepancies!"), out);
	}

}
