package de.zalronix.mediatrix.db.updater.utils;

import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.db.updater.log.SQLUpdateLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Contains constants and methods used by the SQLUpdater.
 */
public final class SQLUpdaterUtil {

    /**
     * Pattern layout for the SQLUpdater log output.
     */
    public static final PatternLayout SQLUPDATER_PATTERN_LAYOUT = new PatternLayout("%d{dd.MM.yyyy HH:mm:ss,SSS} %-5p %-15c{1}:%-3L > %m%n");
    private static final String TABLE_NAME_HOLDER = "<tablename>";
    private static final String COLUMN_NAME_HOLDER = "<columnname>";
    /**
     * Logger.
     */
    private static Logger logger = Logger.getLogger(SQLUpdaterUtil.class.getName(), new SQLUpdateLoggerFactory());

    /**
     * Statically use only.
     *
     */
    private SQLUpdaterUtil() {
        // Utility.
    }

    /**
     * Returns the registered console appender for the root logger: the appender named "stdout" if present,
     * otherwise the first {@link ConsoleAppender} found.
     *
     * @return The default console appender for the root logger, or null if none is registered.
     */
    public static ConsoleAppender getRootConsoleAppender() {

        // An appender named "stdout" is cast to ConsoleAppender. Otherwise the first console
        // appender in registration order is returned.
        Appender appender = Logger.getRootLogger().getAppender("stdout");

        if (appender != null) {

            return (ConsoleAppender) appender;

        }

        @SuppressWarnings("unchecked")
        Enumeration<Appender> appenders = Logger.getRootLogger().getAllAppenders();

        while (appenders.hasMoreElements()) {

            Appender app = appenders.nextElement();

            if (app instanceof ConsoleAppender) {

                return (ConsoleAppender) app;

            }

        }

        return null;

    }

    /**
     * Validates the given appendix by checking against the predefined one of the used database.
     *
     * @param dbappendix The predefine appendix
     *
     * @param appendix   The appendix to test
     *
     * @return True if the given is valid and thus supported by the used database. Otherwise false will be returned.
     */
    public static boolean isDbAppendixValid(final String dbappendix, String appendix) {

        // This is a substring test against the lowercased predefined appendix, so appendix must
        // itself be lower case to match. For example, "mysql" matches a predefined "MySQL".
        if (dbappendix.toLowerCase().contains(appendix)) {

            return true;

        }

        return false;

    }

    /**
     * Loads the predefine text, replaces the parameter and prints the message after informing the admin about the
     * current configuration problem.
     *
     * @param tableName  The table name inserted into the message
     * @param columnName The column name inserted into the message
     */
    public static final void printErrorMSSQLTextBlobMismatchManual(String tableName, String columnName) {

        InputStream in = null;

        try {

            in = SQLUpdaterUtil.class.getClassLoader().getResourceAsStream("de/zalronix/mediatrix/manual_blob_text_mssql.txt");

            StringBuffer sb = new StringBuffer();

            @SuppressWarnings("unchecked")
            List<String> lines = IOUtils.readLines(in);

            // Lines are rejoined with the platform line separator, so the message keeps its line
            // breaks on any system.
            for (String line : lines) {

                sb.append(line);
                sb.append(SystemUtils.LINE_SEPARATOR);

            }

            String finalLine = replaceTableNameAndColumnName(sb.toString(), tableName, columnName);

            logger.info(SystemUtils.LINE_SEPARATOR + finalLine);

        } catch (IOException e) {

            logger.fatal("Failed to print error message!", e);

        } finally {

            IOUtils.closeQuietly(in);

        }

    }

    /**
     * Replaces the table and column name placeholders in the given text.
     *
     * @param line       The text containing the placeholders
     * @param tableName  The table name
     * @param columnName The column name
     *
     * @return The text with the placeholders replaced
     */
    private static final String replaceTableNameAndColumnName(String line, String tableName, String columnName) {

        // Every occurrence is replaced. The table name goes in first, so a column placeholder
        // inside the table name would also be replaced by the column name.
        String result = line.replace(TABLE_NAME_HOLDER, tableName);
        result = result.replace(COLUMN_NAME_HOLDER, columnName);

        return result;

    }

    /**
     * UTF-8 encodes an array of given strings.
     *
     * @param strArray array of strings to encode.
     * @return the encoded array.
     */
    public static final String[] utfEncode(String... strArray) {

        // Works in place: the passed array is changed and returned, so callers passing their own
        // array see it encoded.
        for (int i = 0; i < strArray.length; i++) {

            strArray[i] = UTFCodec.encode(strArray[i]);

        }

        return strArray;

    }

    /**
     * UTF-8 decodes an array of given strings.
     *
     * @param strArray array of strings to decode.
     * @return the decoded array.
     */
    public static final String[] utfDecode(String... strArray) {

        // Same in-place rule as utfEncode: the passed array itself is decoded.
        for (int i = 0; i < strArray.length; i++) {

            strArray[i] = UTFCodec.decode(strArray[i]);

        }

        return strArray;

    }

}
