/*
 * Abstract column types, each paired with a base family and a default database type builder. The
 * of method maps a type name reported by a database, plus a size for NUMBER and NUMERIC, onto one
 * of these types. Mappers start from getDefaultDbType and replace some entries per database.
 */
package de.zalronix.mediatrix.db.columntype;

import de.zalronix.mediatrix.db.updater.log.SQLUpdateLoggerFactory;

import org.apache.log4j.Logger;

public enum ColumnType {
		
	BOOL(ColumnBaseType.NUMERIC, new DbColumnTypeBuilder("bool")),
	INT(ColumnBaseType.NUMERIC, new DbColumnTypeBuilder("int")),
	LONGINT(ColumnBaseType.NUMERIC, new DbColumnTypeBuilder("bigint")),
	DOUBLE(ColumnBaseType.NUMERIC, new DbColumnTypeBuilder("float")),
	STRING(ColumnBaseType.CHARSTRING, new DbColumnTypeBuilder("varchar(%s)", 255)),
	TEXT(ColumnBaseType.CHARSTRING, new DbColumnTypeBuilder("text")),
	BLOB(ColumnBaseType.BINARY, new DbColumnTypeBuilder("blob")),
	DATE(ColumnBaseType.DATE, new DbColumnTypeBuilder("datetime")),
	UNKNOWN(ColumnBaseType.UNKNOWN, new DbColumnTypeBuilder(null));
	
	protected static final Logger logger = Logger.getLogger("ColumnType", new SQLUpdateLoggerFactory());
	
	private final ColumnBaseType baseType;
	private final DbColumnTypeBuilder defaultDbType;
	
	ColumnType(ColumnBaseType baseType, DbColumnTypeBuilder defaultDbType) {
		this.baseType = baseType;
		this.defaultDbType = defaultDbType;
	}
	
	public ColumnBaseType getBaseType() {
		return baseType;
	}
	
	public DbColumnTypeBuilder getDefaultDbType() {
		return defaultDbType;
	}
	
	/**
	 * Case-sensitive substring checks run in order, and the first hit wins. TINYINT and BIGINT are
	 * therefore tested before INT, and LONGVARCHAR matches CHAR and becomes STRING rather than
	 * TEXT. A null typename throws NullPointerException.
	 */
	public static ColumnType of(String typename, String sizeAsString) {
		if (typename.contains("BOOL") || typename.equals("BIT") ) {
			return BOOL;
		} else if (typename.contains("TINYINT")) {
			// TINYINT wird als Boolean behandelt
			return BOOL;
		} else if (typename.equals("LONGINT") || typename.contains("BIGINT")) {
			return LONGINT;
		} else if (typename.contains("INT")) {
			return INT;
		} else if (typename.equals("FLOAT") || typename.contains("DOUBLE")) {
			return DOUBLE;
		} else if (typename.contains("CHAR") || typename.contains("STRING")) {
			return STRING;
		} else if (typename.contains("TEXT") || typename.contains("CLOB")) {
			return TEXT;
		} else if (typename.contains("BLOB") || typename.contains("IMAGE") || typename.contains("BINARY")) {
			return BLOB;
		} else if (typename.contains("DATE")) {
			return DATE;
		} else if (typename.equals("NUMBER") || typename.startsWith("NUMERIC")) {
			final long size = Long.parseLong(sizeAsString);
			if (size == 1) {
				return BOOL;
			} else if (size <= 11) {
				return INT;
			} else {
				return LONGINT;
			}
        } else {
		    try {
                // Falls back to the exact constant names, such as "UNKNOWN".
                return ColumnType.valueOf(typename);
            } catch (IllegalArgumentException e) {
		        // Unrecognised names are logged and mapped to UNKNOWN rather than failing.
		        logger.warn("Unknown type \"" + typename + "\" detected");
                return UNKNOWN;
            }
		}
	}
	
}
