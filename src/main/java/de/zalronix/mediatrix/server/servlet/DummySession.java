package de.zalronix.mediatrix.server.servlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attribute store shared by all requests of the servlets that keep no HTTP session.
 */
public final class DummySession {

    private static final Map<String, Object> ATTRIBUTES = new ConcurrentHashMap<String, Object>();

    private DummySession() {
    }

    public static Object getAttribute(String name) {
        return ATTRIBUTES.get(name);
    }

    public static void setAttribute(String name, Object value) {
        ATTRIBUTES.put(name, value);
    }
}
