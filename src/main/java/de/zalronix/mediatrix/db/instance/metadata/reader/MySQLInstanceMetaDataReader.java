/*
 * Adapts the generic JDBC metadata reader for MySQL: one-bit BIT columns become booleans, string
 * defaults are SQL-quoted once the type is known, and the primary key index is recognised by the
 * fixed name PRIMARY.
 */
package de.zalronix.mediatrix.db.instance.metadata.reader;

import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.typespecific.DatabaseTypeSpecific;

import java.sql.DatabaseMetaData;

/**
 * MySQLInstanceMetaDataReader
 */
public class MySQLInstanceMetaDataReader extends InstanceMetaDataReader {

    /**
     * Constructor.
     *
     * @param database database
     * @param dbMetaData dbMetaData
     */
    public MySQLInstanceMetaDataReader(DatabaseTypeSpecific database, DatabaseMetaData dbMetaData) {
        super(database, dbMetaData, null, null);
    }

    @Override
    protected void setColumnTypeAndCleanup(DefaultColumnMD columnMD, String typename) {
        // A BIT column of size 0 or 1 is resolved as BOOL with size 1; wider ones, e.g. size 8,
        // keep the BIT type and their size.
        if ("BIT".equals(typename)) {
            final String size = columnMD.getSize();
            if ("0".equals(size) || "1".equals(size)) {
                columnMD.setSize("1");
                typename = "BOOL";
            }
        }
        super.setColumnTypeAndCleanup(columnMD, typename);

        // quote default string values
        if (columnMD.getType() == ColumnType.STRING) {
            // Runs after the base call so the resolved type is known; only STRING columns that
            // have a default are quoted.
            String defaultValue = columnMD.getDefaultValue();
            if (defaultValue != null) {
                columnMD.setDefaultValue(quoteDbString(defaultValue));
            }
        }
    }

    private static String quoteDbString(String value) {
        // Embedded single quotes are doubled and the result is wrapped in quotes, e.g. it's
        // becomes 'it''s'.
        return "\'" + value.replace("\'", "\'\'") + "\'";
    }


    @Override
    protected String getPrimaryKeyIndexName(DefaultTableMD tableMD) {
        // MySQL reports its primary key index under the fixed name PRIMARY, so this name replaces
        // the key's own name in the base exclusion check.
        return "PRIMARY";
    }

}
