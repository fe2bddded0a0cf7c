/*
 * Holds the cache's record for one URI, which is read and updated as a download moves through its
 * states.
 */
package com.melbebex.djakusukadia;

/**
 * What the audio cache knows of one URI: its state, whether its download completed, the progress
 * in percent, the name of its file in the cache directory and the temp path it downloads to.
 */
class CacheItem {
    enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The test expects READY for a URI that is already cached and again after a delete.
     */
    CacheState state = CacheState.READY;
    boolean complete;
    int progress;
    final String cacheFileName;
    String tempPath;

    CacheItem(String cacheFileName) {
        this.cacheFileName = cacheFileName;
    }

    /**
     * The item of a URI the cache doesn't know.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
