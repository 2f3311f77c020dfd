package de.zalronix.mediatrix.server.daemon;

/**
 * Factory interface for every daemon-job to decouple the implementation from
 * its instantiation.
 */
public interface IJobFactory<C, J extends IDaemonJob> {

	/**
	 * Returns a new daemon-job
	 * 
	 * @return daemon-job
	 */
	public J newJob(String unit, C context);

}
