package de.zalronix.base;

import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Times of the call the current thread is serving (e.g. time spent talking to the SMTP server).
 */
public final class TableLog {

    private static final ThreadLocal<TableLog> CURRENT = new ThreadLocal<TableLog>() {
        @Override
        protected TableLog initialValue() {
            return new TableLog();
        }
    };

    private long smtpTime;

    private TableLog() {
    }

    public static TableLog getCurrentCall() {
        return CURRENT.get();
    }

    public void addSmtpTime(long millis) {
        smtpTime += millis;
        Log.debug("SMTP time of the current call: " + millis + " ms (total " + smtpTime + " ms)");
    }
}
