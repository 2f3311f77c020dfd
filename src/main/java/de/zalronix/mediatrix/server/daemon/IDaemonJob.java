package de.zalronix.mediatrix.server.daemon;

/**
 * Basic marker interface for any daemon-job.
 */
public interface IDaemonJob extends Runnable {

}
