/*
 * HSQL dialect singleton. It quotes identifiers with double quotes, maps column types through
 * HSQLColumnTypeMapper, and builds statements whose column modification writes the full new column
 * description.
 */
package de.zalronix.mediatrix.db.typespecific;

import de.zalronix.mediatrix.db.DatabaseType;
import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.columntype.mapper.HSQLColumnTypeMapper;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.typespecific.sql.DatabaseBaseSql;
import de.zalronix.mediatrix.db.typespecific.sql.HSQLDatabaseBaseSql;

public class HSQLSpecific extends AbstractDatabaseTypeSpecific {

    public static final HSQLSpecific INSTANCE = new HSQLSpecific();

    private HSQLSpecific() {
        // Identifiers come out as "name" in double quotes.
        super("\"%s\"", HSQLColumnTypeMapper.INSTANCE);
    }

    @Override
    public SqlStatementBuilder createStatementBuilder() {
        // An anonymous builder subclass is created on each call to change column-modify output
        // only.
        return new SqlStatementBuilder(this, quotedNameFormat) {

            @Override
            public SqlStatementBuilder appendColumnModifyDesc(ColumnMD oldMD, ColumnMD newMD) {
                // oldMD is ignored; the modify text is the same description a newly added column
                // would get from newMD.
                return super.appendNewColumnDesc(newMD);
            }
        };
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.HSQL;
    }

    @Override
    public DatabaseBaseSql baseSql() {
        return HSQLDatabaseBaseSql.INSTANCE;
    }
}
