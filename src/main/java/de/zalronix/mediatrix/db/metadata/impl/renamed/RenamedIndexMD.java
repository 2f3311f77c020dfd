/*
 * Gives an IndexMD a new name by wrapping it; columns and key still come from the original index.
 */
package de.zalronix.mediatrix.db.metadata.impl.renamed;

import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.impl.forwarding.ForwardingIndexMD;

public enum RenamedIndexMD {

    ;

    public static IndexMD from(IndexMD target, final String newName) {
        final EntityName oldEntityName = target.getName();
        final EntityName newEntityName = oldEntityName.renamedTo(newName);

        // This is an identity check, so the index comes back unwrapped only when renamedTo returns
        // the very same EntityName instance; an equal but distinct name still gets a wrapper.
        if (oldEntityName == newEntityName) {
            return target;
        }

        return new ForwardingIndexMD(target) {

            @Override
            public EntityName getName() {
                return newEntityName;
            }
        };
    }
}
