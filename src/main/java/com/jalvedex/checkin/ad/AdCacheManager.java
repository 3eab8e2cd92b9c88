/*
 * Lazily creates one shared manager whose cache object names the folder that ad files go into.
 */
package com.jalvedex.checkin.ad;

import java.io.File;

import com.jalvedex.Papaya;

public final class AdCacheManager {

    private static AdCacheManager instance;

    private final AdCache cache = new AdCache();

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized AdCacheManager getInstance() {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    public AdCache getCache() {
        return cache;
    }

    public static class AdCache {
        /**
         * The folder for ad files, under the app's cache folder.
         */
        public File getCacheDir() {
            // Builds the path on every call and does not create the folder, so callers must create
            // it before writing.
            return new File(Papaya.getApplicationContext().getCacheDir(), "ad");
        }
    }
}
