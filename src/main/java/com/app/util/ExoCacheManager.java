/*
 * Lazily creates one process-wide media disk cache with least-recently-used eviction, which the
 * player's cached data source reads from and writes to. The cache and its database provider are
 * held in static fields and are not released anywhere in this class.
 */
package com.app.util;

import android.content.Context;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

public final class ExoCacheManager {

    /**
     * Cap on cached bytes (256 MiB); once content goes past it, the evictor drops the least
     * recently used spans.
     */
    private static final long MAX_CACHE_BYTES = 256L * 1024L * 1024L;
    private static final String EXO_CACHE_DIR = "exo_media_cache";

    private static SimpleCache simpleCache;
    private static DatabaseProvider databaseProvider;

    private ExoCacheManager() {
    }

    /**
     * Synchronized so that concurrent first calls build a single cache. Later calls return that
     * instance and ignore the context they are given.
     */
    public static synchronized SimpleCache get(Context context) {
        if (simpleCache == null) {
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), EXO_CACHE_DIR);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            databaseProvider = new StandaloneDatabaseProvider(context.getApplicationContext());
            simpleCache = new SimpleCache(
                    cacheDir,
                    new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
                    databaseProvider
            );
        }
        return simpleCache;
    }
}
