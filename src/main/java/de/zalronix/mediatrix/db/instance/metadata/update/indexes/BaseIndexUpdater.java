/*
 * Brings the indexes of one table in line with a target list of index definitions by issuing SQL,
 * and keeps the cached table metadata in step. update() first collects every existing and target
 * index name. For each target, an existing index with the same key and the same ordered columns is
 * kept. One with different columns is moved aside under a free temporary name or dropped, and the
 * target is then made by renaming an existing index with matching columns or by creating it.
 * Temporary indexes still left are dropped once every target succeeded. Subclasses supply dialect
 * SQL through the sql* hooks and prepareChange.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.indexes;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.DatabaseInstance;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.EntityWithColumnsMD;
import de.zalronix.mediatrix.db.metadata.HasEntityName;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.functor.GetNameAsString;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultIndexMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultKeyMapped;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.updater.log.SQLUpdateLoggerFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.log4j.Logger;

public class BaseIndexUpdater {
	protected static final Logger logger = Logger.getLogger("UpdateTableIndexes",
			new SQLUpdateLoggerFactory());

	protected final DatabaseInstance database;
	protected final DefaultTableMD table;

	protected final Collection<? extends IndexMD> newIndexes;

	/**
	 * Cached index metadata of the table; rename, drop and create steps update it so later lookups
	 * see the current state.
	 */
	private final DefaultKeyMapped<DefaultIndexMD> existingIndexes;
	/**
	 * Temporary names given to displaced indexes; an entry is removed again when that index is
	 * reused by rename, and the rest are dropped at the end of update().
	 */
	private final Set<EntityName> tempIndexNames = new HashSet<EntityName>();
	/**
	 * Every name that is in use or will be, so a generated temporary name cannot clash with an
	 * existing or target index.
	 */
	private final Set<EntityName> allIndexNames = new HashSet<EntityName>();

	public BaseIndexUpdater(final DatabaseInstance database, final DefaultTableMD instanceTableMD,
			final Collection<? extends IndexMD> newIndexes) {
		this.database = database;
		table = instanceTableMD;
		this.newIndexes = newIndexes;
		existingIndexes = table.getIndexes();
	}

	/** @return <code>true</code>, wenn alles erfolgreich durchgeführt wurde. */
	public boolean update() {
		// Extracts names so that existing and target indexes can be pooled into allIndexNames
		// before any temporary name is chosen.
		final Function<HasEntityName, EntityName> nameOf = new Function<HasEntityName, EntityName>() {
			@Override
			public EntityName apply(HasEntityName input) {
				return input.getName();
			}
		};
		try {
			allIndexNames.addAll(Lists.transform(existingIndexes, nameOf));

			allIndexNames.addAll(Collections2.transform(newIndexes, nameOf));

			// Every target is processed even after a failure, so as many indexes as possible are
			// brought up to date.
			boolean succeeded = true;
			for (final IndexMD newIndex : newIndexes) {
				if (!update(newIndex))
					succeeded = false;
			}
			// Temporary indexes are only dropped when all targets succeeded; after a failure they
			// stay in the database.
			if (succeeded)
				for (final EntityName name : tempIndexNames) {
					if (!execDropIndex(name))
						succeeded = false;
				}
			return succeeded;
		} finally {
			// Both name sets are cleared even on an exception, so a later call to update() starts
			// from the current metadata only.
			tempIndexNames.clear();
			allIndexNames.clear();
		}
	}

	/** @return <code>true</code>, wenn alles erfolgreich durchgeführt wurde. */
	private boolean update(final IndexMD newIndex) {
		// Matching is by key, so an index whose name stays the same but whose columns changed is
		// found here and displaced.
		final DefaultIndexMD existingIndex = existingIndexes.getByKey(newIndex.getKey());
		if (existingIndex != null) {
			// Columns are compared by name and in order: an index on (a, b) does not match a
			// target on (b, a), so it is replaced.
			if (areColumnListsEqual(existingIndex.getColumns(), newIndex.getColumns()))
				return true;
			renameToTempOrDelete(existingIndex);
		}
		return renameExistingOrCreate(newIndex);
	}

	/** @return <code>true</code>, wenn alles erfolgreich durchgeführt wurde. */
	private boolean renameExistingOrCreate(final IndexMD newIndex) {
		// Scans every existing index, including temporary ones, for the same column list, so a
		// displaced index can be renamed to the target instead of being built again.
		prepareChange();
		for (final DefaultIndexMD existingIndex : existingIndexes) {
			if (!areColumnListsEqual(existingIndex.getColumns(), newIndex.getColumns()))
				continue;

			// The reused index will no longer carry its temporary name, so it must not be dropped
			// at the end.
			tempIndexNames.remove(existingIndex.getName());

			// If renaming is not supported (the base hook returns false) or fails, the index is
			// dropped and the loop ends, and the target is then created from scratch.
			if (execRenameIndex(existingIndex, newIndex))
				return true;

			if (execDropIndex(existingIndex))
				break;
		}
		return createIndex(newIndex);
	}

	/**
	 * Renames in the database through sqlRenameIndex, then updates the metadata object and tells
	 * the key map that its key changed, so getByKey finds it under the new name.
	 */
	private boolean execRenameIndex(final DefaultIndexMD existingIndex, final HasEntityName newNamed) {
		final EntityName oldName = existingIndex.getName(), newName = newNamed.getName();

		try {
			if (!sqlRenameIndex(oldName, newName))
				return false;

			existingIndex.setName(newName); // Nachziehen

			existingIndexes.handleRenameFrom(oldName.getKey());
			return true;
		} catch (final SQLException e) {
			database.operationFailed("Rename " + getIndexDesc(existingIndex) + " to " + newName + " failed",
					e);
			return false;
		}
	}

	/** @return <code>true</code>, wenn alles erfolgreich durchgeführt wurde. */
	private boolean renameToTempOrDelete(final DefaultIndexMD existingIndex) {
		// The existing index is moved aside rather than dropped when possible, so that a later
		// target with the same columns can reuse it through renameExistingOrCreate.
		prepareChange();

		final EntityName tempName = getTempName(existingIndex);
		if (tempName != null && execRenameIndex(existingIndex, tempName)) {
			tempIndexNames.add(tempName);
			return true;
		}
		return execDropIndex(existingIndex);
	}

	/**
	 * Tries tmp_<name>, then tmp_2_<name>, tmp_3_<name> and so on, up to tmp_999_<name>. For
	 * example, if idx_a and tmp_idx_a are both in use, the result is tmp_2_idx_a. Returns null if
	 * all 999 candidates are taken, and the caller then drops the index instead.
	 */
	private EntityName getTempName(final IndexMD existingIndex) {
		for (int i = 1; i < 1000; i++) {
			final StringBuilder sb = new StringBuilder("tmp_");
			if (i > 1)
				sb.append(i).append("_");
			sb.append(existingIndex.getName());

			final String tempName = sb.toString();
			final EntityName entityName = new EntityName(tempName);
			if (!allIndexNames.contains(entityName))
				return entityName;
		}
		return null; // Fehler, Neuname nicht gefunden !
	}

	/** @return <code>true</code>, wenn alles erfolgreich durchgeführt wurde. */
	private boolean execDropIndex(final HasEntityName existingIndex) {
		final EntityName name = existingIndex.getName();
		try {
			dropIndex(name);
			existingIndexes.removeByKey(name.getKey());
			return true;
		} catch (final SQLException e) {
			database.operationFailed("Delete " + getIndexDesc(existingIndex) + " failed", e);
			return false;
		}
	}

	/**
	 * Builds name views of both column lists and compares them element by element, so the size and
	 * the order must match.
	 */
	private boolean areColumnListsEqual(final DefaultKeyMapped<DefaultColumnMD> existingColumns,
			final KeyMapped<? extends ColumnMD> newColumns) {
		final List<String> existingNames = Lists.transform(existingColumns, GetNameAsString.INSTANCE);
		final List<String> newNames = Lists.transform(newColumns, GetNameAsString.INSTANCE);
		return ListUtils.isEqualList(existingNames, newNames);
	}

	private String getIndexDesc(final HasEntityName namedObject) {
		return "index " + namedObject.getName() + " on table " + table.getName();
	}

	/** @return <code>true</code>, wenn alles erfolgreich durchgeführt wurde. */
	protected final boolean createIndex(final IndexMD newTableIndex) {
		try {
			createIndexRaw(newTableIndex);
			return true;
		} catch (final SQLException e) {
			database.operationFailed("Create index " + getIndexDesc(newTableIndex.getName()), e);
			return false;
		}
	}

	/** @return der neu angelegte Index */
	protected final DefaultIndexMD createIndexRaw(final IndexMD newTableIndex) throws SQLException {
		// The index is rebuilt as a DefaultIndexMD through the table's column mapper, so its
		// columns refer to the table's own column metadata before it is added to the cache.
		final DefaultIndexMD indexMD = new DefaultIndexMD(newTableIndex,
				table.getColumnMapper());
		sqlCreateIndex(indexMD);

		existingIndexes.append(indexMD);
		return indexMD;
	}

	protected void sqlCreateIndex(final IndexMD index) throws SQLException {
		final List<? extends ColumnMD> columns = index.getColumns();
		// A target without columns produces no SQL, yet createIndexRaw still adds it to the cached
		// indexes.
		if (CollectionUtils.isEmpty(columns))
			return;

		final SqlStatementBuilder sql = database.createStatementBuilder();
		sql.append("CREATE INDEX ").appendName(index);
		sql.append(" ON ").appendName(table);
		sql.appendBracketedNameList(columns);
		database.logAndExecuteSQL(sql.toString());
	}

	/**
	 * Looks the name up in the cached indexes first, so an unknown name causes no SQL at all.
	 */
	protected final void dropIndexIfExists(final EntityName name) throws SQLException {
		final EntityWithColumnsMD index = existingIndexes.getByKey(name.getKey());
		if (index != null)
			dropIndex(index.getName());
	}

	protected final void dropIndex(final HasEntityName named) throws SQLException {
		sqlDropIndex(named.getName());
		existingIndexes.removeByKey(named.getKey());
	}

	/**
	 * Produces DROP INDEX <index> ON <table>; dialects with schema-wide index names override this.
	 */
	protected void sqlDropIndex(final EntityName oldName) throws SQLException {
		final SqlStatementBuilder sql = database.createStatementBuilder();
		sql.append("DROP INDEX ").appendName(oldName).append(" ON ").appendName(table);
		database.logAndExecuteSQL(sql.toString());
	}

	/**
	 * The default reports that renaming is unsupported, which makes callers fall back to dropping
	 * and creating.
	 */
	protected boolean sqlRenameIndex(EntityName oldName, EntityName newName) throws SQLException {
		return false;
	}

	/**
	 * Runs before every rename-or-create and move-aside step; it is empty here.
	 */
	protected void prepareChange() {
	}
}
