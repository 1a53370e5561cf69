/*
 * Collects the regular table names of one schema and compares them with another schema's tables.
 * The constructor queries syscat.tables once and keeps the names in insertion order. tabsCompare
 * first prints source tables absent from the target, then loads a Table for each shared name from
 * both connections and reports when the two compare equal.
 */
package com.garletro.db2schema;

import com.garletro.dbcommon.DbException;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Schema {
    
    private String schemaname;
    private Connection sconn;
    /**
     * Insertion-ordered, so missing tables and comparisons come out in the order the catalog
     * returned the names.
     */
    private Set<String> tableset;
    private PreparedStatement tabstmt;
    
    public Schema(String schemaname, Connection sconn) {
        
        this.schemaname = schemaname;
        this.sconn = sconn;
        
        //create an empty set for table names
        tableset = new LinkedHashSet<>();
        
        //constructing the query and executing it
        StringBuilder tabset_sb = new StringBuilder("select tabname from syscat.tables where tabschema=?")
                                 .append(" and type='T'");
        String tabsetquery = tabset_sb.toString();
        try {
            //Building the table list in each schema
            tabstmt = sconn.prepareStatement(tabsetquery);
            tabstmt.setString(1, schemaname);
            ResultSet trs = tabstmt.executeQuery();
            while(trs.next()){
                
                tableset.add(trs.getString("TABNAME"));
            }
            
        } 
        catch (SQLException e) {
            DbException.printSQLException(e);
            System.exit(1);
        } 
        finally {
            if (tabstmt != null) {
                try {
                    tabstmt.close();
                } catch (SQLException ie2) {
                    DbException.printSQLException(ie2);
                }
            }
        }
    }
    
    /**
     * Reports tables missing from the target schema and compares the tables present in both.
     *
     * @param trgschema the target schema to compare against
     */
    public void tabsCompare(Schema trgschema){
        
        // Source names absent from the target; tables that only the target has are not reported.
        Set<String> difference = Sets.difference(this.tableset, trgschema.tableset);
        if (difference.size()!=0){     
            System.out.println("\tFollowing table(s) do not exist in target schema "+ trgschema.schemaname);
        }    
        
        try(java.util.Formatter sfmt = new java.util.Formatter()) {
            
            for (String tabname:difference) {
                sfmt.format("%-75s %s %n", "\t\tMISSING TABLE --> ", tabname);
            }
            
            // Printed even when nothing is missing, in which case only the blank line appears.
            System.out.print(sfmt);
            System.out.println();
        }
        
        Set<String> intersection = Sets.intersection(this.tableset, trgschema.tableset);
        
        Map<String,Table> srctablepropmap = new HashMap<>();
        Map<String,Table> trgtablepropmap = new HashMap<>();
        
            // Each shared table is loaded twice, with each side's own schema name and connection,
            // so the two sides can be separate databases.
            for(String tabname:intersection){
                //Create a map that contains each table object with key = tabname
                srctablepropmap.put(tabname, new Table(tabname, this.schemaname, this.sconn));
                trgtablepropmap.put(tabname, new Table(tabname,trgschema.schemaname,trgschema.sconn));
                
                System.out.println("\tComparing table "+tabname+" between source and target");
                
                // Only a full match prints a line here.
                if(srctablepropmap.get(tabname).equals(trgtablepropmap.get(tabname))){
                    
                    System.out.println("\t\tNo Discrepancies!");                    
                }
                System.out.println();
            }
        
    }
    
}
