/*
 * Keeps one DataCache per unit name in a Guava LoadingCache whose loader builds an empty DataCache
 * on the first request for a unit. getDataCache hands out that shared instance. flushUnit empties
 * both inner caches and then drops the unit entry, so the next request for that unit gets a new
 * DataCache.
 */
package de.zalronix.mediatrix.server.connect.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.util.concurrent.ExecutionException;

public class UnitCache<T> {

    private final LoadingCache<String, DataCache<T>> unitCache;

    public UnitCache() {
    	this.unitCache = createCache();
    }

    private LoadingCache<String, DataCache<T>> createCache() {
		return CacheBuilder.newBuilder().build(new CacheLoader<String, DataCache<T>>() {
			@Override
			public DataCache<T> load(String key) throws Exception {
				return new DataCache<T>();
			}
		});
	}

    public DataCache<T> getDataCache(String unit) {
    	// Stays null and is returned as null when the load fails with an ExecutionException, which
    	// is only logged.
    	DataCache<T> dataCache = null;
    	try {
			dataCache = unitCache.get(unit);
		} catch (ExecutionException e) {
			Log.exception(e);
		}
    	return dataCache;
    }
    
    public void flushUnit(String unit) {
    	try {
			// If the unit has no entry yet, get first loads a new empty DataCache, so flushing an
			// unknown unit creates one and discards it again.
			unitCache.get(unit).getChangedAtCache().invalidateAll();
			unitCache.get(unit).getObjectCache().invalidateAll();
			unitCache.invalidate(unit);
		} catch (ExecutionException e) {
			Log.exception(e);
		}
    }
}
