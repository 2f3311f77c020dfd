/*
 * A single shared mapper that uses sized int and bigint, with widths 10 and 19 by default, plus
 * longtext, double and longblob. Every type change is left to ALTER TABLE except changes between
 * the numeric and date families, for which null is returned.
 */
package de.zalronix.mediatrix.db.columntype.mapper;

import de.zalronix.mediatrix.db.columntype.ColumnBaseType;
import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.columntype.ColumnTypeConversion;
import de.zalronix.mediatrix.db.columntype.DbColumnTypeBuilder;
import de.zalronix.mediatrix.db.metadata.ColumnMD;

public class MySQLColumnTypeMapper extends AbstractColumnTypeMapper {
		
	/**
	 * A column of size 5 gives int(5), and a blank size gives int(10).
	 */
	private final static DbColumnTypeBuilder DB_INT = new DbColumnTypeBuilder("int(%s)", DEFAULT_SIZE_INT);
	private final static DbColumnTypeBuilder DB_LONGINT = new DbColumnTypeBuilder("bigint(%s)", DEFAULT_SIZE_LONGINT);	
	private final static DbColumnTypeBuilder DB_TEXT = new DbColumnTypeBuilder("longtext");
	private final static DbColumnTypeBuilder DB_DOUBLE = new DbColumnTypeBuilder("double");
	private final static DbColumnTypeBuilder DB_BLOB = new DbColumnTypeBuilder("longblob");

	/**
	 * Placed after the static builders so that they are already set when the constructor remaps.
	 */
	public final static MySQLColumnTypeMapper INSTANCE = new MySQLColumnTypeMapper();
		
	private MySQLColumnTypeMapper() {
		remap(ColumnType.INT, DB_INT);
		remap(ColumnType.LONGINT, DB_LONGINT);
		remap(ColumnType.TEXT, DB_TEXT);
		remap(ColumnType.DOUBLE, DB_DOUBLE);
		remap(ColumnType.BLOB, DB_BLOB);
	}
	
	@Override
	public ColumnTypeConversion getTypeConversion(ColumnMD oldMD, ColumnMD newMD) {
		final ColumnType oldType = oldMD.getType();
		final ColumnType newType = newMD.getType();
		// Identical types, including two nulls, need only ALTER TABLE.
		if (oldType == newType) {
			return ColumnTypeConversion.BY_ALTER_TABLE;
		}
		if (oldType == null || newType == null) {
			return null;
		}
		
		// Zwischen Zahl und Datum gibt es keine Konversion
		final ColumnBaseType newBaseType = newType.getBaseType();
		// Only the base families matter here: INT to DATE gives null, DATE to STRING gives ALTER
		// TABLE, and BLOB to DATE falls to the default, ALTER TABLE.
		switch (oldType.getBaseType()) {
		case NUMERIC: return newBaseType == ColumnBaseType.DATE ? null : ColumnTypeConversion.BY_ALTER_TABLE;
		case DATE:  return newBaseType == ColumnBaseType.NUMERIC ? null : ColumnTypeConversion.BY_ALTER_TABLE;
		default: return ColumnTypeConversion.BY_ALTER_TABLE;
		}
	}

}
