/*
 * Reads the host's hardware and operating-system figures from ENV_GET_SYSTEM_RESOURCES into seven
 * fields, then compares two such snapshots field by field. The constructor tries a full query
 * first and, only when DB2 rejects it with SQLCODE -206, reruns a reduced query that leaves
 * os_version and arch_type as "UNKNOWN". Any other SQL error prints and stops the JVM. equals
 * builds a report of differing fields in a Formatter, prints a heading followed by that report or
 * "No Discrepancies", and returns whether every field matched. hashCode uses the same seven
 * fields.
 */
package com.garletro.db2env;

import com.garletro.dbcommon.DbException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Formatter;

/**
 * 
 * DB2 Host Hardware & Operating System Specifications and Configuration 
 *
 */
public class SysEnv {
	

	/**
	 * All seven fields stay null if the query returns no rows, and equals treats two nulls as a
	 * match.
	 */
	private String os_name;
    private String kernel_version;
    private Integer total_cpu;
    private Integer configured_cpu;
    private Integer memory_total;
    private String os_version; 
    private String arch_type;
    /**
     * Runs one query on the caller's connection and leaves the connection open.
     */
    public SysEnv(Connection seconn){
    	
    	// The substr calls cap the text columns. OS_NAME is cut to 20 characters, and
    	// kernel_version joins version, release and level with dots, for example "3" "10" "0"
    	// becoming "3.10.0", cut to 10 characters. The reduced query does not cut, so a kernel
    	// string longer than ten characters differs between the two paths.
    	String sysenvquery="select substr(OS_NAME,1,20) as OS_NAME, "+
                            "substr((OS_VERSION || '.' || OS_RELEASE || '.' || OS_LEVEL),1,10) as kernel_version," +
                            "CPU_TOTAL,CPU_CONFIGURED,MEMORY_TOTAL,substr(OS_FULL_VERSION,1,40) as OS_FULL_VERSION, substr(OS_ARCH_TYPE,1,30) as OS_ARCH_TYPE"+
                            " from table(sysproc.ENV_GET_SYSTEM_RESOURCES()) as SYSINFO with ur";
      //Reduced query without OS_FULL_VERSION and OS_ARCH_TYPE
    	String sysenvquery_v10_1="select OS_NAME, OS_VERSION || '.' || OS_RELEASE || '.' || OS_LEVEL as kernel_version,CPU_TOTAL,CPU_CONFIGURED,MEMORY_TOTAL"+
                " from table(sysproc.ENV_GET_SYSTEM_RESOURCES()) as SYSINFO with ur";

    	// Each statement is closed in its own finally block. sestmt stays open while the fallback
    	// runs inside the catch and is closed only by the outer finally.
    	Statement sestmt=null, sestmt_v10_1=null;
    	try{
    		sestmt=seconn.createStatement();
    		ResultSet sers=sestmt.executeQuery(sysenvquery);
    		// If several rows come back, the last row overwrites the earlier ones.
    		while(sers.next()){
    			this.os_name=sers.getString("OS_NAME");
    			this.kernel_version=sers.getString("KERNEL_VERSION");
    			// getInt returns 0 for an SQL NULL, so after any row is read these Integer fields
    			// hold a number, never null.
    			this.total_cpu=sers.getInt("CPU_TOTAL");
    			this.configured_cpu=sers.getInt("CPU_CONFIGURED");
    			this.memory_total=sers.getInt("MEMORY_TOTAL");
    			this.os_version=sers.getString("OS_FULL_VERSION");
    			this.arch_type=sers.getString("OS_ARCH_TYPE");
    		}
    		
    	}catch(SQLException e){
    		/* SQLCODE -206: a column is not available, fall back to the reduced query
    		 */
    		if(e.getErrorCode()==-206){
    			// The fallback is reached only from the -206 branch, so a failure in the full
    			// query for any other reason never retries.
    			try{
    				sestmt_v10_1=seconn.createStatement();
       		        ResultSet sers_v10_1=sestmt_v10_1.executeQuery(sysenvquery_v10_1);
    				while(sers_v10_1.next()){
    					this.os_name=sers_v10_1.getString("OS_NAME");
    					this.kernel_version=sers_v10_1.getString("KERNEL_VERSION");
    					this.total_cpu=sers_v10_1.getInt("CPU_TOTAL");
    					this.configured_cpu=sers_v10_1.getInt("CPU_CONFIGURED");
    					this.memory_total=sers_v10_1.getInt("MEMORY_TOTAL");
    					// These placeholders make two fallback snapshots match on version and
    					// architecture. A fallback snapshot compared with a full one always
    					// reports a mismatch for both fields.
    					this.os_version="UNKNOWN";
    					this.arch_type="UNKNOWN";
    				}
    			}catch(SQLException ex){
    				DbException.printSQLException(ex);
    				// System.exit does not return, so the finally close below is not reached on
    				// this path.
    				System.exit(1);
    			}finally{
    				if(sestmt_v10_1!=null){
    					try {
							sestmt_v10_1.close();
						} catch (SQLException exp) {
							DbException.printSQLException(exp);
						}
    				}
    			}
    		}else{
    		// Every SQL error other than -206 ends the run here.
    		DbException.printSQLException(e);
    		System.exit(1);
    		}
    	}
    	finally{
    		if(sestmt!=null){
    			try {
					sestmt.close();
				} catch (SQLException e) {
					DbException.printSQLException(e);
				}
    		}
    		
    	}
    	
    }

    
	/*#####################################################################
	   Getters and setters  && hashcode & equals
	 ###################################################################*/
	public String getOs_name() {
		return os_name;
	}

	public void setOs_name(String os_name) {
		this.os_name = os_name;
	}

	public String getKernel_version() {
		return kernel_version;
	}

	public void setKernel_version(String kernel_version) {
		this.kernel_version = kernel_version;
	}

	public Integer getTotal_cpu() {
		return total_cpu;
	}

	public void setTotal_cpu(Integer total_cpu) {
		this.total_cpu = total_cpu;
	}

	public Integer getConfigured_cpu() {
		return configured_cpu;
	}

	public void setConfigured_cpu(Integer configured_cpu) {
		this.configured_cpu = configured_cpu;
	}

	public Integer getMemory_total() {
		return memory_total;
	}

	public void setMemory_total(Integer memory_total) {
		this.memory_total = memory_total;
	}

	public String getOs_version() {
		return os_version;
	}

	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}

	public String getArch_type() {
		return arch_type;
	}

	public void setArch_type(String arch_type) {
		this.arch_type = arch_type;
	}

	@Override
	public int hashCode() {
		// Folds the same seven fields that equals checks, in a fixed order, with null counting as
		// 0. This keeps equal snapshots hashing alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((arch_type == null) ? 0 : arch_type.hashCode());
		result = prime * result
				+ ((configured_cpu == null) ? 0 : configured_cpu.hashCode());
		result = prime * result
				+ ((kernel_version == null) ? 0 : kernel_version.hashCode());
		result = prime * result
				+ ((memory_total == null) ? 0 : memory_total.hashCode());
		result = prime * result + ((os_name == null) ? 0 : os_name.hashCode());
		result = prime * result
				+ ((os_version == null) ? 0 : os_version.hashCode());
		result = prime * result
				+ ((total_cpu == null) ? 0 : total_cpu.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The try-with-resources closes the Formatter on every return, including the three early
		// ones below.
		try (Formatter sefmt = new Formatter();) {
			// The identity, null and class checks return before the heading is printed, so those
			// cases print nothing.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SysEnv other = (SysEnv) obj;
			boolean seflag = true;
			/*####################################################################
			 * Checking for Equality on System Architecture between SOURCE and TARGET
			 ########################################################################*/
			if (this.arch_type == null) {
				// When only the other side has a value, the flag drops without any report line.
				// The same holds for every null branch below.
				if (other.arch_type != null){
				   seflag = false;
				   }
			} else if (!this.arch_type.equals(other.arch_type)){
				// "%-75s %s %n" pads the label to 75 characters, then writes the source and target
				// values and a platform line separator.
				sefmt.format("%-75s %s %n","\t\tSYSTEM ARCHITECTURE's MISMATCH --> ","SOURCE " + this.arch_type+ " TARGET "
								+ other.arch_type);
				seflag = false;
			}
			
			/*####################################################################
			 * Checking for Equality on Operating System between SOURCE and TARGET
			 ########################################################################*/
			
			if (this.os_name == null) {
				if (other.os_name != null) {
					seflag = false;
				}
			} else if (!this.os_name.equals(other.os_name)) {
				sefmt.format("%-75s %s %n","\t\tSYSTEM OS NAME's MISMATCH --> ","SOURCE " + this.os_name + " TARGET "
								+ other.os_name);
				seflag = false;
			}
			
			/*########################################################################
			 * Checking Equality on Operating System Version between SOURCE and TARGET
			 ##########################################################################*/
			
			if (this.os_version == null) {
				if (other.os_version != null)
				{
					seflag = false;
				}
			} else if (!this.os_version.equals(other.os_version)) {
				seflag = false;
				sefmt.format("%-75s %s %n","\t\tSYSTEM OS VERSION's MISMATCH --> ","SOURCE " + this.os_version + " TARGET "
								+ other.os_version);
			}
			
			/* ########################################################################
			 * Checking Equality on Kernel Version between SOURCE and TARGET 
			 ###########################################################################*/
			
			if (this.kernel_version == null) {
				if (other.kernel_version != null) {
					seflag = false;
				}
			} else if (!this.kernel_version.equals(other.kernel_version)){
				seflag = false;
				sefmt.format("%-75s %s %n","\t\tSYSTEM KERNEL VERSION's MISMATCH --> ","SOURCE " + this.kernel_version+ " TARGET "
								+ other.kernel_version);
			}
			
			/*#######################################################################
			 * Checking Equality on Total Number of CPU's between SOURCE and TARGET 
			 ########################################################################*/
			
			if (this.total_cpu == null) {
				if (other.total_cpu != null) {
					seflag = false;
				}
			} else if (!this.total_cpu.equals(other.total_cpu)){
				seflag = false;
				sefmt.format("%-75s %s %n","\t\tSYSTEM TOTAL NUMBER OF CPU's MISMATCH --> ","SOURCE " + this.total_cpu
								+ " TARGET " + other.total_cpu);
			}
			
			
			/*########################################################################
			 * Checking Equality on Configured CPU's between SOURCE and TARGET 
			 ##########################################################################*/
			if (this.configured_cpu == null) {
				if (other.configured_cpu != null)
				{
					seflag = false;
				}
			} else if (!this.configured_cpu.equals(other.configured_cpu)) {
				seflag = false;
				sefmt.format(
						"%-75s %s %n",
						"\t\tSYSTEM CONFIGURED CPU's MISMATCH --> ",
						"SOURCE " + this.configured_cpu + " TARGET "
								+ other.configured_cpu);
			}
			
			/*############################################################################
			 * Checking Equality on Total Physical Memory between SOURCE and TARGET 
			 ##############################################################################*/
			
			if (this.memory_total == null) {
				if (other.memory_total != null){
					seflag = false;
				}
			} else if (!this.memory_total.equals(other.memory_total)) {
				seflag = false;
				// The " MB" suffix is literal text added to the raw MEMORY_TOTAL number. No
				// conversion is done.
				sefmt.format(
						"%-75s %s %n",
						"\t\tSYSTEM TOTAL MEMORY's MISMATCH --> ",
						"SOURCE " +
								this.memory_total+" MB" + " TARGET "
								+ other.memory_total+" MB");
			}
			// The heading is printed on every full comparison, so each call to equals writes to
			// standard output again.
			System.out.println("\tComparing HARDWARE & OS Configurations:");

			// If the only differences were null-versus-value cases, the flag is false but the
			// Formatter is empty, so nothing follows the heading.
			if (!seflag)
				System.out.print(sefmt);
			else
				System.out.println("\t\tNo Discrepancies");

			// A false result makes EnvDiff.equals report the environments as unequal, whatever the
			// other sections return.
			return seflag;
		}
	}
	  
}
