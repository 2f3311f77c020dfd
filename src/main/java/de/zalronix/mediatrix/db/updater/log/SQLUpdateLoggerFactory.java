/*
 * Creates loggers for the updater that write INFO and higher messages to standard error in log4j's
 * simple "LEVEL - message" layout.
 */
package de.zalronix.mediatrix.db.updater.log;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.spi.LoggerFactory;

/**
 * The logger factory.
 * 
 */
public class SQLUpdateLoggerFactory implements LoggerFactory {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.spi.LoggerFactory#makeNewLoggerInstance(java.lang
	 * .String)
	 */
	public Logger makeNewLoggerInstance(final String name) {

		Logger newLogger = Logger.getLogger(name);

		// INFO drops DEBUG and TRACE messages from these loggers.
		newLogger.setLevel(Level.INFO);
		newLogger.addAppender(new ConsoleAppender(new SimpleLayout(), "System.err"));

		return newLogger;
	}

}
