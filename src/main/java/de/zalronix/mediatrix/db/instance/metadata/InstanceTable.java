/*
 * Wraps one table's metadata and offers DDL operations on it: rename, drop, and updates to
 * columns, indexes and primary key. The column, index and primary-key accessors first load the
 * table details through the reader the table was created with; a null reader means the metadata is
 * already complete. After each successful rename or drop the table reports to its Context, so the
 * owning map stays consistent. A failed statement is reported through operationFailed, and the
 * method returns false.
 */
package de.zalronix.mediatrix.db.instance.metadata;

import de.zalronix.mediatrix.db.instance.DatabaseInstance;
import de.zalronix.mediatrix.db.instance.metadata.reader.InstanceMetaDataReader;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.TableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.metadata.impl.forwarding.AbstractForwardingHasEntityName;

import java.sql.SQLException;
import java.util.Collection;

import org.apache.commons.lang.ObjectUtils;

public final class InstanceTable extends AbstractForwardingHasEntityName<DefaultTableMD> implements TableMD {

	/**
	 * Adds the hooks a table uses to tell its owner that its key changed or that it no longer
	 * exists.
	 */
	public static interface Context extends InstanceMetadata.Context {
		void handleRenameTableFrom(Object oldTableKey);

		void handleDropTable(Object tableKey);
	}

	private final Context context;
	private final DatabaseInstance databaseInstance;

	/**
	 * Volatile so that a thread which reads null here also sees the metadata the load wrote into
	 * target.
	 */
	private volatile InstanceMetaDataReader metaDataReader;

	InstanceTable(DefaultTableMD tableMD, Context context, InstanceMetaDataReader metaDataReader) {
		super(tableMD);
		this.context = context;
		this.metaDataReader = metaDataReader;
		this.databaseInstance = context.getDatabaseInstance();
	}

	public final DatabaseInstance getDatabaseInstance() {
		return databaseInstance;
	}

	public final boolean renameTo(EntityName newName) {
		EntityName oldName = getName();
		// Renaming to an equal name, including when both names are null, counts as success and
		// runs no SQL.
		if (ObjectUtils.equals(oldName, newName))
			return true;
		String sql = databaseInstance.baseSql().sqlRenameTable(oldName, newName);
		try {
			databaseInstance.logAndExecuteSQL(sql);
		} catch (SQLException e) {
			databaseInstance.operationFailed("Can't rename table \"" + oldName + "\" to \"" + newName + "\"", e);
			return false;
		}
		// The key is captured before setName changes the name and is then passed on, so the owner
		// can move the map entry away from its old key.
		Object oldKey = getKey();
		target.setName(newName);
		context.handleRenameTableFrom(oldKey);
		return true;
	}

	public final boolean updateTableMD(TableMD newTableMD) {
		// Because of the &&, indexes are updated only when the raw-table update returned true;
		// otherwise false is returned and the indexes are left as they are.
		return updateRawTableMD(newTableMD) && updateIndexesMD(newTableMD.getIndexes());
	}

	public final boolean updateRawTableMD(RawTableMD newMD) {
		// The metadata is loaded before the call, so the updater receives a filled DefaultTableMD.
		return context.updateRawTableMD(this, loadOrGetTableMetaData(), newMD);
	}

	public final boolean updateIndexesMD(Collection<? extends IndexMD> newIndexesMD) {
		return context.updateIndexesMD(loadOrGetTableMetaData(), newIndexesMD);
	}

	public final boolean dropTable() {
		String sql = databaseInstance.baseSql().sqlDropTable(getName());
		try {
			databaseInstance.logAndExecuteSQL(sql);
		} catch (SQLException e) {
			databaseInstance.operationFailed("Can't drop table \"" + getName() + "\"", e);
			return false;
		}
		// The table leaves the owner's map only after the DROP has succeeded; on failure it stays
		// listed and false is returned.
		context.handleDropTable(getKey());
		return true;
	}

	@Override
	public IndexMD getPrimaryKey() {
		return loadOrGetTableMetaData().getPrimaryKey();
	}

	// Reads the table details on first access and drops the reader afterwards.
	private DefaultTableMD loadOrGetTableMetaData() {
		// Double-checked locking. The unsynchronized read skips the lock once loading is done, the
		// lock is taken on the reader itself, and the field is re-read inside because another
		// thread may already have loaded the data and cleared it.
		InstanceMetaDataReader metaDataReader = this.metaDataReader;
		if (metaDataReader != null) {
			synchronized (metaDataReader) {
				metaDataReader = this.metaDataReader;
				if (metaDataReader != null) {
					// target is the wrapped DefaultTableMD. The reader fills it in place, which is
					// why the same object is returned afterwards.
					metaDataReader.readTableData(target);
					this.metaDataReader = null;
				}
			}
		}
		return target;
	}

	@Override
	public KeyMapped<? extends ColumnMD> getColumns() {
		return loadOrGetTableMetaData().getColumns();
	}

	@Override
	public KeyMapped<? extends IndexMD> getIndexes() {
		return loadOrGetTableMetaData().getIndexes();
	}

	/**
	 * Unlike updateTableMD, this runs only the primary-key update, after making sure the current
	 * metadata is loaded.
	 */
	public boolean updatePrimaryMD(TableMD newTableMD) {
		return context.updatePrimaryMD(this, loadOrGetTableMetaData(), newTableMD);
	}
}
