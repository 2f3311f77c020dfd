/*
 * Builds a ColumnMD that reports another name while everything else, including the key, still
 * comes from the original column. The string and function overloads each compute an EntityName and
 * pass it to the third overload, which decides whether a wrapper is needed at all.
 */
package de.zalronix.mediatrix.db.metadata.impl.renamed;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.impl.forwarding.ForwardingColumnMD;

public enum RenamedColumnMD {

    ;

    public static ColumnMD from(ColumnMD target, final String newName) {
        return from(target, target.getName().renamedTo(newName));
    }

    /**
     * The transformer gets the current name; for example, a canonicalizing function from
     * DatabaseTypeSpecific could be passed here.
     */
    public static ColumnMD from(ColumnMD target, Function<EntityName, EntityName> nameTransformer) {
        return from(target, nameTransformer.apply(target.getName()));
    }

    public static ColumnMD from(ColumnMD target, final EntityName newEntityName) {
        EntityName entityName = target.getName();
        // Uses equals, so a name equal to the current one returns the original column itself
        // rather than a wrapper.
        if (entityName.equals(newEntityName)) {
            return target;
        }

        return new ForwardingColumnMD(target) {

            @Override
            public EntityName getName() {
                return newEntityName;
            }
        };
    }
}
