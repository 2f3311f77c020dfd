/*
 * Adds column access to the name-and-key forwarding base. Index and table wrappers delegate
 * getColumns to the wrapped entity, and subclasses can still override single members such as the
 * name.
 */
package de.zalronix.mediatrix.db.metadata.impl.forwarding;

import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityWithColumnsMD;
import de.zalronix.mediatrix.db.metadata.KeyMapped;

abstract class AbstractForwardingEntityWithColumnsMD<TargetType extends EntityWithColumnsMD> extends
        AbstractForwardingHasEntityName<TargetType> implements EntityWithColumnsMD {

    public AbstractForwardingEntityWithColumnsMD(TargetType target) {
        super(target);
    }

    @Override
    public KeyMapped<? extends ColumnMD> getColumns() {
        // The wrapped entity's column collection is returned directly, with no copy or renaming.
        return target.getColumns();
    }
}
