package de.zalronix.mediatrix.db.utils;

import org.apache.log4j.Logger;

/**
 * JDBC helpers for the updater.
 */
public enum DBUtils {
	;

	private static final Logger logger = Logger.getLogger(DBUtils.class.getName());

	/**
	 * Closes a result set or statement; null is ignored and a failure while closing is only
	 * logged, so it cannot hide the exception of the work before.
	 */
	public static void closeAndLog(final AutoCloseable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (final Exception e) {
			logger.warn("Unable to close " + closeable, e);
		}
	}

}
