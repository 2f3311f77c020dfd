/*
 * Wraps a ColumnMD and takes every column property (type, database type, size, nullability and
 * default) straight from the target. RenamedColumnMD subclasses it anonymously to change only the
 * name.
 */
package de.zalronix.mediatrix.db.metadata.impl.forwarding;

import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.metadata.ColumnMD;

public class ForwardingColumnMD extends AbstractForwardingHasEntityName<ColumnMD> implements ColumnMD {

    public ForwardingColumnMD(ColumnMD target) {
        super(target);
    }

    @Override
    public ColumnType getType() {
        return target.getType();
    }

    @Override
    public String getDatabaseType() {
        return target.getDatabaseType();
    }

    @Override
    public String getSize() {
        // Size stays the target's string, with no parsing here.
        return target.getSize();
    }

    @Override
    public boolean isNullable() {
        return target.isNullable();
    }

    @Override
    public String getDefaultValue() {
        // A null default from the target passes through unchanged.
        return target.getDefaultValue();
    }
}
