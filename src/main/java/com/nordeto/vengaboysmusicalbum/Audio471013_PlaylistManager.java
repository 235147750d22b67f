/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. The current status lives in a volatile
 * field and is mirrored into private SharedPreferences. This lets the static helpers report
 * progress to any component holding a ContextWrapper. The working playlist is held in a static
 * field shared by all instances. EXPAND and SAVE act on it, so a LOAD or setCurrentPlaylist must
 * come first, or they end in ERROR_EXPANDING or ERROR_SAVING. CANCEL is intercepted on the main
 * thread in onStartCommand. It flags the running loader or expander, and onHandleIntent checks
 * those flags once the work returns.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.vengaboysmusicalbum.Playlist.PlaylistExpander;
import com.nordeto.vengaboysmusicalbum.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
    /**
     * Extra keys use the ".PlaylistManager." prefix. Actions and broadcasts use
     * ".Audio471013.PlaylistManager.", which is the prefix getActionPrefix returns.
     */
    public static final String EXTRA_FILENAME = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_LOAD = "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_ERROR = "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager.broadcast.ERROR";
    /**
     * A private preferences file whose only key is STATUS, rewritten on every setStatus.
     */
    private static final String PREFS_NAME = "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so the loaded or expanded playlist outlives a single service instance while the
     * process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here. LOAD and EXPAND intents still handled by
     * this instance afterwards end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, which only runs for positive values. That
     * differs from the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
        intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. Status is set in all but the cancelled case.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A fresh loader is kept in the field so that onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is read before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // With maxAge 86,400,000 (one day), a file saved 90,000,000 ms ago is STALE. A
                    // timestamp in the future also counts as stale.
                    if (maxAgeMilliSecs > 0) {
                        if (age < 0 || age > maxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // AudioService is told only about fresh playlists. The LOADED broadcast is
                    // sent afterwards by onHandleIntent.
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when none was saved. valueOf throws if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Receivers can match this prefix against every ACTION_ and BROADCAST_ constant.
     */
    public static String getActionPrefix() {
        return "com.nordeto.vengaboysmusicalbum.Audio471013.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status checks below read preferences, so they reflect the last committed status, not
     * this instance's field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or file name ends as ERROR_SAVING. The error broadcast carries
        // whatever file name was given, even null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // Update status
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces any earlier one. onDestroy leaves it alone while the
            // status is SAVING.
            this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // Update status
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast message
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Update status
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // Broadcast message
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // We save the status in the Prefs
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS carries the current field, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this instance. onCreate runs before any onHandleIntent, so it is
        // set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while pending or running, and not when status is
        // SAVING. A running expander is cancelled too.
        if ((status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before validation, so the status checks see the work start even
                // if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day (86,400,000 ms). An explicit 0
                // disables the age check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast message
                    this.broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // A cancel seen during the load, through the flag, the loader state or an
                    // expander, turns the result into CANCELLED_LOADING. This holds even if a
                    // playlist was read.
                    if ((!cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
                        if (playlist != null) {
                            // Broadcast the message
                            if (playlist != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is updated before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                bIntent.putExtra(EXTRA_FILENAME, fileName);
                                bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                this.broadcastManager.sendBroadcast(bIntent);
                            }
                        } else {
                            // NOT_LOADED carries the status loadPlaylist left, such as STALE or
                            // NOT_FOUND, so receivers can tell the cause apart.
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bIntent.putExtra(EXTRA_STATUS, status.name());
                            bIntent.putExtra(EXTRA_FILENAME, fileName);

                            this.broadcastManager.sendBroadcast(bIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast message
                        this.broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist as it stands when this intent is handled.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Each resource id defaults to 0. The caller must supply all four, since
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving needs the flag and a file name that is not the empty string. A null
                    // name passes this test, and savePlaylist then reports ERROR_SAVING.
                    if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // Kept in the field so a CANCEL or onDestroy can reach it. The
                                // playlist's metadata is copied onto it before expand runs.
                                this.expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (this.expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    this.expander.title = playlistToExpand.title;
                                    this.expander.artist = playlistToExpand.artist;
                                    this.expander.description = playlistToExpand.description;
                                    this.expander.coverArt = playlistToExpand.coverArt;
                                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // cancelled even if it returned a playlist.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    // Broadcast message
                    if (expandedPlaylist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before broadcasting. Any
                        // save then follows, so EXPANDED is broadcast before SAVED or the save
                        // error.
                        currentPlaylist = expandedPlaylist;
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        this.broadcastManager.sendBroadcast(bIntent);
                    }
                    // If this is to be saved, just do it
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast message
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as inside savePlaylist, so the onDestroy check sees
                // it from the start.
                this.setStatus(PlaylistStatus.SAVING);
                // Save playlist
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. Cancelling is handled in onStartCommand, which stops the service.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // another intent is still being handled.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping leads to onDestroy, which also cancels a pending or running loader or
            // expander unless the status is SAVING.
            this.stopSelf();
        }
        // super queues the intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
