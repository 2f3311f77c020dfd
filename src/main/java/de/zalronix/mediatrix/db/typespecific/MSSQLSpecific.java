/*
 * MSSQL dialect singleton. It quotes identifiers in square brackets, maps types through
 * MSSQLColumnTypeMapper, and keeps the default statement builder from the base class.
 */
package de.zalronix.mediatrix.db.typespecific;

import de.zalronix.mediatrix.db.DatabaseType;
import de.zalronix.mediatrix.db.columntype.mapper.MSSQLColumnTypeMapper;
import de.zalronix.mediatrix.db.typespecific.sql.DatabaseBaseSql;
import de.zalronix.mediatrix.db.typespecific.sql.MSSQLDatabaseBaseSql;

public class MSSQLSpecific extends AbstractDatabaseTypeSpecific {

    public static final MSSQLSpecific INSTANCE = new MSSQLSpecific();

    private MSSQLSpecific() {
        // Identifiers come out as [name].
        super("[%s]", MSSQLColumnTypeMapper.INSTANCE);
    }

    @Override
    public DatabaseType getDatabaseType() {
        // Gives the DatabaseType constant for this dialect.
        return DatabaseType.MSSQL;
    }

    @Override
    public DatabaseBaseSql baseSql() {
        return MSSQLDatabaseBaseSql.INSTANCE;
    }
}
