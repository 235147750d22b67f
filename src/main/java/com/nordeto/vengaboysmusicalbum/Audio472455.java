/*
 * Activity that lists one playlist's tracks, with its steps as instance methods and a year field
 * where the others have genre. onCreate registers a local receiver for four prefix-built actions
 * and starts a load; onPlaylistBroadcast expands the playlist on not-loaded and shows the tracks
 * on loaded or expanded. Taps call findTrack and long presses call requestTrackInfo. The
 * track-info helpers fill the track fields, which onCreateDialog turns into dialog 2.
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

public class Audio472455 extends Activity {

    /**
     * The same name goes into the load intent and into the expand request that saves, so both
     * refer to one file.
     */
    private static final String PLAYLIST_FILE = "audio472455.playlist";

    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;
    /**
     * Gate for dialog 2: onCreateDialog returns null for id 2 while this is false.
     */
    boolean showingTrackInfo;
    String lookupMessage;

    private Lookup lookup;
    private ListView tracks;
    /**
     * Null until showTracks runs; before that the list has no rows, so findTrack and
     * requestTrackInfo are not reached.
     */
    private Playlist playlist;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        tracks = (ListView) findViewById(R.id.tracks);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                findTrack(position);
            }
        });
        tracks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                requestTrackInfo(position);
                // Returning true consumes the long press, so no click, and so no lookup, follows
                // it.
                return true;
            }
        });
        lookup = new Lookup(this, "audio472455.cache");

        // Actions are the manager's prefix plus a suffix, and onPlaylistBroadcast rebuilds the
        // same strings to compare, so the suffixes must match in both places.
        String prefix = Audio472455_PlaylistManager.getPrefix();
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        // The manager's broadcasts carry CATEGORY_DEFAULT, which the filter must list to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request so an early reply is received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Loads on every start, so a status left at LOADING by a killed process cannot keep the
        // list empty.
        startService(Audio472455_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
    }

    /**
     * Actions other than these four are ignored.
     */
    void onPlaylistBroadcast(Intent intent) {
        String prefix = Audio472455_PlaylistManager.getPrefix();
        String action = intent.getAction();
        if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
            expandPlaylist();
        } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
            showTracks();
        } else if ((prefix + "broadcast.ERROR").equals(action)) {
            // This extra name is spelled out in full here and in expandPlaylist.
            Toast.makeText(this, intent.getStringExtra(
                    "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS"),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        Playlist collapsed = new Playlist("audio472455", getString(R.string.audio472455_playlist_name));
        collapsed.title = getString(R.string.audio472455_playlist_title);
        collapsed.artist = getString(R.string.audio472455_playlist_artist);
        collapsed.description = getString(R.string.audio472455_playlist_description);
        collapsed.coverArt = getString(R.string.audio472455_playlist_cover_art);
        // Stored before the EXPAND intent starts, so the header-only playlist is in the manager
        // when expansion runs.
        Audio472455_PlaylistManager.setLastPlaylist(collapsed);

        Intent intent = new Intent(Audio472455_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audio472455_PlaylistManager.class);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILES_RES_ID", R.array.audio472455_files);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.audio472455_titles);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio472455_descriptions);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio472455_track_types);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks() {
        // Replaces playlist and adapter together, keeping row positions equal to indexes in
        // playlist.tracks.
        playlist = Audio472455_PlaylistManager.getLastPlaylist();
        ArrayList<String> titles = new ArrayList<String>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        tracks.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    void findTrack(int position) {
        // position indexes playlist.tracks directly, since the adapter's titles come from that
        // list in order.
        AudioItem item = playlist.tracks.get(position);
        lookup.find(item, new Audio472455LookupCallback(this, item));
    }

    void requestTrackInfo(int position) {
        AudioItem item = playlist.tracks.get(position);
        // The progress dialog is shown first, and each of the three callbacks removes it.
        showDialog(3);
        TrackInfo.request(this, item, new Audio472455TrackInfoListener(this, item),
                new Audio472455TrackInfoRunnable(this, item), new Audio472455TrackInfoErrorRunnable(this));
    }

    void applyAudioInfo(AudioItem item, AudioInfo info) {
        // item is the entry held in playlist.tracks, so the path is written onto that list entry.
        item.path = info.path;
    }

    void clearTrackInfo() {
        // Every field is overwritten and showingTrackInfo cleared, so onCreateDialog will not
        // build dialog 2 from partly written values.
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackDescription = "";
        showingTrackInfo = false;
    }

    void fillTrackFields() {
        // Only nulls are replaced: a null trackYear becomes "", while a trackArtist that is set is
        // kept.
        if (trackTitle == null) trackTitle = "";
        if (trackArtist == null) trackArtist = "";
        if (trackAlbum == null) trackAlbum = "";
        if (trackYear == null) trackYear = "";
        if (trackComment == null) trackComment = "";
        if (trackDescription == null) trackDescription = "";
    }

    void prepareTrackDialog() {
        // Dialog 2 is built afresh from the fields the next time it is shown.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            return TrackInfo.progressDialog(this);
        }
        if (id == 2 && showingTrackInfo) {
            // Labels and values pair by index, so R.string.label_year at index 2 shows trackYear,
            // and trackTitle becomes the dialog title.
            return TrackInfo.infoDialog(this, trackTitle,
                    new int[] {R.string.label_artist, R.string.label_album, R.string.label_year, R.string.label_comment, R.string.label_description},
                    new String[] {trackArtist, trackAlbum, trackYear, trackComment, trackDescription});
        }
        // Any other id, and id 2 while showingTrackInfo is false, yields no dialog.
        return null;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before anything else, so no reply reaches the page during teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        lookup.release();
        // A load or expansion still running is cancelled with an explicit CANCEL intent, since no
        // page is left to show its result.
        if (Audio472455_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audio472455_PlaylistManager.getPrefix() + "action.CANCEL",
                    null, this, Audio472455_PlaylistManager.class));
        }
        super.onDestroy();
    }
}
