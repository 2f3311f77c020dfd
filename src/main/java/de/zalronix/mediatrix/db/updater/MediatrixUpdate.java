package de.zalronix.mediatrix.db.updater;

import de.zalronix.base.Global;
import de.zalronix.dao.dbutil.DBInitBuilder;
import de.zalronix.mediatrix.db.updater.log.SQLUpdateLoggerFactory;
import de.zalronix.mediatrix.db.updater.utils.DatabaseProperties;
import de.zalronix.mediatrix.db.updater.utils.SQLUpdaterCLIParser;
import de.zalronix.mediatrix.db.updater.utils.SQLUpdaterUtil;
import de.zalronix.mediatrix.utils.log.NewLogForEachRunFileAppender;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Mediatrix-DB-SQLUpdater.
 * 
 * <p>
 * Dies ist die 'main'-Klasse zum Updaten, Ausgeben von Beschreibungen und
 * Daten in eine Zieldatenbank. Diese Klasse nimmt nur Aufgaben in der BKL
 * wahr. Die eigentlichen Updates führt die Klasse {@link SQLUpdater} durch. <br>
 * Diese Klasse ist ein typischer Wrapper für {@link SQLUpdater}.<br>
 * Für Details bitte hier nachsehn: <br>
 * {@link SQLUpdater}
 * 
 */
public final class MediatrixUpdate {
    /** the log for the application */
    private static final Logger logger = Logger.getLogger(MediatrixUpdate.class.getName(),
            new SQLUpdateLoggerFactory());

    /**
     * Starts the SQLUpdater from the command line.
     * 
     * @param args
     *            the arguments. They are evaluated via
     *            {@link SQLUpdaterCLIParser}. <br>
     *            To customize the SQLUpdater, use one of the constructors of
     *            {@link SQLUpdater} itself and then directly call the methods
     *            for updating the database and/or the
     *            {@link SQLUpdater#createDOM()} or the
     *            {@link SQLUpdater#createFillValueDOM()} methods.
     */
    public static final void main(final String args[]) {
        if (!execute(args))
            System.exit(1);
    }

    private static boolean execute(final String[] args) {
        final SQLUpdaterCLIParser cliParser = new SQLUpdaterCLIParser();

        try {
            final CommandLine cl = cliParser.parse(args);

            // config.properties und Logger initialisieren
            final DatabaseProperties dbProp = cliParser.getDatabaseProperties(cl);
            // The logger is set up before the first log call, so this run's messages also reach
            // the file appender.
            if (!initLogger(dbProp))
                return false;

            // Konfiguration in Log vermerken
            final StringBuilder sb = new StringBuilder("init SQLUpdater ");
            // Option c means the configuration came from Global.getPathToConfig(). Otherwise the
            // run is logged as using a custom configuration.
            if (cl.hasOption('c'))
                sb.append("with configuration in \"").append(Global.getPathToConfig()).append("\"");
            else
                sb.append("with custom configuration");
            logger.info(sb);

            // Datenbank updaten
            if (update(dbProp, cl))
                return true;
            else {
                // console.log is the default file name chosen in initLogger.
                logger.fatal("THERE WERE ERRORS: please check the console.log-file!");
                return false;
            }
        } catch (final ParseException e) {
            // A parse error prints the help text instead of logging, because the logger is not yet
            // initialized at this point.
            SQLUpdaterCLIParser.printHelp("Error in parsing arguments:\n" + e.getMessage());
            return false;
        } catch (final Exception e) {
            logger.fatal("SQLUpdater failed", e);
            return false;
        }
    }

    /**
     * Initialize the logger with log4j
     * 
     * @return true, if initializing log4j was successful
     */
    private static boolean initLogger(final DatabaseProperties dbProp) {
        // Versuch, die root-console appender zu bekommen
        Appender appender = SQLUpdaterUtil.getRootConsoleAppender();

        // wenn es keine root-console appender gibt, erzeuge eine neue
        if (appender == null) {
            // The name "stdout" is set only on a newly created appender. An existing root console
            // appender keeps its name.
            appender = new ConsoleAppender();
            appender.setName("stdout");
        }
        // setze das Style PatternLayout
        appender.setLayout(SQLUpdaterUtil.SQLUPDATER_PATTERN_LAYOUT);

        try {
            // einen neuen root file log appender erzeugen
            PatternLayout layout = SQLUpdaterUtil.SQLUPDATER_PATTERN_LAYOUT;
            // Plain mode writes only the message and a line break, without the shared pattern.
            if (dbProp.getLogPlain())
                layout = new PatternLayout("%m%n");

            // The system property overrides the file name. Without it, console.log is used.
            final String logFileName = System.getProperty("de.zalronix.mediatrix.update.logging.logfilename",
                    "console.log");
            final Appender rootAppender = new NewLogForEachRunFileAppender(layout, logFileName);
            Logger.getRootLogger().addAppender(rootAppender);

            return true;
        } catch (final IOException e) {
            // On failure no file appender is added to the root logger.
            e.printStackTrace();
            System.err
                    .println("Try the \"de.zalronix.mediatrix.update.logging.logfilename\" runtime variable. - System will exit now!");
            return false;
        }
    }

    /**
     * Aktualisiert bzw. befüllt die Datenbank oder erzeugt XML-Beschreibungen,
     * je nach den übergebenen Optionen. Mit Hilfe von
     * {@link CommandLine#hasOption(char)} wird festgelegt, was zu tun ist.
     * 
     * Nach der Ausführung wird der {@link SQLUpdater} in einem
     * try-finally-Block geschlossen. Die Exception wird weitergeworfen.
     * 
     * @param dbProp
     *            die Verbindungsdaten der Datenbank
     * @param cl
     *            die Kommandozeile mit den Optionen
     * @return true, if DB-Instanz aktualisiert wurde, oder nicht aktualisiert
     *         werden muss
     */
    private static boolean update(final DatabaseProperties dbProp, final CommandLine cl) throws Exception {
        // The updater is built from the connection data here. The finally block below closes it on
        // every path, including the early returns.
        final SQLUpdater updater = new SQLUpdater(dbProp);
        try {
            logger.info("SQLUpdater initialized");

            // Only the first matching option is acted on, in this order. For example, with both U
            // and f given, only the structure is updated.
            if (cl.hasOption('U')) {
                // just update structure

                if (!updater.testDefaulValue())
                    return false;

                updater.updateDbStructure(); // updates using the already set
                                             // XMLs

            } else if (cl.hasOption('f'))
                // just fill values
                updater.fillDbTables();

            else if (cl.hasOption("Uf")) {
                // first update structure, then fill values
                if (!updater.testDefaulValue())
                    return false;

                updater.updateDbStructure();
                updater.fillDbTables();

            } else if (cl.hasOption("xml")) {
                // structure from the given xml file
                updater.addStructureXML(sourceFromOption(cl, "xml"));
                if (!updater.testDefaulValue())
                    return false;

                updater.updateDbStructure(); // updates using the just then set
                                             // XMLs

            } else if (cl.hasOption("xmlf")) {
                // fill values from the given xml file
                updater.addFillXML(sourceFromOption(cl, "xmlf"));
                updater.fillDbTables(); // fills using the just then set XMLs

            } else if (cl.hasOption('x'))
                // creates a structure xml file for given database, no update
                // and nor filling
                return updater.createDOM();

            else if (cl.hasOption("xf"))
                // creates a fill xml file for given database, no update and nor
                // filling
                return updater.createFillValueDOM();

            else if (cl.hasOption("droptables"))
                // drop all tables
                return updater.dropDatabase();

            final int changes = updater.getChangeCount();

            // In log mode statements are only recorded, so a nonzero count then means statements
            // that would have run.
            if (changes == 0)
                logger.info("No changes needed - your database is already up to date!");
            else if (dbProp.getLog())
                logger.info("Log mode enabled, no changes were made to the database!");
            else
                logger.info(changes + " table(s) and/or column(s) updated");

        } finally {
            updater.finish();
        }

        // Only a failed table update in updateDbStructure sets this to false.
        return updater.isWithoutErrors();
    }

    private static Source sourceFromOption(final CommandLine cl, final String option) {
        // The option value is read as a file path, resolved against the working directory when
        // relative.
        final File f = new File(cl.getOptionValue(option));
        return new StreamSource(f);
    }

    /**
     * Erzeugt eine In-Memory-HSQLDB mit aktueller Struktur und Standardwerten
     * und liefert eine Verbindung darauf.
     */
    public static Connection createNewHSQLDBConnection() {
        try {
            // Basis-URL für die Verbindungs-URL: In-Memory-HSQLDB
            System.setProperty("de.zalronix.dbinit.baseurl", "jdbc:hsqldb:mem:");

            final DatabaseProperties dbProps = new DatabaseProperties();
            dbProps.setProperty("dbAppendix", "hsqldb");
            dbProps.setProperty("dbName", "testDb");
            dbProps.setProperty("dbUser", "root");
            dbProps.setProperty("dbPassword", "db-password-placeholder");

            final SQLUpdater updater = new SQLUpdater(dbProps);

            // Structure comes first, then values, so the fill targets tables that already exist.
            updater.updateDbStructure();
            updater.fillDbTables();

            // create connection url
            final DBInitBuilder dbinitBuilder = new DBInitBuilder("hsqldb");
            // Host and port are empty for the in-memory database. Name, user and password must
            // match those given to the updater, so the connection reaches the database it just
            // built.
            final String dbUrl = dbinitBuilder.getDatabaseURL("", "", "testDb");

            return DriverManager.getConnection(dbUrl, "root", "db-password-placeholder");

        } catch (final Exception e) {
            // Every failure, checked ones included, reaches the caller unchecked with the cause
            // attached.
            throw new RuntimeException("Something went BOOOM!", e);
        }
    }
}
