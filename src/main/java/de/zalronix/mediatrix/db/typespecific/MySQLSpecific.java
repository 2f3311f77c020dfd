/*
 * MySQL dialect singleton. It quotes identifiers with backticks, maps types through
 * MySQLColumnTypeMapper, and builds statements that describe a modified column by its full new
 * definition.
 */
package de.zalronix.mediatrix.db.typespecific;

import de.zalronix.mediatrix.db.DatabaseType;
import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.columntype.mapper.MySQLColumnTypeMapper;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.typespecific.sql.DatabaseBaseSql;
import de.zalronix.mediatrix.db.typespecific.sql.MySQLDatabaseBaseSql;

public class MySQLSpecific extends AbstractDatabaseTypeSpecific {

    public static final MySQLSpecific INSTANCE = new MySQLSpecific();

    private MySQLSpecific() {
        // Identifiers come out as `name` in backticks.
        super("`%s`", MySQLColumnTypeMapper.INSTANCE);
    }

    @Override
    public SqlStatementBuilder createStatementBuilder() {
        // A new anonymous builder is created on each call; only column-modify output differs from
        // the base builder.
        return new SqlStatementBuilder(this, quotedNameFormat) {

            @Override
            public SqlStatementBuilder appendColumnModifyDesc(ColumnMD oldMD, ColumnMD newMD) {
                // The old column is ignored; newMD alone yields the description, exactly as for a
                // newly added column.
                return super.appendNewColumnDesc(newMD);
            }
        };
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.MYSQL;
    }

    @Override
    public DatabaseBaseSql baseSql() {
        return MySQLDatabaseBaseSql.INSTANCE;
    }
}
