/*
 * Base for periodic checkers that create jobs through a factory and schedule them on the daemon's
 * executor.
 */
package de.zalronix.mediatrix.server.daemon.helper;

import de.zalronix.mediatrix.server.daemon.AbstractDaemon;
import de.zalronix.mediatrix.server.daemon.IDaemonJob;
import de.zalronix.mediatrix.server.daemon.IJobFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class AbstractUpdateChecker<C, J extends IDaemonJob> implements Runnable {
	
	protected final AbstractDaemon daemon;
	protected final IJobFactory<C, J> factory;
	/**
	 * Delay for new jobs, read from a system property that defaults to "1". A non-numeric value
	 * makes construction fail.
	 */
	private final long initialDelay = Long.valueOf(System.getProperty("de.zalronix.mediatrix.daemon.initialdelay", "1"));
	private final String unitName;
	
	
	
	
	public long getInitialDelay() {
		return initialDelay;
	}




	public AbstractUpdateChecker(String unitName, AbstractDaemon daemon, IJobFactory<C, J> factory) {
		this.unitName = unitName;
		this.daemon = daemon;
		this.factory = factory;
	}
	
	
	
	/**
	 * Removes every task that is waiting in the daemon's shared executor. The checker that is
	 * running now is not in the queue during its run, so it stays scheduled.
	 */
	protected void removeAllFromQueue(){
		final ScheduledThreadPoolExecutor executorService = daemon.getExecutorService();
		final BlockingQueue<Runnable> queue = executorService.getQueue();
		for(final Runnable runnable : queue){
			executorService.remove(runnable);
		}
	}
	
	
	protected final String getUnitName() {
		return unitName;
	}

}
