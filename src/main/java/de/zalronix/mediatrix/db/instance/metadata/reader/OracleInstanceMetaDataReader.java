/*
 * Reads Oracle table metadata by querying the USER_TAB_COLUMNS and USER_IND_COLUMNS dictionary
 * views over a held connection, replacing the JDBC DatabaseMetaData calls the base reader uses for
 * columns and indexes. Tables are built as OracleTableMD so index reading can ask each table
 * whether an index is functional. The order set by readTableData matters: columns come first, then
 * the primary key through the base JDBC path narrowed by the schema, and only then indexes, which
 * need both the primary key name and the columns already read.
 */
package de.zalronix.mediatrix.db.instance.metadata.reader;

import de.zalronix.mediatrix.db.instance.metadata.typespecific.OracleTableMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultIndexMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultKeyMapped;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.typespecific.DatabaseTypeSpecific;
import de.zalronix.mediatrix.db.utils.DBUtils;
import de.zalronix.mediatrix.exception.FatalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

/**
 * OracleInstanceMetaDataReader
 */
public class OracleInstanceMetaDataReader extends InstanceMetaDataReader {

    /**
     * Ordering by COLUMN_ID keeps columns in their defined table order; the table name is the only
     * bound parameter and is compared exactly, without case folding.
     */
    private static final String SQL_READ_COLUMNS = "SELECT * FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ? ORDER BY COLUMN_ID";
    /**
     * Rows arrive grouped by index and ordered by column position, which readIndexes relies on to
     * open a new index only when the name changes.
     */
    private static final String SQL_READ_INDEXES = "SELECT INDEX_NAME, COLUMN_NAME FROM USER_IND_COLUMNS WHERE TABLE_NAME = ? ORDER BY INDEX_NAME, COLUMN_POSITION";

    /**
     * Used for the dictionary queries and handed to every OracleTableMD; this reader never closes
     * it.
     */
    private final Connection con;

    /**
     * Constructor.
     *
     * @param database database
     * @param con jdbc connection
     * @param schema current schema
     * @throws SQLException on error
     */
    public OracleInstanceMetaDataReader(DatabaseTypeSpecific database, Connection con, String schema) throws SQLException {
        // Catalog stays null, so only the schema narrows the base JDBC lookups of table names and
        // primary keys.
        super(database, con.getMetaData(), null, schema);
        this.con = con;
    }

    @Override
    protected DefaultTableMD createTableMD(EntityName entityName) throws SQLException {
        // readIndexes casts every table to OracleTableMD, so a table created any other way fails
        // there with a ClassCastException.
        return new OracleTableMD(entityName, con);
    }


    @Override
    protected void readTableColumns(DefaultTableMD tableMD) {
        String tableName = tableMD.getName().toString();
        DefaultKeyMapped<DefaultColumnMD> columns = tableMD.getColumns();

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(SQL_READ_COLUMNS);
            ps.setString(1, tableName.toString());
            rs = ps.executeQuery();

            while (rs.next()) {
                final String columnName = rs.getString("COLUMN_NAME");
                String defaultValue = rs.getString("DATA_DEFAULT");
                if (defaultValue != null) {
                    defaultValue = defaultValue.trim();
                    // A default written as NULL, in any case, is stored as no default at all.
                    if ("NULL".equalsIgnoreCase(defaultValue)) {
                        defaultValue = null;
                    }
                }

                DefaultColumnMD columnMD = new DefaultColumnMD(new EntityName(columnName));
                columnMD.setDefaultValue(defaultValue);
                columnMD.setNullable(isColumnNullable(rs));
                // Size, nullability and default are set before the type is resolved, because the
                // base method reads the size and subclasses may rewrite the default.
                columnMD.setSize(readColumnSize(rs));
                setColumnTypeAndCleanup(columnMD, rs.getString("DATA_TYPE"));
                columns.append(columnMD);
            }
        } catch (SQLException e) { throw new FatalException("Unable to read indexes on table: \"" + tableName + "\"", e); }
        finally {
            // The result set is closed before the statement that produced it.
            DBUtils.closeAndLog(rs);
            DBUtils.closeAndLog(ps);
        }
    }

    private boolean isColumnNullable(ResultSet rs) throws SQLException {
        // Only an explicit N marks a column as not nullable; Y, null or any other value counts as
        // nullable.
        return !"N".equals(rs.getString("NULLABLE"));
    }

    private String readColumnSize(ResultSet rs) throws SQLException {
        final String charUnit = rs.getString("CHAR_USED");
        // Without a CHAR_USED value the size comes from DATA_PRECISION, falling back to
        // DATA_LENGTH when that is empty, e.g. precision 10 gives 10, and no precision with length
        // 16 gives 16.
        if (StringUtils.isEmpty(charUnit)) {
            String size = rs.getString("DATA_PRECISION");
            return StringUtils.isNotEmpty(size) ? size : rs.getString("DATA_LENGTH");
        }
        // With CHAR_USED present the size is CHAR_LENGTH, and byte semantics (B) add a suffix,
        // e.g. 20 becomes 20 BYTE while C leaves 20.
        String size = rs.getString("CHAR_LENGTH");
        return charUnit.equalsIgnoreCase("B") ? size + " BYTE" : size;
    }


    @Override
    protected void readIndexes(DefaultTableMD tableMD) {
        // The cast relies on createTableMD having built the table, since only OracleTableMD can
        // report functional indexes.
        OracleTableMD oracleTableMD = (OracleTableMD) tableMD;

        EntityName tableName = tableMD.getName();

        // Needs the primary key read beforehand, which readTableData does between columns and
        // indexes.
        final String primaryKeyName = tableMD.getPrimaryKey().getName().toString();

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(SQL_READ_INDEXES);
            ps.setString(1, tableName.toString());
            rs = ps.executeQuery();

            DefaultKeyMapped<DefaultColumnMD> tableColumns = tableMD.getColumns();
            DefaultKeyMapped<DefaultColumnMD> indexColumns = null;

            String indexName = null;
            while (rs.next()) {
                String newIndexName = rs.getString(1);
                String newColumnName = rs.getString(2);

                // Because rows are sorted by index name, a change of name marks the next index;
                // starting from a null name, the first named row opens one.
                if (!StringUtils.equals(indexName, newIndexName)) {
                    // start new index

                    indexName = newIndexName;
                    EntityName entityName = new EntityName(indexName);

                    // Setting indexColumns to null makes every further row of that index skip the
                    // column step until the name changes.
                    if (indexName.equals(primaryKeyName) || oracleTableMD.isFunctionalIndex(entityName)) {
                        // Skip primary key or functional indexes
                        indexColumns = null;
                    }
                    else {
                        DefaultIndexMD index = new DefaultIndexMD(entityName);
                        tableMD.getIndexes().append(index);
                        indexColumns = index.getColumns();
                    }
                }

                // add the index column
                if (indexColumns != null) {
                    Object columnKey = EntityName.toKey(newColumnName);
                    DefaultColumnMD column = tableColumns.getByKey(columnKey);

                    // An indexed column missing from the columns read earlier aborts the read with
                    // a FatalException instead of being added to the index.
                    if (column == null) { throw new FatalException("Indexed column \"" + newColumnName + "\" not found in table \""
                                                                   + tableName + "\""); }
                    indexColumns.append(column);
                }
            }
        } catch (SQLException e) { throw new FatalException("Unable to read indexes on table: \"" + tableName + "\"", e); }
        finally {
            DBUtils.closeAndLog(rs);
            DBUtils.closeAndLog(ps);
        }
    }

    @Override
    protected void setColumnTypeAndCleanup(DefaultColumnMD columnMD, String typename) {
        // The base type resolution runs first; the literal NULL check below then applies to
        // whatever default the column holds afterwards.
        super.setColumnTypeAndCleanup(columnMD, typename);

        // remove the 'null' default values
        String defaultValue = columnMD.getDefaultValue();
        if (StringUtils.equalsIgnoreCase(defaultValue, "NULL")) {
            columnMD.setDefaultValue(null);
        }
    }
}
