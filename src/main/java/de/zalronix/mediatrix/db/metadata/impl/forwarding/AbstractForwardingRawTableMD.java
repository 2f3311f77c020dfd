/*
 * Adds primary-key forwarding on top of column forwarding, giving a common base for the raw and
 * full table wrappers.
 */
package de.zalronix.mediatrix.db.metadata.impl.forwarding;

import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.RawTableMD;

/**
 * The type parameter lets ForwardingTableMD keep its narrower TableMD target.
 */
abstract class AbstractForwardingRawTableMD<EntityType extends RawTableMD> extends
        AbstractForwardingEntityWithColumnsMD<EntityType> implements RawTableMD {

    public AbstractForwardingRawTableMD(EntityType target) {
        super(target);
    }

    @Override
    public IndexMD getPrimaryKey() {
        return target.getPrimaryKey();
    }
}
