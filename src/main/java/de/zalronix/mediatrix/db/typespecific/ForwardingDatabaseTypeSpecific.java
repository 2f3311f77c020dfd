/*
 * Base for dialect decorators. It hands the wrapper as passed to ForwardingColumnTypeMapper for
 * type mapping, but forwards the five dialect methods to a stored target that has been unwrapped.
 * Subclasses override single methods to change one part of a dialect.
 */
package de.zalronix.mediatrix.db.typespecific;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.DatabaseType;
import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.columntype.mapper.ForwardingColumnTypeMapper;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.typespecific.sql.DatabaseBaseSql;

public abstract class ForwardingDatabaseTypeSpecific extends ForwardingColumnTypeMapper implements DatabaseTypeSpecific {

    /**
     * By induction this is never itself a ForwardingDatabaseTypeSpecific, because each instance
     * unwraps its argument at construction.
     */
    private final DatabaseTypeSpecific target;

    public ForwardingDatabaseTypeSpecific(DatabaseTypeSpecific target) {
        // Type mapping goes through the argument as passed, including any wrapper's overrides.
        super(target);

        // Collapses chains: if B wraps A and A wraps HSQLSpecific, B stores HSQLSpecific, so A's
        // overrides of the five methods below are not reached from B.
        this.target = getTarget(target);
    }

    private static DatabaseTypeSpecific getTarget(DatabaseTypeSpecific target) {
        // One level is enough, since a wrapper's own target was already unwrapped when that
        // wrapper was built.
        if (target instanceof ForwardingDatabaseTypeSpecific) {
            return ((ForwardingDatabaseTypeSpecific)target).target;
        }
        return target;
    }

    @Override
    public String nameToCanonical(String name) {
        return target.nameToCanonical(name);
    }

    @Override
    public Function<EntityName, EntityName> getCanonicalizeName() {
        return target.getCanonicalizeName();
    }

    @Override
    public SqlStatementBuilder createStatementBuilder() {
        return target.createStatementBuilder();
    }

    @Override
    public DatabaseType getDatabaseType() {
        return target.getDatabaseType();
    }
    
    @Override
    public DatabaseBaseSql baseSql() {
        return target.baseSql();
    }
}
