/*
 * update() in the base class renames the table before preparing any column change, so the rename
 * is still executed even though the result is false in every case.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.rawtable;

import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;

/**
 * Column changes are not supported for HSQL; updating always fails.
 */
public class HSQLRawTableUpdater extends BaseRawTableUpdater {

    public HSQLRawTableUpdater(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newTableMD) {
        super(instanceTable, instanceTableMD, newTableMD);
    }

    @Override
    protected boolean prepareColumnDescChange(DefaultColumnMD existingColumnMD, ColumnMD newColumnMD) {
        return false;
    }

    @Override
    protected boolean executePreparedChanges() {
        return false;
    }
}
