package de.zalronix.base;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Settings of the current unit: its mediatrix.properties in the unit home (the default unit) or in
 * the unit's subfolder, overlaid by the rows of the servicecenter table unless load_db_conf is 0.
 */
public final class Global {

    /** Name of the unit whose settings lie directly in the unit home. */
    public static final String DEFAULT_MANDANT_NAME = "default";

    /** Name of the settings file of a unit. */
    static final String CONFIG_FILE = "mediatrix.properties";

    private static final Map<String, Properties> CONFIGS = new HashMap<String, Properties>();

    private static final Map<String, String> KNOWN_ADDRESSES = Collections.synchronizedMap(new HashMap<String, String>());

    private static volatile String pathToConfig = System.getProperty("mediatrix.unithome", System.getProperty("user.home"));

    /** Once set (embedded use), the settings are kept in memory and not read from files again. */
    private static volatile boolean erpsConfigDisabled;

    private static volatile boolean serverDebug;

    private Global() {
    }

    // ---------------------------------------------------------------- unit home and settings

    /** Sets the unit home folder and drops all loaded settings. */
    public static void changePathToConfig(String path) {
        synchronized (CONFIGS) {
            pathToConfig = path;
            CONFIGS.clear();
        }
    }

    public static String getPathToConfig() {
        return pathToConfig;
    }

    /** The settings file of a unit: in the unit home for the default unit, else in its subfolder. */
    static File getUnitConfigFile(String home, String unitName) {
        if (unitName == null || DEFAULT_MANDANT_NAME.equals(unitName)) {
            return new File(home, CONFIG_FILE);
        }
        return new File(new File(home, unitName), CONFIG_FILE);
    }

    /** True if the unit has settings: loaded ones or a settings file under the unit home. */
    static boolean unitExists(String unitName) {
        synchronized (CONFIGS) {
            if (CONFIGS.containsKey(unitName)) {
                return true;
            }
        }
        return getUnitConfigFile(pathToConfig, unitName).isFile();
    }

    /** The (live) settings of the current unit. */
    public static Properties getConfig() {
        String unit = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        synchronized (CONFIGS) {
            Properties config = CONFIGS.get(unit);
            if (config == null) {
                config = new ErpsCfg(pathToConfig).load(unit);
                CONFIGS.put(unit, config);
                overlayServiceCenter(config);
            }
            return config;
        }
    }

    /** Reads the current unit's settings again (file and servicecenter table). */
    public static void reInit() {
        String unit = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        synchronized (CONFIGS) {
            if (erpsConfigDisabled) {
                overlayServiceCenter(getConfig());
                return;
            }
            CONFIGS.remove(unit);
            getConfig();
        }
    }

    /** Gives the unit the settings of the configuration (embedded use and web services). */
    public static void setUpMandant(String unitName, ErpsCfg erpsCfg) {
        synchronized (CONFIGS) {
            CONFIGS.put(unitName, erpsCfg.load(unitName));
        }
    }

    /** From now on the settings are kept in memory only. */
    public static void disableERPSConfig() {
        erpsConfigDisabled = true;
    }

    private static void overlayServiceCenter(Properties config) {
        if ("0".equals(config.getProperty("load_db_conf", "1").trim())
                || config.getProperty("dbName", "").trim().length() == 0) {
            return;
        }
        Connection con = null;
        IConnectionPool pool = null;
        try {
            pool = DBConnectionPoolFactory.getPool();
            con = pool.getCon();
            PreparedStatement ps = con.prepareStatement("SELECT attribut, wert, typ FROM servicecenter");
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String name = UTFCodec.decode(rs.getString("attribut"));
                    String value = UTFCodec.decode(rs.getString("wert"));
                    String type = UTFCodec.decode(rs.getString("typ"));
                    if (name == null || name.trim().length() == 0 || value == null) {
                        continue;
                    }
                    if ("boolean".equalsIgnoreCase(type == null ? "" : type.trim())) {
                        value = Boolean.parseBoolean(value.trim()) || "1".equals(value.trim()) ? "1" : "0";
                    }
                    config.setProperty(name.trim(), value.trim());
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            Log.debug("Global: no settings read from table servicecenter: " + e);
        } finally {
            if (pool != null && con != null) {
                pool.releaseCon(con);
            }
        }
    }

    public static String getProperty(String key, String defaultValue) {
        return getConfig().getProperty(key, defaultValue);
    }

    public static void putProperty(String key, String value) {
        getConfig().setProperty(key, value);
    }

    public static int getIntProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLongProperty(String key, long defaultValue) {
        try {
            return Long.parseLong(getProperty(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static boolean isOn(String key, String defaultValue) {
        String value = getProperty(key, defaultValue).trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)
                || "yes".equalsIgnoreCase(value);
    }

    // ---------------------------------------------------------------- database

    public static String getDbAppendix() {
        return getProperty("dbAppendix", "mysql");
    }

    public static String getDbHost() {
        return getProperty("dbHost", "localhost");
    }

    public static String getDbPort() {
        return getProperty("dbPort", "3306");
    }

    public static String getDbName() {
        return getProperty("dbName", "");
    }

    public static String getDbUser() {
        return getProperty("dbUser", "");
    }

    public static String getPassword() {
        return getProperty("dbPassword", "");
    }

    /** Largest document or attachment (MB) kept in the database. */
    public static int _getDbMaxMB() {
        return getIntProperty("dbMaxMB", 5);
    }

    public static void setDbAppendix(String value) {
        putProperty("dbAppendix", value);
    }

    public static void setDbHost(String value) {
        putProperty("dbHost", value);
    }

    public static void setDbPort(String value) {
        putProperty("dbPort", value);
    }

    public static void setDbName(String value) {
        putProperty("dbName", value);
    }

    public static void setDbUser(String value) {
        putProperty("dbUser", value);
    }

    public static void setPassword(String value) {
        putProperty("dbPassword", value);
    }

    public static void setDbMaxMB(String value) {
        putProperty("dbMaxMB", value);
    }

    public static boolean isOracleFullText() {
        return getDbAppendix().toLowerCase().startsWith("oracle") && isOn("oracle.fulltext", "0");
    }

    public static boolean isOracle8() {
        return getDbAppendix().toLowerCase().startsWith("oracle8");
    }

    public static boolean isMssql2005Contains() {
        return getDbAppendix().toLowerCase().startsWith("mssql") && isOn("mssql2005contains", "0");
    }

    public static boolean isMssql2008Contains() {
        return getDbAppendix().toLowerCase().startsWith("mssql") && isOn("mssql2008contains", "0");
    }

    public static boolean isCaseInsensitive() {
        return isOn("caseinsensitive", "0");
    }

    // ---------------------------------------------------------------- switches

    public static boolean isOPModeLock() {
        return isOn("opmodelock", "0");
    }

    public static int getTPVorlageVerzoegerung() {
        return getIntProperty("tpvorlageverzoegerung", 0);
    }

    public static String getSinglemodusIndex() {
        return getProperty("singlemodus.index", "");
    }

    public static boolean getRequeueModeOnSMTPFailure() {
        return isOn("requeuemode.smtpfailure", "0");
    }

    public static boolean isDefaultReplyTo() {
        return isOn("defaultreplyto", "0");
    }

    public static boolean isLogEveryMail() {
        return isOn("logeverymail", "0");
    }

    /** ignoremessageid is "off" or names the mode; the old values 0/1 still count. */
    public static boolean isIgnoreMessageID() {
        String value = getProperty("ignoremessageid", "off").trim();
        return !"off".equalsIgnoreCase(value) && !"0".equals(value) && value.length() > 0;
    }

    public static boolean isPOPDebug() {
        return isOn("popdebug", "0");
    }

    /** host:port of a POP/IMAP proxy, empty for none. */
    public static String getPOPProxy() {
        return getProperty("popproxy", "");
    }

    /** host:port of an SMTP proxy, empty for none. */
    public static String getSMTPProxy() {
        return getProperty("smtpproxy", "");
    }

    public static boolean isSMTPDebug() {
        return isOn("smtpdebug", "0");
    }

    public static boolean isSMPTTrace() {
        return isOn("smtptrace", "0");
    }

    public static boolean isSmtpDate() {
        return isOn("smtpdate", "0");
    }

    public static boolean isSearchnames() {
        return isOn("searchnames", "0");
    }

    public static boolean isDeleteattachment() {
        return isOn("deleteattachment", "0");
    }

    public static boolean isSperreDebug() {
        return isOn("sperredebug", "0");
    }

    public static boolean isTBSearch() {
        return isOn("tbsearch", "0");
    }

    public static boolean isServerDebug() {
        return serverDebug;
    }

    /** "1" (or "true") switches the server debug output on. */
    public static void enableServerDebug(String value) {
        serverDebug = "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    // ---------------------------------------------------------------- logs, paths, resources

    /** Longest text written to the operator log. */
    public static int getOperatorLogLength() {
        return getIntProperty("operatorlog.length", 255);
    }

    public static String getLogDateFormat() {
        return getProperty("logdateformat", "dd.MM.yyyy HH:mm:ss");
    }

    public static String getLogpath() {
        return getProperty("logpath", System.getProperty("user.home", ""));
    }

    /** Extra class path for compiling business rules. */
    public static String getClassPath() {
        return getProperty("brule.classpath", "");
    }

    /** Texts of the customer fields (tags) used in answers. */
    public static ResourceBundle getCustomerBasisBundle() {
        return MediatrixServerBundle.getBundle(getProperty("customerbasisbundle", "de/zalronix/base/CustomerBasis"));
    }

    // ---------------------------------------------------------------- known addresses

    /** True if the address is one of the known (operators') addresses. */
    public static boolean knownAddress(String address) {
        return KNOWN_ADDRESSES.containsValue(address);
    }

    /** Records the address an operator's login came from. */
    public static void loginAddress(String login, String address) {
        KNOWN_ADDRESSES.put(login, address);
    }

    /** Forgets the address of an operator's login. */
    public static void logoutAddress(String login) {
        KNOWN_ADDRESSES.remove(login);
    }
}
