package de.zalronix.mediatrix.modules.tools.logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The program's log: the log4j logger named after this class, with a print stream for libraries that log to a stream.
 */
public class MediatrixLog {

    private final Logger logger = Logger.getLogger(MediatrixLog.class);

    public void debug(Object message) {
        logger.debug(message);
    }

    /** A print stream whose lines go to the log at DEBUG level. */
    public PrintStream getPrintStream() {
        return new PrintStream(new LineOutputStream(logger, Level.DEBUG), true);
    }

    /** Collects bytes up to each line end and logs the line. */
    private static final class LineOutputStream extends ByteArrayOutputStream {
        private final Logger logger;
        private final Level level;

        LineOutputStream(Logger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                flushLine();
            } else if (b != '\r') {
                super.write(b);
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            for (int i = off; i < off + len; i++) {
                write(b[i]);
            }
        }

        @Override
        public synchronized void flush() {
            if (size() > 0) {
                flushLine();
            }
        }

        private void flushLine() {
            logger.log(level, toString());
            reset();
        }
    }
}
