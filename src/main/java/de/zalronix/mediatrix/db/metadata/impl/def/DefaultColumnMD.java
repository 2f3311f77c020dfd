/*
 * Mutable column description holding the type, database type, size, nullability and default value
 * that ColumnMD reports, with the name kept by DefaultEntityMD. It starts either empty from a name
 * or as a copy of another ColumnMD. setTo overwrites an existing instance, so holders of the
 * reference see the new values.
 */
package de.zalronix.mediatrix.db.metadata.impl.def;

import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;

/**
 * Changeable column entry; readers and updaters fill it and keep it in step with the database.
 */
public class DefaultColumnMD extends DefaultEntityMD implements ColumnMD {

	private ColumnType type;

	private String databaseType;

	private String size;

	/**
	 * A column counts as nullable until told otherwise, so an instance built from a name alone
	 * reports true.
	 */
	private boolean nullable = true;

	private String defaultValue;

	public DefaultColumnMD(EntityName name) {
		super(name);
	}

	public DefaultColumnMD(ColumnMD source) {
		super(source.getName());
		copyFrom(source);
	}

	@Override
	public ColumnType getType() {
		return type;
	}

	public void setType(ColumnType type) {
		this.type = type;
	}

	@Override
	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	@Override
	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Takes over name and description of other in place, so lists holding this object see the
	 * change.
	 */
	public void setTo(ColumnMD other) {
		setName(other.getName());
		copyFrom(other);
	}

	/**
	 * Copies the five column attributes but not the name; both callers set the name before calling
	 * it.
	 */
	private void copyFrom(ColumnMD source) {
		type = source.getType();
		databaseType = source.getDatabaseType();
		size = source.getSize();
		nullable = source.isNullable();
		defaultValue = source.getDefaultValue();
	}

}
