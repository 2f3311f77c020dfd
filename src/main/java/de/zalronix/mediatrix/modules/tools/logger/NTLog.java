package de.zalronix.mediatrix.modules.tools.logger;

/**
 * Entries for the Windows event log (event id, category); written to the program log, marked as event log entries.
 */
public final class NTLog {

    private NTLog() {
    }

    public static void logWarn(int eventId, int category, String message) {
        Log.logwarn("[eventlog " + eventId + "/" + category + "] " + message);
    }
}
