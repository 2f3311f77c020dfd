/*
 * Reads table, column, primary key and index metadata for HSQL through the generic JDBC reader,
 * with null catalog and schema so no lookup is narrowed by either.
 */
package de.zalronix.mediatrix.db.instance.metadata.reader;

import de.zalronix.mediatrix.db.typespecific.DatabaseTypeSpecific;

import java.sql.DatabaseMetaData;

/**
 * HSQLInstanceMetaDataReader
 */
public class HSQLInstanceMetaDataReader extends InstanceMetaDataReader {

    /**
     * Constructor.
     *
     * @param database database
     * @param dbMetaData dbMetaData
     */
    public HSQLInstanceMetaDataReader(DatabaseTypeSpecific database, DatabaseMetaData dbMetaData) {
        super(database, dbMetaData, null, null);
    }

}
