/*
 * Runs as an Android service that owns the active audio cache map and coordinates helper services
 * that load, save, download and update cache files, talking to them only through local broadcasts.
 * Commands arrive through onStartCommand actions or AudioCacheApi calls on the bound service.
 * Helper results come back through four inner receivers, registered in onCreate and unregistered
 * in onDestroy; they update the map and re-announce the outcome as AudioCache broadcasts. The name
 * fields currentFileName, loadingFileName and savingFileName record which cache file is open,
 * being loaded and being saved. activeDownloads decides when the foreground notification is
 * dropped, and lastActivityTime against lastCacheTime decides whether a save is due.
 */
package com.Beldevel.internationalsound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods below delegate to the current map and fall back to false, an empty
 * string or CacheItem.empty() when cache is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles results from AudioCacheSaver. It acts only when the reported name equals
     * savingFileName, so a result for any other name is ignored. On every matching outcome it
     * clears savingFileName and then starts the load recorded in pendingFileName, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Beldevel.internationalsound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save moves lastCacheTime forward, so isCacheChanged turns
                    // false until the next status change. A cancelled or failed save leaves the
                    // cache marked changed, and the next saveCacheIfChanged tries again.
                    lastCacheTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the name lets startSaver accept this key again, because startSaver
                    // skips any key equal to savingFileName.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadFile may itself clear pendingFileName when the names match; the
                        // assignment after it clears the field in either case.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.Beldevel.internationalsound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.Beldevel.internationalsound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader in two modes, chosen by the MERGE_AND_DELETE extra. In
     * merge mode a separate file is folded into the open cache and then removed. In normal mode
     * the loaded file becomes the open cache, but only if it is the current file or the file being
     * loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Beldevel.internationalsound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.Beldevel.internationalsound.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one and delete its file
                        boolean fail = true;
                        // mergeFrom is called on the map registered under the loaded name, with
                        // the open map as its argument, and that loaded map then becomes the open
                        // one. For example, with "a" open and "b" loaded for merging: caches["b"]
                        // takes in the entries of the old map, becomes cache, is stored under "a",
                        // the file "b" is deleted, notfound_b is set and caches["b"] is removed.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                // Merging is skipped when both references are the same object, or
                                // when there is no open map to merge from.
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.mergeFrom(cache);
                                }
                                cache = cacheMap;
                                // Re-registering under currentFileName means a later save of the
                                // current name writes the merged map.
                                AudioCacheService.putCache(currentFileName, cache);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean result) {
                                        }
                                    });
                                    // The deletion result is ignored; the name is marked not found
                                    // and dropped from caches whether or not the file goes away.
                                    deleter.execute(path);
                                }
                                // Marks the file in shared preferences so that isNotFound reports
                                // it from now on, even while the delete is still running.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                fail = false;
                            }
                        }
                        // fail stays true when the name is the open file or no map is registered
                        // under it; then nothing is announced and the activity time is left alone.
                        if (fail) return;
                        // Moving lastActivityTime makes isCacheChanged true, so the merged map is
                        // written at the next saveCacheIfChanged.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (filename.equals(currentFileName) || filename.equals(loadingFileName)) {
                        // A file other than the open one is opened once it has loaded.
                        loadCache(filename, true);
                        // loadCache has already run, with merging, and set currentFileName to this
                        // name. When the name is the one being loaded, loadingFileName still holds
                        // it during that call, so a loadFile fallback inside loadCache starts no
                        // second load.
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after loadCache, so a later LOAD_CACHE for the same name is
                        // accepted again.
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.Beldevel.internationalsound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME");
                if (filename != null) {
                    // A cancel for any name other than the one being loaded is ignored, so a stale
                    // result cannot clear a newer load.
                    if (filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.Beldevel.internationalsound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME");
                // A failed merge load sends no broadcast and leaves loadingFileName unchanged.
                if (intent.getBooleanExtra("com.Beldevel.internationalsound.extra.MERGE_AND_DELETE", false)) {
                    // do nothing
                } else if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.Beldevel.internationalsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME");
                if (intent.getBooleanExtra("com.Beldevel.internationalsound.extra.MERGE_AND_DELETE", false)) {
                    // In merge mode a missing file is only recorded as not found; no error is
                    // broadcast.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. A download is handled when it was requested for
     * the open cache file, or when the open map reports its key through isLoaded. A result for a
     * different cache file is also handed to AudioCacheUpdater so that it is recorded in that
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Beldevel.internationalsound.extra.AUDIO_CACHE_FILENAME");
            // download() stamps currentFileName into AUDIO_CACHE_FILENAME. So if "a" was open when
            // a download began and "b" is open now, forCurrentFile is false for that result.
            boolean forCurrentFile = filename != null && filename.equals(currentFileName);
            if ("com.Beldevel.internationalsound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromSource = intent.getStringExtra("com.Beldevel.internationalsound.extra.FROM_URI");
                if (fromSource != null && fromSource.length() > 0) {
                    if (forCurrentFile || cache.isLoaded(fromSource)) {
                        String file = intent.getStringExtra("com.Beldevel.internationalsound.extra.TO_PATH");
                        cache.setStatus(fromSource, CacheItem.Status.DOWNLOADING);
                        // Adding the key here means its later result counts activeDownloads down,
                        // even when forCurrentFile is false.
                        addPending(fromSource);
                        broadcastDownloading(fromSource, file);
                    }
                }
            }
            if ("com.Beldevel.internationalsound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromSource = intent.getStringExtra("com.Beldevel.internationalsound.extra.FROM_URI");
                if (fromSource != null && fromSource.length() > 0) {
                    if (forCurrentFile || cache.isLoaded(fromSource)) {
                        String file = intent.getStringExtra("com.Beldevel.internationalsound.extra.TO_PATH");
                        cache.setItemDownloaded(fromSource, true);
                        cache.setStatus(fromSource, CacheItem.Status.DOWNLOADED);
                        // The PendingIntent given with the original request starts playback; if
                        // the sender has cancelled it, the exception is swallowed and no playback
                        // starts.
                        if (intent.getBooleanExtra("com.Beldevel.internationalsound.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Beldevel.internationalsound.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, since removing it would make
                        // isPending return false.
                        boolean decrement = forCurrentFile || isPending(fromSource);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromSource);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped once it is empty; addPending recreates it and
                                // isPending treats null as empty.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromSource, file);
                        if (decrement) {
                            activeDownloads--;
                            // When the last counted download ends, the cache is saved if it
                            // changed, and the foreground state ends with its notification
                            // removed. The floor at zero keeps the counter from going negative on
                            // extra results.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!forCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String file = intent.getStringExtra("com.Beldevel.internationalsound.extra.TO_PATH");
                        // The updater needs the cache file name, the key and the target path; if
                        // any of them is missing or empty, nothing is forwarded.
                        if (filename != null && !filename.isEmpty() && fromSource != null &&
                                !fromSource.isEmpty() && file != null && !file.isEmpty()) {
                            Intent saveIntent = new Intent("com.Beldevel.internationalsound.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every downloader extra first carries AUTOPLAY and
                                // AUTOPLAY_INTENT along with the request; the three puts that
                                // follow then set the fields the updater reads.
                                saveIntent.putExtras(intent.getExtras());
                            }
                            saveIntent.putExtra("com.Beldevel.internationalsound.extra.AUDIO_CACHE_FILENAME", filename);
                            saveIntent.putExtra("com.Beldevel.internationalsound.extra.KEY", fromSource);
                            saveIntent.putExtra("com.Beldevel.internationalsound.extra.PATH", file);
                            // startForegroundService is used so the updater can be started while
                            // the app is in the background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
                return;
            }
            if ("com.Beldevel.internationalsound.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromSource = intent.getStringExtra("com.Beldevel.internationalsound.extra.FROM_URI");
                if (fromSource != null && fromSource.length() > 0) {
                    if (forCurrentFile || cache.isLoaded(fromSource)) {
                        long progress = intent.getLongExtra("com.Beldevel.internationalsound.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Beldevel.internationalsound.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.Beldevel.internationalsound.extra.TO_PATH");
                        // Becomes the notification text: the last segment of the target path, so
                        // "/x/audio/abc.mp3" shows as "abc.mp3". A backslash is only looked for
                        // when no slash exists.
                        String message = "";
                        if (toPath != null) {
                            // Show only the file name, without its directory
                            message = toPath;
                            int separator = message.lastIndexOf('/');
                            if (separator < 0) {
                                separator = message.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                message = message.substring(separator + 1);
                            }
                        }
                        // The builder is shared and cached, so each update overwrites only the
                        // text and progress fields set here; every other field stays as set in
                        // getNotificationBuilder.
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.Beldevel.internationalsound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromSource = intent.getStringExtra("com.Beldevel.internationalsound.extra.FROM_URI");
                if (fromSource != null && fromSource.length() > 0) {
                    if (forCurrentFile || cache.isLoaded(fromSource)) {
                        // The status is set for every handled key, but the counter is only lowered
                        // for downloads this service counted or saw start.
                        cache.setStatus(fromSource, CacheItem.Status.CANCELLED);
                        if (forCurrentFile || isPending(fromSource)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromSource);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.Beldevel.internationalsound.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromSource = intent.getStringExtra("com.Beldevel.internationalsound.extra.FROM_URI");
                if (fromSource != null && fromSource.length() > 0) {
                    if (forCurrentFile || cache.isLoaded(fromSource)) {
                        cache.setStatus(fromSource, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.Beldevel.internationalsound.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // When the downloader supplies a message it goes out as the FILE extra
                            // of the error broadcast; otherwise a bare error is sent.
                            broadcastErrorMessage(error);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || isPending(fromSource)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromSource);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the open one. Results are matched by the KEY extra, and the active-download
     * counter is lowered only for keys still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Beldevel.internationalsound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Beldevel.internationalsound.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.Beldevel.internationalsound.extra.PATH");
                    if (intent.getBooleanExtra("com.Beldevel.internationalsound.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Beldevel.internationalsound.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // A pending key is removed and counted down before the save check, so the
                        // save that runs when the count reaches zero sees the final state.
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still announced as downloaded, but it does
                        // not touch the counter.
                        broadcastDownloaded(key, toPath);
                    }
                }
                return;
            }
            if ("com.Beldevel.internationalsound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Beldevel.internationalsound.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates only release the pending key and the counter;
                    // no broadcast is sent for them.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.Beldevel.internationalsound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Beldevel.internationalsound.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the open cache file; "" means none. SAVE_CACHE and LOAD_CACHE fall back to it, and
     * download() stamps it into every request.
     */
    String currentFileName = "";
    /**
     * Every exchange with the helpers and with clients goes through this local manager, so only
     * receivers in the same process see these broadcasts.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in progress, or "" when none. startSaver will not start a second save for
     * the same name.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or "" when none. loadFile will not start a second load for it,
     * and the loader receiver acts only on results for it.
     */
    private String loadingFileName;
    /**
     * A load to start once the current save finishes; the saver receiver starts it and clears it.
     */
    private String pendingFileName = "";
    /**
     * Static, so the maps outlive any one service instance. Created lazily as a ConcurrentHashMap
     * by putCache; getCache treats null as empty.
     */
    private static Map<String, AudioCacheMap> caches;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys handed to the downloader or reported as downloading. Null whenever empty.
     */
    private Set<String> pendingDownloads;
    /**
     * One is added for each download handed to the downloader in showForegroundNotification.
     * Results lower it, and when it reaches zero the service saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Set on every status change and on merge loads. A value later than lastCacheTime means
     * unsaved changes.
     */
    private long lastActivityTime;
    /**
     * Set only when a save of the current savingFileName succeeds.
     */
    private long lastCacheTime;
    /**
     * Receives each status change after the broadcast, when non-null.
     */
    private AudioCacheListener listener;
    /**
     * Attached to each map that becomes current. It turns a deletion result into a DELETED
     * broadcast, or into an ERROR broadcast with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Declared after deleteListener, since Java runs field initializers in source order and the
     * listener must already be assigned here.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Attached to the current map, so every status change marks the cache changed, is broadcast,
     * and then reaches listener.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Built once and reused for every download notification, on the "audio_cache" channel that
     * onCreate creates on Android O and later. Ongoing, and alerts only the first time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more download. Repeated startForeground calls with the same id replace
     * the one foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * ArraySet ignores duplicates, so reporting the same key twice keeps one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sets the static context and cache directory first, so later code has them in place. It then
     * prepares notifications, attaches the status listener and registers the four receivers. Each
     * receiver is guarded by a null check so it is registered only once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.context = getApplicationContext();
        // Downloaded audio is kept under <app cache dir>/audio.
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioDownloadChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioDownloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioDownloadChannel.setShowBadge(false);
            audioDownloadChannel.enableLights(false);
            audioDownloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioDownloadChannel);
        }
        // The shared empty map is never used as the working cache; a fresh one takes its place.
        if (cache == null || cache == AudioCacheMap.emptyCache) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.Beldevel.internationalsound.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Beldevel.internationalsound.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Beldevel.internationalsound.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Beldevel.internationalsound.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Beldevel.internationalsound.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Beldevel.internationalsound.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Beldevel.internationalsound.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Beldevel.internationalsound.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The name state is reset only together with the registration, so the guards start
                // empty.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Beldevel.internationalsound.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Beldevel.internationalsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Beldevel.internationalsound.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Beldevel.internationalsound.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Beldevel.internationalsound.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Beldevel.internationalsound.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Beldevel.internationalsound.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each command is matched on its action. START and SET_ITEM do nothing here; they only
        // make sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.Beldevel.internationalsound.AudioCache.action.START")) {
        } else if (action.equals("com.Beldevel.internationalsound.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME");
            // A save without a FILENAME extra uses the open file. With "lesson1" open, SAVE_CACHE
            // saves the current map under "lesson1"; with nothing open, the key stays empty and
            // startSaver does nothing.
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a status change happened after the
            // last successful save.
            if (intent.getBooleanExtra("com.Beldevel.internationalsound.extra.ONLY_IF_CHANGED", false)) {
                if (isCacheChanged()) {
                    saveCache(key);
                }
            } else {
                saveCache(key);
            }
        } else if (action.equals("com.Beldevel.internationalsound.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.Beldevel.internationalsound.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // Only starts the loader. currentFileName changes later, when the LOADED result
            // reaches loadCache.
            loadFile(key);
        } else if (action.equals("com.Beldevel.internationalsound.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Beldevel.internationalsound.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.Beldevel.internationalsound.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Beldevel.internationalsound.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Beldevel.internationalsound.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.Beldevel.internationalsound.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.Beldevel.internationalsound.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.Beldevel.internationalsound.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients this instance through ServiceBinder, so they can call the
        // AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set, because startSaver registers that map under
        // currentFileName before starting the saver.
        saveCacheIfChanged();
        if (cache != null) {
            // The map stays reachable through the static caches, so its listeners are detached to
            // stop callbacks into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Returns null for a null or empty key, or before any map has been stored.
     */
    public static AudioCacheMap getCache(String key) {
        return (key != null && key.length() > 0 && caches != null) ?
                caches.get(key) : null;
    }

    /**
     * Passing a null map removes the key; a null or empty key is ignored.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(key, map);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Reads the flag "notfound_" + filename from the private "AudioCacheService" preferences. The
     * name must not be null, since its length is read first; an empty name returns false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                String notFoundKey = "notfound_" + filename;
                return sharedPref.getBoolean(notFoundKey, false);
            }
        }
        return false;
    }

    /**
     * apply() writes the flag asynchronously, but later reads in this process already see it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    String notFoundKey = "notfound_" + filename;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given key, whatever the open file is; startSaver also stores
     * the map under that key.
     */
    void saveCache(String key) {
        startSaver(key, cache);
    }

    /**
     * Takes the map registered under key, if there is one, and makes it current. With merge set,
     * the old current map is first merged into it. If none is registered, a fresh empty map
     * becomes current and the file is loaded from storage. In both cases currentFileName becomes
     * key, even before a started load finishes.
     */
    void loadCache(String key, boolean merge) {
        AudioCacheMap cacheMap = getCache(key);
        if (cacheMap == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.putCache(key, cache);
            loadFile(key);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        currentFileName = key;
    }

    /**
     * Starts AudioCacheLoader for key unless that key is already loading. An empty or null key
     * does nothing.
     */
    void loadFile(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.Beldevel.internationalsound.extra.FILENAME", key);
                loadingFileName = key;
                startService(loaderIntent);
                // A load started directly also satisfies a deferred request for the same name.
                if (key.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Capacity argument given to each new AudioCacheMap created here.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The saver receives only the file name in its intent, so the map is stored in caches under
     * that name before the saver starts. A second request for the name already saving is skipped.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMap != null) {
                if (!key.equals(savingFileName)) {
                    Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    putCache(key, cacheMap);
                    saverIntent.putExtra("com.Beldevel.internationalsound.extra.FILENAME", key);
                    savingFileName = key;
                    ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                }
            }
        }
    }

    /**
     * Saves under currentFileName; nothing is saved when no file is open, since startSaver needs a
     * non-empty key.
     */
    private void saveCacheIfChanged() {
        if (isCacheChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Example: a status change at time 5000 with the last successful save at 4000 gives true; a
     * save finishing at 6000 makes it false again.
     */
    private boolean isCacheChanged() {
        return lastActivityTime > lastCacheTime;
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
        return "";
    }

    @Override
    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getItemPath(key);
        }
        return "";
    }

    @Override
    public final String getItemFileName(String key) {
        if (cache != null) {
            return cache.getItemFileName(key);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Every AudioCache broadcast is sent with CATEGORY_DEFAULT, so receivers registered for these
     * actions must include that category.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Beldevel.internationalsound.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Beldevel.internationalsound.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A bare error carries an empty FILE extra.
        intent.putExtra("com.Beldevel.internationalsound.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This overload puts the message itself in the FILE extra, while the two-argument overload
        // uses ERROR_MESSAGE for the text.
        intent.putExtra("com.Beldevel.internationalsound.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Beldevel.internationalsound.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Beldevel.internationalsound.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Beldevel.internationalsound.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Beldevel.internationalsound.extra.FROM_URI", fromUri);
        intent.putExtra("com.Beldevel.internationalsound.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Beldevel.internationalsound.extra.FROM_URI", fromUri);
        intent.putExtra("com.Beldevel.internationalsound.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Beldevel.internationalsound.extra.FROM_URI", fromUri);
        intent.putExtra("com.Beldevel.internationalsound.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Beldevel.internationalsound.extra.FROM_URI", fromUri);
        intent.putExtra("com.Beldevel.internationalsound.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.Beldevel.internationalsound.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, so receivers turn it back with valueOf.
        intent.putExtra("com.Beldevel.internationalsound.extra.STATUS", status.name());
        intent.putExtra("com.Beldevel.internationalsound.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the key is already in flight, when a cached copy is found on disk, or when
     * the download is handed to FileDownloader. Returns false with no map, an empty key, or no
     * connection. Only the handed-over case counts a download and enters the foreground.
     */
    public final boolean download(String fromSource, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A repeated request while the first is in flight returns at once, so the same source
        // never gets a second download.
        if (isPending(fromSource)) {
            return true;
        }
        if (cache != null && fromSource != null && fromSource.length() > 0) {
            // A cached entry is trusted only if its file still exists; otherwise the code falls
            // through and downloads again.
            if (!overwrite && cache.isCached(fromSource)) {
                String toPath = cache.getItemPath(fromSource);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromSource, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromSource, toPath);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // Only a download handed to the downloader is counted, since only its result
                // counts it back down.
                Notification downloadingNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Entered before the downloader starts, so the service is in the foreground for
                // the whole download.
                showForegroundNotification(downloadingNotification);
                cache.setStatus(fromSource, CacheItem.Status.QUEUED);
                File dir = new File(cache.getCachePath());
                // The audio directory may not exist yet; mkdirs creates any missing parents, and
                // its result is not checked.
                dir.mkdirs();
                String toPath = cache.createItemPath(fromSource);
                // The new path is stored first, so the TO_PATH extra below reads it back from the
                // map.
                cache.setItemPath(fromSource, toPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.Beldevel.internationalsound.extra.FROM_URI", fromSource);
                intent.putExtra("com.Beldevel.internationalsound.extra.TO_PATH", cache.getItemPath(fromSource));
                intent.putExtra("com.Beldevel.internationalsound.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Beldevel.internationalsound.extra.AUTOPLAY", autoplay);
                // Tags the request with the open file, which the downloader receiver compares to
                // decide forCurrentFile.
                intent.putExtra("com.Beldevel.internationalsound.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.Beldevel.internationalsound.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.Beldevel.internationalsound.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached copy above is reused; the
                // downloader always gets false.
                intent.putExtra("com.Beldevel.internationalsound.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.Beldevel.internationalsound.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(intent);
                // Marked pending after the service starts, on the same thread, so the downloader's
                // broadcasts are handled later and already see the key.
                addPending(fromSource);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download without overwrite or autoplay, so a copy already on disk is reused.
     */
    public final boolean downloadIfNeeded(String fromSource) {
        return download(fromSource, false, false, null);
    }

    /**
     * Works only for a cached key while the device is connected. Returns true once those checks
     * pass, even when the stored path is empty and nothing is done.
     */
    public final boolean deleteItem(String key) {
        if (cache != null && key != null && key.length() > 0
                && ConnectivityChecker.isConnected() && cache.isCached(key)) {
            String filePath = cache.getItemPath(key);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The callback runs after deletion and uses whichever map is current at that
                    // moment, none once the service is destroyed.
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onFinished(boolean result) {
                            if (result) {
                                // These calls go through the service setters, so they do nothing
                                // if the service has been destroyed by the time the deletion
                                // finishes.
                                setItemDownloaded(key, false);
                                setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleter.execute(filePath);
                } else {
                    // When the file is already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    cache.setItemDownloaded(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Status changes go through the map, which calls statusListener, so each change is broadcast
     * and marks the cache changed.
     */
    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setStatusAt(String key, int position, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusAt(key, position, status);
        }
    }

    @Override
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setItemSize(key, size);
        }
    }

    @Override
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setItemDownloaded(key, downloaded);
        }
    }

    @Override
    public final boolean isLoaded(String fileName) {
        if (cache != null) {
            return cache.isLoaded(fileName);
        }
        return false;
    }

    /**
     * False when nothing is pending or the key is null.
     */
    boolean isPending(String fromSource) {
        return pendingDownloads != null && fromSource != null &&
                pendingDownloads.contains(fromSource);
    }
}
