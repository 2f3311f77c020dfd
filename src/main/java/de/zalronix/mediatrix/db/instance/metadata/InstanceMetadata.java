/*
 * Holds the in-memory list of one database instance's tables and keeps it in step with the DDL
 * issued through them. The constructor fills the key-mapped list from a reader that loads table
 * details lazily, and every InstanceTable shares one table context. That context forwards update
 * requests to the instance's Context and applies renames and drops back to the table map. New
 * tables created here are added to the same map.
 */
package de.zalronix.mediatrix.db.instance.metadata;

import de.zalronix.mediatrix.db.instance.DatabaseInstance;
import de.zalronix.mediatrix.db.instance.metadata.reader.InstanceMetaDataReader;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.TableMD;
import de.zalronix.mediatrix.db.metadata.impl.NonIndexedTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultKeyMapped;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;

import java.sql.SQLException;
import java.util.Collection;

public class InstanceMetadata {

	protected final DatabaseInstance databaseInstance;
	/**
	 * Keyed collection of the tables: entries are appended when read or created, re-keyed on
	 * rename and removed on drop.
	 */
	protected final DefaultKeyMapped<InstanceTable> tables = new DefaultKeyMapped<>();
	protected final InstanceTable.Context tableContext;
	protected final Context context;

	/**
	 * Callbacks supplied by the concrete database instance. The boolean results of the update
	 * methods are passed straight back to callers of InstanceTable.
	 */
	public static interface Context {

		DatabaseInstance getDatabaseInstance();

		boolean updateRawTableMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD);

		boolean updateIndexesMD(DefaultTableMD instanceTableMD, Collection<? extends IndexMD> newIndexes);

		boolean updatePrimaryMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD);
	}

	public InstanceMetadata(Context context, InstanceMetaDataReader metaDataReader) throws SQLException {
		databaseInstance = context.getDatabaseInstance();
		this.context = context;

		// Must be created before the loop below, because every InstanceTable built there receives
		// it.
		tableContext = createTableContext();

		// Each table is given the reader and keeps it until its columns, indexes or primary key
		// are first needed.
		for (DefaultTableMD tableMD : metaDataReader.createTablesMetadataLazy())
			tables.append(new InstanceTable(tableMD, tableContext, metaDataReader));
	}

	public final KeyMapped<InstanceTable> getTables() {
		return tables;
	}

	/**
	 * One shared context for all tables. The three update methods delegate to the outer Context,
	 * while the rename and drop hooks edit this object's table map.
	 */
	private InstanceTable.Context createTableContext() {
		return new InstanceTable.Context() {

			@Override
			public DatabaseInstance getDatabaseInstance() {
				return databaseInstance;
			}

			@Override
			public boolean updateRawTableMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD) {
				return context.updateRawTableMD(instanceTable, instanceTableMD, newRawTableMD);
			}

			@Override
			public boolean updateIndexesMD(DefaultTableMD instanceTableMD, Collection<? extends IndexMD> newIndexes) {
				return context.updateIndexesMD(instanceTableMD, newIndexes);
			}

			@Override
			public void handleRenameTableFrom(Object oldTableKey) {
				tables.handleRenameFrom(oldTableKey);
			}

			@Override
			public void handleDropTable(Object tableKey) {
				tables.removeByKey(tableKey);
			}

			@Override
			public boolean updatePrimaryMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD) {
				return context.updatePrimaryMD(instanceTable, instanceTableMD, newRawTableMD);
			}
		};
	}

	/**
	 * Runs the CREATE statement first and records the table only if it succeeded. On SQLException
	 * the failure is reported through operationFailed and null is returned, so callers must check
	 * for null.
	 */
	public InstanceTable createRawTable(RawTableMD newTableMD) {
		String sql = databaseInstance.baseSql().sqlCreateRawTable(newTableMD);
		try {
			databaseInstance.logAndExecuteSQL(sql);
		} catch (SQLException e) {
			databaseInstance.operationFailed("Failed to create table \"" + newTableMD.getName() + "\"", e);
			return null;
		}
		// The table object is built from a non-indexed copy of the requested metadata and with a
		// null reader, so it never triggers a lazy load.
		InstanceTable instanceTable = createTableObject(new NonIndexedTableMD(newTableMD));
		tables.append(instanceTable);
		return instanceTable;
	}

	private InstanceTable createTableObject(TableMD newMD) {
		DefaultTableMD tableMD = DefaultTableMD.newCopyOf(newMD);
		return new InstanceTable(tableMD, tableContext, null);
	}
}
