package de.zalronix.mediatrix.modules.tools.logger;

/**
 * Supplies the log settings (sizes, levels, switches) of one program part.
 */
public interface LoggerConfigurator {

    String getLogDebugMSSQL();

    String getLogFileSize();

    int getLogKeeps();

    boolean isLogDb();

    boolean isLogDebug();

    boolean isWindowsEventLog();

    String getLogLevelArchiv();

    String getLogLevelEmail();

    String getLogLevelEscalation();

    String getLogLevelPtme();

    String getLogLevelClient();

    String getLogLevelWebapp();

    String getLogLevelOutbound();
}
