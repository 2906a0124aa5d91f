/*
 * Handles save requests one at a time on an IntentService worker thread, running as a foreground
 * service with a download-icon notification. It serializes the map AudioCacheService has
 * registered for the requested name into the app file of that name, then broadcasts the result
 * with the request's extras copied back. AudioCacheUpdater reuses save and broadcast.
 */
package com.Beldevel.internationalsound;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, then broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Lets a subclass give its worker thread its own name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to go to the foreground.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME");
        // A name with no registered map saves nothing and reports ERROR.
        boolean saved = save(filename, AudioCacheService.getCache(filename));
        broadcast(this, "com.Beldevel.internationalsound.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"), intent);
    }

    boolean save(String filename, AudioCacheMap map) {
        if (map != null) {
            // FileOutputStream replaces any earlier content of the file.
            try (OutputStream out = new FileOutputStream(getFileStreamPath(filename))) {
                map.writeTo(out);
                return true;
            } catch (IOException e) {
                // A write failure is only logged; the caller sees false.
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends an in-app broadcast that carries the request's extras back.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras back lets the receiver tell which file the answer concerns.
        result.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }
}
