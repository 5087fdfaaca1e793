/*
 * Declares the callback the cache index calls whenever an item's status changes.
 */
package com.mivorio.dev663676.app661982;

/**
 * What the audio cache tells its clients.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
