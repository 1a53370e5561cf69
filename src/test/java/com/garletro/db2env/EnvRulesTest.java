/*
 * Checks the environment comparison classes one at a time. Two in-memory databases are built from
 * catalog rows with StandIn.db, source.equals(target) runs inside StandIn.printed, and the
 * captured report is searched for expected lines. The receiver of equals is the source and its
 * argument the target, and the registry test shows the check runs one way only. The temporary
 * folder is new for each test, so the driver's load-once-per-path set never hands back another
 * test's rows.
 */
package com.garletro.db2env;

import static com.garletro.dbcommon.StandIn.db;
import static com.garletro.dbcommon.StandIn.printed;
import static com.garletro.dbcommon.StandIn.shows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvRulesTest {

	@TempDir
	Path dir;

	@Test
	void cfgSkipsAutomaticOnBothSidesFlagsAutomaticOnOneAndReadsNullAsNULL() throws Exception {
		// both_auto is AUTOMATIC on both sides, so its differing values are skipped. one_auto has
		// equal values but only one AUTOMATIC flag. no_value is null in the source and is reported
		// as NULL. The same rows feed DBCFG and DBMCFG, and names come back upper-cased.
		String src = "values ('both_auto', '1', 'AUTOMATIC'), ('one_auto', '1', 'AUTOMATIC'), ('no_value', null, 'NONE');\n";
		String trg = "values ('both_auto', '2', 'AUTOMATIC'), ('one_auto', '1', 'NONE'), ('no_value', 'OFF', 'NONE');\n";
		Connection s = db(dir, "s", "insert into SYSIBMADM.DBCFG " + src + "insert into SYSIBMADM.DBMCFG " + src);
		Connection t = db(dir, "t", "insert into SYSIBMADM.DBCFG " + trg + "insert into SYSIBMADM.DBMCFG " + trg);
		String out = printed(() -> {
			assertFalse(new DbCfg(s).equals(new DbCfg(t)));
			assertFalse(new DbmCfg(s).equals(new DbmCfg(t)));
		});
		for (String cfg : new String[] { "DB", "DBM" })
			shows(out, "\t\t" + cfg + " CFG Parameter \"ONE_AUTO\" AUTOMATIC FLAG MISMATCH --> SOURCE \"AUTOMATIC\" TARGET \"NONE\"",
					"\t\t" + cfg + " CFG Parameter \"NO_VALUE\" MISMATCH --> SOURCE \"NULL\" TARGET \"OFF\"");
		assertFalse(out.contains("BOTH_AUTO"), out);
	}

	@Test
	void registryReportsAVariableMissingInTargetAndIgnoresDb2system() throws Exception {
		Connection s = db(dir, "s", "insert into SYSIBMADM.REG_VARIABLES values ('DB2COMM', 'TCPIP'), "
				+ "('DB2_WORKLOAD', 'SAP'), ('DB2SYSTEM', 'host1');");
		Connection t = db(dir, "t", "insert into SYSIBMADM.REG_VARIABLES values ('DB2COMM', 'TCPIP'), ('DB2SYSTEM', 'host2');");
		String out = printed(() -> assertFalse(new RegistryVar(s).equals(new RegistryVar(t))));
		shows(out, "MISSING/UNSET REGISTRY VARIABLE IN TARGET --> \"DB2_WORKLOAD\", SOURCE set to \"SAP\"");
		// DB2SYSTEM differs (host1 against host2) yet is not reported.
		assertFalse(out.contains("DB2SYSTEM"), out);
		// Reversed, every variable of the first side exists in the second, so the comparison is
		// equal.
		shows(printed(() -> assertTrue(new RegistryVar(t).equals(new RegistryVar(s)))), "\t\tNo Discrepancies");
	}

	@Test
	void differentDb2VersionsWarnAndMakeTheConfigurationUnequal() throws Exception {
		String inst = "insert into SYSIBMADM.ENV_INST_INFO values ('db2inst1', null, 'DB2 v%s', null, null, 0);";
		Connection s = db(dir, "s", inst.formatted("11.5.9.0"));
		Connection t = db(dir, "t", inst.formatted("11.1.4.7"));
		String out = printed(() -> assertFalse(new EnvDiff(s).equals(new EnvDiff(t))));
		// Only the first two parts of each version appear in the warning.
		shows(out, "\tWARNING Source and Target operating on different DB2 Versions SOURCE DB2 v11.5 and TARGET is DB2 v11.1\n");
		// Five pieces means four sections report no discrepancies, so the version alone makes the
		// result unequal.
		assertTrue(out.split("No Discrepancies").length == 5, out);
	}

	@Test
	void sysEnvFallsBackToTheReducedQueryOnSqlcode206() throws Exception {
		Connection s = db(dir, "s", "insert into SYSIBMADM.ENV_SYS_RESOURCES values ('LINUX', '4', '18', '0', 4, 4, 16384, 'RHEL 8', 'x86_64');");
		// a Db2 server that has no OS_FULL_VERSION column answers the first query with SQLCODE -206
		Connection old = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					// Every call goes to s and its result is wrapped as a Statement, so this proxy
					// serves only Statement-returning calls.
					Statement stmt = (Statement) method.invoke(s, args);
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class }, (p, m, a) -> {
						// A query naming OS_FULL_VERSION fails with SQLSTATE 42703 and code -206;
						// every other call goes through.
						if (m.getName().equals("executeQuery") && ((String) a[0]).contains("OS_FULL_VERSION"))
							throw new SQLException("\"OS_FULL_VERSION\" is not valid in the context where it is used.", "42703", -206);
						try {
							return m.invoke(stmt, a);
						} catch (InvocationTargetException e) {
							// Rethrows the underlying exception so SysEnv sees the SQLException
							// itself.
							throw e.getCause();
						}
					});
				});
		// The failing side is the source; the report must be exactly these lines, with UNKNOWN for
		// what the reduced query leaves out.
		String out = printed(() -> assertFalse(new SysEnv(old).equals(new SysEnv(s))));
		assertTrue(out.equals("\tComparing HARDWARE & OS Configurations:\n"
				+ "\t\tSYSTEM ARCHITECTURE's MISMATCH --> SOURCE UNKNOWN TARGET x86_64 \n"
				+ "\t\tSYSTEM OS VERSION's MISMATCH --> SOURCE UNKNOWN TARGET RHEL 8 \n"), out);
	}

}
