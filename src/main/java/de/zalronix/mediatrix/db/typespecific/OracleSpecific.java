/*
 * Supplies the Oracle behaviour behind the database-type interface through a single shared
 * instance, using the Oracle column type mapper and the Oracle base SQL. Canonical names are upper
 * case, and nameToCanonical and the canonicalize function both use the root locale, so they agree.
 * Its statement builder writes names between double quotes, and when a column modification removes
 * a default it reports NULL as the new default.
 */
package de.zalronix.mediatrix.db.typespecific;

import java.util.Locale;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.DatabaseType;
import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.columntype.mapper.OracleColumnTypeMapper;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.HasEntityName;
import de.zalronix.mediatrix.db.metadata.impl.forwarding.ForwardingColumnMD;
import de.zalronix.mediatrix.db.typespecific.sql.DatabaseBaseSql;
import de.zalronix.mediatrix.db.typespecific.sql.OracleDatabaseBaseSql;

import org.apache.commons.lang.StringUtils;

public class OracleSpecific extends AbstractDatabaseTypeSpecific {

    /**
     * The constructor is private, so this eager instance is the only one.
     */
    public static final OracleSpecific INSTANCE = new OracleSpecific();

    /**
     * Oracle canonical names are upper case, matching nameToCanonical; both use the default
     * locale.
     */
    private static final Function<EntityName, EntityName> ORACLE_CANONICALIZE_NAME = createCanonicalizeName();

    private static Function<EntityName, EntityName> createCanonicalizeName() {
        return new Function<EntityName, EntityName>() {

            @Override
            public EntityName apply(EntityName input) {
                return input.renamedTo(input.toString().toUpperCase(Locale.ROOT));
            }
        };
    }

    private OracleSpecific() {
        // The quote pattern still reaches the builder's constructor, although appendName below
        // writes the quotes itself.
        super("\"%s\"", OracleColumnTypeMapper.INSTANCE);
    }

    @Override
    public String nameToCanonical(String name) {
        // With the root locale, "title" becomes "TITLE" whatever the default locale of the
        // machine.
        return name.toUpperCase(Locale.ROOT);
    }

    @Override
    public SqlStatementBuilder createStatementBuilder() {
        return new SqlStatementBuilder(this, quotedNameFormat) {

            @Override
            public SqlStatementBuilder appendName(HasEntityName named) {
                // A null holder or a null name appends nothing, and the builder is still returned
                // for chaining.
                EntityName name = named == null ? null : named.getName();

                if (name != null) {
                    // The name keeps its case, so Foo is written as "Foo", which Oracle matches
                    // case-sensitively.
                    append('\"');
                    append(name.toString());
                    append('\"');
                }

                return this;
            }

            @Override
            public SqlStatementBuilder appendColumnModifyDesc(ColumnMD oldMD, ColumnMD newMD) {
                // The column is adjusted before the base modify description is built, so that a
                // dropped default still appears in it.
                return super.appendColumnModifyDesc(oldMD, modifiedNewColumnMD(oldMD, newMD));
            }

            // When the new column has no default but the old one had one, reports the literal NULL
            // as its default. Null and empty both count as no default. Otherwise newMD is returned
            // unchanged.
            private ColumnMD modifiedNewColumnMD(ColumnMD oldMD, ColumnMD newMD) {
                String newDefault = newMD.getDefaultValue();
                String oldDefault = oldMD.getDefaultValue();

                // For example, an old default of 0 with a new default of null or "" gives a column
                // whose default is NULL; if both are empty, newMD is kept.
                if (StringUtils.isEmpty(newDefault) && StringUtils.isNotEmpty(oldDefault)) {
                    return new ForwardingColumnMD(newMD) {

                        // Only the default value is overridden on the wrapped new column.
                        @Override
                        public String getDefaultValue() {
                            return "NULL";
                        }
                    };
                }

                return newMD;
            }
        };
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.ORACLE;
    }

    @Override
    public Function<EntityName, EntityName> getCanonicalizeName() {
        return ORACLE_CANONICALIZE_NAME;
    }

    @Override
    public DatabaseBaseSql baseSql() {
        return OracleDatabaseBaseSql.INSTANCE;
    }
}
