/*
 * Wraps a TableMD and adds index forwarding to the raw-table members; RenamedTableMD extends it
 * anonymously to replace only the name.
 */
package de.zalronix.mediatrix.db.metadata.impl.forwarding;

import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.TableMD;

public class ForwardingTableMD extends AbstractForwardingRawTableMD<TableMD> implements TableMD {

    public ForwardingTableMD(TableMD target) {
        super(target);
    }

    @Override
    public KeyMapped<? extends IndexMD> getIndexes() {
        // The index collection comes from the target unchanged.
        return target.getIndexes();
    }
}
