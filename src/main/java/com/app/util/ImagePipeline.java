package com.app.util;

import android.content.Context;
import android.net.http.HttpResponseCache;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Installs an HTTP response cache and sets up Picasso with a sized memory cache.
 */
public final class ImagePipeline {

    private ImagePipeline() {
    }

    /**
     * This must run before any Picasso.get() call, because setSingletonInstance throws once a
     * singleton exists. That exception is swallowed and the defaults stay. The HTTP cache is
     * installed first, so it survives a failed Picasso build.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }

        try {
            Context appContext = context.getApplicationContext();
            installHttpDiskCache(appContext);

            Picasso picasso = new Picasso.Builder(appContext)
                    .memoryCache(new LruCache(calculateMemoryCacheSize()))
                    .build();
            Picasso.setSingletonInstance(picasso);
        } catch (Exception ignored) {
            // Fall back to Picasso defaults if the custom singleton cannot be created.
        }
    }

    /**
     * Takes one eighth of max heap, clamped to between 8 and 48 MiB. For example, a 256 MiB heap
     * gives 32 MiB, and a 512 MiB heap is capped at 48 MiB.
     */
    private static int calculateMemoryCacheSize() {
        long byteBudget = Runtime.getRuntime().maxMemory() / 8L;
        long clamped = Math.max(8L * 1024L * 1024L, Math.min(byteBudget, 48L * 1024L * 1024L));
        return (int) clamped;
    }

    /**
     * The cache is process-wide and capped at 256 MiB. An already installed cache is left
     * untouched.
     */
    private static void installHttpDiskCache(Context context) {
        try {
            if (HttpResponseCache.getInstalled() != null) {
                return;
            }

            File cacheDir = new File(context.getCacheDir(), "http-image-cache");
            if (!cacheDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();
            }

            HttpResponseCache.install(cacheDir, 256L * 1024L * 1024L);
        } catch (Exception ignored) {
            // Continue without an HTTP response cache.
        }
    }
}
