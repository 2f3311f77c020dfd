/*
 * Decides whether a table's primary key has to be rebuilt and leaves the SQL to dialect
 * subclasses. Callers report column changes through prepareColumnDescChange, and update() then
 * also compares the key columns of the current and target table before calling
 * executePreparedChanges. The flag changePrimaryKey carries the decision between these steps; once
 * set it stays set. When a key is rebuilt, replacedPrimaryKeyInDatabase copies the new columns
 * into the cached metadata.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.primary;

import com.google.common.collect.Lists;

import de.zalronix.mediatrix.db.instance.DatabaseInstance;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultKeyMapped;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.metadata.util.KeyMappedUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base class for the database dependent primary key updaters. */
public class BaseKeyUpdater {
	protected final DefaultTableMD instanceTableMD;
	protected final RawTableMD newTableMD;

	protected final List<ColumnMD> preparedAddColumns = new ArrayList<ColumnMD>();
	protected final Map<DefaultColumnMD, ColumnMD> preparedColumnModifications = new HashMap<DefaultColumnMD, ColumnMD>();

	/**
	 * Set by prepareColumnDescChange or update() and never reset; it decides whether
	 * executePreparedChanges touches the key.
	 */
	protected boolean changePrimaryKey = false;

	protected final DatabaseInstance database;

	public BaseKeyUpdater(final InstanceTable instanceTable, final DefaultTableMD instanceTableMD,
			final RawTableMD newTableMD) {
		database = instanceTable.getDatabaseInstance();
		this.instanceTableMD = instanceTableMD;
		this.newTableMD = newTableMD;
	}

	/** The final update procedure. */
	public final boolean update() {
		// Comparison is by column keys through KeyMappedUtils; it is skipped when a column change
		// already forced a rebuild.
		if (!changePrimaryKey && !equalPrimaryKeys()) // changed primary key
														// column(s) ?
			changePrimaryKey = true;

		return executePreparedChanges();
	}

	protected boolean prepareColumnDescChange(final DefaultColumnMD existingColumnMD,
			final ColumnMD newColumnMD) {
		// changed column nullability to being nullable ?
		if ((!changePrimaryKey) && (!existingColumnMD.isNullable()))
		{
			if (newColumnMD.isNullable()) {
				final Object key = existingColumnMD.getKey();
				// Only a column that is part of the current primary key forces a rebuild, because
				// key columns cannot be nullable.
				if (instanceTableMD.getPrimaryKey().getColumns().getByKey(key) != null)
					changePrimaryKey = true;
			}
		}
		// The base check never rejects a change.
		return true;
	}

	/** @return <code>true</code>, wenn die PrimaryKeys gleich sind */
	private final boolean equalPrimaryKeys() {
		final KeyMapped<?> existingPKColumns = instanceTableMD.getPrimaryKey().getColumns();
		final KeyMapped<?> newPKColumns = newTableMD.getPrimaryKey().getColumns();
		return KeyMappedUtils.hasEqualKeys(existingPKColumns,
				newPKColumns);
	}

	/** Database specific execution of prepared changes.
	 * @return <code>true</code>, wenn keine Änderung des PrimaryKeys nötig ist */
	protected boolean executePreparedChanges() {
		// The base class cannot change keys, so it reports failure whenever a rebuild is needed
		// and success otherwise.
		return !changePrimaryKey;
	}

	/**
	 * Clears and refills the cached primary key columns, so the metadata matches the key just
	 * created in the database.
	 */
	protected final void replacedPrimaryKeyInDatabase(
			final Iterable<DefaultColumnMD> newColumns) {
		final DefaultKeyMapped<DefaultColumnMD> columnTarget = instanceTableMD.getPrimaryKey()
				.getColumns();
		columnTarget.clear();
		columnTarget.appendAll(newColumns);
	}

	protected final List<DefaultColumnMD> matchColumns(final List<? extends ColumnMD> inputColumns) {
		// Lists.transform gives a lazy view that maps each target column to the table's own column
		// metadata through the column mapper.
		return Lists.transform(inputColumns, instanceTableMD.getColumnMapper());
	}
}
