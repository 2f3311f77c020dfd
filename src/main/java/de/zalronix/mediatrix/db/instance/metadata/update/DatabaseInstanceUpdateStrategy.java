package de.zalronix.mediatrix.db.instance.metadata.update;

import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.TableMD;

public final class DatabaseInstanceUpdateStrategy
{
	/**
	 * When false, any failed in-place update makes createOrUpdate return null with no copy
	 * fallback.
	 */
	private final boolean copyTableIfUpdateFails;

	public DatabaseInstanceUpdateStrategy(boolean copyTableIfUpdateFails)
	{
		this.copyTableIfUpdateFails = copyTableIfUpdateFails;
	}

	/**
	 * Returns the matching instance table to the tableMD.
	 * <ul>
	 * <li>If no table with the requested name exists it will be created</li>
	 * <li>If a table with the requested name exists, the table structure will be updated to match the requested tableMD</li> 
	 * </ul>
	 */
	public InstanceTable createOrUpdate(InstanceMetadata instanceMD, TableMD newTableMD)
	{
		InstanceTable instanceTable = instanceMD.getTables().getByKey(newTableMD.getKey());
		if(instanceTable == null) {
			// A newly created table still passes through the update steps below.
			instanceTable = instanceMD.createRawTable(newTableMD);
		}
		if(instanceTable != null) {			
			// Steps run in order columns, indexes, primary key; after a rebuild by copy the
			// remaining steps continue on the rebuilt table.
			if(!instanceTable.updateRawTableMD(newTableMD)) {
				if(!copyTableIfUpdateFails)
					return null;
				instanceTable = updateTableByCopyAndRename(instanceMD, instanceTable, newTableMD);
				if(instanceTable == null)
					return null;
			}
			if(!instanceTable.updateIndexesMD(newTableMD.getIndexes())) {
				if(!copyTableIfUpdateFails)
					return null;
				instanceTable = updateTableByCopyAndRename(instanceMD, instanceTable, newTableMD);
				if(instanceTable == null)
					return null;
			}
			if(!instanceTable.updatePrimaryMD(newTableMD)) {
				if(!copyTableIfUpdateFails)
					return null;
				// The result of this last rebuild is returned as is, null included.
				instanceTable = updateTableByCopyAndRename(instanceMD, instanceTable, newTableMD);
			}
		}

		return instanceTable;
	}

	private InstanceTable updateTableByCopyAndRename(InstanceMetadata instanceMD, InstanceTable oldInstanceTable, RawTableMD newTableMD)
	{
		CopyDataUpdater updater = CopyDataUpdater.from(instanceMD, oldInstanceTable, newTableMD);
		// Null when no copy statement could be built for these columns.
		return updater == null ? null : updater.update();
	}
}
