-- Stand-in for a Db2 server's catalog (not Db2 itself): the SYSCAT, SYSIBM and SYSIBMADM
-- objects and SYSPROC table functions that Db2Diff reads, as plain HSQLDB tables holding
-- only the columns its queries use. Loaded by db2.Db2StandInDriver before a database's rows.
create schema SYSCAT;
create schema SYSIBM;
create schema SYSIBMADM;
create schema SYSPROC;

create table SYSCAT.SCHEMATA (SCHEMANAME varchar(128) not null);
create table SYSCAT.TABLES (TABSCHEMA varchar(128), TABNAME varchar(128), TYPE char(1),
	TBSPACE varchar(128), TBSPACEID smallint, INDEX_TBSPACE varchar(128), COLCOUNT smallint,
	DATACAPTURE char(1), COMPRESSION char(1), DROPRULE char(1));
create table SYSCAT.COLUMNS (TABSCHEMA varchar(128), TABNAME varchar(128), COLNAME varchar(128),
	COLNO smallint, TYPENAME varchar(128), LENGTH integer, SCALE smallint, NULLS char(1),
	INLINE_LENGTH integer, IDENTITY char(1), GENERATED char(1), PARTKEYSEQ smallint);
create table SYSCAT.INDEXES (INDSCHEMA varchar(128), INDNAME varchar(128), TABSCHEMA varchar(128),
	TABNAME varchar(128), USER_DEFINED smallint, COLNAMES varchar(640), UNIQUERULE char(1),
	COLCOUNT smallint, INDEXTYPE char(4), REVERSE_SCANS char(1), COMPRESSION char(1), TBSPACEID smallint);
create table SYSCAT.REFERENCES (CONSTNAME varchar(128), TABSCHEMA varchar(128), TABNAME varchar(128),
	REFTABSCHEMA varchar(128), REFTABNAME varchar(128), COLCOUNT smallint, DELETERULE char(1),
	UPDATERULE char(1));
create table SYSCAT.KEYCOLUSE (CONSTNAME varchar(128), TABSCHEMA varchar(128), TABNAME varchar(128),
	COLNAME varchar(128), COLSEQ smallint);
create table SYSCAT.TABLESPACES (TBSPACE varchar(128), TBSPACEID integer, TBSPACETYPE char(1),
	DATATYPE char(1), EXTENTSIZE integer, PREFETCHSIZE integer, PAGESIZE integer,
	DBPGNAME varchar(128), BUFFERPOOLID integer);
create table SYSCAT.BUFFERPOOLS (BPNAME varchar(128), BUFFERPOOLID integer, DBPGNAME varchar(128),
	NPAGES integer, PAGESIZE integer, NUMBLOCKPAGES integer, BLOCKSIZE integer);
create table SYSIBM.SQLPRIMARYKEYS (TABLE_SCHEM varchar(128), TABLE_NAME varchar(128),
	COLUMN_NAME varchar(128), KEY_SEQ smallint, PK_NAME varchar(128));
create table SYSIBMADM.ENV_INST_INFO (INST_NAME varchar(128), RELEASE_NUM varchar(128),
	SERVICE_LEVEL varchar(128), BLD_LEVEL varchar(128), PTF varchar(128), FIXPACK_NUM integer);
create table SYSIBMADM.ENV_SYS_RESOURCES (OS_NAME varchar(256), OS_VERSION varchar(256),
	OS_RELEASE varchar(256), OS_LEVEL varchar(256), CPU_TOTAL bigint, CPU_CONFIGURED bigint,
	MEMORY_TOTAL bigint, OS_FULL_VERSION varchar(256), OS_ARCH_TYPE varchar(256));
create table SYSIBMADM.REG_VARIABLES (REG_VAR_NAME varchar(256), REG_VAR_VALUE varchar(2048));
create table SYSIBMADM.DBMCFG (NAME varchar(32), "VALUE" varchar(256), VALUE_FLAGS varchar(10));
create table SYSIBMADM.DBCFG (NAME varchar(32), "VALUE" varchar(256), VALUE_FLAGS varchar(10));

create function SYSPROC.ENV_GET_SYSTEM_RESOURCES()
	returns table (OS_NAME varchar(256), OS_VERSION varchar(256), OS_RELEASE varchar(256),
		OS_LEVEL varchar(256), CPU_TOTAL bigint, CPU_CONFIGURED bigint, MEMORY_TOTAL bigint,
		OS_FULL_VERSION varchar(256), OS_ARCH_TYPE varchar(256))
	reads sql data
	return table (select * from SYSIBMADM.ENV_SYS_RESOURCES);
create function SYSPROC.ENV_GET_REG_VARIABLES(MEMBER_NUM integer)
	returns table (REG_VAR_NAME varchar(256), REG_VAR_VALUE varchar(2048))
	reads sql data
	return table (select * from SYSIBMADM.REG_VARIABLES);
create function SYSPROC.DBM_GET_CFG()
	returns table (NAME varchar(32), "VALUE" varchar(256), VALUE_FLAGS varchar(10))
	reads sql data
	return table (select * from SYSIBMADM.DBMCFG);
create function SYSPROC.DB_GET_CFG()
	returns table (NAME varchar(32), "VALUE" varchar(256), VALUE_FLAGS varchar(10))
	reads sql data
	return table (select * from SYSIBMADM.DBCFG);
