/*
 * Index updater for Oracle. Before the first index change it drops the table's functional indexes
 * once. Because Oracle index names are unique per schema, it drops indexes by name alone, and it
 * renames them with ALTER INDEX.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.indexes;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.DatabaseInstance;
import de.zalronix.mediatrix.db.instance.metadata.typespecific.OracleTableMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;

import java.sql.SQLException;
import java.util.Collection;

public class OracleIndexUpdater extends BaseIndexUpdater {
	/**
	 * Ensures the functional-index cleanup runs at most once per updater instance.
	 */
	private boolean cleanFunctionalIndexesCalled = false;

	public OracleIndexUpdater(DatabaseInstance database, final DefaultTableMD existingTableMD,
			final Collection<? extends IndexMD> newIndexes) {
		super(database, existingTableMD, newIndexes);
	}

	@Override
	protected void prepareChange() {
		// The first change step triggers the cleanup, so a call to update() that changes nothing
		// issues no SQL at all.
		if (!cleanFunctionalIndexesCalled) {
			try { // Einmal zu Beginn bereinigen!
				OracleTableMD.dropFunctionalIndexes(database, table);
			} catch (final SQLException e) {
				database.operationFailed("Dropping of functional indexes failed", e);
			}
			// The flag is set even when the cleanup failed, so the failure is reported once and is
			// not retried on every change.
			cleanFunctionalIndexesCalled = true;
		}
		super.prepareChange();
	}

	@Override
	protected void sqlDropIndex(EntityName indexName) throws SQLException {
		SqlStatementBuilder sql = database.createStatementBuilder();
		// Oracle index names are unique within a schema, so DROP INDEX takes no ON <table> clause.
		sql.append("DROP INDEX ").appendName(indexName);
		database.logAndExecuteSQL(sql.toString());
	}

	/**
	 * Renames in place, so the base class keeps the index under the target name instead of
	 * dropping and recreating it.
	 */
	@Override
	protected boolean sqlRenameIndex(EntityName oldName, EntityName newName) throws SQLException {
		SqlStatementBuilder sql = database.createStatementBuilder();
		sql.append("ALTER INDEX ").appendName(oldName).append(" RENAME TO ").appendName(newName);
		database.logAndExecuteSQL(sql.toString());
		return true;
	}
}
