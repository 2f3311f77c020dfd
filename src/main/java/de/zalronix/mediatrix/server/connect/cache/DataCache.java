package de.zalronix.mediatrix.server.connect.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.zalronix.base.Global;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class combines all that together which is necessary
 * to get a unique(on would say thread safe) view on objects 
 * loaded from the server and stored in a cache.
 */
public class DataCache<T> {

    /**
     * {@link Cache} with (objectID, changedAt). <br>
     * Check if a object is cached with this cache.
     */
    private final Cache<Integer, Long> changedAtCache;

    /**
     * Cache to hold all fetched and laod data.
     */
    private final Cache<Integer, T> objectCache;

    /**
     * Stores the id of each object which is stored with this
     * {@link DataCache#objectCache}, referenced weakly so that it can be
     * detected whether an object has been collected by the Garbage
     * Collector.
     */
    private final Map<Integer, WeakReference<T>> idMap;

    /**
     * Entries in changedAtCache expire "cache.duration" seconds after they are written, with a
     * default of 60. The objectCache is built with no size or time limit.
     */
    public DataCache() {
	this.changedAtCache =
		CacheBuilder.newBuilder()
			.expireAfterWrite(Global.getIntProperty("cache.duration",
				60), TimeUnit.SECONDS).build();

	this.objectCache =
		CacheBuilder.newBuilder().build();
	// This is a synchronized wrapper. Iterating it still needs a synchronized block on the map
	// itself.
	this.idMap =
		Collections
			.synchronizedMap(new HashMap<Integer, WeakReference<T>>());
    }

    public Cache<Integer, Long> getChangedAtCache() {
	return this.changedAtCache;
    }

    public Cache<Integer, T> getObjectCache() {
	return this.objectCache;
    }

    public Map<Integer, WeakReference<T>> getIdMap() {
	return this.idMap;
    }

}
