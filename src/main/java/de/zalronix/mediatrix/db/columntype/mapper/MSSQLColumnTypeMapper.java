/*
 * A single shared mapper with MS SQL type names for BOOL, BLOB and TEXT. Its getTypeConversion
 * picks, for each pair of old and new types, either ALTER TABLE or an expression built from
 * CONVERT, DATEADD or DATEDIFF that wraps the old column.
 */
package de.zalronix.mediatrix.db.columntype.mapper;

import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.columntype.ColumnTypeConversion;
import de.zalronix.mediatrix.db.columntype.DbColumnTypeBuilder;
import de.zalronix.mediatrix.db.metadata.ColumnMD;

public class MSSQLColumnTypeMapper extends AbstractColumnTypeMapper {
		
	private final static ColumnTypeConversion CONV_TO_STR = new ColumnTypeConversion("CONVERT(varchar(max), ", ")");
	private final static ColumnTypeConversion CONV_TO_BINARY = new ColumnTypeConversion("CONVERT(varbinary, ", ")");
	private final static ColumnTypeConversion CONV_TO_STR_THEN_BINARY = new ColumnTypeConversion("CONVERT(varbinary(max), CONVERT(varchar(max), ", "))");	
	/**
	 * Reads the number as seconds since 1970-01-01, so 86400 becomes 1970-01-02.
	 */
	private final static ColumnTypeConversion DEFAULTCONV_TO_DATE = new ColumnTypeConversion("DATEADD(second, ", ", '1970-01-01')");
	/**
	 * The reverse of the DATEADD mapping: a date becomes seconds since 1970-01-01.
	 */
	private final static ColumnTypeConversion CONV_DATE_TO_NUMERIC = new ColumnTypeConversion("DATEDIFF(second, '1970-01-01', ", ")");
	
	private final static DbColumnTypeBuilder DB_BOOL = new DbColumnTypeBuilder("bit");
	private final static DbColumnTypeBuilder DB_BLOB = new DbColumnTypeBuilder("varbinary(max)");
	private final static DbColumnTypeBuilder DB_TEXT = new DbColumnTypeBuilder("nvarchar(max)");
	
	/**
	 * Declared after the static builders because static fields are set in textual order; the
	 * constructor's remap calls need them to be set already.
	 */
	public final static MSSQLColumnTypeMapper INSTANCE = new MSSQLColumnTypeMapper();
		
	private MSSQLColumnTypeMapper() {
		remap(ColumnType.BOOL, DB_BOOL);
		remap(ColumnType.BLOB, DB_BLOB);
		remap(ColumnType.TEXT, DB_TEXT);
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
		
		// Worked cases: DATE to BLOB uses CONVERT to varbinary, TEXT to BLOB goes through varchar
		// first, INT to DATE uses DATEADD, DATE to INT uses DATEDIFF, and BLOB to DOUBLE converts
		// to varchar.
		switch (newType) {
		case STRING:
			return ColumnTypeConversion.BY_ALTER_TABLE;
		case TEXT:
			return oldType == ColumnType.STRING ? ColumnTypeConversion.BY_ALTER_TABLE : CONV_TO_STR;
		case BLOB:
			switch (oldType.getBaseType()) {
			case NUMERIC  : return ColumnTypeConversion.BY_ALTER_TABLE;
			case DATE     : return CONV_TO_BINARY;
			default       : return CONV_TO_STR_THEN_BINARY;
			}
		case DATE:
			switch (oldType) {
			case STRING: return ColumnTypeConversion.BY_ALTER_TABLE;
			case TEXT:
			case BLOB: return CONV_TO_STR;
			default: return DEFAULTCONV_TO_DATE;
			}
		default:
			switch (oldType) {
			case STRING  : return ColumnTypeConversion.BY_ALTER_TABLE;
			case TEXT    : return CONV_TO_STR;
			case BLOB    : return newType == ColumnType.DOUBLE ? CONV_TO_STR : ColumnTypeConversion.BY_ALTER_TABLE;
			case DATE    :
				switch (newType.getBaseType()) {
				case NUMERIC: return CONV_DATE_TO_NUMERIC;
				default: return CONV_TO_STR;
				}
			default      : return ColumnTypeConversion.BY_ALTER_TABLE;
			}
		}
	}

}
