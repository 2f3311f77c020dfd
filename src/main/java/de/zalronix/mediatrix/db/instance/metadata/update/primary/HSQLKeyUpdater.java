/*
 * Primary key updater for HSQL that issues no SQL, refuses every column description change, and
 * has update() report false whenever the primary key columns differ.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.primary;

import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;

/** Primary key changes are not supported for HSQL. */
public class HSQLKeyUpdater extends BaseKeyUpdater {
	public HSQLKeyUpdater(final InstanceTable instanceTable, final DefaultTableMD instanceTableMD,
			final RawTableMD newTableMD) {
		super(instanceTable, instanceTableMD, newTableMD);
	}

	/**
	 * Column description changes are reported as unsupported.
	 */
	@Override
	protected boolean prepareColumnDescChange(final DefaultColumnMD existingColumnMD,
			final ColumnMD newColumnMD) {
		// Returns false without setting changePrimaryKey, so a key column becoming nullable never
		// marks the key for rebuilding here.
		return false;
	}

	@Override
	protected boolean executePreparedChanges() {
		// True only when no key change is pending.
		return !changePrimaryKey;
	}
}
