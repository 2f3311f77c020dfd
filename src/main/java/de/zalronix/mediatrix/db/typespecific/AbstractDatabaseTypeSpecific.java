/*
 * Shared base for the dialect classes. It forwards column type mapping to a given mapper,
 * lower-cases names for canonical form, and builds SqlStatementBuilder instances with the
 * dialect's identifier-quoting format. Subclasses supply the database type and base SQL, and
 * override the builder when a statement needs dialect-specific text.
 */
package de.zalronix.mediatrix.db.typespecific;

import java.util.Locale;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.columntype.mapper.ColumnTypeMapper;
import de.zalronix.mediatrix.db.columntype.mapper.ForwardingColumnTypeMapper;
import de.zalronix.mediatrix.db.metadata.EntityName;

abstract class AbstractDatabaseTypeSpecific extends ForwardingColumnTypeMapper implements DatabaseTypeSpecific {

    /**
     * Canonical names default to lower case; OracleSpecific swaps in upper case. toLowerCase uses
     * the root locale.
     */
    protected static final Function<EntityName, EntityName> DEFAULT_CANONICALIZE_NAME = createDefaultCanonicalizeName();

    private static Function<EntityName, EntityName> createDefaultCanonicalizeName() {
        return new Function<EntityName, EntityName>() {

            @Override
            public EntityName apply(EntityName input) {
                // Example: a name "Orders" becomes renamedTo("orders"). Using the root locale
                // keeps a default Turkish locale from turning "I" into a dotless i.
                return input.renamedTo(input.toString().toLowerCase(Locale.ROOT));
            }
        };
    }
    
    /**
     * A String.format pattern with one %s that wraps an identifier in the dialect's quotes, for
     * example "`%s`" for MySQL.
     */
    protected final String quotedNameFormat;

    public AbstractDatabaseTypeSpecific(String quotedNameFormat, ColumnTypeMapper typeMapper) {
        super(typeMapper);
        this.quotedNameFormat = quotedNameFormat;
    }
    
    @Override
    public String nameToCanonical(String name) {
        // This is separate from getCanonicalizeName, so overriding one leaves the other
        // lower-casing.
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public SqlStatementBuilder createStatementBuilder() {
        // The statement builder gets this object as its type specific and the quoting pattern.
        return new SqlStatementBuilder(this, quotedNameFormat);
    }

    @Override
    public Function<EntityName, EntityName> getCanonicalizeName() {
        return DEFAULT_CANONICALIZE_NAME;
    }
}
