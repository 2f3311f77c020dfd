/*
 * Remembers which emailreport rows have already been inserted, so repeated counts for the same
 * subproject and day skip the INSERT. The cache loader performs the insert and stores TRUE. Up to
 * 10000 rows are kept, each dropped an hour after its last access; after that, the next call
 * inserts again and relies on the row treating a constraint violation as success.
 */
package de.zalronix.mediatrix.server.connect;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

class EmailReportRowInserter {
    private static final int DEFAULT_MAX_CACHE_CAPACITY = 10000;

    private final LoadingCache<EmailReportRow, Boolean> cache;

    public EmailReportRowInserter() {
        this(DEFAULT_MAX_CACHE_CAPACITY);
    }

    public EmailReportRowInserter(int maxCacheCapacity) {
        CacheLoader<EmailReportRow, Boolean> loader = new CacheLoader<EmailReportRow, Boolean>() {
            @Override
            public Boolean load(EmailReportRow emailReportRow) throws Exception {
                emailReportRow.insertIfNotExists();
                return Boolean.TRUE;
            }
        };
        cache = CacheBuilder.newBuilder()
            .maximumSize(maxCacheCapacity)
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build(loader);
    }

    /**
     * The row's connection must already be set, because the loader inserts through it. A failed
     * insert is not cached, so the next call tries again, and an SQLException from the loader is
     * rethrown unchanged.
     */
    public void insertRowIfNotExists(EmailReportRow emailReportRow) throws SQLException {
        try {
            cache.get(emailReportRow);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                throw new RuntimeException(cause);
            }
        }
    }

}
