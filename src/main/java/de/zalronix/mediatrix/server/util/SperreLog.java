/*
 * Writes one bracketed, comma-separated log line per lock event through Log.message. Events are
 * logged only when lock debugging is enabled in Global and the lock type is "frage". A single
 * lazily created instance is shared, and both println methods synchronize on it, so calls run one
 * at a time.
 */
package de.zalronix.mediatrix.server.util;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SperreLog {

    private static final String openSeperator = "[";
    private static final String closeSeperator = "]";
    private static final String comma = ",";
    private static SperreLog instance = null;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own; the pattern ends in a
     * space, which then appears inside the brackets.
     */
    static ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
	@Override
	protected SimpleDateFormat initialValue() {
	    return new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm ", Locale.getDefault());
	}

    };

    private SperreLog() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SperreLog getInstance() {

	if (instance == null) {
	    instance = new SperreLog();
	}

	return instance;

    }

    public synchronized void println(long operatorId, int lockId, String lockType, long time, String status, String comment) {
	// Boxes the time and delegates to the Long overload.
	println(operatorId, lockId, lockType, new Long(time), status, comment);
    }

    public synchronized void println(long mitarbeiterID, int lockId, String lockType, Long time, String status, String comment) {

	if (!Global.isSperreDebug()) {
	    return;
	}

	// Every lock type other than "frage" is dropped, and the comparison is case-sensitive.
	if (!lockType.equals("frage")) {
	    return;
	}

	// Field order is date, lock id, lock type, user id, time, status and comment, each wrapped as
	// [value] and joined by commas.
	StringBuffer buffer = new StringBuffer();

	// date
	append(buffer, dateFormatter.get().format(new Date(System.currentTimeMillis())));
	buffer.append(comma);

	// id
	append(buffer, lockId);
	buffer.append(comma);

	// anfragetyp
	append(buffer, lockType);
	buffer.append(comma);

	// userid
	append(buffer, mitarbeiterID);
	buffer.append(comma);

	// time
	if (time > 0) {
	    append(buffer, dateFormatter.get().format(new Date(time.longValue())));
	} else {
	    append(buffer, time);
	}

	buffer.append(comma);

	// status
	append(buffer, status);
	buffer.append(comma);

	// comment
	append(buffer, comment);

	Log.message(buffer.toString());

    }

    private void append(StringBuffer buffer, long l) {
	append(buffer, new Long(l));
    }

    private void append(StringBuffer buffer, Long l) {
	buffer.append(openSeperator);
	buffer.append(l);
	buffer.append(closeSeperator);
    }

    private void append(StringBuffer buffer, int i) {
	buffer.append(openSeperator);
	buffer.append(i);
	buffer.append(closeSeperator);
    }

    private void append(StringBuffer buffer, String s) {
	buffer.append(openSeperator);
	// A null string is written as [null].
	buffer.append(s);
	buffer.append(closeSeperator);
    }

}
