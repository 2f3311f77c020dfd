/*
 * A single shared mapper that uses BIT, LONGVARBINARY and LONGVARCHAR for BOOL, BLOB and TEXT and
 * leaves every type change to ALTER TABLE.
 */
package de.zalronix.mediatrix.db.columntype.mapper;

import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.columntype.ColumnTypeConversion;
import de.zalronix.mediatrix.db.columntype.DbColumnTypeBuilder;
import de.zalronix.mediatrix.db.metadata.ColumnMD;

public class HSQLColumnTypeMapper extends AbstractColumnTypeMapper {
		
	public final static HSQLColumnTypeMapper INSTANCE = new HSQLColumnTypeMapper();
		
	/**
	 * Private, so INSTANCE is the only object.
	 */
	private HSQLColumnTypeMapper() {
		remap(ColumnType.BOOL, new DbColumnTypeBuilder("BIT"));
		remap(ColumnType.BLOB, new DbColumnTypeBuilder("LONGVARBINARY"));
		remap(ColumnType.TEXT, new DbColumnTypeBuilder("LONGVARCHAR"));
	}
	
	@Override
	public ColumnTypeConversion getTypeConversion(ColumnMD oldMD, ColumnMD newMD) {
		return ColumnTypeConversion.BY_ALTER_TABLE;
	}

}
