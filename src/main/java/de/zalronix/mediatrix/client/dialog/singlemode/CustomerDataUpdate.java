package de.zalronix.mediatrix.client.dialog.singlemode;

/**
 * Time bookkeeping of the single mode: the time an operator spends interrupted (e.g. on a phone
 * call) is summed up, so that it does not count as working time on the current question.
 */
public final class CustomerDataUpdate {

    private static long stopTime;

    private CustomerDataUpdate() {
    }

    /** Adds the time from the given start of an interruption until now. */
    public static synchronized void addStopTime(long start) {
        long now = System.currentTimeMillis();
        if (start > 0 && start <= now) {
            stopTime += now - start;
        }
    }
}
