/*
 * Serialized as part of AudioCacheMap's file, so its fields are what the saved index holds.
 */
package com.Beldevel.internationalsound;

import java.io.Serializable;

/**
 * One entry of the audio cache: where its file is, whether it has been downloaded, its size and
 * status.
 */
public class CacheItem implements Serializable {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean downloaded;
    int size;
    /**
     * The position given with the last setStatusAt.
     */
    int position;
    Status status = Status.READY;

    /**
     * Returns a new default entry on each call; the result is never shared.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
