/*
 * Column checks on entities that have columns; each one passes getColumns() to a KeyMappedUtils
 * helper.
 */
package de.zalronix.mediatrix.db.metadata.util;

import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityWithColumnsMD;

public enum EntityWithColumnsUtils {

    ;

    public static boolean areColumnsEqual(EntityWithColumnsMD first, EntityWithColumnsMD second) {
        // The check depends on order: [id, name] against [name, id] gives false even though both
        // hold the same columns.
        return KeyMappedUtils.hasEqualKeys(first.getColumns(), second.getColumns());
    }

    public static boolean hasColumns(EntityWithColumnsMD entity) {
        return KeyMappedUtils.hasEntries(entity.getColumns());
    }

    public static boolean hasColumn(EntityWithColumnsMD parent, ColumnMD column) {
        // Looks the column up by its key, so the result depends on that key and not on which
        // object is passed.
        return KeyMappedUtils.hasEntry(parent.getColumns(), column);
    }
}
