package com.garletro.dbcommon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

/**
 * Test helpers: a Db2 stand-in database reached the way Db2Diff reaches one, and the report that
 * a comparison prints.
 */
public class StandIn {

	public static Connection db(Path dir, String name, String rows) throws IOException {
		Path file = dir.resolve(name + ".sql");
		Files.writeString(file, rows);
		// Connects through GetDbConnection as Db2Diff does, so a failed connection ends the test
		// JVM with status 1.
		return GetDbConnection.getConnection("db2", "jdbc:db2standin:" + file);
	}

	// what the comparison prints, with the padding between label and values cut to one space
	public static String printed(Runnable comparison) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The original stream is restored in finally, so a failing assertion inside the comparison
		// does not leave output captured.
		System.setOut(new PrintStream(buf, true));
		try {
			comparison.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString().replaceAll(" +", " ");
	}

	public static void shows(String report, String... lines) {
		for (String line : lines)
			assertTrue(report.contains(line), () -> "no \"" + line + "\" in:\n" + report);
	}

}
