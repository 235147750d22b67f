/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reports each
 * outcome by local broadcast, and persists a status string in shared preferences that the static
 * helpers read from any component. LOAD reads a file through a PlaylistLoader, checks its age,
 * notifies AudioService and stores the result in the static currentPlaylist; EXPAND builds a new
 * playlist from string-array resources with a PlaylistExpander, starting from currentPlaylist,
 * replaces it and can then save it; SAVE writes currentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, where it sets a flag and cancels whichever loader or expander
 * the fields hold, so the worker-thread handlers check those after each step. Each step sets a
 * status before it starts and again with its outcome, and error broadcasts carry that status name.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService
{
    /**
     * Assigned in onCreate and used for every result broadcast. LocalBroadcastManager delivers
     * only to receivers in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances and is shared with the static getter and setter.
     * LOAD and EXPAND replace it with their result; EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread. It holds the latest loader, which may already have
     * finished.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Same threading as loader: assigned by EXPAND on the worker thread, cancelled from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read this field, while the static helpers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives it stays set for this instance, and LOAD and
     * EXPAND report a cancellation whenever they check it.
     */
    private volatile boolean cancelled;

    public Audio472457_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio472457_PlaylistManager");
    }

    /**
     * The action and broadcast names used below begin with this string; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, so it works without a bound service instance. It returns UNKNOWN
     * when the key is absent. valueOf expects an enum constant name, which is the only thing
     * setStatus writes.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Puts 0 as the max age, which turns off the age check in loadPlaylist, so any readable
     * playlist is accepted. Without the extra, onHandleIntent uses one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.action.LOAD", null, context, Audio472457_PlaylistManager.class);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Like the two helpers below, this tests the persisted status. Because each step writes its
     * status before running, these report the step in progress.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * For example, during EXPAND with save enabled, this stays true from EXPANDING through SAVING
     * until SAVED or ERROR_SAVING is written.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The field is updated first, for broadcasts in this instance. commit() writes synchronously,
     * so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = (sharedPreferences != null)?(sharedPreferences.edit()):null;
        if (editor != null)
        {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader ends
     * cancelled or failed. In that case the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        // Replacing the field before loading lets CANCEL and onDestroy reach the load that is now
        // running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so the age is measured against the moment loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // A positive maxAge rejects playlists that are older, or dated in the future
                    final long diff = (now - loader.timestamp);
                    // Example: with maxAge 86400000 and timestamp 25 hours before now, diff is
                    // 90000000, which exceeds maxAge, so the status becomes STALE.
                    if ((maxAge > 0) && ((diff < 0) || (diff > maxAge)))
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts PLAYLIST_LOADED.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ffe)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an error
     * broadcast. On success it broadcasts PLAYLIST_SAVED and returns early so the error tail is
     * not reached. An IOException falls through to that tail.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this saving loader. onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first; every caller
     * here does so on the line before. The filename and playlist id extras are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any intent is delivered, so the manager exists before
        // onHandleIntent can broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a CANCEL can act while the worker thread is busy in
     * onHandleIntent. Every intent, CANCEL included, is still passed to super, which queues it for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if ((intent != null) && "com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                // Setting the state directly marks the loader cancelled; loadPlaylist and
                // onHandleIntent then see isCancelled().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // stopSelf() asks the service to stop, which leads to onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader running while the status is SAVING is left alone, so a save in progress is not
        // cut off; a running or pending load is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default is one day (86400000 ms); createLoadIntent
                // passes 0 to turn the age check off.
                final long maxAge     = intent.getLongExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the result, so a cancelled run reports CANCELLED_LOADING even
                    // if a playlist was built. A cancelled loader or expander counts here too.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audio472457_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Without an earlier LOAD or setCurrentPlaylist this is null, and EXPAND reports
                // ERROR_EXPANDING with no filename or id.
                final Playlist playlist     = currentPlaylist;

                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Callers must supply all four ids. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    final int fileListResId     = intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesListResId   = intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsListResId = intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId   = intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String  filename = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save     = !"".equals(filename) && intent.getBooleanExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes the source playlist's id and name, plus the
                            // metadata copied below. Storing it in the field lets CANCEL and
                            // onDestroy reach it during expand().
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                final String [] files      = resources.getStringArray(fileListResId);
                                final String [] titles     = resources.getStringArray(titlesListResId);
                                final String [] descriptions = resources.getStringArray(descriptionsListResId);
                                final String [] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title             = playlist.title;
                                expander.artist            = playlist.artist;
                                expander.description       = playlist.description;
                                expander.coverArt          = playlist.coverArt;

                                // The four arrays are passed to expand() in this order, and the
                                // result is converted to a Playlist.
                                expandedPlaylist           = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancelled expander is checked before the result.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current one before
                            // receivers are notified.
                            Audio472457_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving happens after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.nordeto.vengaboysmusicalbum.Audio472457.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

}
