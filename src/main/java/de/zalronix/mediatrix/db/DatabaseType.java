/*
 * Four database kinds, as plain constants with no behaviour.
 */
package de.zalronix.mediatrix.db;

public enum DatabaseType {
	MYSQL, MSSQL, ORACLE, HSQL
}
