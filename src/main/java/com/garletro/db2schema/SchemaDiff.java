/*
 * Lists the user schemas of one database and drives the comparison of two databases. The
 * constructor reads syscat.schemata once, dropping system schemas by name pattern. schemasCompare
 * prints schemas the target lacks, then for each shared name builds a Schema on both connections
 * and calls tabsCompare, which carries the comparison down to tables.
 */
package com.garletro.db2schema;

import com.garletro.dbcommon.DbException;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

public class SchemaDiff {

    private Set<String> schemaset;
    private Connection sdconn;
    private Statement schemastmt = null;
    
    public SchemaDiff(Connection sdconn){
        
        this.sdconn = sdconn;
        schemaset = new LinkedHashSet<String>();
        
        // Drops names starting with SYS or SQL and the schemas NULLID, ASN and AQN; the ASN and
        // AQN patterns have no wildcard, so they match those exact names only.
        String schemaquery = "select schemaname from syscat.schemata where "
                +"(schemaname not like 'SYS%' and schemaname not like 'ASN' and "
                +"schemaname not like 'AQN' and schemaname<>'NULLID' and "
                +"schemaname not like 'SQL%')";
        
        try{
            
            schemastmt = sdconn.createStatement();
            ResultSet rs = schemastmt.executeQuery(schemaquery);
            
            while(rs.next()){
                
                schemaset.add(rs.getString("SCHEMANAME"));
                
            }
            
        }
        catch(SQLException sqlex){
            
            DbException.printSQLException(sqlex);
            System.exit(1);
            
        }
        finally{
            
             if(schemastmt!=null){
                 try{
                     schemastmt.close();
                 }catch(SQLException ie2){
                     DbException.printSQLException(ie2);
                 }
             }
        }
    }
    
    public Set<String> getSchemaSet(){

        return schemaset;
    }
    
    /**
     * Reports schemas missing from the target and compares the tables of schemas present in both.
     *
     * @param trgobject the target database's schema set to compare against
     */
    public void schemasCompare(SchemaDiff trgobject) {
        
        // Only schemas the source has and the target lacks are listed; target-only schemas are not
        // reported.
        Set<String> difference = Sets.difference(schemaset, trgobject.schemaset);
         
         if (difference.size()!=0){

             System.out.println("Following schema(s) not present in Target");
         }
         
             try(java.util.Formatter sdfmt = new java.util.Formatter()) {
                 for(String schema:difference){

                     sdfmt.format("%-75s %s %n", "\tMISSING SCHEMA --> ", schema);
                 }
                 // Printed even when the difference is empty, which then prints nothing.
                 System.out.print(sdfmt);
                 Set<String> intersection = Sets.intersection(this.schemaset, trgobject.schemaset);
                 
                 for(String schema:intersection){
                     
                     System.out.println("\tFollowing schema is present in both Source and Target");
                     System.out.println("\t\t"+schema+"\n");
                     // The same schema name is read through the source and target connections, and
                     // each constructor runs its own table query.
                     Schema srcschema = new Schema(schema,this.sdconn);
                     Schema trgschema = new Schema(schema,trgobject.sdconn);
                     // trim affects only this message; the untrimmed name is what the queries use.
                     System.out.println("\tDb2Diff is now comparing the schema " + schema.trim() + " between source and target");
                     srcschema.tabsCompare(trgschema);
                     

                 }
         }     
                 
      }

	}
