/*
 * Builds the column layout for the temporary table used when a table is rebuilt by copying, under
 * a caller-supplied name. It lists the existing table's columns in their old order, each replaced
 * by the target definition's column with the same key where one exists, followed by the target's
 * columns. The primary key forwards to the old table's key but reports the target key's columns,
 * resolved through the combined column map.
 */
package de.zalronix.mediatrix.db.instance.metadata.update;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.abstr.AbstractEntityMD;
import de.zalronix.mediatrix.db.metadata.functor.EntityKeyMapper;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultKeyMapped;
import de.zalronix.mediatrix.db.metadata.impl.forwarding.ForwardingIndexMD;

class CombinedRawTableMD extends AbstractEntityMD implements RawTableMD
{
	private final EntityName name;
	private final DefaultKeyMapped<ColumnMD> columns;
	private final IndexMD primaryKey;
	
	public CombinedRawTableMD(InstanceTable oldInstanceTable, RawTableMD targetTableMD, EntityName name)
	{
		this.name = name;
		Function<ColumnMD,ColumnMD> mapToTargetMD = new EntityKeyMapper<ColumnMD,ColumnMD>(targetTableMD.getColumns()) {
			@Override
			protected ColumnMD handleUnmapped(ColumnMD input)
			{
				// Old columns that the target does not define are kept as they are.
				return input;
			}
		};
		columns = new DefaultKeyMapped<ColumnMD>();
		columns.appendAll(oldInstanceTable.getColumns(), mapToTargetMD);
		columns.appendAll(targetTableMD.getColumns());

		DefaultKeyMapped<ColumnMD> primaryKeyColumns = new DefaultKeyMapped<ColumnMD>();
		primaryKeyColumns.appendAll(targetTableMD.getPrimaryKey().getColumns(), columns.getMapper());

		primaryKey = new ForwardingIndexMD(oldInstanceTable.getPrimaryKey()) {
			@Override
			public KeyMapped<? extends ColumnMD> getColumns()
			{
				return primaryKeyColumns;
			}
		};
	}


	public EntityName getName()
	{
		return name;
	}

	public KeyMapped<? extends ColumnMD> getColumns()
	{
		return columns;
	}

	public IndexMD getPrimaryKey()
	{
		return primaryKey;
	}
}
