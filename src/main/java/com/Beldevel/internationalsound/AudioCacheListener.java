/*
 * Told of each status a cache map sets for a key.
 */
package com.Beldevel.internationalsound;

public interface AudioCacheListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
