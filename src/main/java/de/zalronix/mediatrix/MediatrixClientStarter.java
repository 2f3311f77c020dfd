package de.zalronix.mediatrix;

import de.zalronix.MediatrixClient;
import de.zalronix.mediatrix.modules.tools.logger.LoggerConfigurator;
import de.zalronix.mediatrix.tools.logger.ClientLoggerConfigurator;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * The {@link MediatrixClient} is started with {@link #main(String[])}.
 */
public class MediatrixClientStarter {

    /** The client's log file, beside its user profile. */
    static final File LOG_FILE = new File(new File(System.getProperty("user.home"), ".mediatrix"), "client.log");

    /**
     * @param args
     *            passed on to {@link MediatrixClient#main(String[])}
     */
    public static void main(final String[] args) {
        configureLog(new ClientLoggerConfigurator());
        MediatrixClient.main(args);
    }

    /** The log goes to {@link #LOG_FILE}, rolled at the configurator's file size, its kept files, at the client level. */
    static void configureLog(LoggerConfigurator configurator) {
        try {
            LOG_FILE.getParentFile().mkdirs();
            RollingFileAppender appender = new RollingFileAppender(
                    new PatternLayout("%d{ISO8601} %-5p [%X{app}] %m%n"), LOG_FILE.getPath(), true);
            appender.setMaxFileSize(configurator.getLogFileSize());
            appender.setMaxBackupIndex(configurator.getLogKeeps());
            Logger.getRootLogger().addAppender(appender);
            Logger.getRootLogger().setLevel(Level.toLevel(configurator.getLogLevelClient(), Level.INFO));
        } catch (IOException e) {
            // without its file the client logs to the console (Log.init)
            e.printStackTrace();
        }
    }
}
