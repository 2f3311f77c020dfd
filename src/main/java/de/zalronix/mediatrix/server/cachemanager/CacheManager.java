package de.zalronix.mediatrix.server.cachemanager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.zalronix.base.UnitDirectory;

/**
 * Benannte Caches (z.B. "sessions", "selection"), je Unit getrennt, da jede Unit eine eigene
 * Datenbank hat.
 */
public final class CacheManager {

    private static final Map<String, Map<Object, Object>> CACHES = new HashMap<String, Map<Object, Object>>();

    private CacheManager() {
    }

    /**
     * @return der (threadsichere) Cache dieses Namens fuer die Unit des aktuellen Threads; er wird
     *         beim ersten Zugriff angelegt
     */
    public static Map<Object, Object> getCache(String name) {
        String key = UnitDirectory.getInstance().getUnitInfo().getMXUnitName() + "/" + name;
        synchronized (CACHES) {
            Map<Object, Object> cache = CACHES.get(key);
            if (cache == null) {
                cache = Collections.synchronizedMap(new HashMap<Object, Object>());
                CACHES.put(key, cache);
            }
            return cache;
        }
    }
}
