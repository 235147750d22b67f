/*
 * Runs an Android service that keeps an AudioCacheMap of downloaded audio items for the current
 * cache file. It starts helper services to download, load, save and update those maps, and it
 * reacts to their local broadcasts. Callers either bind through LocalBinder or send actions to
 * onStartCommand, and both routes lead to download, loadFile, startSave or deleteCachedFile. The
 * four receivers registered in onCreate turn helper results into status changes on the current map
 * and re-broadcast them under AudioCache actions. They also lower activeDownloads so the
 * foreground notification goes away once no download remains. The static cacheMaps registry passes
 * maps between the service and its helpers by file name.
 */
package com.nordeto.vengaboysmusicalbum;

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

import com.nordeto.vengaboysmusicalbum.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Static registry of maps keyed by cache file name, shared by every instance of this class and
     * created on first put. A ConcurrentHashMap is used so other threads can read and write it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys whose download this service started or saw begin. The set is created lazily and set
     * back to null whenever it empties, so every reader must check for null first, as isQueued
     * does.
     */
    private Set<String> queuedFiles;
    /**
     * Names of the cache files whose save and load are in flight, with empty meaning none. They
     * drop duplicate requests for the same file and make the receivers ignore results for other
     * files.
     */
    private String savingFileName, loadingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started through download() that have not yet finished, been cancelled or
     * failed. When it reaches zero the service leaves the foreground, and the receivers clamp it
     * so it never goes below zero.
     */
    private int activeDownloads;

    /**
     * A null or empty name is ignored, and a null map removes the entry, so putCacheMap(name,
     * null) unregisters a file.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when nothing has ever been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 &&
                cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * currentFileName names the file that cacheMap belongs to, and it starts empty until
     * setCurrent or switchCache sets it. pendingFileName names a load that is started once the
     * running save finishes, is cancelled or fails.
     */
    private String currentFileName = "", pendingFileName = "";
    /**
     * When set, this listener receives each status change after the local STATUS_CHANGE broadcast
     * has gone out.
     */
    private AudioCacheControl.StatusListener externalStatusListener;

    /**
     * Saves under currentFileName only when a status changed after the last completed save.
     * startSave ignores an empty name and a file that is already being saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Records a file as missing in the service's private preferences under "notfound_" plus the
     * file name. loadAndMerge reads this flag and never asks the loader for that file again.
     * apply() writes the change asynchronously.
     */
    private static void markNotFound(Context c, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = c.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * All three hold wall-clock milliseconds. For example, with a change at 1000, a save starting
     * at 1200 and another change at 1300, a finished save sets lastSaveTime to 1200. hasChanged is
     * still true because 1300 > 1200, so the later change is saved next time.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service, so bound callers use the
        // AudioCacheControl methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. The id "audio_cache" must match the one used in
		// getNotificationBuilder, or the download notification has no channel. Low importance, no
		// lights, no vibration and secret lock-screen visibility keep the progress notification
		// quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name,
					NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
        // The field initializer has already created a map, so this only replaces a map that is
        // null or is the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Attaching the listener makes each status change update lastChangeTime and go out as a
        // broadcast. Without it, changes would never be saved.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once and is only unregistered, and set back to null,
        // in onDestroy. The filters list every action that the matching onReceive branches test.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.nordeto.vengaboysmusicalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nordeto.vengaboysmusicalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nordeto.vengaboysmusicalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight before the receiver exists, so the in-flight name
                // starts empty.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.nordeto.vengaboysmusicalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nordeto.vengaboysmusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nordeto.vengaboysmusicalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.vengaboysmusicalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * A request for the file already being saved is dropped until its SAVED, CANCELLED or ERROR
     * broadcast clears savingFileName. The map is put in the static registry because the saver
     * only receives the file name. saveStartTime is what the SAVED handler copies into
     * lastSaveTime.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cache);
                intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();

                // startForegroundService lets the saver start even when the app is in the
                // background on API 26 and later.
                ContextCompat.startForegroundService(this, intent);
			}
		}
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action name, and every branch returns START_NOT_STICKY, so the system
        // does not restart the service after killing it. Both SAVE_CACHE and LOAD_CACHE fall back
        // to currentFileName when the FILENAME extra is missing or empty.
        String action = intent.getAction();

        if (action.equals("com.nordeto.vengaboysmusicalbum.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.nordeto.vengaboysmusicalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.nordeto.vengaboysmusicalbum.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // When ONLY_IF_CHANGED is absent or false the save always starts. When it is true, the
            // save starts only if hasChanged reports a status change since the last completed
            // save.
            if (!intent.getBooleanExtra("com.nordeto.vengaboysmusicalbum.extra.ONLY_IF_CHANGED", false) ||
                    hasChanged()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.nordeto.vengaboysmusicalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.nordeto.vengaboysmusicalbum.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            loadFile(filename);
        } else if (action.equals("com.nordeto.vengaboysmusicalbum.AudioCache.action.SET_ITEM")) {
            // Setting a single item is not handled here.
        } else if (action.equals("com.nordeto.vengaboysmusicalbum.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra(
                    "com.nordeto.vengaboysmusicalbum.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are missing. The result of
            // download is not reported back to the sender.
            download(url,
                    intent.getBooleanExtra(
                            "com.nordeto.vengaboysmusicalbum.extra.OVERWRITE", false),
                    intent.getBooleanExtra(
                            "com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.nordeto.vengaboysmusicalbum.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra(
                    "com.nordeto.vengaboysmusicalbum.extra.FROM_URI");
            deleteCachedFile(url);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so broadcasts that arrive late no longer touch
        // this instance's state.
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
        // Runs after the saver receiver has gone, so this save's SAVED broadcast is not seen here.
        // Its map stays in the static registry through startSave.
        saveIfChanged();
        // The map may outlive the service in cacheMaps, so its callbacks are detached and cannot
        // reach a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * True when some status changed after the start time of the last save that completed.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Called by AudioCacheMap with the outcome of a file deletion. Success becomes a DELETED
     * broadcast, and failure becomes an ERROR broadcast whose message is the unable_to_delete_file
     * string with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String key, String path,
                boolean delete_result) {
            if (delete_result) {
                sendDeletedBroadcast(key, path);
            } else {
                sendErrorMessage(key, getString(
                        R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map that all public methods read and write. switchCache and the merge-load branch
     * replace it, and onDestroy sets it to null, which is why every accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Every status change on the current map goes through this listener. It marks the cache as
     * changed for hasChanged and announces the key and the enum name in a STATUS_CHANGE broadcast.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.STATUS", status.name());
            intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                final String path = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.PATH");
                // Fires the caller's autoplay PendingIntent. A CanceledException only means its
                // target no longer accepts it, so it is ignored.
                if (intent.getBooleanExtra("com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY", false)) {
                    PendingIntent pending_intent = intent.getParcelableExtra(
                            "com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY_INTENT");
                    if (pending_intent != null) {
                        try {
                            pending_intent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }
                // Only downloads this service tracked lower the counter. An untracked key still
                // gets its DOWNLOADED broadcast but leaves activeDownloads alone.
                if (isQueued(key)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    sendDownloadedBroadcast(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                sendDownloadedBroadcast(key, path);
                return;
            }

            // A cancel or error from the updater sends no broadcast of its own. It only releases
            // the tracked key and the foreground slot.
            if ("com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ||
                    "com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. current is true when the broadcast's cache file name equals
     * currentFileName, and each action is ignored unless current is true or the key is already in
     * the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(
                    "com.nordeto.vengaboysmusicalbum.extra.AUDIO_CACHE_FILENAME");
            final boolean current =
                    (filename != null && filename.equals(currentFileName));

            if ("com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (current || cacheMap.contains(key)) {
                    cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                } else {
                    return;
                }
                final String path = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.TO_PATH");
                // Also records downloads started outside download(). The set ignores duplicates,
                // so a key already added by download() is unaffected, but this does not raise
                // activeDownloads.
                trackQueued(key);
                Intent downloading = new Intent();
                downloading.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.DOWNLOADING");
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra("com.nordeto.vengaboysmusicalbum.extra.FROM_URI", key);
                downloading.putExtra("com.nordeto.vengaboysmusicalbum.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloading);
            }

            if ("com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // The download belongs to this service's map when the cache file is current or the
                // map already holds the key.
                boolean loaded_by_us = false;
                if (current || cacheMap.contains(key)) {
                    loaded_by_us = true;
                } else {
                    loaded_by_us = false;
                }
                final String path = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.TO_PATH");
                if (loaded_by_us) {
                    // Cached is set before the status so that, when the listener reacts to
                    // DOWNLOADED, the item already reads as cached.
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY", false)) {
                        PendingIntent pending_intent = intent.getParcelableExtra(
                                "com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY_INTENT");
                        if (pending_intent != null) {
                            try {
                                pending_intent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Computed before the key is removed from queuedFiles, because isQueued is
                    // false after the removal and the counter would never drop.
                    boolean manage_activity = (current ||
                                                      isQueued(
                                                              key));

                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    sendDownloadedBroadcast(key, path);
                    if (manage_activity) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache file is recorded by the updater service.
                if (!current) {
                    // This branch can run after the block above when the key was also in the
                    // current map. It hands the result, with the original extras plus the file
                    // name, key and path, to the updater so the map of that other cache file
                    // records it.
                    if (path == null || path.isEmpty() || key == null ||
                                key.isEmpty() || filename == null || filename.isEmpty()) {
                        return;
                    }
                    Intent start = new Intent(
                                    "com.nordeto.vengaboysmusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                    if (intent != null) {
                        start.putExtras(intent.getExtras());
                    }
                    start.putExtra("com.nordeto.vengaboysmusicalbum.extra.AUDIO_CACHE_FILENAME", filename);
                    start.putExtra("com.nordeto.vengaboysmusicalbum.extra.KEY", key);
                    start.putExtra("com.nordeto.vengaboysmusicalbum.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, start);
                }
            }

            if ("com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (current || cacheMap.contains(key)) {
                } else {
                    return;
                }
                // Both byte counts default to 0 when missing.
                long progress_bytes = intent.getLongExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.PROGRESS_BYTES", 0);
                long total_bytes = intent.getLongExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.extra.TO_PATH");
                // Only the file name part is shown in the notification.
                if (path == null) {
                    path = "";
                } else {
                    // Keeps only the name after the last separator. For example
                    // "/data/files/song.mp3" becomes "song.mp3". A backslash is searched only when
                    // there is no forward slash.
                    int slash = path.lastIndexOf('/');
                    if (slash < 0) {
                        slash = path.lastIndexOf('\\');
                    }
                    if (slash >= 0) {
                        path = path.substring(slash + 1);
                    }
                }

                // Reuses the shared builder and the id passed to startForeground, so the
                // foreground notification is updated in place rather than duplicated.
                Notification notification = getNotificationBuilder()
                    .setContentText(path)
                    .setProgress((int)total_bytes,
                        (int)progress_bytes, false)
                    .build();
                notificationManager.notify(
                    R.id.audio_download_notification,
                    notification);
            }

            if ("com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // A cancel is recorded as a CANCELLED status before the foreground bookkeeping
                // below.
                if (current || cacheMap.contains(key)) {
                    cacheMap.setStatus(key, CacheStatus.CANCELLED);
                } else {
                    return;
                }
                if (current || isQueued(key)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (current || cacheMap.contains(key)) {
                    cacheMap.setStatus(key, CacheStatus.ERROR);
                } else {
                    return;
                }
                final String error_message = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is passed on as is. Otherwise the
                // generic ERROR broadcast with an empty FILE extra is sent.
                if (error_message != null && error_message.length() > 0) {
                    Intent error_intent = new Intent();
                    error_intent.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.ERROR");
                    error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    error_intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.ERROR_MESSAGE", error_message);
                    broadcastManager.sendBroadcast(error_intent);
                } else {
                    sendErrorBroadcast();
                }
                if (current || isQueued(key)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result counts only when its file name equals
     * savingFileName, and every handled outcome clears savingFileName and then starts any pending
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.nordeto.vengaboysmusicalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Changes made while the save ran are not in it, so it counts from its start.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.nordeto.vengaboysmusicalbum.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                    savingFileName = "";
                    // The pending load starts only after the save has ended, so the loader never
                    // runs while the same data is still being written.
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            // lastSaveTime is left unchanged here and on ERROR, so hasChanged stays true and the
            // next saveIfChanged tries again.
            if ("com.nordeto.vengaboysmusicalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendCancelledBroadcast(filename);
                    savingFileName = "";
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.nordeto.vengaboysmusicalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendErrorBroadcast();
                    savingFileName = "";
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, both for plain loads started by loadFile and for merge
     * loads started by loadAndMerge, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.nordeto.vengaboysmusicalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.MERGE_AND_DELETE", false)) {
                    boolean loaded = false;
                    // do/while(false) serves as a block that break can leave. A merge is skipped
                    // when the file is the current one or when no map was registered under its
                    // name.
                    do {
                        if (filename.length() <= 0 ||
                                    filename.equals(currentFileName)) {
                            break;
                        }
                        AudioCacheMap map = getCacheMap(filename);
                        if (map == null) {
                            break;
                        }

                        // The loaded map takes over this service's callbacks, absorbs the entries
                        // of the current map, and becomes the current map under currentFileName.
                        // The merged result is therefore saved under the current name, not the
                        // source name.
                        map.deleteCallback = deleteCallback;
                        map.statusListener = statusListener;
                        if (map != cacheMap && cacheMap != null) {
                            map.mergeFrom(cacheMap);
                        }
                        cacheMap = map;
                        putCacheMap(currentFileName, cacheMap);
                        // The source file is deleted in the background, with the result ignored,
                        // and then marked not found. loadAndMerge will never request it again, and
                        // it is removed from the registry.
                        File file = getFileStreamPath(filename);
                        String path = file.getAbsolutePath();

                        if (file.exists()) {
                            new FileDeleteTask(
                                    new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onDeleteResult(
                                                boolean status) {}
                                    }).execute(new String[] { path });
                        }
                        markNotFound(
                                AudioCacheService.this, filename);

                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }

                        loaded = true;
                    } while (false);

                    if (loaded) {
                        // Setting the change time makes the next saveIfChanged write out the
                        // merged map.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoadedBroadcast(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    // At this point loadingFileName still holds this name, so if switchCache finds
                    // no registered map, its loadFile call does nothing. If a map is registered,
                    // it is adopted and the entries of the previous map are merged into it.
                    switchCache(filename, true);
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    sendLoadedBroadcast(filename);
                    loadingFileName = "";
                }
            }

            if ("com.nordeto.vengaboysmusicalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FILENAME");
                // Only the load in flight counts, and a cancelled merge load is ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    sendCancelledBroadcast(filename);
                    loadingFileName = "";
                }
            }

            if ("com.nordeto.vengaboysmusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FILENAME");
                // A missing merge source is flagged so that loadAndMerge skips it from now on. A
                // missing file for a plain load becomes a generic error broadcast instead.
                if (intent.getBooleanExtra(
                            "com.nordeto.vengaboysmusicalbum.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            }

            if ("com.nordeto.vengaboysmusicalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.nordeto.vengaboysmusicalbum.extra.FILENAME");
                // Errors from merge loads are dropped, and only the load in flight ends with an
                // error broadcast.
                if (!intent.getBooleanExtra(
                            "com.nordeto.vengaboysmusicalbum.extra.MERGE_AND_DELETE", false) &&
                            filename != null && filename.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * If no map is registered under the name, a fresh map is created, optionally merged from the
     * old one, registered, and a load is started for it. Otherwise the registered map is adopted
     * with this service's callbacks. currentFileName changes last in both cases.
     */
    private void switchCache(String filename, boolean remember_old_one) {
        AudioCacheMap found = getCacheMap(filename);
        if (found == null) {
            AudioCacheMap old = cacheMap;
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            // remember_old_one is true when the first file is chosen and after a plain load, so
            // items set up beforehand carry over. setCurrent passes false when moving between two
            // named files, after saving the old one.
            if (remember_old_one && old != null) {
                cacheMap.mergeFrom(old);
            }
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            found.deleteCallback = deleteCallback;
            found.statusListener = statusListener;
            if (remember_old_one && cacheMap != null &&
                found != cacheMap) {
                found.mergeFrom(cacheMap);
            }
            cacheMap = found;
        }
        currentFileName = filename;
    }

    /**
     * Built lazily once and reused, and callers set the content text and progress on each use.
     * OnlyAlertOnce keeps repeated progress updates silent, and Ongoing stops the user from
     * swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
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
     * Always saves the current map, even when the name given is not currentFileName.
     */
    private void saveCacheFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Adds the key to the set, creating the set on first use, and a duplicate key is a no-op.
     */
    private void trackQueued(String key) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<String>();
        }
        queuedFiles.add(key);
    }

    /**
     * A generic ERROR broadcast with no message and an empty FILE extra. Listeners can only tell
     * that something failed.
     */
    void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.nordeto.vengaboysmusicalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * loadingFileName is set before the loader starts, so a second request for the same file is
     * dropped until the load ends. A pending request for this name is satisfied by this call and
     * cleared.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * This method, setStatus and setFlag do nothing when no map is present, for example after
     * onDestroy.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setStatus(key, status);
    }

    /**
     * Tells listeners that the item for the key is now stored at the given path.
     */
    void sendDownloadedBroadcast(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.FROM_URI", key);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setFlag(String key, boolean flag) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setCached(key, flag);
    }

    /**
     * Steps run in this order. An already tracked key returns true without a new request. Missing
     * map or key returns false. Without overwrite, a cached item whose file exists is marked
     * READY, announced as ALREADY_IN_CACHE and returns true, while a cached item with a missing
     * file falls through to download again. Without a network it returns false.
     */
    public final boolean download(String key, boolean overwrite,
                                  boolean autoplay, PendingIntent pending_intent) {
        if (this.isQueued(key)) {
            return true;
        }

        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!overwrite) {
            if (cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheStatus.READY);
                    Intent already = new Intent();
                    already.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    already.addCategory(Intent.CATEGORY_DEFAULT);
                    already.putExtra("com.nordeto.vengaboysmusicalbum.extra.FROM_URI", key);
                    already.putExtra("com.nordeto.vengaboysmusicalbum.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(already);
                    return true;
                }
            }
        }
        if (NetworkUtil.isAvailable()) {
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
            // Every download sent raises activeDownloads and puts the service in the foreground.
            // The receivers lower the counter and call stopForeground when it reaches zero.
            activeDownloads++;
            startForeground(R.id.audio_download_notification,
                notification);
            cacheMap.setStatus(key, CacheStatus.QUEUED);
            // The cache directory is created before the path is derived, and the result of mkdirs
            // is not checked.
            new File(cacheMap.getDirectory()).mkdirs();
            String path = cacheMap.createPath(key);
            cacheMap.setPath(key, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.FROM_URI", key);
            intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.TO_PATH", cacheMap.getPath(key));
            intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY", autoplay);
            // Carries the cache file name so the receivers can tell later whether the result
            // belongs to the current map or must go to the updater.
            intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.TIMESTAMP", System.currentTimeMillis());
            if (pending_intent != null) {
                intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.AUTOPLAY_INTENT", pending_intent);
            }
            intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.OVERWRITE", false);
            ArrayList<String> list = new ArrayList<String>();
            list.add("text/html");
            intent.putStringArrayListExtra(
                "com.nordeto.vengaboysmusicalbum.extra.UNACCEPTABLE_MIME_TYPES", list);
            startService(intent);
            // Tracked only after the downloader is started, so isQueued is true for the rest of
            // this download's life.
            trackQueued(key);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Announces a deleted cache file with its key and former path.
     */
    void sendDeletedBroadcast(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.FROM_URI", key);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name must be non-null. Files flagged by markNotFound and the current file are
     * skipped. The loader runs in merge mode, and loadingFileName is not set, so merge loads are
     * not deduplicated.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
        if (sp != null && sp.getBoolean("notfound_" + filename, false)) {
            return;
        }
        if (filename.equals(currentFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * An ERROR broadcast that names the affected key and carries a readable message.
     */
    void sendErrorMessage(String key, String error_message) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * When no file was current yet, the new map absorbs the current entries. Otherwise the old map
     * is registered and saved under its own name before switching without a merge. With no map,
     * for example after onDestroy, switchCache builds a fresh one.
     */
    public final void setCurrent(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (filename.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            putCacheMap(currentFileName, cacheMap);
            saveCacheFile(currentFileName);
        }

        switchCache(filename, false);
    }

    /**
     * False for a null key or when nothing is tracked.
     */
    boolean isQueued(String key) {
        return queuedFiles != null && key != null &&
                queuedFiles.contains(key);
    }

    /**
     * Shorthand for a download without overwrite, autoplay or a PendingIntent.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The cancel request goes to
     * FileDownloader, and the status and counter change only when its CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return;
        }
        CacheStatus status = cacheMap.getStatus(key);
        if (status != CacheStatus.QUEUED &&
            status != CacheStatus.DOWNLOADING) {
            return;
        }
        Intent cancel_intent = new Intent(
                "com.nordeto.vengaboysmusicalbum.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        cancel_intent.putExtra(
                "com.nordeto.vengaboysmusicalbum.extra.FROM_URI", key);
        cancel_intent.putExtra(
                "com.nordeto.vengaboysmusicalbum.extra.TIMESTAMP",
                System.currentTimeMillis());
        cancel_intent.putExtra(
                "com.nordeto.vengaboysmusicalbum.extra.AUDIO_CACHE_FILENAME",
                currentFileName);

        startService(cancel_intent);
    }

    /**
     * Returns false when there is no map, the key is empty, there is no network, or the item is
     * not cached. An empty path returns true and changes nothing. A file already missing is
     * unflagged at once without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0 ||
            !NetworkUtil.isAvailable() || !cacheMap.isCached(key)) {
            return false;
        }

        final String path = cacheMap.getPath(key);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheStatus.READY);
            return true;
        }
        // The delete runs asynchronously, so the returned true means the request was accepted. The
        // map and listeners are updated in the callback.
        FileDeleteTask task = new FileDeleteTask(
                new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onDeleteResult(boolean status) {

                        if (status) {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheStatus.READY);
                            sendDeletedBroadcast(key, path);
                        } else {
                            sendErrorMessage(key,
                                       getString(R.string.unable_to_delete_file,
                                       path));
                        }
                    }
                });
        task.execute(new String[] { path });
        return true;
    }

    /**
     * With no map, an empty CacheItem is returned rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Without a map, this and the next two accessors report absence: false, false and an empty
     * path.
     */
    public final boolean containsItem(String key) {
        return (cacheMap != null ?
                    cacheMap.contains(key) : false);
    }

    public final boolean hasCachedFile(String key) {
        return (cacheMap != null ?
                    cacheMap.isCached(key) : false);
    }

    public final String getCachePath(String key) {
        return (cacheMap != null ?
                    cacheMap.getPath(key) : "");
    }

    /**
     * Announces that a cache file was loaded, plainly or by merge.
     */
    void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a save or load of the named cache file was cancelled.
     */
    void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.vengaboysmusicalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
