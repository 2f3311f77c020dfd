/*
 * Connects the shared database-instance base to MySQL. It passes the MySQL type-specific object to
 * the base class, builds a metadata reader from the connection's JDBC DatabaseMetaData and wraps
 * that reader in an InstanceMetadata. InstanceMetadata and its tables call back into the anonymous
 * context for every raw-table, primary-key and index change. The context sends the raw-table and
 * primary-key changes to MySQL updaters and the index changes to the generic BaseIndexUpdater.
 */
package de.zalronix.mediatrix.db.instance;

import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.instance.metadata.reader.InstanceMetaDataReader;
import de.zalronix.mediatrix.db.instance.metadata.reader.MySQLInstanceMetaDataReader;
import de.zalronix.mediatrix.db.instance.metadata.update.indexes.BaseIndexUpdater;
import de.zalronix.mediatrix.db.instance.metadata.update.primary.MySQLKeyUpdater;
import de.zalronix.mediatrix.db.instance.metadata.update.rawtable.MySQLRawTableUpdater;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.typespecific.MySQLSpecific;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public class MySQLDatabaseInstance extends AbstractDatabaseInstance {

	/**
	 * One shared singleton, handed both to the base constructor and to the metadata reader so that
	 * both work with the same MySQL rules.
	 */
	private static final MySQLSpecific DB_TYPE_SPECIFIC = MySQLSpecific.INSTANCE;

	public MySQLDatabaseInstance(Parameter params) {
		super(DB_TYPE_SPECIFIC, params);
	}

	@Override
	protected InstanceMetadata readMetadata(Connection con) throws SQLException {
		// The MySQL reader gets only the JDBC DatabaseMetaData, while the Oracle variant receives
		// the whole connection and a schema.
		InstanceMetaDataReader reader = new MySQLInstanceMetaDataReader(DB_TYPE_SPECIFIC, con.getMetaData());
		return new InstanceMetadata(metadataContext, reader);
	}

	/**
	 * Callback object passed into the InstanceMetadata built by readMetadata. Each update method
	 * creates a new updater for the call and returns its update() result unchanged.
	 */
	private final InstanceMetadata.Context metadataContext = new InstanceMetadata.Context() {

		@Override
		public DatabaseInstance getDatabaseInstance() {
			return MySQLDatabaseInstance.this;
		}

		@Override
		public boolean updateRawTableMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD) {
			return new MySQLRawTableUpdater(instanceTable, instanceTableMD, newRawTableMD).update();
		}

		@Override
		public boolean updateIndexesMD(DefaultTableMD instanceTableMD, Collection<? extends IndexMD> newIndexes) {
			return new BaseIndexUpdater(MySQLDatabaseInstance.this, instanceTableMD, newIndexes).update();
		}

		@Override
		public boolean updatePrimaryMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD) {
			return new MySQLKeyUpdater(instanceTable, instanceTableMD, newRawTableMD).update();
		}
	};

}
