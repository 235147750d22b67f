/*
 * Saves one registered cache map to its app-private file on a worker thread while running as a
 * foreground service, then reports SAVED or ERROR by local broadcast. The map is fetched by file
 * name from the service's static registry, so it must be registered before the save is asked for.
 * A name with no map gives ERROR without touching the file. The static notification helper is
 * shared with AudioCacheUpdater.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that app-private
 * file, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id 2, so the foreground notifications of the two services
     * do not replace each other.
     */
    private static final int NOTIFICATION_ID = 1;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must enter the foreground soon.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    /**
     * The notification of the cache file services (this one and AudioCacheUpdater) while they
     * are in the foreground. The channel "audio_cache" is created by AudioCacheService.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.extra.FILENAME");
        // ERROR is the default, so a missing map, a write failure and a JSON failure all end in
        // the same broadcast with no detail.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                // The main thread may still change the map while it is written here; its
                // concurrent map keeps that from throwing, though the file may miss such a change.
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
            } catch (JSONException e) {
            }
        }
        Intent broadcast = new Intent("com.nordeto.vengaboysmusicalbum.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.nordeto.vengaboysmusicalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
