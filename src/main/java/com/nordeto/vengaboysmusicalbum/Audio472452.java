/*
 * Activity that lists one playlist's tracks and talks to Audio472452_PlaylistManager through
 * intents whose action names are built from getActionPrefix() and whose extras use EXTRA_PREFIX. A
 * not-loaded reply to the load request sends an expand request, and a loaded or expanded reply
 * makes showTracks take the manager's shared playlist. Taps go to Lookup and long presses to
 * TrackInfo, and the helper classes hand track details back through the info fields that
 * onCreateDialog reads.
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
 * Shows the tracks of playlist audio472452, loaded by Audio472452_PlaylistManager
 * from its file, or expanded from the resource arrays and saved when there is
 * none. A tap looks the track's file up in the cache; a long press shows its info.
 */
public class Audio472452 extends Activity {

	/**
	 * Used for the load intent and as the FILENAME extra of the expand request with saving on, so
	 * both name one file.
	 */
	private static final String PLAYLIST_FILENAME = "audio472452.playlist";
	private static final String CACHE_FILENAME = "audio472452.cache";

	/**
	 * The manager's extras are private to it, so their names are spelled out here.
	 */
	private static final String EXTRA_PREFIX =
			"example.appmaker.vengaboysmusicalbum.PlaylistManager.extra.";

	//----------------------------------------------------------
	// Fields written by the Audio472452 lookup and track-info helpers.
	//----------------------------------------------------------

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	/**
	 * onCreateDialog builds dialog 2 only while this is true; the helpers clear it, fill the
	 * fields, and then set it before showDialog(2).
	 */
	boolean infoReady;
	String lookupMessage;

	/**
	 * Stays null until showTracks runs; until then the list has no adapter, so no row can be
	 * tapped or long-pressed.
	 */
	private Playlist playlist;
	private Lookup lookup;
	private ListView trackList;
	private LocalBroadcastManager localBroadcaster;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Each action is the prefix plus a fixed suffix, so these strings must equal the ones
			// the filter in onCreate was built with.
			final String prefix = Audio472452_PlaylistManager.getActionPrefix();
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// A missing playlist is rebuilt from resources, and the EXPANDED reply then
				// reaches showTracks below.
				expandPlaylist();
			}
			else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				showTracks();
			}
			else if ((prefix + "broadcast.ERROR").equals(action)) {
				Toast.makeText(Audio472452.this,
						intent.getStringExtra(EXTRA_PREFIX + "STATUS"),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	//----------------------------------------------------------
	// Steps of the helper classes.
	//----------------------------------------------------------

	/**
	 * Sets the path of the track the cache found.
	 */
	static void applyAudioInfo(Audio472452 audio, AudioItem item, AudioInfo info)
	{
		// The AudioItem is the object held in playlist.tracks, so setting path changes that list
		// entry.
		item.path = info.path;
	}

	/**
	 * Empties the info fields and clears infoReady.
	 */
	static void clearTrackInfo(Audio472452 audio)
	{
		// Every field is overwritten and infoReady cleared, so dialog 2 cannot be built while the
		// helpers write new values.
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
	static void fillTrackFields(Audio472452 audio)
	{
		// Only null fields change; for example, a null genre from TrackInfo becomes an empty
		// string, while an artist that is set stays.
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
	static void prepareTrackDialog(Audio472452 audio)
	{
		// Without this the Activity would show the cached dialog 2 of the previously viewed track
		// instead of calling onCreateDialog again.
		audio.removeDialog(2);
	}

	//----------------------------------------------------------
	// Lifecycle methods.
	//----------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);
		trackList = (ListView) findViewById(R.id.tracks);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Row positions equal indexes into playlist.tracks because showTracks built the
				// titles from that list in order.
				AudioItem item = playlist.tracks.get(position);
				lookup.find(item, new Audio472452LookupCallback(Audio472452.this, item));
			}
		});
		trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				AudioItem item = playlist.tracks.get(position);
				// Dialog 3, the progress dialog, is shown before the request and removed by
				// whichever of the three callbacks runs.
				showDialog(3);
				TrackInfo.request(Audio472452.this, item,
						new Audio472452TrackInfoListener(Audio472452.this, item),
						new Audio472452TrackInfoRunnable(Audio472452.this, item),
						new Audio472452TrackInfoErrorRunnable(Audio472452.this));
				// Returning true marks the long press as handled, so no item click or lookup
				// follows.
				return true;
			}
		});
		lookup = new Lookup(this, CACHE_FILENAME);

		final String prefix = Audio472452_PlaylistManager.getActionPrefix();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.ERROR");
		// A broadcast that carries CATEGORY_DEFAULT matches only because the filter lists it;
		// broadcasts with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering before the load request means a fast reply is not lost.
		localBroadcaster.registerReceiver(playlistReceiver, filter);

		// Loaded every time: a status left at LOADING by a killed process must not
		// keep the page empty.
		startService(Audio472452_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3) {
			return TrackInfo.progressDialog(this);
		}
		// Dialog 2 is built only once the helpers have filled the info fields.
		if ((id == 2) && infoReady) {
			// Labels and values pair by index, for example R.string.label_album with infoAlbum at
			// index 1, and infoTitle is passed separately as the title.
			return TrackInfo.infoDialog(this, infoTitle,
					new int[] {R.string.label_artist, R.string.label_album, R.string.label_genre, R.string.label_comment, R.string.label_description},
					new String[] {infoArtist, infoAlbum, infoGenre, infoComment, infoDescription});
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy()
	{
		localBroadcaster.unregisterReceiver(playlistReceiver);
		lookup.release();
		// isLoading() covers EXPANDING too.
		if (Audio472452_PlaylistManager.isLoading(this)) {
			startService(new Intent(Audio472452_PlaylistManager.getActionPrefix() + "action.CANCEL",
					null, this, Audio472452_PlaylistManager.class));
		}
		super.onDestroy();
	}

	//----------------------------------------------------------
	// Private methods.
	//----------------------------------------------------------

	/**
	 * Hands the manager the collapsed playlist and asks it to expand and save it.
	 */
	private void expandPlaylist()
	{
		Playlist collapsed = new Playlist("audio472452",
				getString(R.string.audio472452_playlist_name));
		collapsed.title = getString(R.string.audio472452_playlist_title);
		collapsed.artist = getString(R.string.audio472452_playlist_artist);
		collapsed.description = getString(R.string.audio472452_playlist_description);
		collapsed.coverArt = getString(R.string.audio472452_playlist_cover_art);
		// The collapsed playlist holds only the header strings and is stored before the EXPAND
		// intent is sent, so it is in place when the request is handled.
		Audio472452_PlaylistManager.setSharedPlaylist(collapsed);

		Intent intent = new Intent(Audio472452_PlaylistManager.getActionPrefix() + "action.EXPAND",
				null, this, Audio472452_PlaylistManager.class);
		// The tracks are described by the resource ids of four arrays, not by their contents.
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audio472452_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audio472452_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audio472452_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audio472452_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks()
	{
		// Both playlist and adapter are replaced together, which keeps row positions aligned with
		// playlist.tracks after each broadcast.
		playlist = Audio472452_PlaylistManager.getSharedPlaylist();
		ArrayList<String> titles = new ArrayList<String>();
		for (AudioItem item : playlist.tracks) {
			titles.add(item.title);
		}
		trackList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, titles));
	}
}
