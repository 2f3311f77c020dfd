/*
 * Per-database contract for turning column metadata into a type name and for choosing how to
 * convert data when a column's type changes.
 */
package de.zalronix.mediatrix.db.columntype.mapper;

import de.zalronix.mediatrix.db.columntype.ColumnTypeConversion;
import de.zalronix.mediatrix.db.metadata.ColumnMD;

public interface ColumnTypeMapper {

	public String getDbTypeName(ColumnMD columnMD);
	
	/**
	 * Liefert die für einen Typwechsel notwendige Typkonversion
	 */
	public ColumnTypeConversion getTypeConversion(ColumnMD oldMD, ColumnMD newMD);
	
}
