-- Stand-in for a Db2 server: the catalog rows of the sample source database, loaded by
-- db2.Db2StandInDriver after catalog.sql. It differs from target.sql in each compared part.
insert into SYSIBMADM.ENV_INST_INFO values ('db2inst1', '0x0000000000000000', 'DB2 v11.5.9.0', 's2310270807', 'DYN2310270807AMD64', 0);
insert into SYSIBMADM.ENV_SYS_RESOURCES values ('LINUX', '4', '18', '0-372', 4, 4, 16384, 'Red Hat Enterprise Linux 8.9', 'x86_64');
insert into SYSIBMADM.REG_VARIABLES values ('DB2COMM', 'TCPIP'), ('DB2AUTOSTART', 'YES'),
	('DB2_WORKLOAD', 'ANALYTICS'), ('DB2SYSTEM', 'dbsrc01');
insert into SYSIBMADM.DBMCFG values ('svcename', 'db2c_db2inst1', 'NONE'), ('instance_memory', '2097152', 'AUTOMATIC'),
	('sheapthres', '0', 'NONE'), ('mon_heap_sz', '90', 'AUTOMATIC');
insert into SYSIBMADM.DBCFG values ('logfilsiz', '1024', 'NONE'), ('sortheap', '256', 'AUTOMATIC'),
	('logarchmeth1', null, 'NONE'), ('database_memory', '120000', 'AUTOMATIC');

insert into SYSCAT.BUFFERPOOLS values ('IBMDEFAULTBP', 1, null, 1000, 4096, 0, 0), ('BP32K', 2, null, 5000, 32768, 0, 0);
insert into SYSCAT.TABLESPACES values ('USERSPACE1', 2, 'D', 'L', 32, 32, 4096, 'IBMDEFAULTGROUP', 1),
	('IXSPACE', 3, 'D', 'L', 32, 32, 32768, 'IBMDEFAULTGROUP', 2);

insert into SYSCAT.SCHEMATA values ('SYSIBM'), ('SYSCAT'), ('NULLID'), ('APP'), ('HR');
insert into SYSCAT.TABLES values ('APP', 'CUSTOMER', 'T', 'USERSPACE1', 2, 'IXSPACE', 3, 'N', 'N', 'N'),
	('APP', 'ORDERS', 'T', 'USERSPACE1', 2, 'IXSPACE', 4, 'N', 'N', 'N'),
	('APP', 'AUDIT_LOG', 'T', 'USERSPACE1', 2, null, 2, 'N', 'N', 'N'),
	('APP', 'CUSTOMER_V', 'V', null, null, null, 3, 'N', 'N', 'N'),
	('HR', 'EMPLOYEE', 'T', 'USERSPACE1', 2, 'IXSPACE', 3, 'N', 'N', 'N');
insert into SYSCAT.COLUMNS values ('APP', 'CUSTOMER', 'ID', 0, 'INTEGER', 4, 0, 'N', 0, 'Y', 'D', null),
	('APP', 'CUSTOMER', 'NAME', 1, 'VARCHAR', 40, 0, 'N', 0, 'N', ' ', null),
	('APP', 'CUSTOMER', 'EMAIL', 2, 'VARCHAR', 80, 0, 'Y', 0, 'N', ' ', null),
	('APP', 'ORDERS', 'ID', 0, 'INTEGER', 4, 0, 'N', 0, 'N', ' ', null),
	('APP', 'ORDERS', 'CUST_ID', 1, 'INTEGER', 4, 0, 'N', 0, 'N', ' ', null),
	('APP', 'ORDERS', 'AMOUNT', 2, 'DECIMAL', 10, 2, 'N', 0, 'N', ' ', null),
	('APP', 'ORDERS', 'ORDERED', 3, 'DATE', 4, 0, 'Y', 0, 'N', ' ', null),
	('APP', 'AUDIT_LOG', 'ID', 0, 'BIGINT', 8, 0, 'N', 0, 'N', ' ', null),
	('APP', 'AUDIT_LOG', 'NOTE', 1, 'CLOB', 1048576, 0, 'Y', 164, 'N', ' ', null),
	('HR', 'EMPLOYEE', 'EMPNO', 0, 'CHAR', 6, 0, 'N', 0, 'N', ' ', null),
	('HR', 'EMPLOYEE', 'LASTNAME', 1, 'VARCHAR', 40, 0, 'N', 0, 'N', ' ', null),
	('HR', 'EMPLOYEE', 'SALARY', 2, 'DECIMAL', 9, 2, 'Y', 0, 'N', ' ', null);
insert into SYSIBM.SQLPRIMARYKEYS values ('APP', 'CUSTOMER', 'ID', 1, 'PK_CUSTOMER'),
	('APP', 'ORDERS', 'ID', 1, 'SQL230101120000100'),
	('HR', 'EMPLOYEE', 'EMPNO', 1, 'PK_EMPLOYEE');
insert into SYSCAT.INDEXES values ('SYSIBM', 'SQL230101120000100', 'APP', 'ORDERS', 0, '+ID', 'P', 1, 'REG', 'Y', 'N', 3),
	('APP', 'IX_ORD_CUST', 'APP', 'ORDERS', 1, '+CUST_ID', 'D', 1, 'REG', 'Y', 'N', 3),
	('APP', 'IX_ORD_DATE', 'APP', 'ORDERS', 1, '+ORDERED', 'D', 1, 'REG', 'Y', 'N', 3),
	('HR', 'IX_EMP_NAME', 'HR', 'EMPLOYEE', 1, '+LASTNAME', 'D', 1, 'REG', 'Y', 'N', 3);
insert into SYSCAT.REFERENCES values ('FK_ORD_CUST', 'APP', 'ORDERS', 'APP', 'CUSTOMER', 1, 'C', 'A');
insert into SYSCAT.KEYCOLUSE values ('FK_ORD_CUST', 'APP', 'ORDERS', 'CUST_ID', 1);
