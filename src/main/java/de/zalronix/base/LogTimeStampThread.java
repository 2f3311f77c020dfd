package de.zalronix.base;

import java.text.SimpleDateFormat;
import java.util.Date;

import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Writes a time stamp into the log at a fixed interval, so that quiet logs show the program is alive.
 */
public class LogTimeStampThread extends Thread {

    private final long interval;

    public LogTimeStampThread(long interval) {
        super("LogTimeStampThread");
        this.interval = interval;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            Log.message("--- " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " ---");
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
