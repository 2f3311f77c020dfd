/* Stand-in for the check library (outside code): named lock objects. */
package de.zalronix.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

/**
 * Hands out lock objects: the same name with equal arguments gives the same object for as long as
 * someone holds it, so code synchronised on it runs one at a time.
 */
public final class SyncFactory {

    private static final SyncFactory SYNC = new SyncFactory();

    /** Locks nobody references any more are dropped. */
    private final LoadingCache<List<Object>, Object> locks = CacheBuilder.newBuilder().weakValues()
            .build(new CacheLoader<List<Object>, Object>() {
                @Override
                public Object load(List<Object> key) {
                    return new Object();
                }
            });

    private SyncFactory() {
    }

    public static SyncFactory getSync() {
        return SYNC;
    }

    /** The lock object for this name and these arguments (compared with equals). */
    public Object getSyncObject(String name, Object[] arguments) {
        List<Object> key = new ArrayList<Object>(arguments.length + 1);
        key.add(name);
        key.addAll(Arrays.asList(arguments));
        return locks.getUnchecked(key);
    }
}
