package com.garletro.db2env;

import com.garletro.dbcommon.DbException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Comparing DB2 Configuration such as
 * HARDWARE Configuration, OS Configuration, DB2 REGISTRY Variables, DB2 Database Manager Configuration and Database configuration etc,. 
 *
 */
public class EnvDiff {
	private String inst_name;
	private String release_num;
	private String service_level;
	private String bld_level;
	private String ptf;

	private Integer fixpack_num;
	private String db2_version;
	private SysEnv sysenv;
	private RegistryVar registryvar;
	private DbmCfg dbmcfg;
	private DbCfg dbcfg;

	public EnvDiff(Connection edconn) {

		Statement edstmt = null;
		try {

			// Only the last row returned sets the instance fields. If the view returns no rows,
			// every field here stays null; if the query fails, the run stops.
			String instquery = "select INST_NAME, RELEASE_NUM, SERVICE_LEVEL, BLD_LEVEL, PTF,"
					+ "FIXPACK_NUM " + " from sysibmadm.env_inst_info with ur";
			edstmt = edconn.createStatement();
			ResultSet edrs = edstmt.executeQuery(instquery);

			while (edrs.next()) {
				this.inst_name = edrs.getString("INST_NAME");
				this.release_num = edrs.getString("RELEASE_NUM");
				this.service_level = edrs.getString("SERVICE_LEVEL");
				this.bld_level = edrs.getString("BLD_LEVEL");
				this.ptf = edrs.getString("PTF");
				// getInt returns 0 for SQL NULL, so a missing fixpack number is stored as 0, not
				// as null.
				this.fixpack_num = edrs.getInt("FIXPACK_NUM");
				this.db2_version = (this.service_level.split("\\.")[0])
						+ "." + (this.service_level.split("\\.")[1]);

			}

		} catch (SQLException e) {
			DbException.printSQLException(e);
			System.exit(1);
		} finally {
			if (edstmt != null) {
				try {
					edstmt.close();
				} catch (SQLException e) {
					DbException.printSQLException(e);
				}

			}
		}
		// Each section runs its own query on the same connection once the instance statement is
		// closed. A section whose query fails prints the error and stops the run.
		this.sysenv = new SysEnv(edconn);
		this.registryvar = new RegistryVar(edconn);
		this.dbmcfg = new DbmCfg(edconn);
		this.dbcfg = new DbCfg(edconn);

	}
	
	
	/*#####################################################################
	   Getters and setters  && hashcode & equals
	 ###################################################################*/

	public String getInst_name() {
		return inst_name;
	}

	public void setInst_name(String inst_name) {
		this.inst_name = inst_name;
	}

	public String getRelease_num() {
		return release_num;
	}

	public void setRelease_num(String release_num) {
		this.release_num = release_num;
	}

	public String getService_level() {
		return service_level;
	}

	public void setService_level(String service_level) {
		this.service_level = service_level;
	}

	public String getBld_level() {
		return bld_level;
	}

	public void setBld_level(String bld_level) {
		this.bld_level = bld_level;
	}

	public String getPtf() {
		return ptf;
	}

	public void setPtf(String ptf) {
		this.ptf = ptf;
	}

	public Integer getFixpack_num() {
		return fixpack_num;
	}

	public void setFixpack_num(Integer fixpack_num) {
		this.fixpack_num = fixpack_num;
	}

	public String getDb2_version() {
		return db2_version;
	}

	public void setDb2_version(String db2_version) {
		this.db2_version = db2_version;
	}

	public SysEnv getSysenv() {
		return sysenv;
	}

	public void setSysenv(SysEnv sysenv) {
		this.sysenv = sysenv;
	}

	public RegistryVar getRegistryvar() {
		return registryvar;
	}

	public void setRegistryvar(RegistryVar registryvar) {
		this.registryvar = registryvar;
	}

	public DbmCfg getDbmcfg() {
		return dbmcfg;
	}

	public void setDbmcfg(DbmCfg dbmcfg) {
		this.dbmcfg = dbmcfg;
	}

	@Override
	public int hashCode() {
		// The hash uses only sysenv, while equals also compares the version, registry, DBM and DB
		// sections. Objects that are equal therefore still get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sysenv == null) ? 0 : sysenv.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EnvDiff other = (EnvDiff) obj;
		/*####################################################################
		 * Checking if DB2 VERSION differs on SOURCE & TARGET
		 ########################################################################*/
		
		boolean equalflag=true;
		// This throws if this side's version is null, which happens when the instance query
		// returned no rows. A version difference only prints a warning and marks the result
		// unequal. The section comparisons below still run.
		if(!this.db2_version.equals(other.db2_version)){
			System.out.println("\tWARNING Source and Target operating on different DB2 Versions SOURCE "+this.db2_version+" and TARGET is "+other.db2_version);
			System.out.println("\tDb2Diff will ONLY compare ONLY COMMON configuration between both versions");
			equalflag=false;
		}
		
		
		/*######################################################################
		 * Checking Equality on Hardware & OS Configuration between SOURCE and TARGET
		 #############################################################################*/
		if(sysenv==null){
			// Every section is compared even after one has failed, so all reports get printed.
			// equals is a reporting pass with console output, not a pure predicate.
			if(other.sysenv!=null){
				equalflag=false;
			}
			}
		else if(!sysenv.equals(other.sysenv)){
			equalflag=false;	
		}
		
		/*######################################################################
		 * Checking Equality on DB2 Registry MISSING/MISMATCH Variables between SOURCE and TARGET
		 #############################################################################*/

		if (registryvar == null){
			if(other.registryvar!=null){
				equalflag = false;
			}
		}else if (!registryvar.equals(other.registryvar))
			equalflag = false;
		/*#######################################################################
		 * Checking Equality on DBM Configuration between SOURCE and TARGET
		 ########################################################################*/

		if (dbmcfg == null) {
			if (other.dbmcfg!=null){
				equalflag = false;
			}
		} else if (!dbmcfg.equals(other.dbmcfg))
			equalflag = false;
		
		/*#########################################################################
		 * Checking Equality on DB Configuration between SOURCE and TARGET
		 ########################################################################*/

		if (dbcfg == null) {
			if (other.dbcfg!=null) {
				equalflag = false;
			}
		} else if (!dbcfg.equals(other.dbcfg))
			equalflag = false;
		return equalflag;
	}
}
