/*
 * Forwards all column metadata to the target column and precomputes the type-and-nullability
 * clause to apply when the database type name or nullability differs from the existing column;
 * mustRenewConstraints reports whether such a clause exists.
 */
package de.zalronix.mediatrix.db.instance.metadata.update;

import de.zalronix.mediatrix.db.columntype.mapper.ColumnTypeMapper;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.forwarding.ForwardingColumnMD;

public class MSSQLTargetColumnMD extends ForwardingColumnMD implements ColumnMD
{
	private final String newTypeAndNullable;

	public MSSQLTargetColumnMD(ColumnTypeMapper typeMapper, ColumnMD existing, ColumnMD target)
	{
		super(target);
		this.newTypeAndNullable = getNewTypeAndNullableIfModified(typeMapper, existing, target);
	}

	private String getNewTypeAndNullableIfModified(ColumnTypeMapper typeMapper, ColumnMD existing, ColumnMD newMD)
	{
		String newType = typeMapper.getDbTypeName(newMD);
		boolean newNullable = newMD.isNullable();
		// The column may be unchanged
		if(existing.isNullable() == newNullable) {
			String existingType = typeMapper.getDbTypeName(existing);
			if(existingType.equals(newType))
				return null;
		}
		// For a non-nullable target this gives the target type name followed by NOT NULL; null is
		// returned when nothing changed.
		return newType + (newNullable ? " NULL" : " NOT NULL");
	}

	public String getNewTypeAndNullable()
	{
		return newTypeAndNullable;
	}

	public boolean mustRenewConstraints()
	{
		return newTypeAndNullable != null;
	}
}
