/*
 * Declares what a client bound to AudioCacheService may do with the cache. It covers choosing the
 * current cache file, merging another file into it, starting, queueing and cancelling downloads,
 * and reading or changing single entries by key.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.PendingIntent;

import com.nordeto.vengaboysmusicalbum.CacheItem.CacheStatus;

/**
 * What a bound client may call on AudioCacheService, reached through its LocalBinder.
 */
public interface AudioCacheControl {

    /**
     * Told of every status change of an entry in the current cache map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheStatus status);
    }

    void setCurrent(String filename);

    void loadAndMerge(String filename);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pending_intent);

    /**
     * Lookup.ask treats false as a failure to start and answers every callback of the key with
     * code -1.
     */
    boolean queueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean hasCachedFile(String key);

    String getCachePath(String key);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheStatus status);

    void setFlag(String key, boolean flag);
}
