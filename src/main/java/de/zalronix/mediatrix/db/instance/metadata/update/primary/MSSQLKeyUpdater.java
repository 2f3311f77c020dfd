/*
 * Rebuilds primary keys on SQL Server with ALTER TABLE. Column changes are wrapped in
 * MSSQLTargetColumnMD to find out whether constraints must be renewed. When a rebuild is needed,
 * the existing key constraint is dropped first, then PK_<table> is added over the target columns,
 * and each step updates the cached metadata.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.primary;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.instance.metadata.update.MSSQLTargetColumnMD;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultIndexMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.metadata.util.EntityWithColumnsUtils;

import java.sql.SQLException;
import java.util.List;

public class MSSQLKeyUpdater extends BaseKeyUpdater {
	private static final String ADD_COLUMN = " ADD ";
	/**
	 * Holds the ALTER TABLE <table> prefix. Each statement appends to it and truncates back to the
	 * saved length in finally, so the prefix is reused.
	 */
	private final SqlStatementBuilder sqlAlterTable;

	public MSSQLKeyUpdater(final InstanceTable instanceTable, final DefaultTableMD instanceTableMD,
			final RawTableMD newTableMD) {
		super(instanceTable, instanceTableMD, newTableMD);

		sqlAlterTable = database.createStatementBuilder();
		sqlAlterTable.append("ALTER TABLE ").appendName(newTableMD);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean prepareColumnDescChange(final DefaultColumnMD existingColumnMD,
			final ColumnMD newColumnMD) {
		final MSSQLTargetColumnMD wrappedColumnMD = new MSSQLTargetColumnMD(database,
				existingColumnMD, newColumnMD);

		// A column whose change requires renewed constraints cannot stay in a key constraint, so
		// the key is rebuilt when that column belongs to it.
		if (!changePrimaryKey && wrappedColumnMD.mustRenewConstraints()
				&& EntityWithColumnsUtils.hasColumn(instanceTableMD.getPrimaryKey(), existingColumnMD))
			changePrimaryKey = true;

		// The wrapped column is passed on, so the base nullability check reads the wrapper's view
		// of the target column.
		return super.prepareColumnDescChange(existingColumnMD, wrappedColumnMD);
	}

	@Override
	protected boolean executePreparedChanges() {
		// A failed drop stops here, so no second key is added while the old one may still exist.
		if (changePrimaryKey && !dropPrimaryKey())
			return false;

		if (!changePrimaryKey)
			return true;
		return setPrimaryKey();
	}

	/**
	 * Drops the constraint under the primary key's own name and then clears its cached columns, so
	 * a later step sees an empty key.
	 */
	private boolean dropPrimaryKey() {
		final DefaultIndexMD primaryKey = instanceTableMD.getPrimaryKey();
		if (!EntityWithColumnsUtils.hasColumns(primaryKey))
			return true; // nothing there to drop

		final SqlStatementBuilder sql = sqlAlterTable;
		final int oldSqlLength = sql.length();
		try {
			sql.append(" DROP CONSTRAINT ").appendName(primaryKey);
			database.logAndExecuteSQL(sql.toString());

			primaryKey.getColumns().clear(); // done !

			return true;
		} catch (SQLException e) {
			final String message = String.format("Failed to drop primary key for table \"%s\"",
					instanceTableMD.getName());
			database.operationFailed(message, e);
			return false;
		} finally {
			// Restores the shared builder to its ALTER TABLE prefix, whether the statement
			// succeeded or failed.
			sql.setLength(oldSqlLength);
		}
	}

	private boolean setPrimaryKey() {
		final List<DefaultColumnMD> primaryKeyColumns = matchColumns(newTableMD.getPrimaryKey()
				.getColumns());
		// A target with no key columns leaves the table without a primary key after the drop.
		if (primaryKeyColumns.isEmpty())
			return true; // nothing here to set

		final SqlStatementBuilder sql = sqlAlterTable;
		final int oldSqlLength = sql.length();
		try {
			// The constraint name comes from the table name; for a table orders this gives
			// PK_orders.
			final String constraintName = "PK_" + instanceTableMD.getName();
			sql.append(" ADD CONSTRAINT ").append(constraintName).append(" PRIMARY KEY ")
					.appendBracketedNameList(primaryKeyColumns);
			database.logAndExecuteSQL(sql.toString());

			replacedPrimaryKeyInDatabase(primaryKeyColumns); // done !

			return true;
		} catch (SQLException e) {
			final String message = String.format("Failed to set primary key for table \"%s\"",
					instanceTableMD.getName());
			database.operationFailed(message, e);
			return false;
		} finally {
			sql.setLength(oldSqlLength);
		}
	}
}
