package de.zalronix.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * The SQL statements of a class, read from the class path beside it: {@code X.<dbAppendix>.properties}
 * (e.g. {@code ServerCase.mysql.properties}), else {@code X.properties}; and the database type of
 * the current unit (setting dbAppendix: oracle, mssql, mysql, hsqldb).
 */
public final class MXProperties {

    private static final Map<String, MXProperties> CACHE = new ConcurrentHashMap<String, MXProperties>();

    private final Class<?> clazz;

    private final String source;

    private final Properties statements;

    private MXProperties(Class<?> clazz, String source, Properties statements) {
        this.clazz = clazz;
        this.source = source;
        this.statements = statements;
    }

    public static MXProperties loadForClass(Class<?> clazz) {
        return loadForClass(clazz, getDBAppendix());
    }

    private static MXProperties loadForClass(Class<?> clazz, String appendix) {
        String cacheKey = clazz.getName() + "|" + appendix;
        MXProperties loaded = CACHE.get(cacheKey);
        if (loaded == null) {
            loaded = load(clazz, appendix);
            CACHE.put(cacheKey, loaded);
        }
        return loaded;
    }

    private static MXProperties load(Class<?> clazz, String appendix) {
        String[] names = { clazz.getSimpleName() + "." + appendix + ".properties", clazz.getSimpleName() + ".properties" };
        for (String name : names) {
            InputStream in = clazz.getResourceAsStream(name);
            if (in == null) {
                continue;
            }
            Properties statements = new Properties();
            try {
                try {
                    statements.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.exception("Reading the SQL statements " + name + " failed: ", e, false);
            }
            return new MXProperties(clazz, clazz.getName() + " (" + name + ")", statements);
        }
        Log.logwarn("No SQL statements found for " + clazz.getName() + " (" + names[0] + ")");
        return new MXProperties(clazz, clazz.getName(), new Properties());
    }

    /** The statement stored under the key; a missing one is logged and given as empty text. */
    public MXString get(String key) {
        String statement = statements.getProperty(key);
        if (statement == null) {
            Log.logwarn("SQL statement " + key + " missing for " + source);
            statement = "";
        }
        return new MXString(statement.trim());
    }

    /** The statement as written for the given database type (null: the current unit's). */
    public MXString get(String key, String appendix) {
        if (appendix == null || appendix.trim().length() == 0) {
            return get(key);
        }
        return loadForClass(clazz, appendix.trim().toLowerCase(Locale.ENGLISH)).get(key);
    }

    /** The current unit's database type, lower case (e.g. "mysql"). */
    public static String getDBAppendix() {
        return Global.getDbAppendix().trim().toLowerCase(Locale.ENGLISH);
    }

    /** The database type changed: statements are read again for the new type. */
    public static void resetAppendix(String appendix) {
        CACHE.clear();
        Log.debug("MXProperties: database type now " + appendix);
    }

    public static boolean isOracle() {
        return getDBAppendix().startsWith("oracle");
    }

    public static boolean isMssql() {
        return getDBAppendix().startsWith("mssql");
    }

    public static boolean isMySql() {
        String appendix = getDBAppendix();
        return appendix.startsWith("mysql") || appendix.startsWith("mariadb");
    }

    public static boolean isHsqlDB() {
        return getDBAppendix().startsWith("hsql");
    }

    /** A SELECT limited to the rows of the setting "limit" if it is given; see {@link #limitSettings(String, int)}. */
    public static String limitSettings(String sql) {
        int limit = Global.getIntProperty("limit", 0);
        return limit > 0 ? limitSettings(sql, limit) : sql;
    }

    /**
     * A SELECT returning at most limit rows, in the current database's dialect; unchanged if the
     * setting uselimit is 0 or the statement is no SELECT.
     */
    public static String limitSettings(String sql, int limit) {
        if ("0".equals(Global.getProperty("uselimit", "1").trim())) {
            return sql;
        }
        String trimmed = sql.trim();
        if (!trimmed.toLowerCase(Locale.ENGLISH).startsWith("select")) {
            return sql;
        }
        if (isOracle()) {
            return "SELECT * FROM (" + trimmed + ") WHERE ROWNUM <= " + limit;
        }
        if (isMssql()) {
            return "SELECT TOP " + limit + trimmed.substring("select".length());
        }
        return trimmed + " LIMIT " + limit;
    }
}
