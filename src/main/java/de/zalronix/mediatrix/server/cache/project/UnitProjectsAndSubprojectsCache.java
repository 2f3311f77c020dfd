/*
 * Caches, per unit name, the projects and their subprojects loaded through the server API, each
 * entry kept for one hour after it was loaded. A caller passes a connection to get(String,
 * Connection), which parks it in a thread-local for the duration of the lookup. The cache loader
 * runs on the calling thread, reads that connection, loads all projects and then the subprojects
 * of each project, and wraps both lists in immutable maps. invalidate and invalidateAll drop
 * entries so the next connected lookup reloads.
 */
package de.zalronix.mediatrix.server.cache.project;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.SubprojectInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public enum UnitProjectsAndSubprojectsCache {
    INSTANCE;

    /**
     * Carries the caller's connection to the loader, since a Guava loader receives only the key;
     * it is set and cleared around each lookup in get(String, Connection).
     */
    private static final ThreadLocal<Connection> THREAD_CONNECTION = new ThreadLocal<>();
    private static final LoadingCache<String, UnitProjectsAndSubprojects> CACHE_IMPL = createCache();

    private static LoadingCache<String, UnitProjectsAndSubprojects> createCache() {
        return CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build(createCacheLoader());
    }

    private static CacheLoader<String, UnitProjectsAndSubprojects> createCacheLoader() {
        return new CacheLoader<String, UnitProjectsAndSubprojects>() {
            @Override
            public UnitProjectsAndSubprojects load(String key) throws SQLException {
                // The key is not used: what gets loaded depends only on the connection bound to
                // the current thread, so that connection must be set before the cache calls this.
                return load(THREAD_CONNECTION.get());
            }

            private UnitProjectsAndSubprojects load(Connection con) throws SQLException {
                List<ProjectInfo> projects = API.getServerAPI().getProjectAPI().loadProjectInfos(con);
                // A null project list yields an empty result, which is cached like any other
                // result.
                if (projects == null) {
                    return new UnitProjectsAndSubprojectsImpl(Collections.<ProjectInfo>emptyList(), Collections
                        .<SubprojectInfo>emptyList());
                }

                List<SubprojectInfo> subprojects = new ArrayList<SubprojectInfo>();
                for (ProjectInfo projekt : projects) {
                    List<SubprojectInfo> newSubprojects = API.getServerAPI().getSubprojectAPI().loadSubprojectInfo(con,
                        projekt.getId());
                    if (newSubprojects != null) {
                        subprojects.addAll(newSubprojects);
                    }
                }

                return new UnitProjectsAndSubprojectsImpl(projects, subprojects);
            }
        };
    }

    /**
     * Reads through asMap(), which never starts the loader, so this returns null for a unit that
     * has no cached entry or whose entry has expired.
     */
    public UnitProjectsAndSubprojects get(String unitName) {
        return CACHE_IMPL.asMap().get(unitName);
    }

    public UnitProjectsAndSubprojects get(String unitName, Connection con) throws SQLException {
        if (con == null) {
            return get(unitName);
        } else {
            try {
                THREAD_CONNECTION.set(con);
                return CACHE_IMPL.get(unitName);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof SQLException) {
                    throw (SQLException) cause;
                } else {
                    throw new UncheckedExecutionException(cause);
                }
            } finally {
                // Cleared even on failure, so a later lookup on the same pooled thread cannot pick
                // up this connection.
                THREAD_CONNECTION.remove();
            }
        }
    }

    public void invalidate(String unitName) {
        CACHE_IMPL.invalidate(unitName);
    }

    public void invalidateAll() {
        CACHE_IMPL.invalidateAll();
    }

}
