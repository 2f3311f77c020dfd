/*
 * Gives a TableMD a new name by wrapping it; columns, primary key, indexes and key still come from
 * the original table.
 */
package de.zalronix.mediatrix.db.metadata.impl.renamed;

import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.TableMD;
import de.zalronix.mediatrix.db.metadata.impl.forwarding.ForwardingTableMD;

public enum RenamedTableMD {

    ;

    public static TableMD from(TableMD target, final String newName) {
        final EntityName oldEntityName = target.getName();
        final EntityName newEntityName = oldEntityName.renamedTo(newName);

        // This is an identity check, so the table comes back unwrapped only when renamedTo returns
        // the same EntityName instance; an equal but distinct name is still wrapped.
        if (oldEntityName == newEntityName) {
            return target;
        }

        return new ForwardingTableMD(target) {

            @Override
            public EntityName getName() {
                return newEntityName;
            }
        };
    }
}
