/*
 * Read-only description of one table column: its mapped type, database type, size, nullability and
 * default value.
 */
package de.zalronix.mediatrix.db.metadata;

import de.zalronix.mediatrix.db.columntype.ColumnType;

public interface ColumnMD extends HasEntityName {

	public ColumnType getType();

	public String getDatabaseType();

	public String getSize();

	public boolean isNullable();

	public String getDefaultValue();

}
