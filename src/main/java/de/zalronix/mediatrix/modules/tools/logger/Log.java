/*
 * Static entry points for logging that all write to one log4j logger, the one named after
 * MediatrixLog, so these calls and the stream from getLogger() share its level and appenders. init
 * names the program part and, when log4j has no appender yet, sets up console output at INFO.
 * Several methods are plain synonyms for the same level. The variants with a console flag also
 * print the entry to System.out or System.err.
 */
package de.zalronix.mediatrix.modules.tools.logger;

import java.io.PrintStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;

/**
 * Static log facade of the program, written through log4j (logger of {@link MediatrixLog}).
 * A flag "console" also prints the entry on the console.
 */
public final class Log {

    /**
     * log4j returns the same logger instance for the same class, so setDebug and setTrace also
     * govern what MediatrixLog itself writes.
     */
    private static final Logger LOGGER = Logger.getLogger(MediatrixLog.class);

    private static final MediatrixLog MEDIATRIX_LOG = new MediatrixLog();

    private Log() {
    }

    /**
     * Names the running program part in every log line (MDC key "app"); without any log4j
     * configuration the log goes to the console.
     */
    public static void init(String name) {
        // log4j keeps MDC values per thread, so the name shows in lines logged from the calling
        // thread.
        MDC.put("app", name);
        // The console appender is added only when the root logger has none, so an existing
        // configuration is left alone and a second call adds nothing.
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            Logger.getRootLogger().addAppender(
                    new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p [%X{app}] %m%n")));
            Logger.getRootLogger().setLevel(Level.INFO);
        }
    }

    /**
     * Switching off clears only a level this method set, so setDebug(false) after setTrace(true)
     * keeps TRACE. A null level makes the logger inherit its parent's level again.
     */
    public static void setDebug(boolean debug) {
        if (debug) {
            LOGGER.setLevel(Level.DEBUG);
        } else if (LOGGER.getLevel() == Level.DEBUG) {
            LOGGER.setLevel(null);
        }
    }

    public static void setTrace(boolean trace) {
        if (trace) {
            LOGGER.setLevel(Level.TRACE);
        } else if (LOGGER.getLevel() == Level.TRACE) {
            LOGGER.setLevel(null);
        }
    }

    public static MediatrixLog getLogger() {
        return MEDIATRIX_LOG;
    }

    public static void debug(String message) {
        LOGGER.debug(message);
    }

    public static void logdebug(String message) {
        LOGGER.debug(message);
    }

    public static void message(String message) {
        LOGGER.info(message);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void loginfo(String message) {
        LOGGER.info(message);
    }

    public static void loginfo(String message, boolean console) {
        LOGGER.info(message);
        toConsole(System.out, message, null, console);
    }

    public static void warn(String message) {
        LOGGER.warn(message);
    }

    public static void logwarn(String message) {
        LOGGER.warn(message);
    }

    public static void logwarn(String message, boolean console) {
        LOGGER.warn(message);
        toConsole(System.out, message, null, console);
    }

    /**
     * String.valueOf turns a missing message into the text "null".
     */
    public static void logerror(Throwable ex) {
        LOGGER.error(String.valueOf(ex.getMessage()), ex);
    }

    public static void logfatal(Throwable ex) {
        LOGGER.fatal(String.valueOf(ex.getMessage()), ex);
    }

    public static void exception(Throwable ex) {
        exception(null, ex, false);
    }

    public static void exception(Throwable ex, boolean console) {
        exception(null, ex, console);
    }

    public static void exception(String message, Throwable ex, boolean console) {
        // The message is joined to the exception's text with no separator, e.g. "Send failed" and
        // an IOException give "Send failedjava.io.IOException".
        String text = message != null ? message + String.valueOf(ex) : String.valueOf(ex);
        LOGGER.error(text, ex);
        toConsole(System.err, text, ex, console);
    }

    public static void exceptionThrowable(Throwable th) {
        exception(null, th, false);
    }

    public static void exceptionThrowable(String message, Throwable th) {
        exception(message, th, false);
    }

    /**
     * Prints only when the caller's flag is set. The stack trace follows the text on the same
     * stream.
     */
    private static void toConsole(PrintStream out, String text, Throwable ex, boolean console) {
        if (console) {
            out.println(text);
            if (ex != null) {
                ex.printStackTrace(out);
            }
        }
    }
}
