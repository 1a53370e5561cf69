/*
 * Runs Db2Diff end to end. Each test writes source.sql, target.sql and db.properties into a fresh
 * temporary folder, starts Db2Diff in a child JVM working in that folder, and checks the merged
 * output and the exit status. The jdbc:db2standin: URLs hold relative file names, which the driver
 * resolves against the child's working directory. The schema names pick the mode: both empty
 * compares the configuration and then every schema, equal names compare one schema, and different
 * names compare one schema against another.
 */
import static com.garletro.dbcommon.StandIn.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The jobs, each run as a user runs Db2Diff: a db.properties and two stand-in databases in a
 * folder, and the program started there in its own JVM.
 */
class Db2DiffTest {

	/**
	 * Differs from TARGET in the CPU count (4 against 8), DB2COMM, sheapthres, the extra schema
	 * OLD (APP2 in the target), the table APP.T2 and the length of APP.T1.NAME (40 against 60).
	 * logfilsiz matches, so the database configuration shows no discrepancies.
	 */
	static final String SOURCE = """
			insert into SYSIBMADM.ENV_INST_INFO values ('db2inst1', null, 'DB2 v11.5.9.0', null, null, 0);
			insert into SYSIBMADM.ENV_SYS_RESOURCES values ('LINUX', '4', '18', '0', 4, 4, 16384, 'RHEL 8', 'x86_64');
			insert into SYSIBMADM.REG_VARIABLES values ('DB2COMM', 'TCPIP');
			insert into SYSIBMADM.DBMCFG values ('sheapthres', '0', 'NONE');
			insert into SYSIBMADM.DBCFG values ('logfilsiz', '1024', 'NONE');
			insert into SYSCAT.SCHEMATA values ('SYSIBM'), ('APP'), ('OLD');
			insert into SYSCAT.TABLES values ('APP', 'T1', 'T', null, null, null, 1, 'N', 'N', 'N'),
				('APP', 'T2', 'T', null, null, null, 1, 'N', 'N', 'N');
			insert into SYSCAT.COLUMNS values ('APP', 'T1', 'NAME', 0, 'VARCHAR', 40, 0, 'Y', 0, 'N', ' ', null);
			""";

	static final String TARGET = """
			insert into SYSIBMADM.ENV_INST_INFO values ('db2inst1', null, 'DB2 v11.5.8.0', null, null, 0);
			insert into SYSIBMADM.ENV_SYS_RESOURCES values ('LINUX', '4', '18', '0', 8, 4, 16384, 'RHEL 8', 'x86_64');
			insert into SYSIBMADM.REG_VARIABLES values ('DB2COMM', 'TCPIP,SSL');
			insert into SYSIBMADM.DBMCFG values ('sheapthres', '4096', 'NONE');
			insert into SYSIBMADM.DBCFG values ('logfilsiz', '1024', 'NONE');
			insert into SYSCAT.SCHEMATA values ('SYSIBM'), ('APP'), ('APP2');
			insert into SYSCAT.TABLES values ('APP', 'T1', 'T', null, null, null, 1, 'N', 'N', 'N'),
				('APP2', 'T1', 'T', null, null, null, 1, 'N', 'N', 'N');
			insert into SYSCAT.COLUMNS values ('APP', 'T1', 'NAME', 0, 'VARCHAR', 60, 0, 'Y', 0, 'N', ' ', null),
				('APP2', 'T1', 'NAME', 0, 'VARCHAR', 60, 0, 'Y', 0, 'N', ' ', null);
			""";

	@TempDir
	Path dir;

	/**
	 * Only the source rows vary; TARGET is written every time. An empty schema name writes a bare
	 * key such as trgschema=, which DBPropertiesLoader reads as "". The child gets this JVM's java
	 * and class path, and stderr is merged in so error and bail-out messages are checked too.
	 */
	private String run(String source, String srcschema, String trgschema, int status) throws Exception {
		Files.writeString(dir.resolve("source.sql"), source);
		Files.writeString(dir.resolve("target.sql"), TARGET);
		Files.writeString(dir.resolve("db.properties"), "srcdburl=jdbc:db2standin:source.sql\n"
				+ "trgdburl=jdbc:db2standin:target.sql\nsrcschema=" + srcschema + "\ntrgschema=" + trgschema + "\n");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "Db2Diff").directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child never blocks on a full pipe; runs of
		// spaces collapse to one, as the expected lines assume.
		String out = new String(p.getInputStream().readAllBytes()).replaceAll(" +", " ");
		assertEquals(status, p.waitFor(), out);
		return out;
	}

	/**
	 * The whole report for APP.T1 with its closing blank line, the same whichever target schema
	 * holds the 60-long NAME column.
	 */
	private static final String TABLE_REPORT = "\tComparing table T1 between source and target\n"
			+ "\t\tMISMATCH COLUMN \"NAME\" DATATYPE --> SOURCE VARCHAR(40,0) TARGET VARCHAR(60,0) \n\n";

	@Test
	void emptySchemaNamesCompareTheConfigurationThenEverySchema() throws Exception {
		String out = run(SOURCE, "", "", 0);
		shows(out, "SYSTEM TOTAL NUMBER OF CPU's MISMATCH --> SOURCE 4 TARGET 8",
				"\tComparing REGISTRY VARIABLE Configuration:\n\t\tREGISTRY VARIABLE \"DB2COMM\" MISMATCH --> SOURCE \"TCPIP\" TARGET \"TCPIP,SSL\"",
				"DBM CFG Parameter \"SHEAPTHRES\" MISMATCH --> SOURCE \"0\" TARGET \"4096\"",
				"\tComparing DATABASE Configuration:\n\t\tNo Discrepancies\n",
				"COMPARING SCHEMA(S) BETWEEN SOURCE AND TARGET:\nFollowing schema(s) not present in Target\n\tMISSING SCHEMA --> OLD \n",
				"Db2Diff is now comparing the schema APP between source and target", "MISSING TABLE --> T2", TABLE_REPORT);
		// SYSIBM exists on both sides and must not be named, which also rules out any SYSIBMADM
		// text.
		assertFalse(out.contains("Identical") || out.contains("SYSIBM"), out);
	}

	@Test
	void theSameSchemaNameComparesThatSchema() throws Exception {
		String out = run(SOURCE, "APP", "APP", 0);
		shows(out, "Db2Diff is now comparing the source schema APP with target schema APP",
				"Following table(s) do not exist in target schema APP\n\t\tMISSING TABLE --> T2", TABLE_REPORT);
		// A named schema skips the configuration comparison.
		assertFalse(out.contains("CONFIGURATION"), out);
	}

	@Test
	void differentSchemaNamesCompareThoseTwoSchemas() throws Exception {
		String out = run(SOURCE, "APP", "APP2", 0);
		shows(out, "Db2Diff is now comparing the source schema APP with target schema APP2",
				"Following table(s) do not exist in target schema APP2\n\t\tMISSING TABLE --> T2", TABLE_REPORT);
	}

	@Test
	void aSchemaThatDoesNotExistStopsTheRun() throws Exception {
		String out = run(SOURCE, "NOPE", "NOPE", 1);
		assertEquals("Source schema NOPE does not exist, BAILING OUT!\n", out);
		// APP passes the source check, so only the target check fails here.
		out = run(SOURCE, "APP", "NOPE", 1);
		assertEquals("Target schema NOPE does not exist, BAILING OUT!\n", out);
	}

	// a catalog query that fails prints its error and ends the run, with no report built on it
	@ParameterizedTest
	@CsvSource({ "'', '', SYSIBMADM.ENV_INST_INFO, ENV_INST_INFO", "'', '', SYSIBMADM.REG_VARIABLES, ENV_GET_REG_VARIABLES",
			"APP, APP, SYSCAT.SCHEMATA, SCHEMATA", "APP, APP, SYSCAT.COLUMNS, COLUMNS", "APP, APP, SYSCAT.KEYCOLUSE, KEYCOLUSE",
			"APP, APP2, SYSCAT.KEYCOLUSE, KEYCOLUSE" })
	void aCatalogQueryThatFailsStopsTheRun(String srcschema, String trgschema, String dropped, String missing) throws Exception {
		// Adds foreign key F1 on APP.T1 and drops one catalog table with cascade, so the named
		// object is missing when queried. For SYSIBMADM.REG_VARIABLES the error names
		// ENV_GET_REG_VARIABLES.
		String out = run(SOURCE + "insert into SYSCAT.REFERENCES values ('F1', 'APP', 'T1', 'APP', 'T2', 1, 'A', 'A');\n"
				+ "drop table " + dropped + " cascade;\n", srcschema, trgschema, 1);
		assertTrue(out.endsWith("object not found: " + missing + "\n"), out);
	}

}
