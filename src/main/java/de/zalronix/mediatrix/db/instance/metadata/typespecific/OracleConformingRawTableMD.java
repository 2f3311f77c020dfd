/*
 * Adapts a raw table definition so that non-nullable STRING columns whose default is the empty
 * string literal get a one-space literal instead. of() rebuilds the column list and wraps the
 * table only when at least one column changed. The wrapper forwards everything except getColumns
 * to the original.
 */
package de.zalronix.mediatrix.db.instance.metadata.typespecific;

import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultKeyMapped;
import de.zalronix.mediatrix.db.metadata.impl.forwarding.ForwardingRawTableMD;

/**
 * {@link ColumnMD}: DefaultValue '' is not valid for non-nullable String columns 
 */
public final class OracleConformingRawTableMD extends ForwardingRawTableMD
{
	public static RawTableMD of(RawTableMD newTableMD)
	{
		boolean createWrapper = false;
		DefaultKeyMapped<ColumnMD> newColumns = new DefaultKeyMapped<ColumnMD>();
		for(ColumnMD columnMD : newTableMD.getColumns()) {
			// For example, a non-nullable STRING column with default " '' " trims to "''", so it
			// is copied with default "' '"; the original ColumnMD object is not modified.
			if(mustFixColumnMD(columnMD)) {
				DefaultColumnMD resultColumnMD = new DefaultColumnMD(columnMD);
				resultColumnMD.setDefaultValue("' '");
				columnMD = resultColumnMD;
				createWrapper = true;
			}
			newColumns.append(columnMD);
		}
		// When no column needed the fix, the input itself is returned unwrapped.
		return createWrapper ? new OracleConformingRawTableMD(newTableMD, newColumns) : newTableMD;
	}

	private static boolean mustFixColumnMD(ColumnMD columnMD)
	{
		return columnMD.getType() == ColumnType.STRING && !columnMD.isNullable() && isEmptyStringConstant(columnMD.getDefaultValue());
	}

	private static boolean isEmptyStringConstant(String value)
	{
		return value != null && value.trim().equals("''");
	}

	private final KeyMapped<ColumnMD> changedColumns;

	private OracleConformingRawTableMD(RawTableMD target, KeyMapped<ColumnMD> changedColumns)
	{
		super(target);
		this.changedColumns = changedColumns;
	}

	@Override
	public KeyMapped<? extends ColumnMD> getColumns()
	{
		return changedColumns;
	}
}
