/*
 * Loads one DB2 table's catalog description through a JDBC connection and compares two such
 * descriptions, printing a line for each difference. The constructor runs four catalog queries in
 * a fixed order: table properties, user-defined indexes, columns, then foreign keys. Along the way
 * it builds nested tablespace, primary key, index and foreign key objects that query the same
 * connection. equals treats this object as the source and its argument as the target. It gathers
 * mismatch lines in a Formatter, prints them once the table-level checks are done, and then folds
 * in the nested objects' own equals results.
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
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * All state is filled once by the constructor; only the column map can be replaced later, through
 * its setter.
 */
public class Db2sepTable {
    private Integer colcount;
    private String datacap;
    private String compression;
    private String droprule;
    private String tsname;
    private String ixtsname;
    /**
     * Built from the table's TBSPACEID with the label "DATA", so its mismatch lines are tagged as
     * the data tablespace.
     */
    private Db2sepTbSpace tbspace;
    private Db2sepPrimaryKey primarykey;
    
    /**
     * Indexes are keyed by INDNAME alone, so an index's schema takes no part in matching source to
     * target; foreign keys are keyed by constraint name.
     */
    private HashMap<String, Db2sepIndex> indexesmap=new HashMap<>();
    private HashMap<String,Db2sepForeignKey> foreignkeysmap= new HashMap<>();

    // Key= column name, value= linked list of column properties like colno, datatype etc
    private HashMap<String, LinkedList<String>> colpropmap; 
    
    /**
     * Kept in fields so the finally block can reach them; every statement that was prepared is
     * closed before the constructor returns.
     */
    private PreparedStatement tabpropstmt;
    private PreparedStatement idxliststmt;
    private PreparedStatement colpropstmt;
    private PreparedStatement fkliststmt;

    /**
     * Every catalog query runs against tconn and reads uncommitted data ("with ur"). An
     * SQLException is printed and stops the run, so no partly filled table is compared.
     */
    public Db2sepTable(String tabname, String schemaname, Connection tconn) {
        // Table name and schema are bound as parameters 1 and 2 here and in the index query, while
        // the column and foreign key queries bind schema first to match their placeholder order.
        String tabpropquery = "select TABNAME, TBSPACE, TBSPACEID, INDEX_TBSPACE, COLCOUNT, DATACAPTURE, COMPRESSION, DROPRULE from syscat.tables where tabname=?"
                + " and tabschema=? with ur";
        String idxlistquery = "select INDSCHEMA, INDNAME from syscat.indexes where tabname=?"
                + " and tabschema=? and USER_DEFINED=1 with ur";
        // DATATYPE joins type name, length and scale into one string, so a DECIMAL with length 10
        // and scale 2 becomes "DECIMAL(10,2)" and one string comparison covers all three.
        String colpropquery = "select colname, colno, typename||'('||rtrim(char(length))||','||rtrim(char(scale))||')' as datatype , nulls, inline_length, identity, generated, partkeyseq from syscat.columns where TABSCHEMA=?"
                + " and TABNAME=? order by colno with ur";
        String fklistquery = "select CONSTNAME, TABNAME, TABSCHEMA from syscat.references where TABSCHEMA=?"
                + " and " + "TABNAME=? with ur";

        try {
            tabpropstmt = tconn.prepareStatement(tabpropquery);
            tabpropstmt.setString(1, tabname);
            tabpropstmt.setString(2, schemaname);
            ResultSet trs = tabpropstmt.executeQuery();
            // If no catalog row matches, every property field, the primary key and the tablespace
            // stay null, and equals lets two null sides pass.
            while (trs.next()) {
                tsname = trs.getString("TBSPACE");
                ixtsname = trs.getString("INDEX_TBSPACE");
                colcount = trs.getInt("COLCOUNT");
                datacap = trs.getString("DATACAPTURE");
                compression = trs.getString("COMPRESSION");
                droprule = trs.getString("DROPRULE");
                // The primary key and tablespace are built inside the row loop on the same
                // connection, so their own queries run while trs is still open.
                primarykey = new Db2sepPrimaryKey(tabname, schemaname, tconn);
                tbspace=new Db2sepTbSpace("DATA",trs.getInt("TBSPACEID"),tconn);
            }
            // Find the index list for the table
            idxliststmt = tconn.prepareStatement(idxlistquery);
            idxliststmt.setString(1, tabname);
            idxliststmt.setString(2, schemaname);
            ResultSet irs = idxliststmt.executeQuery();
            while (irs.next()) {
                // A later index with the same name replaces an earlier one in the map.
                indexesmap.put(irs.getString("INDNAME"),new Db2sepIndex(irs.getString("INDSCHEMA"), irs.getString("INDNAME"), tconn));
            }
            // Get the column property map for the table. Column name is used as key and value is a linked list with column properties
            colpropstmt = tconn.prepareStatement(colpropquery);
            colpropstmt.setString(1, schemaname);
            colpropstmt.setString(2, tabname);
            ResultSet crs = colpropstmt.executeQuery();
            colpropmap= new HashMap<>();
            while (crs.next()) {
                LinkedList<String> colproplist= new LinkedList<>();
                // List order is fixed and equals reads it by position: 0 column number, 1 data
                // type, 2 nulls, 3 inline length, 4 identity, 5 generated, 6 partitioning key
                // sequence. Numeric values are stored as decimal strings.
                colproplist.add(Integer.toString(crs.getInt("COLNO")));
                colproplist.add(crs.getString("DATATYPE"));
                colproplist.add(crs.getString("NULLS"));
                colproplist.add(Integer.toString(crs.getInt("INLINE_LENGTH")));
                colproplist.add(crs.getString("IDENTITY"));
                colproplist.add(crs.getString("GENERATED"));
                // getInt returns 0 for SQL NULL, so a column outside the partitioning key stores
                // "0" at position 6.
                colproplist.add(Integer.toString(crs.getInt("PARTKEYSEQ")));
                colpropmap.put(crs.getString("COLNAME"),colproplist);
            }
            // Get the foreign key list for the table
            fkliststmt = tconn.prepareStatement(fklistquery);
            fkliststmt.setString(1, schemaname);
            fkliststmt.setString(2, tabname);
            ResultSet fkrs = fkliststmt.executeQuery();
            while (fkrs.next()) {
                foreignkeysmap.put(fkrs.getString("CONSTNAME"), new Db2sepForeignKey(fkrs.getString("CONSTNAME"), tabname, schemaname,tconn));
            }
        } catch (SQLException ex) {
            DbException.printSQLException(ex);
            System.exit(1);
        } finally {
            // tabpropstmt is prepared first, so the other three are open only when it is.
            if (tabpropstmt != null) {
                try {
                    // Closing a statement also closes its result set, so the four ResultSets need
                    // no close of their own.
                    tabpropstmt.close();
                    if (idxliststmt != null) idxliststmt.close();
                    if (colpropstmt != null) colpropstmt.close();
                    if (fkliststmt != null) fkliststmt.close();
                } catch (SQLException ex) {
                    DbException.printSQLException(ex);
                }
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect later equals
     * calls.
     */
    public HashMap<String, LinkedList<String>> getColpropmap() {
        return colpropmap;
    }

    public void setColpropmap(HashMap<String, LinkedList<String>> colpropmap) {
        this.colpropmap = colpropmap;
    }

    @Override
    public int hashCode() {
        // The hash mixes the scalar table properties, the index map and the tablespace; columns,
        // foreign keys and the primary key take no part.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((colcount == null) ? 0 : colcount.hashCode());
        result = prime * result + ((compression == null) ? 0 : compression.hashCode());
        result = prime * result + ((datacap == null) ? 0 : datacap.hashCode());
        result = prime * result + ((droprule == null) ? 0 : droprule.hashCode());
        result = prime * result + ((indexesmap == null) ? 0 : indexesmap.hashCode());
        result = prime * result + ((tbspace == null) ? 0 : tbspace.hashCode());
        result = prime * result + ((tsname == null) ? 0 : tsname.hashCode());
        result = prime * result + ((ixtsname == null) ? 0 : ixtsname.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // tflag starts true and is only ever set to false, so every check runs and all differences
        // are collected instead of stopping at the first.
        boolean tflag=true;
        try(Formatter tbfmt=new Formatter();) {
            // Comparing an object with itself does not return early; the checks still run and find
            // nothing.
            if (this == obj)
            tflag=true;
            if (obj == null)
            return false;
            if (getClass() != obj.getClass())
            return false;
            Db2sepTable other = (Db2sepTable) obj;
            // When this side is null and the target is not, the flag is cleared without writing a
            // line; only mismatches with a non-null source value are printed.
            if (colcount == null) {
                if (other.colcount != null)
                tflag=false;
            } else if (!colcount.equals(other.colcount)) {
                // "%-75s" pads the label to 75 characters so the SOURCE and TARGET values line up
                // in one column across all output lines.
                tbfmt.format("%-75s %s %n","\t\tTABLE \"COLCOUNT\" MISMATCH --> ","SOURCE "+colcount+" TARGET "+other.colcount);
                tflag=false;
            }
            if (compression == null) {
                if (other.compression != null)
                tflag=false;
            } else if (!compression.equals(other.compression)){
                tbfmt.format("%-75s %s %n","\t\tTABLE \"COMPRESSION\" MISMATCH --> ","SOURCE "+compression+" TARGET "+other.compression);
                tflag=false;
            }
            if (datacap == null) {
                if (other.datacap != null)
                tflag=false;
            } else if (!datacap.equals(other.datacap)) {
                tbfmt.format("%-75s %s %n","\t\tTABLE \"DATACAPTURE\"  MISMATCH --> ","SOURCE "+datacap+" TARGET "+other.datacap);
                tflag=false;
            }
            if (droprule == null) {
                if (other.droprule != null)
                tflag=false;
            } else if (!droprule.equals(other.droprule)) {
                tbfmt.format("%-75s %s %n","\t\tTABLE \"DROPRULE\"  MISMATCH --> ","SOURCE "+droprule+" TARGET "+other.droprule);
                tflag=false;
            }
            if (tsname == null) {
                if (other.tsname != null)
                tflag=false;
            } else if (!tsname.equals(other.tsname)) {
                tbfmt.format("%-75s %s %n","\t\tTABLE DATA TS NAME MISMATCH --> ","SOURCE "+tsname+" TARGET "+other.tsname);
                tflag=false;
            }
            if (ixtsname == null) {
                if (other.ixtsname != null)
                tflag=false;
            } else if (!ixtsname.equals(other.ixtsname)) {
                tbfmt.format("%-75s %s %n","\t\tTABLE INDEX TS NAME MISMATCH --> ","SOURCE "+ixtsname+" TARGET "+other.ixtsname);
                tflag=false;
            }
            /*
             * Find the difference between source and target column list
             */
            Set<String> thisset=colpropmap.keySet();
            Set<String> otherset=other.colpropmap.keySet();
            Set<String> missingcols=Sets.difference(thisset, otherset);
            // A column missing in the target is printed and sets the flag to false.
            for (String missingcol:missingcols) {
                tbfmt.format("%-75s %s %n","\t\tMISSING COLUMN IN TARGET --> ","\""+missingcol.trim()+"\"");
                tflag=false;
            }
            /*
             * Compare the properties of common columns between source and target
             */
            LinkedList<String> thisll;
            LinkedList<String> otherll;
            // Each source column is paired with the target entry of the same name. Reading by
            // index needs both lists to hold the seven entries the constructor adds.
            for (Map.Entry<String, LinkedList<String>> thisentry:colpropmap.entrySet()) {
                for (Map.Entry<String, LinkedList<String>> otherentry:other.colpropmap.entrySet()){
                    if (thisentry.getKey().equals(otherentry.getKey())) {
                        thisll=thisentry.getValue();
                        otherll=otherentry.getValue();
                        if (!(thisll.get(0).equals(otherll.get(0)))) {
                            // For example, source colno "3" against target "4" prints SOURCE
                            // POSITION 3 TARGET POSITION 4.
                            tbfmt.format("%-75s %s %n","\t\tMISMATCH COLUMN ORDER BETWEEN SOURCE AND TARGET --> ",
                            "\""+thisentry.getKey().trim()+"\""+" SOURCE POSITION "+thisll.get(0)+" TARGET POSITION "+otherll.get(0));
                            tflag=false;   
                        }
                        if (!(thisll.get(1).equals(otherll.get(1)))) {
                            tbfmt.format("%-75s %s %n","\t\tMISMATCH COLUMN "+"\""+thisentry.getKey().trim()+"\" "+
                                    "DATATYPE --> ","SOURCE "+thisll.get(1)+" TARGET "+otherll.get(1));
                            tflag=false;   
                        }
                        if (!(thisll.get(2).equals(otherll.get(2)))) {
                            tbfmt.format("%-75s %s %n","\t\tMISMATCH COLUMN "+"\""+thisentry.getKey().trim()+"\" "+
                                    "NULLABILITY --> ","SOURCE "+thisll.get(2)+" TARGET "+otherll.get(2));
                            tflag=false;   
                        }
                        if (!(thisll.get(3).equals(otherll.get(3)))) {
                            // The label includes the data type from position 1 so the inline
                            // length is shown next to its type.
                            tbfmt.format("%-75s %s %n","\t\tMISMATCH COLUMN "+"\""+thisentry.getKey().trim()+"\" "+
                                    thisll.get(1)+" INLINE LENGTH --> ","SOURCE "+thisll.get(3)+" TARGET "+otherll.get(3));
                            tflag=false;   
                        }
                        if (!(thisll.get(4).equals( otherll.get(4)))) {
                            tbfmt.format("%-75s %s %n","\t\tMISMATCH COLUMN "+"\""+thisentry.getKey().trim()+"\" "+
                                    "IDENTITY --> ","SOURCE "+thisll.get(4)+" TARGET "+otherll.get(4));
                            tflag=false;   
                        }
                        if (!(thisll.get(5).equals(otherll.get(5)))) {
                            tbfmt.format("%-75s %s %n","\t\tMISMATCH COLUMN "+"\""+thisentry.getKey().trim()+"\" "+
                                    "GENERATED --> ","SOURCE "+thisll.get(5)+" TARGET "+otherll.get(5));
                            tflag=false;   
                        }
                        if (!(thisll.get(6).equals(otherll.get(6)))) {
                            tbfmt.format("%-75s %s %n","\t\tMISMATCH COLUMN "+"\""+thisentry.getKey().trim()+"\" "+
                                    "HASHKEY SEQUENCE --> ","SOURCE "+thisll.get(6)+" TARGET "+otherll.get(6));
                            tflag=false;   
                        }
                    }
                }
            }
            Set<String> thisfks=foreignkeysmap.keySet();
            Set<String> otherfks=other.foreignkeysmap.keySet();
            Set<String> missingfks=Sets.difference(thisfks, otherfks);
            // Missing keys are reported now; the common ones are compared by their own equals
            // after the print below.
            Set<String> commonfks=Sets.intersection(thisfks, otherfks);
            for (String missingfk:missingfks) {
                tbfmt.format("%-75s %s %n","\t\tMISSING FOREIGN KEY IN TARGET --> ","\""+missingfk+"\"");
                tflag=false;
            }
            Set<String> thisindexes=indexesmap.keySet();
            Set<String> otherindexes=other.indexesmap.keySet();
            Set<String> missingindexes=Sets.difference(thisindexes, otherindexes);
            Set<String> commonindexes=Sets.intersection(thisindexes, otherindexes);
            for (String missingindex:missingindexes) {
                tbfmt.format("%-75s %s %n","\t\tMISSING INDEX IN TARGET --> ","\""+missingindex+"\"");
                tflag=false;
            }
            // Printing happens before the primary key, foreign key, index and tablespace checks,
            // so anything those nested equals calls print comes after this table's lines.
            if (!tflag)
                System.out.print(tbfmt);
            if (primarykey == null) {
                if (other.primarykey != null)
                tflag=false;
            } else if (!primarykey.equals(other.primarykey))
            tflag=false;
            for (String commonfk:commonfks) {
               // fkflag is computed before the &&, so each common key's equals still runs and
               // reports after tflag is already false.
               boolean fkflag=foreignkeysmap.get(commonfk).equals(other.foreignkeysmap.get(commonfk));
               tflag=fkflag && tflag;
            }
            for (String commonindex:commonindexes) {
                boolean ixflag=indexesmap.get(commonindex).equals(other.indexesmap.get(commonindex));
                tflag=ixflag && tflag;
            }
            // The nested tablespace compares only its own properties and buffer pool; the
            // tablespace names were compared above through tsname and ixtsname.
            if (tbspace == null) {
                if (other.tbspace != null)
                tflag=false;
            } else if (!tbspace.equals(other.tbspace))
            tflag=false;
        }
        return tflag;
    }
}
