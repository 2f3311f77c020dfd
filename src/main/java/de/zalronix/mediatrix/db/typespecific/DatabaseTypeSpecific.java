/*
 * Contract for one database dialect: a column type mapper that also canonicalizes names, creates
 * statement builders, reports its DatabaseType and supplies its base SQL.
 */
package de.zalronix.mediatrix.db.typespecific;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.DatabaseType;
import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.columntype.mapper.ColumnTypeMapper;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.typespecific.sql.DatabaseBaseSql;

public interface DatabaseTypeSpecific extends ColumnTypeMapper {

    /**
     * The implementations here lower-case the name with the root locale.
     */
    public String nameToCanonical(String name);

    /**
     * Each call in the implementations here returns a new builder.
     */
    public SqlStatementBuilder createStatementBuilder();

    public DatabaseType getDatabaseType();

    /**
     * Applies the same canonical form to EntityName values, for use with the Renamed helpers'
     * function overload.
     */
    public Function<EntityName, EntityName> getCanonicalizeName();
    
    public DatabaseBaseSql baseSql();
}
