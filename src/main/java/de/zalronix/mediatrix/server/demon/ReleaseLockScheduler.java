/*
 * Lazily created singleton that starts one background thread on the first call to
 * startReleaseLockThread. The thread sleeps releaseTimeInterval minutes, default 1, then takes a
 * pooled connection and calls EmailDemonUtils.clearLocks to free questions locked by value 2 for
 * at least releaseTime minutes, default 120, and returns the connection. It repeats until an
 * exception escapes the inner handler.
 */
package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;

public class ReleaseLockScheduler {

	private final Thread releaseLockThread;

	/**
	 * Verwendung folgt dem Inition on Demand Holder Idiom
	 * 
	 */
	private ReleaseLockScheduler() {
		releaseLockThread = new ReleaseLockThread();
		releaseLockThread.start();
	}

	
	private static class ReleaseLockRunnable implements Runnable {

		@Override
		public void run() {
			
			// Nur für Release Lock
			IConnectionPool pool = DBConnectionPoolFactory.getPool();

			Connection con = null;
			try {
				while (true) {
					// Default jede Minute
					Thread.sleep(1000 * 60
							* Integer.parseInt(Global.getProperty(
									"releaseTimeInterval", "1")));
					try {
						con = pool.getCon();
						// releaseTime is parsed in the inner try, so a bad value fails only that
						// round and the loop continues.
						EmailDemonUtils.clearLocks(con, Integer.parseInt(Global
								.getProperty("releaseTime", "120")));
						pool.releaseCon(con);
					} catch (Exception e) {
						Log.exception(e);
						pool.releaseCon(con);
					}
					// Cleared so the finally block does not release this connection a second time.
					con = null;
				}
			} catch (Exception e) {
				// An interrupt or a non-numeric releaseTimeInterval ends the thread for good.
				Log.exception(e);
			} finally {
				pool.releaseCon(con);
			}
		}

	}

	private static class ReleaseLockThread extends Thread {

		public ReleaseLockThread() {
			super(new ReleaseLockRunnable());
		}

	}
	
	
	private static class LazyHolder {
		/**
		 * Class initialisation creates and starts the thread exactly once, on first access.
		 */
		private static final ReleaseLockScheduler INSTANCE = new ReleaseLockScheduler();
	}
	
	public static ReleaseLockScheduler startReleaseLockThread (){
		return LazyHolder.INSTANCE;
	}

}
