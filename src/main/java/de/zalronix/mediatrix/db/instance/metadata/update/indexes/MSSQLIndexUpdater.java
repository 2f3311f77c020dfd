/*
 * Index updater for SQL Server that adds index renaming, so displaced or matching indexes are
 * renamed with sp_rename instead of being dropped and built again.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.indexes;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.DatabaseInstance;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;

import java.sql.SQLException;
import java.util.Collection;

public class MSSQLIndexUpdater extends BaseIndexUpdater {
	public MSSQLIndexUpdater(final DatabaseInstance database,
			final DefaultTableMD existingTableMD, final Collection<? extends IndexMD> newIndexes) {
		super(database, existingTableMD, newIndexes);
	}

	@Override
	protected boolean sqlRenameIndex(EntityName oldName, EntityName newName) throws SQLException {
		// Builds EXEC sp_rename '<table>.<old>','<new>','INDEX'. The new name is passed as plain
		// text, because sp_rename expects it without qualification.
		final SqlStatementBuilder sql = database.createStatementBuilder();

		sql.append("EXEC sp_rename '").appendName(table).append('.').appendName(oldName).append("',")
				.append("'").append(newName.toString()).append("','INDEX'");
		database.logAndExecuteSQL(sql.toString());

		// Returning true tells the base class that the rename took effect, so it updates the
		// cached name.
		return true;
	}
}
