/*
 * Answers a page's requests for a track's local file, once per request, by starting and binding
 * AudioCacheService and listening to its local broadcasts. find puts each callback in a list under
 * the track's key and, once the service is connected, asks it to queue that key. A later broadcast
 * for the key removes the whole list and answers every callback in it. Finds made before the
 * connection wait in the same map and are asked for in onServiceConnected. Broadcasts and
 * connection callbacks arrive on the main thread, and the plain HashMap relies on find being
 * called there too.
 */
package com.nordeto.vengaboysmusicalbum;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the local file of a track through AudioCacheService, for one cache file. Each find is
 * answered once, from the service's broadcasts for the track's key (its URL).
 */
public class Lookup {

    public interface Callback {
        void onAudioInfo(AudioInfo info);

        /**
         * message is the key of the track (its title when it has no file); code is -1 when the
         * download failed or could not start, -2 when the track has no file, -3 when the download
         * was cancelled.
         */
        void onError(String message, int code);
    }

    private final Context context;
    private final String cacheFileName;
    private final LocalBroadcastManager broadcastManager;
    private AudioCacheControl control;
    /**
     * Unbinding happens only when bindService returned true.
     */
    private boolean bound;

    /**
     * Callbacks by key, waiting for an answer. Keys found before the service is connected are
     * asked for once it is.
     */
    private final Map<String, ArrayList<Callback>> waiting =
            new HashMap<String, ArrayList<Callback>>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast without a check, so the service must return a LocalBinder whose
            // service implements AudioCacheControl.
            control = (AudioCacheControl) ((LocalBinder<?>) binder).getService();
            // setCurrent runs before any ask, so keys are queued against this Lookup's cache file.
            control.setCurrent(cacheFileName);
            // The key set is copied because ask can remove keys from waiting through answerError
            // while the loop runs.
            for (String key : new ArrayList<String>(waiting.keySet())) {
                ask(key);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Finds made while disconnected only wait, and are asked for on the next connection.
            control = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                    "com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FROM_URI");
                final String path = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.TO_PATH");
                // Removing the list before calling means each callback is answered once, and a
                // callback that calls find again for the same key starts a new wait; a key nobody
                // waits on is ignored.
                ArrayList<Callback> callbacks = waiting.remove(key);
                if (callbacks != null) {
                    for (Callback callback : callbacks) {
                        callback.onAudioInfo(new AudioInfo(key, path));
                    }
                }
            } else if ("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // FILE holds the key here; other statuses are steps on the way.
                final String status = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.STATUS");
                final String key = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FILE");
                if ("ERROR".equals(status)) {
                    answerError(key, -1);
                } else if ("CANCELLED".equals(status)) {
                    answerError(key, -3);
                }
            }
        }
    };

    public Lookup(Context context, String cacheFileName) {
        this.context = context;
        this.cacheFileName = cacheFileName;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(
                "com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        // Started as well as bound, so the service outlives the page while downloads run.
        Intent intent = new Intent(
                "com.nordeto.vengaboysmusicalbum.AudioCache.action.START", null,
                context, AudioCacheService.class);
        context.startService(intent);
        // BIND_AUTO_CREATE creates the service if needed; if bindService returns false, control
        // stays null and finds only wait.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void find(AudioItem item, Callback callback) {
        final String key = item.fileName;
        // Checked before anything is stored, so a track without a file gets -2 at once with its
        // title as the message, and nothing waits.
        if (key == null || key.length() <= 0) {
            callback.onError(item.title, -2);
            return;
        }
        // Finds for the same key share one list, so one broadcast answers them all, while each
        // extra find made while connected calls queueDownload again.
        ArrayList<Callback> callbacks = waiting.get(key);
        if (callbacks == null) {
            callbacks = new ArrayList<Callback>();
            waiting.put(key, callbacks);
        }
        callbacks.add(callback);
        if (control != null) {
            ask(key);
        }
    }

    /**
     * Callbacks still waiting are dropped unanswered; afterwards find only stores callbacks that
     * no broadcast will reach.
     */
    public void release() {
        broadcastManager.unregisterReceiver(receiver);
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        control = null;
        waiting.clear();
    }

    private void ask(String key) {
        // The callbacks are registered before asking, because a file already in the cache is
        // reported while queueDownload runs.
        if (!control.queueDownload(key)) {
            // A refused queueDownload answers every callback of the key with -1, the same code a
            // failed download gives.
            answerError(key, -1);
        }
    }

    private void answerError(String key, int code) {
        ArrayList<Callback> callbacks = waiting.remove(key);
        if (callbacks != null) {
            for (Callback callback : callbacks) {
                callback.onError(key, code);
            }
        }
    }
}
