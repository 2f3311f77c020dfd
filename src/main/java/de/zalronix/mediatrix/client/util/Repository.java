package de.zalronix.mediatrix.client.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/** Process-wide store of named objects (current question, operator mode, the running server, ...). */
public final class Repository {

    private static final Map<String, Object> OBJECTS = new ConcurrentHashMap<String, Object>();

    private Repository() {
    }

    public static boolean hasObject(String name) {
        return OBJECTS.containsKey(name);
    }

    public static Object getObject(String name) {
        return OBJECTS.get(name);
    }

    /** Stores the object under the name; a null object removes the name. */
    public static void putObject(String name, Object object) {
        if (object == null) {
            OBJECTS.remove(name);
        } else {
            OBJECTS.put(name, object);
        }
    }

    public static Object removeObject(String name) {
        return OBJECTS.remove(name);
    }
}
