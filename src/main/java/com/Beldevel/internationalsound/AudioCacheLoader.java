/*
 * As an IntentService it handles requests one at a time on a worker thread. Each request reads the
 * named app file into the map AudioCacheService has registered for that name, or into a new one.
 * It then registers the map and broadcasts the outcome, with the request's extras copied back.
 */
package com.Beldevel.internationalsound;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into the cache map registered under that name, then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing file gets its own outcome, FILE_NOT_FOUND, apart from other read errors.
        String result = "LOADED";
        try {
            load(this, intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME"));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.Beldevel.internationalsound.AudioCacheLoader.broadcast." + result, intent);
    }

    /**
     * Reads the file into the map registered under its name, registering one if none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            // A new map has the default capacity and no delete listener.
            map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
        try (InputStream in = context.openFileInput(filename)) {
            map.readFrom(in);
        }
        // Reached only after a full read, so a new map is registered only when its file was read.
        AudioCacheService.putCache(filename, map);
        return map;
    }
}
