/*
 * Declares the calls a client bound to the cache service makes on the audio cache. They cover
 * queuing and cancelling a URI's download, deleting its cached file, reading or setting its
 * entry's state and completion flag, and naming the cache directory, files and paths.
 * CacheStatusListener receives state changes as they happen.
 */
package com.melbebex.djakusukadia;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of the audio cache. Each URI's file is
 * downloaded once into the cache directory and its state is tracked until it is deleted.
 */
interface AudioCacheControl {

    /**
     * Told of each change of a cached URI's state.
     */
    interface CacheStatusListener {
        /**
         * key is the URI whose entry changed; AudioCacheMap.setState calls this only when the new
         * state differs from the old one, while holding that map's lock.
         */
        void onStateChanged(String key, CacheItem.CacheState state);
    }

    boolean startDownload(String fromUri);

    /**
     * Returns false when nothing was queued. Without overwrite, a file already in the cache is
     * only reported; with autoplay, pendingIntent is sent once the file is there.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    String getCacheDirectory();

    void setState(String fromUri, CacheItem.CacheState state);

    void setComplete(String fromUri, boolean value);

    String getCacheFileName(String fromUri);

    /**
     * Merges the entries of the cache file with the given name into the current one, then
     * deletes that file.
     */
    void loadCacheFile(String name);

    boolean hasCacheFile(String fileName);

    String getCachePath(String fileName);
}
