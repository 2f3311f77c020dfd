/*
 * Gives a RawTableMD a new name by wrapping it; columns, primary key and key still come from the
 * original table.
 */
package de.zalronix.mediatrix.db.metadata.impl.renamed;

import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.forwarding.ForwardingRawTableMD;

public enum RenamedRawTableMD {

    ;

    public static RawTableMD from(RawTableMD target, final String newName) {
        final EntityName oldEntityName = target.getName();
        final EntityName newEntityName = oldEntityName.renamedTo(newName);

        // This is an identity check, so the table comes back unwrapped only when renamedTo returns
        // the same EntityName instance; an equal but distinct name is still wrapped.
        if (oldEntityName == newEntityName) {
            return target;
        }

        return new ForwardingRawTableMD(target) {

            @Override
            public EntityName getName() {
                return newEntityName;
            }
        };
    }
}
