package com.garletro.db2env;

import com.garletro.dbcommon.DbException;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Set;

/**
 * 
 * DB2 Registry Variable Configuration 
 *
 */
public class RegistryVar {
   private HashMap<String ,String >regvarmap;
   
   public RegistryVar(Connection rvconn){
	   this.regvarmap=new HashMap<String, String>();
	   Statement rvstmt=null;
	   // The -1 argument is passed straight to ENV_GET_REG_VARIABLES and is the only input to this
	   // query.
	   String rvquery="select REG_VAR_NAME,REG_VAR_VALUE from table(sysproc.ENV_GET_REG_VARIABLES(-1)) as REGISTRY_VAR with ur";
	   try{
		   rvstmt=rvconn.createStatement();
		   ResultSet rvset=rvstmt.executeQuery(rvquery);
		   while(rvset.next()){
			   // If a name appears more than once, the later row overwrites the earlier value. A
			   // null name or value is stored as it is.
			   this.regvarmap.put(rvset.getString("REG_VAR_NAME"), rvset.getString("REG_VAR_VALUE"));
		   }
		   
	   }catch(SQLException e){
		   DbException.printSQLException(e);
		   System.exit(1);
	   }finally{
		   if(rvstmt!=null){
			   try {
				rvstmt.close();
			} catch (SQLException e) {
				DbException.printSQLException(e);
			}
			   
		   }
		
	   }
   }
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((regvarmap == null) ? 0 : regvarmap.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Report lines are buffered here and printed only when a discrepancy is found. Otherwise a
		// single "No Discrepancies" line is printed.
		try (Formatter rvfmt = new Formatter()) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RegistryVar other = (RegistryVar) obj;
			boolean rvflag = true;
			/*############################################################################## 
			   Checking for Missing/Mismatch Registry Variables between two DB2 Systems 
			   #########################################################################*/

			// getting set of registry Variable names on this(SOURCE) and other(TARGET) systems
			Set<String> thisregvars = this.regvarmap.keySet();
			Set<String> otherregvars = other.regvarmap.keySet();
			// All source registry variables NOT EXISTING on Target System
			Set<String> difference = Sets.difference(thisregvars,otherregvars);
			// All source registry variables COMMON to Source  & Target System
			Set<String> intersection=Sets.intersection(thisregvars, otherregvars);
			
			//Reporting Source registry variables that are Not Existing on Target
			for (String missingvar : difference) {
				rvfmt.format(
						"%-75s %s %n",
						"\t\tMISSING/UNSET REGISTRY VARIABLE IN TARGET --> ",("\"" + missingvar + "\"")+", SOURCE set to \"" + this.regvarmap.get(missingvar) + "\"");
				rvflag = false;
			}
			
			// Reporting Common Registry Variables that are Not equal
			for(String commonvar: intersection){
				//ignoring DB2SYSTEM Variable Name
				if(commonvar.equals("DB2SYSTEM")) continue;
				// A null value on this side throws here, and a null on the target reads as a
				// mismatch.
				if(!this.regvarmap.get(commonvar).equals(other.regvarmap.get(commonvar))){
				rvfmt.format("%-75s %s %n", "\t\tREGISTRY VARIABLE \""+commonvar+"\" MISMATCH --> ","SOURCE "+("\"" + this.regvarmap.get(commonvar) + "\"")+" TARGET "+("\"" + other.regvarmap.get(commonvar) + "\""));
			    rvflag=false;	
				}
			}
			System.out.println("\tComparing REGISTRY VARIABLE Configuration:");
			if (!rvflag)
				System.out.print(rvfmt);
			else
				System.out.println("\t\tNo Discrepancies");
			return rvflag;
		}
	}

}
