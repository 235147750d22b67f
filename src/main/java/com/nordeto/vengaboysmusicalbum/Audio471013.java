/*
 * Activity that lists one playlist's tracks and reacts to taps on them. onCreate registers a local
 * receiver and starts Audio471013_PlaylistManager with a load intent. A not-loaded broadcast makes
 * it send an expand request built from string and array resources, and a loaded or expanded
 * broadcast makes showTracks read the manager's current playlist into the list. A tap hands the
 * track to Lookup, and a long press shows dialog 3 and asks TrackInfo for details. The helper
 * classes write those details into the package-private info fields, which onCreateDialog reads to
 * build dialog 2.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Shows the tracks of playlist audio471013. The playlist is loaded from its file, or expanded from
 * the resource arrays and saved when there is none. A tap looks the track's file up in the cache,
 * a long press shows its info.
 */
public class Audio471013 extends Activity {
    /**
     * Passed both to the load intent and, with the save flag, to the expand request, so the
     * playlist saved after expansion is the file the next onCreate loads.
     */
    private static final String PLAYLIST_FILENAME = "audio471013.playlist";
    private static final String CACHE_FILENAME = "audio471013.cache";

    // Written by the Audio471013 lookup and track-info helpers.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Gate for dialog 2: onCreateDialog builds it only while this is true, and the helpers clear
     * it before rewriting the fields and set it again just before showDialog(2).
     */
    boolean infoReady;
    String lookupMessage;

    /**
     * Null until the first showTracks; before then the list has no adapter and so no rows, so
     * nothing can be tapped while it is null.
     */
    private Playlist playlist;
    private Lookup lookup;
    private ListView trackList;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Audio471013_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No playlist was loaded, so one is built from resources; an EXPANDED broadcast
                // then leads to showTracks.
                expandPlaylist();
            } else if (Audio471013_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED.equals(action) ||
                    Audio471013_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action)) {
                showTracks();
            } else if (Audio471013_PlaylistManager.BROADCAST_ACTION_ERROR.equals(action)) {
                Toast.makeText(Audio471013.this,
                        intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_STATUS),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Sets the path of the track the cache found.
     */
    static void applyAudioInfo(Audio471013 audio, AudioItem item, AudioInfo info) {
        // item is the very AudioItem held in playlist.tracks, so the list entry itself now carries
        // the found path.
        item.path = info.path;
    }

    /**
     * Empties the info fields and clears infoReady.
     */
    static void clearTrackInfo(Audio471013 audio) {
        // Unlike fillTrackFields this overwrites every field, and clearing infoReady keeps
        // onCreateDialog from building dialog 2 from half-written fields.
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = "";
        audio.infoReady = false;
    }

    /**
     * Turns the info fields still null into empty strings.
     */
    static void fillTrackFields(Audio471013 audio) {
        // Only nulls are replaced; a null info.album set by the track-info listener becomes ""
        // while a non-null value is kept.
        if (audio.infoTitle == null) {
            audio.infoTitle = "";
        }
        if (audio.infoArtist == null) {
            audio.infoArtist = "";
        }
        if (audio.infoAlbum == null) {
            audio.infoAlbum = "";
        }
        if (audio.infoGenre == null) {
            audio.infoGenre = "";
        }
        if (audio.infoComment == null) {
            audio.infoComment = "";
        }
        if (audio.infoDescription == null) {
            audio.infoDescription = "";
        }
    }

    /**
     * Drops dialog 2, so that showDialog(2) builds it again from the info fields.
     */
    static void prepareTrackDialog(Audio471013 audio) {
        // Activity keeps a dialog built by onCreateDialog and shows it again; without removing it,
        // the dialog of the previous track would reappear.
        audio.removeDialog(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        trackList = (ListView) findViewById(R.id.tracks);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes playlist.tracks directly because showTracks builds the
                // adapter's titles from that same list in the same order.
                AudioItem item = playlist.tracks.get(position);
                lookup.find(item, new Audio471013LookupCallback(Audio471013.this, item));
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = playlist.tracks.get(position);
                // The progress dialog goes up before the request, and each of the three callbacks
                // passed below removes it again.
                showDialog(3);
                TrackInfo.request(Audio471013.this, item,
                        new Audio471013TrackInfoListener(Audio471013.this, item),
                        new Audio471013TrackInfoRunnable(Audio471013.this, item),
                        new Audio471013TrackInfoErrorRunnable(Audio471013.this));
                // Returning true consumes the long press, so no click and no lookup follow it.
                return true;
            }
        });
        lookup = new Lookup(this, CACHE_FILENAME);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audio471013_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio471013_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio471013_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audio471013_PlaylistManager.BROADCAST_ACTION_ERROR);
        // Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists it; broadcasts
        // with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is sent, so a quick reply from the manager is not
        // missed.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // Loads every time: a status left at LOADING by a killed process must not keep the page
        // empty.
        startService(Audio471013_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    /**
     * Hands the manager the collapsed playlist and asks it to expand and save it.
     */
    private void expandPlaylist() {
        // Only the playlist's header comes from strings here; the track data is passed below as
        // the ids of four array resources.
        Playlist collapsed = new Playlist("audio471013", getString(R.string.audio471013_playlist_name));
        collapsed.title = getString(R.string.audio471013_playlist_title);
        collapsed.artist = getString(R.string.audio471013_playlist_artist);
        collapsed.description = getString(R.string.audio471013_playlist_description);
        collapsed.coverArt = getString(R.string.audio471013_playlist_cover_art);
        // Set before startService, so the collapsed playlist is already in the manager when the
        // expand request is handled.
        Audio471013_PlaylistManager.setCurrentPlaylist(collapsed);

        Intent intent = new Intent(Audio471013_PlaylistManager.ACTION_EXPAND, null,
                this, Audio471013_PlaylistManager.class);
        intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio471013_files);
        intent.putExtra(Audio471013_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio471013_titles);
        intent.putExtra(Audio471013_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio471013_descriptions);
        intent.putExtra(Audio471013_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio471013_track_types);
        intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio471013_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks() {
        // Reads whatever the manager now holds, loaded or expanded, and replaces both playlist and
        // adapter together so row positions stay aligned with tracks.
        playlist = Audio471013_PlaylistManager.getCurrentPlaylist();
        ArrayList<String> titles = new ArrayList<String>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            return TrackInfo.progressDialog(this);
        }
        // Dialog 2 is built only once the helpers have filled the info fields.
        if (id == 2 && infoReady) {
            // Labels and values are parallel arrays: index 2 pairs R.string.label_genre with
            // infoGenre, and the title is passed separately.
            return TrackInfo.infoDialog(this, infoTitle,
                    new int[] {R.string.label_artist, R.string.label_album, R.string.label_genre, R.string.label_comment, R.string.label_description},
                    new String[] {infoArtist, infoAlbum, infoGenre, infoComment, infoDescription});
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast reaches the page while it is torn down.
        broadcastManager.unregisterReceiver(playlistReceiver);
        lookup.release();
        // A load or expansion still running is of no use without the page.
        if (Audio471013_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audio471013_PlaylistManager.ACTION_CANCEL, null,
                    this, Audio471013_PlaylistManager.class));
        }
        super.onDestroy();
    }
}
