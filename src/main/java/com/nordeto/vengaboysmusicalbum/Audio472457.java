/*
 * onCreate wires both list listeners, opens the Lookup cache, registers playlistReceiver with the
 * local broadcast manager and starts the load. The manager's broadcasts then steer the page:
 * NOT_LOADED leads to expandPlaylist, LOADED or EXPANDED to showTracks, ERROR to a toast. The info
 * fields and trackInfoReady are package-private so the track-info callbacks can write them through
 * the static helpers, and on both showing paths the fields are cleared, assigned and filled and
 * the flag set before showDialog(2). onDestroy undoes the registration and releases the cache.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Page of playlist audio472457. Audio472457_PlaylistManager loads the playlist from its file, or,
 * when there is none, the page has it expanded from the resource arrays and saved. A tap looks the
 * track's file up in the cache; a long press shows the track's info in dialog 2.
 */
public class Audio472457 extends Activity
{
    /**
     * Kept so onDestroy unregisters playlistReceiver from the same instance it was registered
     * with.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written by the Audio472457 lookup and track-info helpers. Dialog 2 is built from them only
     * while trackInfoReady is set.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    /**
     * While false, onCreateDialog(2) falls through to the superclass instead of building the info
     * dialog; clearTrackInfo resets it and the track-info callbacks set it.
     */
    boolean trackInfoReady;
    /**
     * Holds the message of the latest lookup error whose code the callback keeps; a later
     * successful lookup does not clear it.
     */
    String lookupErrorMessage;

    /**
     * Replaced by each showTracks call; rows exist only after showTracks set the adapter from this
     * playlist, so a row position is always a valid index into its tracks.
     */
    private Playlist playlist;
    private Lookup lookup;
    private ListView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Action names are the manager's prefix plus a fixed suffix, so each comparison builds
            // the full string; an action matching none of the four is ignored.
            final String action = intent.getAction();
            final String prefix = Audio472457_PlaylistManager.getActionPrefix();

            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                expandPlaylist();
            }
            else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                showTracks();
            }
            else if ((prefix + "broadcast.ERROR").equals(action))
            {
                Toast.makeText(Audio472457.this, intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS"), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Sets the path of the track the cache found.
     */
    static void applyAudioInfo(final Audio472457 activity, final AudioItem item, final AudioInfo info)
    {
        // The item is the object held in playlist.tracks, so the found path stays on it after the
        // callback returns.
        item.path = info.path;
    }

    /**
     * Empties the info fields and clears trackInfoReady.
     */
    static void clearTrackInfo(final Audio472457 activity)
    {
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoFileName = "";
        activity.trackInfoReady = false;
    }

    /**
     * Turns the info fields still null into empty strings.
     */
    static void fillTrackFields(final Audio472457 activity)
    {
        // Each null becomes an empty string so the values array passed to infoDialog never holds
        // null; for example a trackInfo whose artist is null gives an empty artist value.
        if (activity.infoTitle == null)
        {
            activity.infoTitle = "";
        }
        if (activity.infoArtist == null)
        {
            activity.infoArtist = "";
        }
        if (activity.infoAlbum == null)
        {
            activity.infoAlbum = "";
        }
        if (activity.infoYear == null)
        {
            activity.infoYear = "";
        }
        if (activity.infoComment == null)
        {
            activity.infoComment = "";
        }
        if (activity.infoFileName == null)
        {
            activity.infoFileName = "";
        }
    }

    /**
     * Drops dialog 2, so that showDialog(2) builds it again from the info fields.
     */
    static void prepareTrackDialog(final Audio472457 activity)
    {
        activity.removeDialog(2);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);

        trackList = (ListView) findViewById(R.id.tracks);
        // Titles were added to the adapter in track order, so a row's position is the index of its
        // item in playlist.tracks.
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                final AudioItem item = playlist.tracks.get(position);
                lookup.find(item, new Audio472457LookupCallback(Audio472457.this, item));
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                final AudioItem item = playlist.tracks.get(position);
                // Dialog 3 is shown before the request; each of the three callbacks removes dialog
                // 3 first, so it closes on success, fallback or failure alike.
                showDialog(3);
                TrackInfo.request(Audio472457.this, item, new Audio472457TrackInfoListener(Audio472457.this, item), new Audio472457TrackInfoRunnable(Audio472457.this, item), new Audio472457TrackInfoErrorRunnable(Audio472457.this));
                // Returning true consumes the long press, so the tap listener does not also fire
                // for it.
                return true;
            }
        });
        lookup = new Lookup(this, "audio472457.cache");

        final String prefix = Audio472457_PlaylistManager.getActionPrefix();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        // Every category on an incoming intent must be listed in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the manager's first answer
        // cannot arrive before anyone listens.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // Loaded every time: a status left at LOADING by a killed process must not keep the page
        // empty.
        startService(Audio472457_PlaylistManager.createLoadIntent(this, "audio472457.playlist"));
    }

    /**
     * Hands the manager the collapsed playlist and asks it to expand and save it.
     */
    private void expandPlaylist()
    {
        // Only the header strings are set here; no tracks are added before the manager expands the
        // playlist.
        final Playlist collapsed = new Playlist("audio472457", getString(R.string.audio472457_playlist_name));
        collapsed.title       = getString(R.string.audio472457_playlist_title);
        collapsed.artist      = getString(R.string.audio472457_playlist_artist);
        collapsed.description = getString(R.string.audio472457_playlist_description);
        collapsed.coverArt    = getString(R.string.audio472457_playlist_cover_art);
        // Stored as the manager's current playlist before EXPAND is sent; showTracks later reads
        // it back through getCurrentPlaylist.
        Audio472457_PlaylistManager.setCurrentPlaylist(collapsed);

        Intent intent = new Intent(Audio472457_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio472457_PlaylistManager.class);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILES_RES_ID", R.array.audio472457_files);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.audio472457_titles);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio472457_descriptions);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio472457_track_types);
        // Same file name as the load intent in onCreate, so the list saved after expanding is the
        // file the next load reads.
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", "audio472457.playlist");
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks()
    {
        playlist = Audio472457_PlaylistManager.getCurrentPlaylist();
        final ArrayList<String> titles = new ArrayList<String>();
        for (AudioItem item : playlist.tracks)
        {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        if (id == 3)
        {
            return TrackInfo.progressDialog(this);
        }
        if ((id == 2) && trackInfoReady)
        {
            // Labels and values are parallel arrays: artist, album, year, comment and file name,
            // each label at the same index as its value.
            return TrackInfo.infoDialog(this, infoTitle,
                    new int[] {R.string.label_artist, R.string.label_album, R.string.label_year, R.string.label_comment, R.string.label_file_name},
                    new String[] {infoArtist, infoAlbum, infoYear, infoComment, infoFileName});
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        broadcastManager.unregisterReceiver(playlistReceiver);
        lookup.release();
        // A load or expansion still running is of no use without the page.
        if (Audio472457_PlaylistManager.isLoadingOrExpanding(this))
        {
            startService(new Intent(Audio472457_PlaylistManager.getActionPrefix() + "action.CANCEL", null, this, Audio472457_PlaylistManager.class));
        }
        super.onDestroy();
    }
}
