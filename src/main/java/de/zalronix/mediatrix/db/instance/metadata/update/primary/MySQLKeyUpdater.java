/*
 * Rebuilds primary keys on MySQL with one ALTER TABLE statement that can drop the old key and add
 * the new one together. The statement is only run when at least one clause was added, and the
 * cached key columns are updated after it succeeds.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.primary;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.metadata.util.EntityWithColumnsUtils;

import java.sql.SQLException;
import java.util.List;

public class MySQLKeyUpdater extends BaseKeyUpdater {
	/**
	 * Used by reference as a marker: while nextPrefix is still this constant, no clause has been
	 * appended.
	 */
	private static final String SINGLE_SPACE_AS_INITIAL_PREFIX = " ";

	public MySQLKeyUpdater(final InstanceTable instanceTable, final DefaultTableMD instanceTableMD,
			final RawTableMD newTableMD) {
		super(instanceTable, instanceTableMD, newTableMD);
	}

	@Override
	protected boolean executePreparedChanges() {
		final SqlStatementBuilder sql = database.createStatementBuilder();
		sql.append("ALTER TABLE ").appendName(newTableMD);

		// The first clause follows the table name after a space and every later clause after a
		// comma, for example ALTER TABLE t DROP PRIMARY KEY, ADD PRIMARY KEY (a, b).
		String nextPrefix = SINGLE_SPACE_AS_INITIAL_PREFIX;

		// The drop is only emitted when the table currently has key columns.
		if (changePrimaryKey && EntityWithColumnsUtils.hasColumns(instanceTableMD.getPrimaryKey())) {
			sql.append(nextPrefix);
			sql.append("DROP PRIMARY KEY");
			nextPrefix = ", ";
		}

		List<DefaultColumnMD> newPrimaryKeyColumns = null;
		if (changePrimaryKey) {
			newPrimaryKeyColumns = matchColumns(newTableMD.getPrimaryKey().getColumns());
			final String addPrimaryKey = sqlAddPrimaryKey();
			if (addPrimaryKey != null) {
				sql.append(nextPrefix).append(addPrimaryKey);
				nextPrefix = ", ";
			}
		}

		// Reference comparison is intended: nextPrefix only changes when a clause was appended.
		if (nextPrefix == SINGLE_SPACE_AS_INITIAL_PREFIX)
			return true; // nothing to do ...

		try {
			database.logAndExecuteSQL(sql.toString());
			// The cache is updated only after the statement succeeded, and only when a new key was
			// requested.
			if (newPrimaryKeyColumns != null)
				replacedPrimaryKeyInDatabase(newPrimaryKeyColumns);
			return true;
		} catch (final SQLException e) {
			database.operationFailed("ALTER TABLE - trying to recreate table", e);
		}

		return false;
	}

	private String sqlAddPrimaryKey() {
		final SqlStatementBuilder sql = database.createStatementBuilder();
		sql.append("ADD PRIMARY KEY ");
		// The length before the column list is saved, so the method can tell whether any columns
		// were appended.
		final int unfilledLength = sql.length();
		sql.appendBracketedNameList(newTableMD.getPrimaryKey().getColumns());
		// Returns null when the column list added nothing, so no ADD PRIMARY KEY clause is
		// emitted.
		return (sql.length() > unfilledLength) ? sql.toString() : null;
	}
}
