/*
 * Records a finished download in a cache file other than the current one, as a foreground
 * IntentService. It uses the map registered under that name if there is one. Otherwise it reads
 * the saved file, or starts a new empty map when the file does not exist. It then updates the
 * single entry and saves the whole map back. The outcome goes out by local broadcast, and on
 * success the autoplay request travels with it.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.vengaboysmusicalbum.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is no longer the service's current one:
 * SET_DOWNLOADED marks KEY cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * map, else the file) and saves it. Broadcasts SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must enter the foreground soon.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action and a null intent are dropped with no broadcast at all.
        if (intent == null || !"com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.extra.KEY");
        String path = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.extra.PATH");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A registered map is changed in place, so readers of the registry see the new entry
            // at once; a missing file gives an empty map instead of an error.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Cached and path are set before the status, so a listener told of DOWNLOADED already
            // finds both in place.
            map.setCached(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            // The whole map is written, including its other entries, even when it is the
            // registered one.
            map.save(this, filename);
            // Only the success broadcast carries PATH and the autoplay extras; AUTOPLAY defaults
            // to false and AUTOPLAY_INTENT is added only when the request had one.
            broadcast = new Intent("com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.nordeto.vengaboysmusicalbum.extra.PATH", path);
            broadcast.putExtra("com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY", false));
            PendingIntent pending_intent = intent.getParcelableExtra(
                    "com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY_INTENT");
            if (pending_intent != null) {
                broadcast.putExtra("com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY_INTENT", pending_intent);
            }
        } catch (IOException e) {
            broadcast = new Intent("com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.broadcast.ERROR");
        } catch (JSONException e) {
            broadcast = new Intent("com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.nordeto.vengaboysmusicalbum.extra.KEY", key);
        broadcastManager.sendBroadcast(broadcast);
    }
}
