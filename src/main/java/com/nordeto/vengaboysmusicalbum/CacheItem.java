/*
 * A mutable entry whose defaults are READY, an empty path, not cached and progress 0; a cache map
 * also reports these defaults for a key it lacks.
 */
package com.nordeto.vengaboysmusicalbum;

/**
 * One entry of a cache map: where the file of a key is, whether it is there, and how its
 * download goes.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public String path = "";
    public boolean cached;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
