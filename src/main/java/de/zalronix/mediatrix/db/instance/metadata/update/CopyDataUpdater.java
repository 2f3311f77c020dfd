/*
 * Rebuilds a table by copying. A new table with the combined column layout is created under a
 * tmpn_ name and filled by one INSERT ... SELECT from the existing table. It is then swapped in by
 * renaming the old table to a tmpo_ name and the new one to the original name, and the old table
 * is dropped. The copy statement is built once in the constructor; from() returns null when a
 * column type cannot be converted, and update() returns null after undoing what it can on a
 * failing step.
 */
package de.zalronix.mediatrix.db.instance.metadata.update;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.columntype.ColumnTypeConversion;
import de.zalronix.mediatrix.db.instance.DatabaseInstance;
import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.updater.log.SQLUpdateLoggerFactory;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class CopyDataUpdater
{
	private static final String VALUE_SEPARATOR = ", ";

	private final InstanceMetadata instanceMD;
	private final InstanceTable sourceTable;
	private final EntityName resultTableName;
	private final RawTableMD targetTableMD;
	private final String sqlCopyData;

	public static CopyDataUpdater from(InstanceMetadata instanceMD, InstanceTable oldInstanceTable, RawTableMD newTableMD)
	{
		CopyDataUpdater result = new CopyDataUpdater(instanceMD, oldInstanceTable, newTableMD);
		return result.isValid() ? result : null;
	}

	private CopyDataUpdater(InstanceMetadata instanceMD, InstanceTable sourceTable, RawTableMD newTableMD)
	{
		this.instanceMD = instanceMD;
		this.sourceTable = sourceTable;
		this.resultTableName = newTableMD.getName();
		EntityName tmpNewTableName = new EntityName("tmpn_" + resultTableName);
		this.targetTableMD = new CombinedRawTableMD(sourceTable, newTableMD, tmpNewTableName);
		DatabaseInstance databaseInstance = sourceTable.getDatabaseInstance(); 
		sqlCopyData = createCopyDataStatement(databaseInstance);
	}

	private String createCopyDataStatement(DatabaseInstance databaseInstance)
	{
		SqlStatementBuilder sql = databaseInstance.createStatementBuilder();
		sql.append("INSERT INTO ").appendName(targetTableMD).append("(");
		SqlStatementBuilder sourceValues = databaseInstance.createStatementBuilder();
		KeyMapped<? extends ColumnMD> sourceColumns = sourceTable.getColumns();
		String nextPrefix = "";
		for(ColumnMD targetColumn : targetTableMD.getColumns()) {
			// target column name
			sql.append(nextPrefix);
			sql.appendName(targetColumn);
			// value to copy
			sourceValues.append(nextPrefix);
			ColumnMD sourceColumn = sourceColumns.getByKey(targetColumn.getKey());
			if(sourceColumn == null) {
				// A target column absent from the source gets the target's default value text as
				// its selected value.
				sourceValues.append(targetColumn.getDefaultValue());
			} else {
				ColumnTypeConversion conversion = databaseInstance.getTypeConversion(sourceColumn, targetColumn);
				if(conversion == null)
					return null;
				// When the source may hold NULL but the target may not, the converted value is
				// wrapped as COALESCE(value, default); for a source column b and default text 0
				// this yields COALESCE(converted b, 0).
				boolean convertNullToDefault = !targetColumn.isNullable() && sourceColumn.isNullable();
				if(convertNullToDefault)
					sourceValues.append("COALESCE(");
				conversion.apply(sourceValues, sourceColumn.getName());
				if(convertNullToDefault)
					sourceValues.append(VALUE_SEPARATOR).append(targetColumn.getDefaultValue()).append(")");
			}
			nextPrefix = VALUE_SEPARATOR;
		}
		// Reference comparison works because nextPrefix only ever holds the empty literal or this
		// constant; it stays empty only when the target has no columns, and then an empty
		// statement is returned.
		if(nextPrefix != VALUE_SEPARATOR)
			return "";

		sql.append(") SELECT ").append(sourceValues.toString()).append(" FROM ").appendName(sourceTable);
		return sql.toString();
	}

	private boolean isValid()
	{
		return sqlCopyData != null;
	}
	
	public InstanceTable update()
	{
		EntityName tmpOldTableName = new EntityName("tmpo_" + resultTableName);
		// Leftover tmpn_ and tmpo_ tables from an earlier run are dropped first, so that creating
		// and renaming cannot collide with them.
		if(!dropTableIfExists(instanceMD, targetTableMD.getKey()))
			return null;
		if(!dropTableIfExists(instanceMD, tmpOldTableName.getKey()))
			return null;
		InstanceTable resultTable = instanceMD.createRawTable(targetTableMD);
		if(resultTable == null) 
			return null;

		if(!copyData()) {
			dropObsoleteTable(resultTable);
			return null;
		}
		// Failures before the swap drop only the new table, leaving the original under its own
		// name.
		if(!sourceTable.renameTo(tmpOldTableName)) {
			dropObsoleteTable(resultTable);
			return null;
		}
		if(!resultTable.renameTo(resultTableName)) {
			// If the new table cannot take the original name, the old table is renamed back; if
			// that fails too, it is reported as fatal and no table holds the original name.
			if(!sourceTable.renameTo(resultTableName)) {
				String msg = "FATAL: Can't rename table \"" + tmpOldTableName + "\" back to \"" + resultTableName + "\"";
				sourceTable.getDatabaseInstance().operationFailed(msg, null);
				return null;
			}
			dropObsoleteTable(resultTable);
			return null;
		}

		dropObsoleteTable(sourceTable);
		return resultTable;
	}

	private boolean dropTableIfExists(InstanceMetadata instanceMD, Object key)
	{
		InstanceTable table = instanceMD.getTables().getByKey(key);
		return table == null || table.dropTable();
	}

	private boolean copyData()
	{
		DatabaseInstance databaseInstance = sourceTable.getDatabaseInstance();
		try {			
			databaseInstance.logAndExecuteSQL(sqlCopyData);
			return true;
		} catch (SQLException e) {
			databaseInstance.operationFailed("Failed to copy data from \"" + sourceTable.getName() + "\" to \"" + targetTableMD.getName() + "\"", e);
			return false;
		}
	}

	private void dropObsoleteTable(InstanceTable table)
	{
		// A failed drop only logs a warning, so update() still returns the new table.
		if(!table.dropTable()) {
			String msg = "Failed to delete obsolete table \"" + table.getName() + "\"";
			Logger.getLogger("ObsoleteTable", new SQLUpdateLoggerFactory()).warn(msg);
		}
	}
}
