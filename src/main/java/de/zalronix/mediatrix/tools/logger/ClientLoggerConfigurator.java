package de.zalronix.mediatrix.tools.logger;

import de.zalronix.mediatrix.modules.tools.logger.LoggerConfigurator;

/**
 * Configuration for logging mediatrix client.
 */
public class ClientLoggerConfigurator implements LoggerConfigurator {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLogDebugMSSQL() {
        return "0";
    }

    /**
     * {@inheritDoc}
     *
     * Default value: "50MB".
     *
     * System property used as log max file size: log.filesize.client
     * (values only in KB or MB or GB, MB if no unit is given)
     */
    @Override
    public String getLogFileSize() {
        // Uppercasing first lets lowercase units pass the suffix check, so "512kb" becomes "512KB"
        // rather than "512kbMB".
        String size = System.getProperty("log.filesize.client", "50MB")
                .toUpperCase();
        // A bare number gets the megabyte unit: "100" becomes "100MB".
        if (!size.endsWith("KB") && !size.endsWith("MB") && !size.endsWith("GB")) {
            size += "MB";
        }
        return size;
    }

    /**
     * {@inheritDoc}
     *
     * Default value: 10 keeps.
     *
     * System property used as log max history number of files: log.keep.client
     */
    @Override
    public int getLogKeeps() {
        // Falls back to 10 both when the property is absent and when its value is not a valid
        // integer.
        return Integer.getInteger("log.keep.client", 10);
    }

    /**
     * {@inheritDoc}
     *
     * Default value: false.
     */
    @Override
    public boolean isLogDb() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * Default value: false.
     */
    @Override
    public boolean isLogDebug() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * Default value:false.
     */
    @Override
    public boolean isWindowsEventLog() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * Default value:"INFO".
     */
    @Override
    public String getLogLevelArchiv() {
        return "INFO";
    }

    /**
     * {@inheritDoc}
     *
     * Default value:"INFO".
     */
    @Override
    public String getLogLevelEmail() {
        return "INFO";
    }

    /**
     * {@inheritDoc}
     *
     * Default value:"INFO".
     */
    @Override
    public String getLogLevelEscalation() {
        return "INFO";
    }

    /**
     * {@inheritDoc}
     *
     * Default value:"INFO".
     */
    @Override
    public String getLogLevelPtme() {
        return "INFO";
    }

    /**
     * {@inheritDoc}
     *
     * Default value:"INFO".
     * 
     * System property used as log level: log.level.client
     */
    @Override
    public String getLogLevelClient() {
        // Unlike the file size, this property value is returned exactly as given, without case
        // normalization or validation.
        return System.getProperty("log.level.client", "INFO");
    }

    /**
     * {@inheritDoc}
     *
     * Default value:"INFO".
     */
    @Override
    public String getLogLevelWebapp() {
        return "INFO";
    }

    /**
     * {@inheritDoc}
     *
     * Default value:"INFO".
     */
    @Override
    public String getLogLevelOutbound() {
        return "INFO";
    }

}
