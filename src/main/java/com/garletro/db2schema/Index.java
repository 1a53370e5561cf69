/*
 * Loads one index's catalog properties from syscat.indexes by schema and name, then compares them
 * field by field against another Index. The constructor runs the query once and closes the
 * statement; it also builds a TbSpace from the row's tablespace id. equals collects a line for
 * each differing property in a Formatter and prints them together when any property differs, then
 * checks the tablespace last. hashCode and equals use the same fields, and neither uses indname,
 * so two indexes match by schema and properties alone.
 */
package com.garletro.db2schema;

import com.garletro.dbcommon.DbException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Index {
    
    /**
     * Set from the constructor arguments, not from the query result, and used with indname only to
     * bind the query and to label mismatch lines.
     */
    private String indschema;
    private String indname;
    private String colnames;
    private String uniquerule;
    /**
     * Read with getInt, so a SQL NULL count arrives as 0 rather than null.
     */
    private Integer colcount;
    private String indextype;
    private String reverse_scans;
    private String compression;
    /**
     * Built from the row's TBSPACEID; its own equals decides the last step of Index.equals.
     */
    private TbSpace tbspace;
    /**
     * Closed in the constructor's finally block, so it serves only during construction.
     */
    private PreparedStatement idxstmt;
    
    /**
     * Queries syscat.indexes for this schema and name. On SQLException the error is printed and
     * the run stops.
     */
    public Index(String indschema, String indname, Connection iconn) {
        
        this.indschema = indschema;
        this.indname = indname;
        
        // The markers are bound in the order indname, then indschema; "with ur" runs the catalog
        // read with uncommitted-read isolation.
        StringBuilder idxlist_sb = new StringBuilder("select COLNAMES, UNIQUERULE, COLCOUNT, INDEXTYPE, REVERSE_SCANS, COMPRESSION, TBSPACEID from syscat.indexes where indname=?")
                .append(" and indschema=?")
                .append(" with ur");
        

        String idxlistquery = idxlist_sb.toString();

        try {
            
            idxstmt = iconn.prepareStatement(idxlistquery);
            idxstmt.setString(1, indname);
            idxstmt.setString(2, indschema);
            ResultSet idxrs = idxstmt.executeQuery();
            
            // Each row overwrites the fields, so with several rows the last one wins; with no row
            // every property, tbspace included, stays null.
            while(idxrs.next()){
                
                colnames = idxrs.getString("COLNAMES"); 
                uniquerule = idxrs.getString("UNIQUERULE");
                colcount = idxrs.getInt("COLCOUNT");
                indextype = idxrs.getString("INDEXTYPE");
                reverse_scans = idxrs.getString("REVERSE_SCANS");
                compression = idxrs.getString("COMPRESSION");
                tbspace = new TbSpace("INDEX", idxrs.getInt("TBSPACEID"), iconn);
                
            }
            
        } 
        catch (SQLException e) {
            DbException.printSQLException(e);
            // System.exit stops the JVM, so the finally block below does not run on this path.
            System.exit(1);
        } 
        finally {
            if (idxstmt != null) {
                try {
                    // Closing the statement also closes idxrs under JDBC rules.
                    idxstmt.close();
                } catch (SQLException ie2) {
                    DbException.printSQLException(ie2);
                }
            }
        }
    }
    
  
    /**
     * Each step multiplies the running value by 31 and adds the field's hash, or 0 for null, over
     * the same eight fields that equals checks.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((colcount == null) ? 0 : colcount.hashCode());
        result = prime * result
                + ((colnames == null) ? 0 : colnames.hashCode());
        result = prime * result
                + ((compression == null) ? 0 : compression.hashCode());
        result = prime * result
                + ((indextype == null) ? 0 : indextype.hashCode());
        result = prime * result
                + ((indschema == null) ? 0 : indschema.hashCode());
        result = prime * result
                + ((reverse_scans == null) ? 0 : reverse_scans.hashCode());
        result = prime * result + ((tbspace == null) ? 0 : tbspace.hashCode());
        result = prime * result
                + ((uniquerule == null) ? 0 : uniquerule.hashCode());
        return result;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        
        boolean idflag = true;
        // A Formatter built with no arguments writes into an internal StringBuilder, so mismatch
        // lines collect in memory until the print below.
        try(java.util.Formatter idxfmt = new java.util.Formatter();){
            
            if (this == obj)
                idflag = true;
            
            if (obj == null)
                return false;

            if (getClass() != obj.getClass())
                return false;
            
            final Index other = (Index) obj;
            // A null on one side against a value on the other fails the check without adding a
            // line; only two differing non-null values get described.
            if (indschema == null) {
                if (other.indschema != null)
                    idflag = false;
            } else if (!indschema.equals(other.indschema)) {
                    
                // Each line pads the label to 75 characters with %-75s, then writes the SOURCE and
                // TARGET values and a platform line separator from %n.
                idxfmt.format("%-75s %s %n", "\t\tINDEX SCHEMA MISMATCH --> ",
                        new StringBuilder("SOURCE ").append(
                                indschema).append(".").append(indname)
                                .append(" TARGET ").append(other.indschema)
                                .append(".").append(other.indname).toString());
                idflag = false;
            }
            if (colcount == null) {
                if (other.colcount != null)
                    idflag = false;
            } else if (!colcount.equals(other.colcount)) {
                // Integer.equals compares values: 3 against 3 passes, while 3 against 4 prints
                // "SOURCE 3 TARGET  4" with the doubled space the builder produces.
                idxfmt.format("%-75s %s %n",
                        new StringBuilder("\t\tINDEX \"").append(
                                indname).append("\"")
                                .append(" NUMBER OF COLUMNS MISMATCH --> ")
                                .toString(),
                        new StringBuilder("SOURCE ").append(colcount).append(
                                " TARGET ")
                                .append(" ").append(other.colcount).toString());
                idflag = false;
            }
            if (colnames == null) {
                if (other.colnames != null)
                    idflag = false;
            } else if (!colnames.equals(other.colnames)) {
                // The column list is compared as one string, so any difference in its text or
                // column order counts as a mismatch.
                idxfmt.format("%-75s %s %n",
                        new StringBuilder("\t\tINDEX \"").append(
                                indname).append("\"")
                                .append(" COLUMN NAMES MISMATCH --> ")
                                .toString(),
                        new StringBuilder("SOURCE ").append(colnames).append(" TARGET ")
                                .append(" ").append(other.colnames).toString());
                    idflag = false;
            }
            if (uniquerule == null) {
                if (other.uniquerule != null)
                    idflag = false;
            } else if (!uniquerule.equals(other.uniquerule)) {
                idxfmt.format("%-75s %s %n",
                        new StringBuilder("\t\tINDEX \"").append(
                                indname).append("\"")
                                .append(" PROPERTY UNIQUERULE MISMATCH --> ")
                                .toString(),
                        new StringBuilder("SOURCE ").append(uniquerule).append(
                                " TARGET ")
                                .append(" ").append(other.uniquerule).toString());
                idflag = false;
            }

            if (reverse_scans == null) {
                if (other.reverse_scans != null)
                    idflag = false;
            } else if (!reverse_scans.equals(other.reverse_scans)) {
                
                idxfmt.format("%-75s %s %n", 
                        new StringBuilder("\t\tINDEX \"").append(indname)
                        .append("\"").append(" PROPERTY REVERSESCANS MISMATCH --> ").toString(),
                        new StringBuilder("SOURCE ").append(reverse_scans).append(" TARGET ")                   
                        .append(" ").append(other.reverse_scans).toString());
                
                    idflag=false;
            }
            if (compression == null) {
                if (other.compression != null)
                    idflag = false;
            } else if (!compression.equals(other.compression)) {
                
                idxfmt.format("%-75s %s %n", 
                        new StringBuilder("\t\tINDEX \"").append(indname)
                        .append("\"").append(" PROPERTY COMPRESSION MISMATCH --> ").toString(),
                        new StringBuilder("SOURCE ").append(compression).append(" TARGET ")                   
                        .append(" ").append(other.compression).toString());
                
                   idflag = false;
            }
            if (indextype == null) {
                if (other.indextype != null)
                    idflag = false;
            } else if (!indextype.equals(other.indextype)) {
                
                idxfmt.format("%-75s %s %n",
                        new StringBuilder("\t\tINDEX \"").append(
                                indname).append("\"")
                                .append(" PROPRETY INDEXTYPE MISMATCH --> ")
                                .toString(),
                        new StringBuilder("SOURCE ").append(indextype).append(
                                " TARGET ")
                                .append(" ").append(other.indextype).toString());
                
                idflag = false;
            }
            // Printing comes before the tablespace check, so a tablespace difference makes the
            // result false without adding a line to this output.
            if(idflag == false){
                System.out.print(idxfmt);          
            } 
            if (tbspace == null) {
                if (other.tbspace != null)
                    idflag = false;
            } else if (!tbspace.equals(other.tbspace))
                    idflag = false;
            
        }
        // True only when every checked property, and the tablespace, matched.
        return idflag;
    }
         
    
}
