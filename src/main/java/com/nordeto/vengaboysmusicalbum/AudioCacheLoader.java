/*
 * Loads a saved cache map on a worker thread, puts it in the service's static registry under its
 * file name, and reports the outcome by local broadcast. A missing file gives FILE_NOT_FOUND,
 * while any other read error or a JSON error gives ERROR. The MERGE_AND_DELETE flag of the request
 * is passed back unchanged for the receiver to act on.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME and registers its map with
 * AudioCacheService.putCacheMap(FILENAME, map). Broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.extra.FILENAME");
        String result;
        try {
            // putCacheMap runs only when load returns, so after any exception nothing is
            // registered by this request.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        } catch (JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.nordeto.vengaboysmusicalbum.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.nordeto.vengaboysmusicalbum.extra.FILENAME", filename);
        // A request without the flag is echoed as false, so the receiver always finds the extra in
        // the broadcast.
        broadcast.putExtra("com.nordeto.vengaboysmusicalbum.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.nordeto.vengaboysmusicalbum.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(broadcast);
    }
}
