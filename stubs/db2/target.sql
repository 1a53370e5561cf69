-- Stand-in for a Db2 server: the catalog rows of the sample target database, loaded by
-- db2.Db2StandInDriver after catalog.sql. It differs from source.sql in each compared part.
insert into SYSIBMADM.ENV_INST_INFO values ('db2inst1', '0x0000000000000000', 'DB2 v11.5.8.0', 's2209201700', 'DYN2209201700AMD64', 0);
insert into SYSIBMADM.ENV_SYS_RESOURCES values ('LINUX', '4', '18', '0-372', 8, 8, 32768, 'Red Hat Enterprise Linux 8.9', 'x86_64');
insert into SYSIBMADM.REG_VARIABLES values ('DB2COMM', 'TCPIP'), ('DB2AUTOSTART', 'NO'),
	('DB2SYSTEM', 'dbtrg01');
insert into SYSIBMADM.DBMCFG values ('svcename', 'db2c_db2inst1', 'NONE'), ('instance_memory', '4194304', 'AUTOMATIC'),
	('sheapthres', '4096', 'NONE'), ('mon_heap_sz', '90', 'NONE');
insert into SYSIBMADM.DBCFG values ('logfilsiz', '4096', 'NONE'), ('sortheap', '256', 'NONE'),
	('logarchmeth1', 'OFF', 'NONE'), ('database_memory', '240000', 'AUTOMATIC');

insert into SYSCAT.BUFFERPOOLS values ('IBMDEFAULTBP', 1, null, 2000, 4096, 0, 0), ('BP32K', 2, null, 5000, 32768, 0, 0);
insert into SYSCAT.TABLESPACES values ('USERSPACE1', 2, 'D', 'L', 32, 32, 4096, 'IBMDEFAULTGROUP', 1),
	('IXSPACE', 3, 'D', 'L', 16, 32, 32768, 'IBMDEFAULTGROUP', 2);

insert into SYSCAT.SCHEMATA values ('SYSIBM'), ('SYSCAT'), ('NULLID'), ('APP'), ('HRTEST');
insert into SYSCAT.TABLES values ('APP', 'CUSTOMER', 'T', 'USERSPACE1', 2, 'IXSPACE', 3, 'N', 'N', 'N'),
	('APP', 'ORDERS', 'T', 'USERSPACE1', 2, 'IXSPACE', 4, 'N', 'N', 'N'),
	('HRTEST', 'EMPLOYEE', 'T', 'USERSPACE1', 2, 'IXSPACE', 3, 'N', 'N', 'N');
insert into SYSCAT.COLUMNS values ('APP', 'CUSTOMER', 'ID', 0, 'INTEGER', 4, 0, 'N', 0, 'Y', 'D', null),
	('APP', 'CUSTOMER', 'NAME', 1, 'VARCHAR', 60, 0, 'N', 0, 'N', ' ', null),
	('APP', 'CUSTOMER', 'MAIL', 2, 'VARCHAR', 80, 0, 'Y', 0, 'N', ' ', null),
	('APP', 'ORDERS', 'CUST_ID', 0, 'INTEGER', 4, 0, 'N', 0, 'N', ' ', null),
	('APP', 'ORDERS', 'ID', 1, 'INTEGER', 4, 0, 'N', 0, 'N', ' ', null),
	('APP', 'ORDERS', 'AMOUNT', 2, 'DECIMAL', 10, 2, 'N', 0, 'N', ' ', null),
	('APP', 'ORDERS', 'ORDERED', 3, 'DATE', 4, 0, 'N', 0, 'N', ' ', null),
	('HRTEST', 'EMPLOYEE', 'EMPNO', 0, 'CHAR', 6, 0, 'N', 0, 'N', ' ', null),
	('HRTEST', 'EMPLOYEE', 'LASTNAME', 1, 'VARCHAR', 60, 0, 'N', 0, 'N', ' ', null),
	('HRTEST', 'EMPLOYEE', 'PAY', 2, 'DECIMAL', 9, 2, 'Y', 0, 'N', ' ', null);
insert into SYSIBM.SQLPRIMARYKEYS values ('APP', 'CUSTOMER', 'ID', 1, 'PK_CUSTOMER'),
	('APP', 'ORDERS', 'ID', 1, 'SQL230202090000200'),
	('HRTEST', 'EMPLOYEE', 'EMPNO', 1, 'PK_EMPLOYEE');
insert into SYSCAT.INDEXES values ('SYSIBM', 'SQL230202090000200', 'APP', 'ORDERS', 0, '+ID', 'P', 1, 'REG', 'Y', 'N', 3),
	('APP', 'IX_ORD_CUST', 'APP', 'ORDERS', 1, '+CUST_ID', 'D', 1, 'REG', 'N', 'N', 3),
	('HRTEST', 'IX_EMP_NAME', 'HRTEST', 'EMPLOYEE', 1, '+LASTNAME', 'U', 1, 'REG', 'Y', 'N', 3);
insert into SYSCAT.REFERENCES values ('FK_ORD_CUST', 'APP', 'ORDERS', 'APP', 'CUSTOMER', 1, 'A', 'A');
insert into SYSCAT.KEYCOLUSE values ('FK_ORD_CUST', 'APP', 'ORDERS', 'CUST_ID', 1);
