/*
 * Loads one foreign key constraint of a table from the DB2 catalog and compares two such
 * snapshots, reporting each difference. The constructor runs two parameterized queries bound to
 * the same schema, table and constraint name. One reads the parent table, column count and delete
 * and update rules; the other joins the key-column catalog to map each key column name to its
 * position. equals then checks parent table, parent schema, column count, columns missing from the
 * target, column positions and both rules. It buffers one line per difference and prints them
 * together before returning false.
 */
package com.garletro.db2sepschema;

import com.garletro.dbcommon.DbException;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Set;

public class Db2sepForeignKey {

    private String constname;
    private String reftabschema;
    private String reftabname;
    private Integer colcount;
    private String deleterule;
    private String updaterule;
    /**
     * Key column name mapped to its position within the key, read from syscat.keycoluse; a
     * repeated name would keep the last position read.
     */
    private HashMap<String, Integer> fkcolseqmap;

    /**
     * Both statements are used only during construction and are closed in the constructor's
     * finally block.
     */
    private PreparedStatement fkpropstmt;
    private PreparedStatement fkcolseqstmt;

    /**
     * Parameters are bound as schemaname, tabname, fkname to match the TABSCHEMA, TABNAME,
     * CONSTNAME placeholder order in both queries. Any SQLException prints the error and exits the
     * JVM with status 1. With no matching constraint, the scalar fields stay null and the map
     * stays empty.
     */
    public Db2sepForeignKey(String fkname, String tabname, String schemaname, Connection fkconn) {

        String fkpropquery = new StringBuilder("select CONSTNAME,")
                .append(" REFTABSCHEMA,")
                .append(" REFTABNAME,")
                .append(" COLCOUNT,")
                .append(" DELETERULE,")
                .append(" UPDATERULE from syscat.references where TABSCHEMA=?")
                .append(" and ").append("TABNAME=?")
                .append(" and ")
                .append("CONSTNAME=?")
                .append(" with ur").toString();

        // The join ties each key-column row to the constraint by table name, schema and constraint
        // name, so only this constraint's columns come back.
        String fkcolseqquery = new StringBuilder("select b.COLNAME, b.colseq from syscat.references a,syscat.keycoluse b")
                .append(" where a.tabname=b.tabname and a.tabschema=b.tabschema and a.constname=b.constname")
                .append(" and a.tabschema=? and a.tabname=? ")
                .append("and a.CONSTNAME=? with ur").toString();

        try {

            fkpropstmt = fkconn.prepareStatement(fkpropquery);
            fkpropstmt.setString(1, schemaname);
            fkpropstmt.setString(2, tabname);
            fkpropstmt.setString(3, fkname);
            ResultSet fkpqrs = fkpropstmt.executeQuery();

            while(fkpqrs.next()) {

                this.constname = fkpqrs.getString("CONSTNAME");
                this.reftabschema=fkpqrs.getString("REFTABSCHEMA");
                this.reftabname=fkpqrs.getString("REFTABNAME");
                // getInt returns 0 for an SQL NULL, so colcount is never null once a row has been
                // read.
                this.colcount=fkpqrs.getInt("COLCOUNT");
                this.deleterule = fkpqrs.getString("DELETERULE");
                this.updaterule = fkpqrs.getString("UPDATERULE");

            }

            // The map is created before its query runs, so equals can read it even when the
            // constraint matched no columns.
            fkcolseqmap = new HashMap<String, Integer>();
            fkcolseqstmt = fkconn.prepareStatement(fkcolseqquery);
            fkcolseqstmt.setString(1, schemaname);
            fkcolseqstmt.setString(2, tabname);
            fkcolseqstmt.setString(3, fkname);
            ResultSet fkcsqrs = fkcolseqstmt.executeQuery();

            while(fkcsqrs.next()) {

                fkcolseqmap.put(fkcsqrs.getString("COLNAME"), fkcsqrs.getInt("COLSEQ"));

            }

        } catch (SQLException e) {

            DbException.printSQLException(e);
            System.exit(1);

        } finally {

            if (fkpropstmt != null) {

                try {

                    fkpropstmt.close();

                } catch (SQLException e) {

                    DbException.printSQLException(e);

                }

            }

            // Each statement is closed on its own. The null check covers a prepareStatement that
            // failed before assignment, and a failure while closing is printed without ending the
            // program.
            if (fkcolseqstmt != null) {

                try {

                    fkcolseqstmt.close();

                } catch (SQLException e) {

                    DbException.printSQLException(e);

                }

            }

        }

    }

    /**
     * Mixes all seven data fields with multiplier 31, counting null as 0 and letting int
     * arithmetic wrap. The map contributes through its own hashCode, which depends only on its
     * entries.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + ((colcount == null) ? 0 : colcount.hashCode());
        result = prime * result + ((constname == null) ? 0 : constname.hashCode());
        result = prime * result + ((deleterule == null) ? 0 : deleterule.hashCode());
        result = prime * result + ((fkcolseqmap == null) ? 0 : fkcolseqmap.hashCode());
        result = prime * result + ((reftabname == null) ? 0 : reftabname.hashCode());
        result = prime * result + ((reftabschema == null) ? 0 : reftabschema.hashCode());
        result = prime * result + ((updaterule == null) ? 0 : updaterule.hashCode());
        return result;

    }

    @Override
    public boolean equals(Object obj) {

        try (Formatter fkfmt = new Formatter()) {

            boolean fkflag = true;
            if (this == obj) return fkflag;
            if (obj == null) {

                fkflag = false;
                return fkflag;

            }

            if (getClass() != obj.getClass()) {

                fkflag = false;
                return fkflag;

            }

            Db2sepForeignKey other = (Db2sepForeignKey) obj;
            // A null on only one side marks the result false without printing a line or returning
            // early. colcount below differs: it returns at once and skips the column and rule
            // checks.
            if (this.reftabname == null) {

                if (other.reftabname != null) {

                    fkflag = false;

                }

            } else if (!reftabname.equals(other.reftabname)) {

                fkfmt.format("%-75s %s %n","\t\tMISMATCH FOREIGN KEY PARENT TABLE --> ",new StringBuilder("SOURCE \"").append(this.constname).append("\"").append(this.reftabname).append(" TARGET ").append("\"").append(other.constname).append("\"").append(other.reftabname).toString());
                fkflag= false;

            }

            if (this.reftabschema == null) {

                if (other.reftabschema != null) {

                    fkflag = false;

                }

            } else if (!reftabschema.equals(other.reftabschema)) {

                fkfmt.format("%-75s %s %n","\t\tMISMATCH FOREIGN KEY PARENT TABLE SCHEMA --> ",new StringBuilder("SOURCE \"").append(this.constname).append("\"").append(this.reftabschema).append(" TARGET ").append("\"").append(other.constname).append("\"").append(other.reftabschema).toString());
                fkflag= false;

            }

            if (colcount == null) {

                if (other.colcount != null) {

                    fkflag = false;
                    return fkflag;

                }

            } else if (!colcount.equals(other.colcount)) {

                fkfmt.format("%-75s %s %n","\t\tMISMATCH FOREIGN KEY \"COLCOUNT\" --> ",new StringBuilder("SOURCE \"").append(this.constname).append("\"").append(this.colcount).append(" TARGET ").append("\"").append(other.constname).append("\"").append(other.colcount).toString());
                fkflag= false;

            }

            // Sets.difference is a live view of source columns absent from the target, so only
            // columns missing on the target side are listed. Extra target columns are not reported
            // here; for example, source {A, B} and target {A} prints [B].
            Set<String> thisfkcols = this.fkcolseqmap.keySet();
            Set<String> otherfkcols = other.fkcolseqmap.keySet();
            Set<String> difference = Sets.difference(thisfkcols, otherfkcols);

            if (difference.size() != 0) {

                fkfmt.format("%-75s %s %n",new StringBuilder("\t\tMISSING FOREIGN KEY ").append(constname).append(" COLUMN(S) IN TARGET --> ").toString(),difference);
                fkflag = false;

            }

            // Every source column is paired with every target column. A pair counts only when the
            // constraint names match and the column names are equal, so positions are checked just
            // for columns present on both sides of the same constraint.
            for (String thisfkcolkey : this.fkcolseqmap.keySet()) {

                for (String otherfkcolkey : other.fkcolseqmap.keySet()) {

                    if (this.constname.equals(other.constname) && thisfkcolkey.equals(otherfkcolkey)) {

                        if (this.fkcolseqmap.get(thisfkcolkey) != other.fkcolseqmap.get(otherfkcolkey)) {

                            fkfmt.format("%-75s %s %n",new StringBuilder("\t\tMISMATCH FOREIGN KEY ").append(constname).append("'s COLUMN ").append("\"").append(thisfkcolkey).append("\"").append(" SEQUENCE --> ").toString(),new StringBuilder("SOURCE POSITION ").append(fkcolseqmap.get(thisfkcolkey)).append(" TARGET ").append("POSITION ").append(other.fkcolseqmap.get(otherfkcolkey)).toString());
                            fkflag= false;

                        }
                    }
                }
            }

            // The rule checks run last and, like the parent-table checks, never return early, so
            // their lines join any recorded above.
            if (deleterule == null) {

                if (other.deleterule != null) {

                    fkflag = false;

                }

            } else if (!deleterule.equals(other.deleterule)) {

                fkfmt.format("%-75s %s %n","\t\tMISMATCH FOREIGN KEY \"DELETERULE\" --> ",new StringBuilder("SOURCE \"").append(this.constname).append("\"").append(this.deleterule).append(" TARGET ").append("\"").append(other.constname).append("\"").append(other.deleterule).toString());
                fkflag= false;

            }

            if (updaterule == null) {

                if (other.updaterule != null) {

                    fkflag = false;

                }

            } else if (!updaterule.equals(other.updaterule)) {

                fkfmt.format("%-75s %s %n","\t\tMISMATCH FOREIGN KEY \"UPDATERULE\" --> ",new StringBuilder("SOURCE \"").append(this.constname).append("\"").append(this.updaterule).append(" TARGET ").append("\"").append(other.constname).append("\"").append(other.updaterule).toString());
                fkflag= false;

            }

            // The buffered lines are printed once, and only when some check failed.
            if (!fkflag) {

                System.out.print(fkfmt);

            }

            return fkflag;

        }

    }

}
