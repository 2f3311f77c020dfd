/*
 * Runnable for email demons that can report whether it is running and alive.
 */
package de.zalronix.mediatrix.server.demon;

public interface EmailDemonThread extends Runnable {

	public boolean isRunning();
	public boolean isAlive();
}
