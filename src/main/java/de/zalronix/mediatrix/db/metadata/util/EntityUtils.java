/*
 * Holds one shared Guava Function that maps any HasEntityName to its name, for callers that turn
 * collections of entities into names.
 */
package de.zalronix.mediatrix.db.metadata.util;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.HasEntityName;

public enum EntityUtils {

    ;

    /**
     * The field is created once and shared by all callers; it holds no state.
     */
    public static final Function<HasEntityName, EntityName> EXTRACT_NAME = createExtractName();

    private static Function<HasEntityName, EntityName> createExtractName() {
        return new Function<HasEntityName, EntityName>() {

            @Override
            public EntityName apply(HasEntityName input) {
                // A null input throws a NullPointerException here.
                return input.getName();
            }
        };
    }
}
