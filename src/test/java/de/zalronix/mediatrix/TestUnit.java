package de.zalronix.mediatrix;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.db.updater.MediatrixUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;

/**
 * One unit for the whole test run: a fresh database on the local MariaDB (scripts/database.sh), its
 * tables and default rows made by the project's updater, and a unit home whose mediatrix.properties
 * points at it. A test class that changes whole tables takes a unit of its own ({@link #ownHome()}).
 * The databases are dropped when the JVM ends.
 */
public final class TestUnit {

    public static final String URL = "jdbc:mysql://127.0.0.1:3306/";
    public static final String USER = "mediatrix";
    public static final String PASSWORD = "mediatrix";

    private static File shared;
    private static String sharedDbName;
    private static File home;
    private static String dbName;

    private TestUnit() {
    }

    /** Creates the shared unit at the first call and makes it the current unit home (again). */
    public static synchronized File home() throws Exception {
        if (shared == null) {
            shared = ownHome();
            sharedDbName = dbName;
        }
        home = shared;
        dbName = sharedDbName;
        Global.changePathToConfig(home.getPath());
        return home;
    }

    /**
     * A further unit with a fresh database of its own, made the same way, for a test class that changes whole
     * tables or reads them all; it is the current unit (home(), dbName(), connect()) until the next home().
     */
    public static synchronized File ownHome() throws Exception {
        final String name = "mxtest_" + Long.toString(System.nanoTime(), 36);
        execute("CREATE DATABASE " + name + " CHARACTER SET utf8mb4");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    execute("DROP DATABASE " + name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        File unit = Files.createTempDirectory("unithome").toFile();
        Properties settings = new Properties();
        settings.setProperty("dbAppendix", "mysql");
        settings.setProperty("dbHost", "127.0.0.1");
        settings.setProperty("dbPort", "3306");
        settings.setProperty("dbName", name);
        settings.setProperty("dbUser", USER);
        settings.setProperty("dbPassword", PASSWORD);
        try (OutputStream out = new FileOutputStream(new File(unit, "mediatrix.properties"))) {
            settings.store(out, "test unit");
        }
        MediatrixUpdate.main(new String[] {"-c", unit.getPath(), "-Uf"});
        home = unit;
        dbName = name;
        Global.changePathToConfig(home.getPath());
        return home;
    }

    public static String dbName() {
        return dbName;
    }

    /** A connection of its own to the test database, outside the program's pool. */
    public static Connection connect() throws Exception {
        return DriverManager.getConnection(URL + dbName + "?nullCatalogMeansCurrent=true", USER, PASSWORD);
    }

    /** Runs one statement with its values as parameters, e.g. a test's own rows. */
    public static void execute(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }

    private static void execute(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }
}
