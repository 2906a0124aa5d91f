/*
 * Marks one key as downloaded in a given cache file and saves it, whether or not that cache is in
 * memory. It uses the registered map if there is one, otherwise loads the file, otherwise starts a
 * new map. As an AudioCacheSaver it runs in the foreground and writes and broadcasts the same way.
 */
package com.Beldevel.internationalsound;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download in a cache file other than the one open: KEY is downloaded at PATH in
 * AUDIO_CACHE_FILENAME. Broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.Beldevel.internationalsound.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions get no broadcast at all.
            return;
        }
        String filename = intent.getStringExtra("com.Beldevel.internationalsound.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Beldevel.internationalsound.extra.KEY");
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // Loading registers the map with AudioCacheService. A new map is not registered
                // and only reaches the file.
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setItemPath(key, intent.getStringExtra("com.Beldevel.internationalsound.extra.PATH"));
            map.setItemDownloaded(key, true);
            // setStatus also tells the map's statusListener, if it has one.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            saved = save(filename, map);
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast(this, "com.Beldevel.internationalsound.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"), intent);
    }
}
