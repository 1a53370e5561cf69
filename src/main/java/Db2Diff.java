/*
 * Compares two Db2 databases, a source and a target, from the command line. It loads a property
 * map and opens one connection per side. It then picks one of three paths from the srcschema and
 * trgschema entries. When both are empty it compares system configuration and then all schemas.
 * When the names differ it compares the two named schemas through Db2sepSchema, and when they are
 * equal it uses Schema. Both named paths first confirm that each schema exists in syscat.schemata,
 * and stop the process with status 1 if one is missing or the check fails.
 */
import com.garletro.db2env.EnvDiff;
import com.garletro.db2schema.Schema;
import com.garletro.db2schema.SchemaDiff;
import com.garletro.db2sepschema.Db2sepSchema;
import com.garletro.dbcommon.DBPropertiesLoader;
import com.garletro.dbcommon.DbException;
import com.garletro.dbcommon.GetDbConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class Db2Diff {

	public static void main(String[] args) {

		// -----------------------------------------------
		// GET DATABASE PROPERTIES HERE
		// -----------------------------------------------

		DBPropertiesLoader proploader = new DBPropertiesLoader();
		// The map must hold srcdburl, trgdburl, srcschema and trgschema. The schema entries are
		// dereferenced below with isEmpty and equals, so both must be non-null.
		Map<String, String> dburlmap = proploader.getDbUrl();

		// --------------------------------------------------
		// CODE TO OPEN CONNECTIONS TO SOURCE AND TARGET
		// DATABASES GOES HERE
		// --------------------------------------------------

		Connection srcdbconn = GetDbConnection.getConnection("db2", dburlmap.get("srcdburl"));
		// Both connections are opened before the schema entries are inspected, so every branch
		// below works on this same pair.
		Connection trgdbconn = GetDbConnection.getConnection("db2", dburlmap.get("trgdburl"));

		// Only the case where both names are empty takes the whole-database path. If just one is
		// empty, the names differ and the separate-schema branch runs instead.
		if ( dburlmap.get("srcschema").isEmpty() && dburlmap.get("trgschema").isEmpty() ) {	
			// -----------------------------------------------------------
			// SOURCE AND TARGET SCHEMAS ARE EMPTY, COMPARE SYSTEM
			// CONFIGURATION, THEN COMPARE THE SCHEMAS OF SOURCE
			// AND TARGET
			// -----------------------------------------------------------

			System.out.println("\nCOMPARING SYSTEM CONFIGURATION BETWEEN SOURCE AND TARGET:");
			EnvDiff srcenv = new EnvDiff(srcdbconn);
			EnvDiff trgenv = new EnvDiff(trgdbconn);

			// A message is printed here only when the two snapshots are equal; this line prints
			// nothing when they differ.
			if ( srcenv.equals(trgenv) )
				System.out.println("\tSystem Configuration between Source and Target is Identical!!");

			System.out.println("\nCOMPARING SCHEMA(S) BETWEEN SOURCE AND TARGET:");
			SchemaDiff srcschemas = new SchemaDiff(srcdbconn);
			SchemaDiff trgschemas = new SchemaDiff(trgdbconn);
			// The source object drives the comparison and receives the target as its argument.
			srcschemas.schemasCompare(trgschemas);
		} else if ( ! dburlmap.get("srcschema").equals(dburlmap.get("trgschema")) ) {		// schema names differ
			// -----------------------------------------------------------
			// SOURCE AND TARGET SCHEMA NAMES ARE DIFFERENT,
			// THEREFORE HANDLE ACCORDINGLY
			// USE Db2sepSchema CLASS THAT HANDLES SEPARATE
			// SCHEMA NAMES
			// -----------------------------------------------------------

			// -----------------------------------------------------------
			// CHECK IF SOURCE AND TARGET SCHEMAS EXIST, IF NOT, BAIL OUT
			// -----------------------------------------------------------
			PreparedStatement srcschemachkstmt = null ;
			PreparedStatement trgschemachkstmt = null ;
			// Both sides use the same catalog lookup with the schema name bound as a parameter,
			// and a returned row means the schema exists. For example, srcschema SALES and
			// trgschema SALES_QA land here, and each name is looked up in its own database.
			String srcschemachkquery = "select schemaname from syscat.schemata where schemaname=?";
			String trgschemachkquery = "select schemaname from syscat.schemata where schemaname=?";

			try {
				srcschemachkstmt = srcdbconn.prepareStatement(srcschemachkquery);
				trgschemachkstmt = trgdbconn.prepareStatement(trgschemachkquery);
				srcschemachkstmt.setString(1, dburlmap.get("srcschema"));
				trgschemachkstmt.setString(1, dburlmap.get("trgschema"));
				// The source is checked first, so when both schemas are missing only the source
				// message is printed before the exit.
				ResultSet sscrs = srcschemachkstmt.executeQuery();
				if ( ! sscrs.next() ) {
					System.out.println(new StringBuilder("Source schema ")
							.append(dburlmap.get("srcschema"))
							.append(" does not exist, BAILING OUT!")
							.toString());
					System.exit(1);
				}
				ResultSet tscrs = trgschemachkstmt.executeQuery();
				if ( ! tscrs.next() ) {
					System.out.println(new StringBuilder("Target schema ")
							.append(dburlmap.get("trgschema"))
							.append(" does not exist, BAILING OUT!")
							.toString());
					System.exit(1);
				}
			} catch (SQLException e) {
				// An SQL failure during the check is printed and stops the run, as a missing schema does.
				DbException.printSQLException(e);
				System.exit(1);
			} finally {
				// Each statement is closed in its own try, so a failure closing the first still
				// lets the second be closed. Close errors are printed but do not stop the run.
				if ( srcschemachkstmt != null ) {
					try {
						srcschemachkstmt.close();
					} catch (SQLException e) {
						DbException.printSQLException(e);
					}
				}
				if ( trgschemachkstmt != null ) {
					try {
						trgschemachkstmt.close();
					} catch (SQLException e) {
						DbException.printSQLException(e);
					}
				}
			}

			// Each object gets its own side's schema name and connection.
			Db2sepSchema srcschema = new Db2sepSchema(dburlmap.get("srcschema"), srcdbconn);
			Db2sepSchema trgschema = new Db2sepSchema(dburlmap.get("trgschema"), trgdbconn);
			// The names are trimmed only for this message; the lookups above and the constructors
			// receive them untrimmed.
			System.out.println(new StringBuilder("\tDb2Diff is now comparing the source schema ")
					.append(dburlmap.get("srcschema").trim())
					.append(" with target schema ")
					.append(dburlmap.get("trgschema").trim())
					.toString());
			srcschema.tabsCompare(trgschema);
		} else if ( dburlmap.get("srcschema").equals(dburlmap.get("trgschema")) ) {	// schemas are same
			// -----------------------------------------------------------
			// SOURCE AND TARGET SCHEMAS ARE EXPLICITLY PROVIDED, WORK
			// ACCORDINGLY, AND COMPARE BASED ON THAT
			// USE Schema CLASS THAT HANDLES SAME
			// SCHEMA NAMES
			// -----------------------------------------------------------

			// -----------------------------------------------------------
			// CHECK IF SOURCE AND TARGET SCHEMAS EXIST, IF NOT, BAIL OUT
			// -----------------------------------------------------------
			PreparedStatement srcschemachkstmt = null ;
			PreparedStatement trgschemachkstmt = null ;
			// This branch is reached only when the two names are equal and non-empty, so both
			// lookups bind the same name, each against its own database.
			String srcschemachkquery = "select schemaname from syscat.schemata where schemaname=?";
			String trgschemachkquery = "select schemaname from syscat.schemata where schemaname=?";

			try {
				srcschemachkstmt = srcdbconn.prepareStatement(srcschemachkquery);
				trgschemachkstmt = trgdbconn.prepareStatement(trgschemachkquery);
				srcschemachkstmt.setString(1, dburlmap.get("srcschema"));
				trgschemachkstmt.setString(1, dburlmap.get("trgschema"));
				ResultSet sscrs = srcschemachkstmt.executeQuery();
				if ( ! sscrs.next() ) {
					System.out.println(new StringBuilder("Source schema ")
							.append(dburlmap.get("srcschema"))
							.append(" does not exist, BAILING OUT!")
							.toString());
					System.exit(1);
				}
				ResultSet tscrs = trgschemachkstmt.executeQuery();
				if ( ! tscrs.next() ) {
					System.out.println(new StringBuilder("Target schema ")
							.append(dburlmap.get("trgschema"))
							.append(" does not exist, BAILING OUT!")
							.toString());
					System.exit(1);
				}
			} catch (SQLException e) {
				DbException.printSQLException(e);
				System.exit(1);
			} finally {
				if ( srcschemachkstmt != null ) {
					try {
						srcschemachkstmt.close();
					} catch (SQLException e) {
						DbException.printSQLException(e);
					}
				}
				if ( trgschemachkstmt != null ) {
					try {
						trgschemachkstmt.close();
					} catch (SQLException e) {
						DbException.printSQLException(e);
					}
				}
			}

			// Same-name schemas go through Schema rather than Db2sepSchema, and by this point the
			// existence check has passed for both sides.
			Schema srcschema = new Schema(dburlmap.get("srcschema"), srcdbconn);	
			Schema trgschema = new Schema(dburlmap.get("trgschema"), trgdbconn);
			System.out.println(new StringBuilder("\tDb2Diff is now comparing the source schema ")
					.append(dburlmap.get("srcschema").trim())
					.append(" with target schema ")
					.append(dburlmap.get("trgschema").trim())
					.toString());
			// As on the other named path, the source side drives the comparison with the target
			// passed in.
			srcschema.tabsCompare(trgschema);	
		}		
	}
}
