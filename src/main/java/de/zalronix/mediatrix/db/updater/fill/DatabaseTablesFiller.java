package de.zalronix.mediatrix.db.updater.fill;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.content.DatabaseContent;
import de.zalronix.mediatrix.db.content.TableContent;
import de.zalronix.mediatrix.db.content.column.ColumnContents;
import de.zalronix.mediatrix.db.content.column.ColumnNames;
import de.zalronix.mediatrix.db.instance.AbstractDatabaseInstance;
import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.TableMD;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Klasse zum Einfügen von Daten in Datenbanken.
 *
 */
public class DatabaseTablesFiller {

    /**
     * Flag, ob die Zeilen als Batch gesammelt (true) oder sofort
     * einzeln ausgeführt (false) werden.
     */
    private static boolean used;
    private static final Logger logger = Logger.getLogger(DatabaseTablesFiller.class.getName());
    private static final String ERR_FIND_COLUMNS_IN_TABLE = "Fill with default values: Can't find columns %s in \"%s\"";

    /**
     * Methode zum Festlegen des Batch-Modus: dieser wird nur verwendet, wenn mehr als eine Tabelle
     * in der Datenbank vorhanden ist.
     *
     * @return true falls mehr als eine Tabelle vorhanden ist, andernfalls false.
     */
    public boolean checkUse() {

        // The mode is kept in a static field, so the most recent call on any instance decides it
        // for all of them. Until checkUse runs, used is false and rows are executed one by one.
        // With zero or one known table, or no metadata, batching is off.
        if (dbTables == null || dbTables.size() <= 1) {

            used = false;

        } else {

            used = true;

        }

        return used;

    }

    /**
     * Klasse zum Einfügen von Daten in eine bestimme Tabelle.
     */
    public class TableFiller {

        /**
         * Instanz einer Tabelle (MetaData).
         */
        private final TableMD dbTable;
        /**
         * Instanz für die Methode zum konvertieren von einem String zu einer
         * ColumnMD Instanz.
         */
        private final Function<String, ColumnMD> columnFromName;

        public TableFiller(AbstractDatabaseInstance dbInstance, TableMD dbTable) {

            this.dbTable = dbTable;

            // Maps a configured column name to its metadata through EntityName.toKey, so names are
            // matched by the same key rule as the table's column map. An unknown name yields null.
            columnFromName = new Function<String, ColumnMD>() {

                @Override
                public ColumnMD apply(String input) {

                    Object columnKey = EntityName.toKey(input);

                    return TableFiller.this.dbTable.getColumns().getByKey(columnKey);

                }

            };

        }

        /**
         * Methode zum füllen einer Tabelle mit Daten.
         *
         * @param columnNames Iterable aller Spaltennamen die gefüllt werden sollen.
         * @param contentRows Iterable aller Zeilen die eingefügt werden sollen.
         *
         * @return PreparedStatement Statement mit welchem die Daten eingefügt worden sind.
         *
         * @throws SQLException Tritt auf wenn bei Verbindung nach außen, SQL Abfrage oder Ergebnisse ein Fehler auftritt.
         */
        public PreparedStatement fill(ColumnNames columnNames, Iterable<ColumnContents> contentRows) throws SQLException {

            // Returns null instead of a statement in three cases: no column names, unknown
            // columns, or a statement that could not be prepared. Callers must skip null results.
            if (columnNames.isEmpty()) {

                return null;

            }

            // The resolved list keeps the order of columnNames, so entry i describes parameter i +
            // 1 and value i of each row.
            List<ColumnMD> columns = new ArrayList<ColumnMD>(Lists.transform(columnNames, columnFromName));

            if (handleColumnsNotFound(columnNames, columns)) {

                return null;

            }

            // Rows are bound only once the statement exists. A preparation failure has already
            // been reported, so the rows of this group are dropped.
            PreparedStatement ps = createStatement(columns);

            if (ps != null) {

                for (ColumnContents columnContents : contentRows) {

                    fillRow(ps, columns, columnContents);

                }

            }

            return ps;

        }

        /**
         * Methode zum handling von Spalten die nicht gefunden worden sind.
         *
         * @param columnNames Iterable aller Spaltennamen.
         * @param columns     Liste der aufgelösten Spalten (null für nicht gefundene Spalten).
         *
         * @return true Fehler beim auffinden der Spalten, andernfalls false.
         */
        private boolean handleColumnsNotFound(ColumnNames columnNames, List<ColumnMD> columns) {

            List<String> columnsNotFound = null;

            // All unknown names are gathered first, so one message lists every missing column of
            // the table. The list is created only when needed, and isEmpty treats null as empty.
            for (int i = 0; i < columns.size(); i++) {

                if (columns.get(i) == null) {

                    if (columnsNotFound == null) {

                        columnsNotFound = new ArrayList<String>();

                    }

                    columnsNotFound.add(columnNames.get(i));

                }

            }

            if (CollectionUtils.isEmpty(columnsNotFound)) {

                return false;

            } else {

                String msg = String.format(ERR_FIND_COLUMNS_IN_TABLE, Iterables.toString(columnsNotFound),
                        dbTable.getName());

                // Reported without an exception. The whole column group is skipped, not just the
                // unknown columns.
                dbInstance.operationFailed(msg, null);

                return true;

            }

        }

        /**
         * Methode zum einfügen einer Zeile von Daten in die Tabelle.
         *
         * @param ps             PreparedStatement auf dessen Grundlage die Daten eingefügt werden.
         * @param columns        Die zu füllenden Spalten.
         * @param columnContents Die Werte der einzufügenden Zeile.
         */
        private void fillRow(PreparedStatement ps, List<ColumnMD> columns, ColumnContents columnContents) {

            try {

                // JDBC parameters start at 1, so the index is advanced before binding: value 0
                // goes to parameter 1, value 1 to parameter 2. Each row needs no more values than
                // there are columns.
                int i = 0;

                for (String value : columnContents) {

                    ColumnType columnType = columns.get(i).getType();

                    i++;

                    setStatementValue(ps, i, value, columnType);

                }

                // In single mode each row is sent at once. In batch mode it is queued and only
                // sent by executeBatch in the outer fill.
                if (used == false) {

                    ps.executeUpdate();

                } else {

                    ps.addBatch();

                }

            } catch (SQLException e) {

                // SQLState 23000 is the SQL standard class for integrity constraint violations,
                // such as a duplicate key. A row that already exists is therefore skipped
                // silently, and the defaults can be applied again. Any other failure is reported,
                // and the next row is still tried.
                if (isRowAlreadyExists(e) == false) {

                    dbInstance.operationFailed("Failed to insert default value into table \"" + dbTable.getName() + "\", see defaults xml", e);

                }

            }

        }

        /**
         * Methode zum überprüfen ob bereits Daten vorhanden sind.
         *
         * @param e SQLException bei fehlerhafter Verbindung zu anderen Systemen, Datenbank Zugriffsfehler.
         *
         * @return true Daten vorhanden, andernfalls false.
         */
        private boolean isRowAlreadyExists(SQLException e) {
            return StringUtils.equals(e.getSQLState(), "23000");
        }

        /**
         * Methode um einen SQL-Befehl zu erstellen.
         *
         * @param columns Welche Spalten betroffen sind.
         *
         * @return PreparedStatement Statement auf dessen Grundlage SQL ausgeführt wird.
         */
        private PreparedStatement createStatement(List<ColumnMD> columns) {

            SqlStatementBuilder sql = dbInstance.createStatementBuilder();

            sql.append("INSERT INTO ");
            sql.appendName(dbTable);

            StringBuilder values = new StringBuilder();

            // The first column opens both lists with "(" and later ones use ", ". For columns A
            // and B the result is INSERT INTO t(A, B) VALUES (?, ?). The caller guarantees at
            // least one column.
            String nextPrefix = "(";

            for (ColumnMD column : columns) {

                sql.append(nextPrefix);
                sql.appendName(column);

                values.append(nextPrefix).append("?");

                nextPrefix = ", ";

            }

            sql.append(") VALUES ").append(values).append(")");

            System.out.println(sql);

            try {

                return dbInstance.logAndPrepareSQL(sql.toString());

            } catch (SQLException e) {

                dbInstance.operationFailed("Failed to prepare SQL: " + sql.toString(), e);

                return null;

            }

        }

    }

    /**
     * Instanz für Verbindung zur Datenbank.
     */
    private AbstractDatabaseInstance dbInstance = null;
    /**
     * Liste aller Tabellen die in der Datenbank vorhanden sind.
     */
    private KeyMapped<InstanceTable> dbTables = null;

    /**
     * Konstruktor, der alle in der Datenbank befindlichen Tabellen aus den Metadaten der Instanz
     * einliest, sofern Metadaten vorhanden sind.
     *
     * @param dbInstance Instanz der aktuellen Datenbank.
     */
    public DatabaseTablesFiller(AbstractDatabaseInstance dbInstance) {

        this.dbInstance = dbInstance;

        InstanceMetadata instanceMetadata = dbInstance.getInstanceMetadata();

        if (instanceMetadata != null) {

            dbTables = instanceMetadata.getTables();

        }

    }

    /**
     * Methode um bestimmte Daten in eine bestimmte Tabelle einzutragen.
     *
     * @param databaseContent DatabaseContent Instanz mit den defaults Daten.
     *
     * @throws SQLException Falls irgentetwas nicht stimmt.
     */
    public void fill(DatabaseContent databaseContent) throws SQLException {

        for (TableContent tableContent : databaseContent.getTableContents()) {

            String tableName = tableContent.getTableName();

            Object tableKey = EntityName.toKey(tableName);

            // Without instance metadata no table can be resolved, so every table in the content is
            // logged and skipped.
            if (dbTables != null) {

                InstanceTable dbTable = dbTables.getByKey(tableKey);

                if (dbTable == null) {

                    logger.error("Can't update table \"" + tableName + "\"");

                    continue;

                }

                TableFiller tableFiller = new TableFiller(dbInstance, dbTable);

                // Each distinct set of column names in the table content gets its own statement.
                // All are filled first and executed afterwards.
                ArrayList<PreparedStatement> statements = new ArrayList<PreparedStatement>();

                for (Map.Entry<ColumnNames, Collection<ColumnContents>> e : tableContent) {

                    statements.add(tableFiller.fill(e.getKey(), e.getValue()));

                }

                // Batches run only after all groups of the table are filled. Every non-null
                // statement is closed here in both modes.
                for (PreparedStatement preparedStatement : statements) {

                    if (preparedStatement != null) {

                        if (used == true) {

                            preparedStatement.executeBatch();

                        }

                        DbUtils.closeQuietly(preparedStatement);

                    }

                }

            } else {

                logger.error("Can't update table \"" + tableName + "\"");

            }

        }

    }

    /**
     * Methode um einen Wert in ein PraparedStatement einzutragen.
     *
     * @param stmt    PreparedStatement das verwendet werden soll.
     * @param pos     Integer der Spalte in welche der Wert eingetragen werden soll.
     * @param value   Wert der eingetragen werden soll.
     * @param colType Spaltentype in dem der Wert eingetragen werden soll.
     *
     * @throws SQLException SQLException falls irgendetwas mit dem PreparedStatement nicht stimmt.
     */
    protected static void setStatementValue(PreparedStatement stmt, int pos, String value, ColumnType colType) throws SQLException {

        // Values arrive as text and are parsed according to the column type. Numeric and date
        // parsing throws an unchecked exception on malformed input, which the SQLException handler
        // in fillRow does not catch.
        switch (colType) {

            case INT:

                stmt.setInt(pos, Integer.valueOf(value));

                break;

            case LONGINT:

                stmt.setLong(pos, Long.valueOf(value));

                break;

            case STRING:

                stmt.setString(pos, UTFCodec.encode(value));

                break;

            case TEXT:

                stmt.setString(pos, UTFCodec.encode(value));

                break;

            case BOOL:

                // "1" or "true" in any letter case binds true. Every other value, including an
                // empty one, binds false.
                stmt.setBoolean(pos, value.equals("1") || Boolean.valueOf(value));

                break;

            case BLOB:

                // TODO Base64 oder einfach das Binary direkt direkt einfügen.

                throw new UnsupportedOperationException("There is no BLOB support for default values yet!");

            case DOUBLE:

                stmt.setDouble(pos, Double.valueOf(value));

                break;

            case DATE:

                // Expects the JDBC date escape form yyyy-[m]m-[d]d.
                stmt.setDate(pos, Date.valueOf(value));

                break;

            default:
                break;

        }

    }

}
