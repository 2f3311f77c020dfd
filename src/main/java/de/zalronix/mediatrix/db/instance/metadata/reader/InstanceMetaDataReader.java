package de.zalronix.mediatrix.db.instance.metadata.reader;

import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultEntityMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultIndexMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultKeyMapped;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.typespecific.DatabaseTypeSpecific;
import de.zalronix.mediatrix.exception.FatalException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;

/**
 * InstanceMetaDataReader
 */
public class InstanceMetaDataReader {

    protected final DatabaseTypeSpecific database;

    protected final DatabaseMetaData dbMetaData;

    protected final String catalog;

    protected final String schema;

    /**
     * Constructor.
     *
     * @param dbMetaData dbMetaData
     * @param database database
     */
    public InstanceMetaDataReader(DatabaseTypeSpecific database, DatabaseMetaData dbMetaData, String catalog, String schema) {
        this.database = database;
        this.dbMetaData = dbMetaData;
        this.catalog = catalog;
        this.schema = schema;
    }


    /**
     * Creates a database mapped with tables without their data.
     *
     * @return database mapped with lazy tables
     * @throws SQLException on error
     */
    public final DefaultKeyMapped<DefaultTableMD> createTablesMetadataLazy() throws SQLException {
        // Each table gets only its name here. Columns, primary key and indexes stay empty until
        // readTableData is called for it. A null from createTableMD skips the table.
        DefaultKeyMapped<DefaultTableMD> databaseMD = new DefaultKeyMapped<DefaultTableMD>();
        List<String> tableNames = readTableNames();
        for (String tableName : tableNames) {
            DefaultTableMD tableMD = createTableMD(new EntityName(tableName));
            if (tableMD != null) {
                databaseMD.append(tableMD);
            }
        }
        return databaseMD;
    }

    /**
     * Reads the names of all table to create.
     *
     * @return names of all table to create
     */
    public final List<String> readTableNames() {
        List<String> tableNames = new ArrayList<String>();
        ResultSet rs = null;
        try {
            // Only entries of type TABLE are listed, so views and system tables are left out. The
            // null pattern matches every table name.
            rs = dbMetaData.getTables(catalog, schema, null, new String[] { "TABLE" });
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                // Empty names are dropped both before and after cleanupTableName, so an override
                // can exclude a table by returning an empty string or null.
                if (StringUtils.isNotEmpty(tableName)) {
                    tableName = cleanupTableName(tableName);
                    if (StringUtils.isNotEmpty(tableName)) {
                        tableNames.add(tableName);
                    }
                }
            }
            return tableNames;
        } catch (SQLException e) { throw new FatalException("Unable to get the table names from the database!", e); }
        finally {
            DbUtils.closeQuietly(rs);
        }
    }

    /**
     * Use this hook to cleanup the table names. On default this method does nothing but may be overwritten in the meaning of {@link
     * #readTableNames()}
     *
     * @param tableName raw table name
     * @return cleaned table name
     * @see #readTableNames()
     */
    protected String cleanupTableName(String tableName) {
        return tableName;
    }

    /**
     * Reads the table data: the columns, the primary key and the indexes.
     *
     * @param tableMD table to read
     */
    public void readTableData(DefaultTableMD tableMD) {
        // Clearing first lets a table be read again without duplicates. The order matters: the
        // primary key and the indexes look up their columns in the column list, and readIndexes
        // excludes the key by the name readPrimaryKey sets.
        tableMD.getColumns().clear();
        tableMD.getPrimaryKey().getColumns().clear();
        tableMD.getIndexes().clear();
        readTableColumns(tableMD);
        readPrimaryKey(tableMD);
        readIndexes(tableMD);
    }

    /**
     * Creates the MD for a table to read. This method provides a hook to prepare the table object with additional informations on some database
     * specific types.
     *
     * @param entityName name of the table to read
     * @throws SQLException on error
     */
    protected DefaultTableMD createTableMD(EntityName entityName) throws SQLException {
        return new DefaultTableMD(entityName);
    }


    /**
     * Reads the columns of a table.
     *
     * @param tableMD table to read
     */
    protected void readTableColumns(DefaultTableMD tableMD) {
        String tableName = tableMD.getName().toString();
        DefaultKeyMapped<DefaultColumnMD> columns = tableMD.getColumns();

        ResultSet rs = null;
        try {
            rs = dbMetaData.getColumns(catalog, schema, tableName, null);
            while (rs.next()) {
                String colname = rs.getString("COLUMN_NAME");
                String typename = rs.getString("TYPE_NAME");
                // getInt returns 0 when COLUMN_SIZE is SQL NULL, so such columns get the size "0".
                int colsize = rs.getInt("COLUMN_SIZE");
                // NULLABLE is an int code. getBoolean turns 0 (no nulls) into false and 1
                // (nullable) into true.
                boolean nullable = rs.getBoolean("NULLABLE");
                String defaultValue = rs.getString("COLUMN_DEF");

                if (typename != null) {
                    typename = typename.toUpperCase();
                }

                if (defaultValue != null) {
                    defaultValue = defaultValue.trim();
                    // A default fully wrapped in parentheses loses every parenthesis, not only the
                    // outer pair, so "((0))" becomes "0".
                    if (defaultValue.matches("\\(.*\\)")) {
                        defaultValue = defaultValue.replaceAll("[()]", "");
                    }
                }

                DefaultColumnMD columnMD = new DefaultColumnMD(new EntityName(colname));
                columnMD.setSize(String.valueOf(colsize));
                columnMD.setNullable(nullable);
                columnMD.setDefaultValue(defaultValue);
                setColumnTypeAndCleanup(columnMD, typename);
                columns.append(columnMD);
            }
        } catch (SQLException e) { throw new FatalException("Unable to read structure of table \"" + tableName + "\"", e); }
        finally {
            DbUtils.closeQuietly(rs);
        }
    }


    /**
     * Sets the type of the column MD. Use this method to prepare the column MD for some database specific types. Extend this method to handle
     * the differenes of the database type system to the universial system.
     *
     * @param columnMD column to read
     * @param typename database specific type name
     */
    protected void setColumnTypeAndCleanup(DefaultColumnMD columnMD, String typename) {
        // The size must be set before this call, since ColumnType.of reads it together with the
        // upper-cased type name.
        String size = columnMD.getSize();
        ColumnType type = ColumnType.of(typename.toUpperCase(), size);
        columnMD.setType(type);

        // The native type name is kept only when it differs from the name the database gives for
        // this column. Only the part before "(" is compared, ignoring case, so "varchar" against
        // "VARCHAR(255)" leaves databaseType null.
        String databaseType = typename;
        String dbTypeName = database.getDbTypeName(columnMD);
        if (dbTypeName != null) {
            String[] parts = dbTypeName.split("\\(");
            if (typename.equalsIgnoreCase(parts[0])) {
                databaseType = null;
            }
        }
        columnMD.setDatabaseType(databaseType);
    }

    /**
     * Reads the primary key of the table and fill it with the columns.
     *
     * @param tableMD table to read
     */
    private final void readPrimaryKey(DefaultTableMD tableMD) {
        String tableName = tableMD.getName().toString();

        // read the primary key data
        String keyName = null;
        // JDBC orders primary key rows by COLUMN_NAME, not by position, so each row keeps its
        // KEY_SEQ for the sort below.
        List<Indexed<String>> indexedColumnNames = new ArrayList<Indexed<String>>();

        ResultSet rs = null;
        try {
            rs = dbMetaData.getPrimaryKeys(catalog, schema, tableName);
            while (rs.next()) {
                int keySeq = rs.getInt("KEY_SEQ");
                String colName = rs.getString("COLUMN_NAME");
                // The first non-null PK_NAME wins. If the driver reports none, the key keeps the
                // name it already had.
                if (StringUtils.isEmpty(keyName)) {
                    String pkName = rs.getString("PK_NAME");
                    if (pkName != null) {
                        keyName = pkName;
                    }
                }
                indexedColumnNames.add(new Indexed<String>(keySeq, colName));
            }
        } catch (SQLException e) { throw new FatalException("Unable to get the PrimaryKeys on table: \"" + tableName + "\"", e); }
        finally {
            DbUtils.closeQuietly(rs);
        }

        // order them by the sequence index
        Collections.sort(indexedColumnNames);

        // fill the primary key object
        DefaultIndexMD primaryKey = tableMD.getPrimaryKey();
        if (keyName != null) {
            primaryKey.setName(new EntityName(keyName));
        }

        DefaultKeyMapped<DefaultColumnMD> tableColumns = tableMD.getColumns();
        DefaultKeyMapped<DefaultColumnMD> primaryKeyColumns = primaryKey.getColumns();
        // Columns are looked up by key in the table's column list, so readTableColumns must have
        // run first.
        for (Indexed<String> indexedColumnName : indexedColumnNames) {
            String columnName = indexedColumnName.getValue();
            DefaultColumnMD column = tableColumns.getByKey(DefaultEntityMD.toKey(columnName));
            primaryKeyColumns.append(column);
        }
    }

    /**
     * Reads all indexes on a table with exception of the primary key and adds them to to table ojbject.
     *
     * @param tableMD table to read
     */
    protected void readIndexes(DefaultTableMD tableMD) {
        EntityName tableName = tableMD.getName();
        DefaultKeyMapped<DefaultColumnMD> tableColumns = tableMD.getColumns();
        DefaultKeyMapped<DefaultIndexMD> indexes = tableMD.getIndexes();

        String currentIndexName = null;
        DefaultIndexMD currentIndex = null;

        ResultSet rs = null;
        try {
            rs = dbMetaData.getIndexInfo(catalog, // catalog
                                         schema, // schema
                                         tableName.toString(), // table
                                         false, // unique -> all indexes, not only unique ones
                                         false); // approximiate -> only exact
            // JDBC orders index rows by NON_UNIQUE, TYPE, INDEX_NAME and ORDINAL_POSITION, so the
            // rows of one index arrive together, and a new index starts whenever the name changes.
            // Statistic rows carry a null INDEX_NAME and are skipped, as are primary key rows.
            while (rs.next()) {
                // check the index name
                String newIndexName = rs.getString("INDEX_NAME");

                // exclude the primary key
                if (newIndexName != null && newIndexName.equals(getPrimaryKeyIndexName(tableMD))) {
                    newIndexName = null;
                }

                if (newIndexName != null) {
                    // if the index is not the current one, start a new one
                    if (!newIndexName.equals(currentIndexName)) {
                        currentIndexName = newIndexName;
                        currentIndex = new DefaultIndexMD(new EntityName(currentIndexName));
                        indexes.append(currentIndex);
                    }

                    // add the index column
                    String columnName = rs.getString("COLUMN_NAME");
                    DefaultColumnMD column = tableColumns.getByKey(DefaultEntityMD.toKey(columnName));
                    currentIndex.getColumns().append(column);
                }
            }
        } catch (SQLException e) { throw new FatalException("Unable to read indexes on table: \"" + tableName + "\"", e); }
        finally {
            DbUtils.closeQuietly(rs);
        }
    }


    /**
     * Hook to define the name of the primary key index to exclude, which may differ between database types.
     *
     * @param tableMD table to set the primarykey
     * @return the name of the primary key to exclude
     */
    protected String getPrimaryKeyIndexName(DefaultTableMD tableMD) {
        // Uses the name readPrimaryKey stored, so it only matches after that method ran.
        return tableMD.getPrimaryKey().getName().toString();
    }

}
