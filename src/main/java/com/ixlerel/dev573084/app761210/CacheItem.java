package com.ixlerel.dev573084.app761210;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a URI lives, its state, and whether
 * the file is flagged as available for playback.
 */
public class CacheItem {

    /**
     * Download and playback states of a cache entry.
     */
    public enum CacheState {
        /**
         * One field tracks an entry through both download and playback steps.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Name of the file inside the cache directory.
     */
    public String fileName = "";
    public String partialPath = "";
    public CacheState state = CacheState.NONE;
    /**
     * Set once the downloaded file is in place; cleared when it is deleted or found missing.
     */
    public boolean available;
    /**
     * Byte counts are int, so they cap at Integer.MAX_VALUE, about 2 GiB.
     */
    public int totalBytes;
    public int bytes;

    /**
     * An entry with no file, state NONE and no flag.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so callers may change it freely.
        return new CacheItem();
    }
}
