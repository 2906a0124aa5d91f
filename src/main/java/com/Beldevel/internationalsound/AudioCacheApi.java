/*
 * Lists what a bound client can do with the cache: query an item's state and path by key, set its
 * status, position, size and download flag, and get the cache directory's path.
 */
package com.Beldevel.internationalsound;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {
    boolean isCached(String key);

    String getCachePath();

    String getItemPath(String key);

    String getItemFileName(String key);

    CacheItem getItem(String key);

    void setStatus(String key, CacheItem.Status status);

    void setStatusAt(String key, int position, CacheItem.Status status);

    void setItemSize(String key, int size);

    void setItemDownloaded(String key, boolean downloaded);

    boolean isLoaded(String fileName);
}
