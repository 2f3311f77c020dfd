package de.zalronix.base.tools.timer;

import javax.servlet.http.HttpServletRequest;

import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Split times of a request: each split logs the time since the request's previous split (or its start).
 */
public final class RequestStopWatch {

    private static final String ATTRIBUTE = RequestStopWatch.class.getName();

    private RequestStopWatch() {
    }

    public static void addSplit(HttpServletRequest request, String name) {
        if (request == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Object last = request.getAttribute(ATTRIBUTE);
        long since = last instanceof Long ? now - ((Long) last).longValue() : 0L;
        request.setAttribute(ATTRIBUTE, Long.valueOf(now));
        Log.debug("RequestStopWatch " + request.getRequestURI() + ": " + name + " +" + since + " ms");
    }
}
