package com.ixlerel.dev573084.app761210;

/**
 * Owner of an audio cache; AudioCacheService is the one implementation.
 */
public interface CacheManager {

    /**
     * Told of every state change of a cache entry, keyed by the entry's URI.
     */
    interface StatusListener {
        /**
         * status is the state the entry has just moved to.
         */
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}
