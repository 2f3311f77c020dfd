/*
 * Base class for the per-database mappers. It keeps an EnumMap from each ColumnType to a type-name
 * builder. The map is filled with each type's default, and subclass constructors then replace
 * entries through remap.
 */
package de.zalronix.mediatrix.db.columntype.mapper;

import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.columntype.DbColumnTypeBuilder;
import de.zalronix.mediatrix.db.metadata.ColumnMD;

import java.util.EnumMap;

abstract class AbstractColumnTypeMapper implements ColumnTypeMapper {
	
	/**
	 * Default display widths, used by the MySQL sized integer builders.
	 */
	protected final static int DEFAULT_SIZE_INT = 10;
	protected final static int DEFAULT_SIZE_LONGINT = 19;
				
	private final EnumMap<ColumnType, DbColumnTypeBuilder> typeMap;
		
	private static EnumMap<ColumnType, DbColumnTypeBuilder> createTypeMap() {
		return new EnumMap<>(ColumnType.class);
	}
		
	/**
	 * Runs before the subclass constructor body, so the subclass remaps overwrite these defaults.
	 */
	public AbstractColumnTypeMapper() {
		typeMap = createTypeMap();
		for (ColumnType type : ColumnType.values()) {
			remap(type, type.getDefaultDbType());
		}		
	}
	
	protected final void remap(ColumnType type, DbColumnTypeBuilder dbType) {
		typeMap.put(type, dbType);
	}
	
	protected final DbColumnTypeBuilder map(ColumnType type) {
		return typeMap.get(type);
	}
	
	@Override
	public String getDbTypeName(ColumnMD columnMD) {
		// A database type set explicitly on the column wins; otherwise the mapped builder is used
		// together with the column size.
		final String databaseType = columnMD.getDatabaseType();
		if (databaseType != null) {
			return databaseType;
		}
		return map(columnMD.getType()).toTypeNameWithSize(columnMD.getSize());
	}
	
}
