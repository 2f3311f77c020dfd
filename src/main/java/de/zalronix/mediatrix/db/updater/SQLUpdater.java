package de.zalronix.mediatrix.db.updater;

import de.zalronix.mediatrix.db.DatabaseInstanceBuild;
import de.zalronix.mediatrix.db.columntype.ColumnBaseType;
import de.zalronix.mediatrix.db.instance.AbstractDatabaseInstance;
import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.instance.metadata.update.DatabaseInstanceUpdateStrategy;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.TableMD;
import de.zalronix.mediatrix.db.updater.fill.DatabaseTablesFiller;
import de.zalronix.mediatrix.db.updater.log.SQLUpdateLoggerFactory;
import de.zalronix.mediatrix.db.updater.utils.DatabaseProperties;
import de.zalronix.mediatrix.xml.db.ExtensionXMLs;
import de.zalronix.mediatrix.xml.db.fill.DbFillXml;
import de.zalronix.mediatrix.xml.db.fill.DbFillXmlReader;
import de.zalronix.mediatrix.xml.db.structure.DbStructureXml;
import de.zalronix.mediatrix.xml.db.structure.DbStructureXmlReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Main class for the SQLUpdater.
 * 
 * <p>
 * Aktualisiert die Struktur der Datenbank und befüllt ihre Tabellen anhand
 * von XML-Beschreibungen; außerdem können aus einer vorhandenen Datenbank
 * Struktur- und Befüllungs-XMLs erzeugt werden.
 * <br>
 * 
 * Mit {@link #addStructureXML(Source)} oder {@link #addFillXML(Source)} kann man
 * eigene XML-Dateien setzen, bevor man {@link #updateDbStructure()} oder
 * {@link #fillDbTables()} aufruft. Wurde keine XML-Datei gesetzt, werden die
 * Standard-XMLs verwendet.
 */
public final class SQLUpdater {
    /** the log for the updater */
    private static final Logger LOG = Logger.getLogger(SQLUpdater.class.getName(), new SQLUpdateLoggerFactory());

    /** the DB connection properties */
    private final DatabaseProperties dbProp;

    /** see {@link AbstractDatabaseInstance} */
    private final AbstractDatabaseInstance dbInstance;

    /** see {@link InstanceMetadata} */
    private InstanceMetadata instanceMD;

    /** see {@link DbStructureXmlReader} */
    private DbStructureXmlReader dbStructureReader;

    /** see {@link DbFillXmlReader} */
    private DbFillXmlReader dbFillReader;

    /**
     * false, sobald das Aktualisieren einer Tabelle fehlgeschlagen ist
     */
    private boolean withoutErrors = true;

    /**
     * Konstruktor to {@link SQLUpdater} mit allen DB-Verbindungsinfo
     * 
     * @param dbProp
     *            Verbindungsdaten der Datenbank (Typ, Host, Port, Name,
     *            Benutzer, Passwort) sowie der Log-Modus, in dem keine
     *            Veränderungen an der Datenbank gemacht, sondern nur die
     *            auszuführenden SQL-Statements protokolliert werden
     */
    public SQLUpdater(final DatabaseProperties dbProp) throws IOException, ClassNotFoundException, SQLException {
        this.dbProp = dbProp;

        this.dbInstance = DatabaseInstanceBuild.from(dbProp.getDbAppendix(), dbProp.getDbHost(), dbProp.getDbPort(),
                dbProp.getDbName(), dbProp.getDbUser(), dbProp.getDbPassword(), dbProp.getLog());

    }

    /**
     * Constructor to {@link SQLUpdater} with {@link AbstractDatabaseInstance}.
     * Without database properties {@link #createDOM()} and
     * {@link #createFillValueDOM()} can not be used.
     * 
     * @param dbInstance
     *            the available database instance connection
     */
    public SQLUpdater(final AbstractDatabaseInstance dbInstance) {
        // With dbProp null, createDOM and createFillValueDOM throw a NullPointerException at
        // dbProp.getDbName(), before their try blocks.
        this.dbProp = null;
        this.dbInstance = dbInstance;
    }

    /**
     * Fügt die Standard-Strukturbeschreibung MediatrixDB.xml sowie die
     * Erweiterungen aus dbcreate.xml hinzu.
     * 
     * @see #updateDbStructure()
     */
    public void addDefaultStructureXML() throws Exception {
        // The file is loaded from the class path. getResourceAsStream returns null if the resource
        // is absent.
        final InputStream is = getClass().getClassLoader().getResourceAsStream("de/zalronix/mediatrix/MediatrixDB.xml");

        // addStructureXML must run before readTo, because it creates the dbStructureReader that
        // the extensions are read into.
        try {
            addStructureXML(new StreamSource(is));
        } finally {
            if (is != null)
                is.close();
        }
        ExtensionXMLs.readTo(dbStructureReader, "dbcreate.xml");
    }

    /**
     * Fügt eine weitere Strukturbeschreibung hinzu.
     * 
     * @param source
     *            die Quelle der XML-Datei
     */
    public void addStructureXML(final Source source) throws JAXBException, SAXException {
        // The reader is created once, with the instance's case mapper. Later calls append to it,
        // so all added sources are combined.
        if (dbStructureReader == null) // initialize DbStructureXmlReader
                                       // only one time as needed
            dbStructureReader = new DbStructureXmlReader(dbInstance.nameToDefaultCaseMapper());
        dbStructureReader.appendXml(source);
    }

    /**
     * Update database with strukturtabelle (XML-Datei). Wurde keine
     * XML-Datei gesetzt, wird automatisch
     * {@link #addDefaultStructureXML()} aufgerufen.
     */
    public void updateDbStructure() throws Exception {
        // update structure
        if (dbStructureReader == null)
            addDefaultStructureXML();
        updateDB(dbStructureReader.getXmlTables());
    }

    private void updateDB(final List<? extends TableMD> targetTables) {
        final DatabaseInstanceUpdateStrategy updateStrategy = new DatabaseInstanceUpdateStrategy(true);
        // Metadata is fetched fresh on each run. If it is null, no table is touched and
        // withoutErrors stays unchanged.
        instanceMD = dbInstance.getInstanceMetadata();

        if (instanceMD != null)
            for (final TableMD targetTable : dbStructureReader.getXmlTables())
                if (null == updateStrategy.createOrUpdate(instanceMD, targetTable)) {
                    LOG.error("Failed to update table \"" + targetTable.getName()
                            + "\" - giving up! See previous warnings for reasons.");
                    withoutErrors = false;
                }
    }

    /**
     * Überprüft, ob die Defaultwerte der Spalten in der Strukturbeschreibung
     * zum Spaltentyp passen.
     * 
     * @return false, wenn ein Defaultwert nicht zum Typ seiner Spalte passt
     * @throws Exception
     */
    public boolean testDefaulValue() throws Exception {
        boolean result = true;

        // Loads the defaults if needed, so calling this first also prepares the reader that
        // updateDbStructure uses.
        if (dbStructureReader == null)
            addDefaultStructureXML();

        for (final TableMD tableMD : dbStructureReader.getXmlTables())
            for (final ColumnMD column : tableMD.getColumns()) {
                // Columns without a default are not checked.
                if (column.getDefaultValue() == null)
                    continue;

                // wenn spalte nicht Null akzeptieren kann, muss Defaultwert
                // auch nicht leer sein
                if (!column.isNullable() && StringUtils.isEmpty(column.getDefaultValue()))
                    LOG.error("Column " + column.getKey() + " of table " + tableMD.getName().getKey()
                            + " ist not nullable, but contains empty default value");

                // Examples: a CHARSTRING default 'abc' passes and abc fails. A NUMERIC default 42,
                // -7 or +3 passes, while 3.5 or 1e3 fails.
                final boolean isNotStringDefault = column.getType().getBaseType().equals(ColumnBaseType.CHARSTRING)
                        && !column.getDefaultValue().matches("'.*'");
                final boolean isNotIntDefault = column.getType().getBaseType().equals(ColumnBaseType.NUMERIC)
                        && !column.getDefaultValue().matches("(\\+|-)?[0-9]+");
                // A nullable column may use NULL, in any letter case, as its default whatever its
                // type.
                final boolean isNULLDefaultAllowed = (column.isNullable()
                        && column.getDefaultValue().toLowerCase().equals("null"));

                // Every column is checked, so all mismatches are logged before false is returned.
                if ((isNotStringDefault || isNotIntDefault) && !isNULLDefaultAllowed) {
                    LOG.error("Default value of column \"" + column.getKey() + "\" of table \""
                            + tableMD.getName().getKey() + "\" doesn't matches for type " + column.getType().name()
                            + ".\nCharstring columns must be set in apostrophe and numeric columns must be only numbers values.");
                    result = false;
                }

            }
        return result;
    }

    /**
     * Fügt die Standard-Befüllung defaults.xml sowie die Erweiterungen aus
     * dbfill.xml hinzu.
     * 
     * @see #fillDbTables()
     */
    public void addDefaultFillXML() throws Exception {
        final InputStream is = getClass().getClassLoader().getResourceAsStream("de/zalronix/mediatrix/defaults.xml");
        // addFillXML must run first, because it creates the dbFillReader that the extensions are
        // read into.
        try {
            addFillXML(new StreamSource(is));
        } finally {
            if (is != null)
                is.close();
        }
        ExtensionXMLs.readTo(dbFillReader, "dbfill.xml");
    }

    /**
     * Fügt eine weitere Befüllungsbeschreibung hinzu.
     * 
     * @param source
     *            die Quelle der XML-Datei
     */
    public void addFillXML(final Source source) throws JAXBException, SAXException {
        if (dbFillReader == null) {// initialize DbFillXmlReader only one
                                   // time as needed
            dbFillReader = new DbFillXmlReader();
        }
        dbFillReader.appendXml(source);
    }

    /**
     * Befüllt die Zieldatenbank mit den Werten aus den gesetzten XML-Dateien.
     */
    public void fillDbTables() throws Exception {
        if (dbFillReader == null) {
            addDefaultFillXML();
        }

        // A new filler is created on each call, bound to the same database instance.
        final DatabaseTablesFiller filler = new DatabaseTablesFiller(dbInstance);

        filler.fill(dbFillReader.getFillContent());
    }

    /**
     * Schreibt die Struktur der Datenbank in eine XML-Datei.
     * 
     * @return {@code false}, wenn beim Eröffnen der DB oder beim Erzeugen der
     *         XML-Datei ein Fehler aufgetreten ist
     */
    public boolean createDOM() {
        // The file is written relative to the working directory. For example, dbName testDb gives
        // MediatrixDB-testDb.xml.
        final File file = new File("MediatrixDB-" + dbProp.getDbName() + ".xml");
        try {
            final InstanceMetadata instanceMetadata = dbInstance.getInstanceMetadata();
            if (instanceMetadata == null)
                return false;
            DbStructureXml.writeTo(file, instanceMetadata.getTables());
        } catch (final Exception e) {
            // Failures are reported through the instance and turned into false rather than thrown.
            dbInstance.operationFailed("Failed to create structure XML", e);
            return false;
        }

        return true;
    }

    /**
     * Schreibt die Inhalte der Datenbank als Befüllungswerte in eine
     * XML-Datei.
     * 
     * @return {@code false}, wenn beim Eröffnen der DB oder beim Erzeugen der
     *         XML-Datei ein Fehler aufgetreten ist
     */
    public boolean createFillValueDOM() {
        // The file is named after the database, for example defaults-testDb.xml, relative to the
        // working directory.
        final File target = new File("defaults-" + dbProp.getDbName() + ".xml");

        try {
            DbFillXml.writeTo(target, dbInstance);
        } catch (final Exception e) {
            dbInstance.operationFailed("Failed to create XML with default values", e);
            return false;
        }

        return true;
    }

    /**
     * Schließt {@link AbstractDatabaseInstance dbInstance}.
     */
    public void finish() {
        dbInstance.close();
    }

    /**
     * Returns the number of database statements.
     * 
     * @return the numbers of statements
     */
    public int getChangeCount() {
        // Counts the statements the instance issued, not tables or columns. MediatrixUpdate
        // reports this number as changes.
        return dbInstance.getStatementCount();
    }

    /**
     * @return true, wenn alle Tabellen ohne Fehler aktualisiert wurden
     */
    public boolean isWithoutErrors() {
        return withoutErrors;
    }

    /**
     * Drop all tables of the database instance.
     * 
     * @return false, if the metadata is not available or dropping failed
     */
    public boolean dropDatabase() {
        try {
            final InstanceMetadata instanceMetadata = dbInstance.getInstanceMetadata();
            if (instanceMetadata == null)
                return false;
            final List<InstanceTable> tables = instanceMetadata.getTables();
            for (final InstanceTable table : tables) {
                LOG.info("Table " + table + " will be dropped");
                // The first failing drop ends the loop, so any tables after it remain and false is
                // returned.
                table.dropTable();
            }

        } catch (final Exception e) {
            LOG.fatal("Unable to drop all tables", e);
            return false;
        }
        return true;
    }
}
