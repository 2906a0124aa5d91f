/*
 * Keeps the audio cache index as an insertion-ordered map from key to CacheItem, with the files in
 * cacheDirectory. Setters create the entry they need; getters return a fresh empty CacheItem for
 * an unknown key and store nothing. Adding an entry past capacity evicts the first-inserted one
 * and, if its file was downloaded, deletes that file and tells deleteListener. Access is
 * synchronized on the map. writeTo and readFrom persist the entries through Java serialization,
 * and mergeFrom folds another map in.
 */
package com.Beldevel.internationalsound;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index, keyed by source URI. Past its capacity it drops its oldest entry and
 * deletes that entry's file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean result);
    }

    /**
     * A shared placeholder that keeps no entries.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * The directory the audio files go to, the app's own, set by AudioCacheService.onCreate.
     */
    static File cacheDirectory;

    /**
     * Told of each file that eviction deletes, with the result of File.delete.
     */
    DeleteListener deleteListener;
    /**
     * setStatus tells it of every status change, on the caller's thread and inside the map's lock.
     */
    AudioCacheListener statusListener;
    private final int capacity;
    /**
     * Insertion order is the eviction order. Setters on an existing key don't move it, so the
     * entry first added is the first to go.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after every put. With capacity 2, adding a third distinct key evicts the first.
            // With capacity 0 the new entry is dropped at once, which keeps emptyCache empty.
            if (size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // A file not marked downloaded is not deleted here, and deleteListener hears nothing
            // of it.
            if (item.downloaded) {
                boolean result = new File(item.path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), item.path, result);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        // An unknown key yields the empty item, so the answer is false.
        return getItem(key).downloaded;
    }

    String getCachePath() {
        // Requires cacheDirectory to be set.
        return cacheDirectory.getAbsolutePath();
    }

    synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    String getItemFileName(String key) {
        return new File(getItemPath(key)).getName();
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so changes to it are lost. Setters go through item()
        // instead.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A new path in the cache directory, named after the source.
     */
    String createItemPath(String key) {
        // The millisecond prefix makes repeated downloads of one name differ: a key ending in
        // song.mp3 gives a name like 1234_song.mp3.
        return new File(cacheDirectory, System.currentTimeMillis() + "_" + URLUtil.guessFileName(key, null, null))
                .getAbsolutePath();
    }

    synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setStatusAt(String key, int position, CacheItem.Status status) {
        // The position is stored before setStatus, so a listener reading the item sees it.
        item(key).position = position;
        setStatus(key, status);
    }

    synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    synchronized void setItemDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * Takes the other map's entries, except where it would replace a downloaded entry with one that
     * is not.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copies the other map under its own lock, then puts under this one, so the two locks are
        // never held together.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // An incoming downloaded entry always wins. A not-downloaded one is taken only
                // when the local entry isn't downloaded, so a local downloaded entry stays over an
                // incoming undownloaded one. Each put can evict the oldest entries.
                if (entry.getValue().downloaded || !isCached(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        // A plain LinkedHashMap copy is written, because the anonymous subclass holds a reference
        // to this AudioCacheMap, which is not Serializable.
        objects.writeObject(new LinkedHashMap<>(items));
        objects.flush();
    }

    /**
     * Adds the entries written by writeTo.
     */
    @SuppressWarnings("unchecked")
    void readFrom(InputStream in) throws IOException {
        try {
            // The stream is read outside the lock; only the merge into items is synchronized.
            // putAll goes through put, so entries past capacity evict the oldest ones and may
            // delete their files.
            Map<String, CacheItem> entries = (Map<String, CacheItem>) new ObjectInputStream(in).readObject();
            synchronized (this) {
                items.putAll(entries);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            // Class errors surface as an IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
    }

    /**
     * Every caller holds the lock. An unknown key gets a new READY entry, stored at once, which
     * can evict the oldest one.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
