/*
 * Oracle counterpart of the database-instance class. It reads metadata for one schema derived from
 * the login user and wraps it in the Oracle-specific InstanceMetadata subclass. Through an
 * anonymous context, it sends raw-table, primary-key and index updates to Oracle updaters. It also
 * maps names to upper case by default and adds a DROP INDEX helper that builds the statement with
 * the instance's own statement builder.
 */
package de.zalronix.mediatrix.db.instance;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.instance.metadata.reader.InstanceMetaDataReader;
import de.zalronix.mediatrix.db.instance.metadata.reader.OracleInstanceMetaDataReader;
import de.zalronix.mediatrix.db.instance.metadata.typespecific.OracleInstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.update.indexes.OracleIndexUpdater;
import de.zalronix.mediatrix.db.instance.metadata.update.primary.OracleKeyUpdater;
import de.zalronix.mediatrix.db.instance.metadata.update.rawtable.OracleRawTableUpdater;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.typespecific.OracleSpecific;
import de.zalronix.mediatrix.utils.functor.StringToUpperCase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public class OracleDatabaseInstance extends AbstractDatabaseInstance {

	private static final OracleSpecific DB_TYPE_SPECIFIC = OracleSpecific.INSTANCE;
	/**
	 * Schema whose tables are read, taken from the login user in upper case; for example, user
	 * "app_user" gives schema "APP_USER".
	 */
	private final String schema;

	public OracleDatabaseInstance(Parameter params) {
		super(DB_TYPE_SPECIFIC, params);
		schema = params.user.toUpperCase();
	}

	@Override
	protected InstanceMetadata readMetadata(Connection con) throws SQLException {
		// The reader receives the live connection and the upper-cased schema rather than just the
		// DatabaseMetaData.
		InstanceMetaDataReader reader = new OracleInstanceMetaDataReader(DB_TYPE_SPECIFIC, con, schema);
		return new OracleInstanceMetadata(metadataContext, reader);
	}

	/**
	 * Each callback builds a new Oracle updater for the call and returns its update() result. The
	 * index updater is also given this instance.
	 */
	private final InstanceMetadata.Context metadataContext = new InstanceMetadata.Context() {

		@Override
		public DatabaseInstance getDatabaseInstance() {
			return OracleDatabaseInstance.this;
		}

		@Override
		public boolean updateRawTableMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD) {
			return new OracleRawTableUpdater(instanceTable, instanceTableMD, newRawTableMD).update();
		}

		@Override
		public boolean updateIndexesMD(DefaultTableMD instanceTableMD, Collection<? extends IndexMD> newIndexes) {
			return new OracleIndexUpdater(OracleDatabaseInstance.this, instanceTableMD, newIndexes).update();
		}

		@Override
		public boolean updatePrimaryMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD) {
			return new OracleKeyUpdater(instanceTable, instanceTableMD, newRawTableMD).update();
		}
	};

	/**
	 * Overrides the inherited mapper so that names are mapped to upper case; for example, "orders"
	 * becomes "ORDERS".
	 */
	@Override
	public Function<String, String> nameToDefaultCaseMapper() {
		return StringToUpperCase.INSTANCE;
	}

	/**
	 * Builds "DROP INDEX " followed by the name as rendered by appendName and runs it through
	 * logAndExecuteSQL. A failure reaches the caller as a SQLException rather than going through
	 * operationFailed.
	 */
	public void dropIndex(EntityName indexName) throws SQLException {
		SqlStatementBuilder sql = createStatementBuilder();
		sql.append("DROP INDEX ").appendName(indexName);
		logAndExecuteSQL(sql.toString());
	}

}
