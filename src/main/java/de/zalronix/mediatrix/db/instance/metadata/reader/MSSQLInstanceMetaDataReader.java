/*
 * Adapts the generic JDBC metadata reader for SQL Server by remapping IMAGE columns before the
 * shared type resolution; catalog and schema are passed as null, so lookups are not narrowed.
 */
package de.zalronix.mediatrix.db.instance.metadata.reader;

import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.typespecific.DatabaseTypeSpecific;

import java.sql.DatabaseMetaData;

/**
 * MSSQLInstanceMetaDataReader
 */
public class MSSQLInstanceMetaDataReader extends InstanceMetaDataReader {

    /**
     * Constructor.
     *
     * @param database database
     * @param dbMetaData dbMetaData
     */
    public MSSQLInstanceMetaDataReader(DatabaseTypeSpecific database, DatabaseMetaData dbMetaData) {
        super(database, dbMetaData, null, null);
    }

    @Override
    protected void setColumnTypeAndCleanup(DefaultColumnMD columnMD, String typename) {
        // IMAGE, in any case, becomes varbinary with its size dropped, so the base method resolves
        // the type from a null size instead of the reported column size.
        if ("IMAGE".equalsIgnoreCase(typename)) {
            typename = "varbinary";
            columnMD.setSize(null);
        }
        super.setColumnTypeAndCleanup(columnMD, typename);
    }

}
