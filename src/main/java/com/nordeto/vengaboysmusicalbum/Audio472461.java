/*
 * onCreate wires the list listeners, opens the Lookup cache, registers receiver for the four
 * broadcast constants of Audio472461_PlaylistManager and starts a load of PLAYLIST_FILE.
 * onPlaylistBroadcast routes NOT_LOADED to expandPlaylist, LOADED or EXPANDED to showTracks and
 * ERROR to a toast of the status extra. A long press shows dialog 3 and starts TrackInfo.request
 * with three callbacks bound to this page. The track fields are package-private, and dialog 2 is
 * built from them only while showingTrackInfo is set.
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
 * Shows the tracks of album 472461. A tap looks the track's file up in the audio cache; a long
 * press shows the track's info in dialog 2.
 */
public class Audio472461 extends Activity
{
	/**
	 * Named by both the load intent and the EXPAND intent, so the playlist saved after expanding
	 * is the file the next load reads.
	 */
	private final static String PLAYLIST_FILE = "audio472461.playlist";

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackDescription;
	/**
	 * While false, onCreateDialog returns null for id 2; clearTrackInfo resets it.
	 */
	boolean showingTrackInfo;
	String failedAudioId;

	private Lookup lookup;
	private ListView trackList;
	private Playlist playlist;

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			onPlaylistBroadcast(intent);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);
		trackList = (ListView) findViewById(R.id.tracks);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				findTrack(position);
			}
		});
		trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				requestTrackInfo(position);
				// Consumes the long press so the tap listener does not run as well.
				return true;
			}
		});
		lookup = new Lookup(this, "audio472461.cache");

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio472461_PlaylistManager.BROADCAST_ERROR);
		// The manager's broadcasts carry CATEGORY_DEFAULT, which the filter must list to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// Loads on every start, so a status left at LOADING by a killed process cannot keep the
		// list empty.
		startService(Audio472461_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	/**
	 * Action names come from the manager's constants; an action matching none of them is ignored.
	 */
	void onPlaylistBroadcast(final Intent intent)
	{
		final String action = intent.getAction();
		if (Audio472461_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
		{
			expandPlaylist();
		}
		else if (Audio472461_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
				|| Audio472461_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
		{
			showTracks();
		}
		else if (Audio472461_PlaylistManager.BROADCAST_ERROR.equals(action))
		{
			Toast.makeText(this, intent.getStringExtra(Audio472461_PlaylistManager.EXTRA_STATUS), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hands the manager the collapsed playlist, then has it expanded from the track arrays and
	 * saved.
	 */
	private void expandPlaylist()
	{
		final Playlist collapsed = new Playlist("audio472461", getString(R.string.audio472461_playlist_name));
		collapsed.title = getString(R.string.audio472461_playlist_title);
		collapsed.artist = getString(R.string.audio472461_playlist_artist);
		collapsed.description = getString(R.string.audio472461_playlist_description);
		collapsed.coverArt = getString(R.string.audio472461_playlist_cover_art);
		// Stored with the manager before EXPAND is sent; showTracks reads the current playlist
		// back through getCurrentPlaylist.
		Audio472461_PlaylistManager.setCurrentPlaylist(collapsed);

		// The action is the manager's key prefix plus action.EXPAND, sent explicitly to the
		// manager class with the four array ids, the file name and the save flag.
		final Intent intent = new Intent(Audio472461_PlaylistManager.getKeyPrefix() + "action.EXPAND", null, this,
				Audio472461_PlaylistManager.class);
		intent.putExtra(Audio472461_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio472461_files);
		intent.putExtra(Audio472461_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio472461_titles);
		intent.putExtra(Audio472461_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio472461_descriptions);
		intent.putExtra(Audio472461_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio472461_track_types);
		intent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audio472461_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showTracks()
	{
		// Runs for both LOADED and EXPANDED; each call installs a new adapter, replacing the
		// previous list.
		playlist = Audio472461_PlaylistManager.getCurrentPlaylist();
		final ArrayList<String> titles = new ArrayList<String>();
		for (final AudioItem item : playlist.tracks)
		{
			titles.add(item.title);
		}
		trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * Rows exist only after showTracks set the adapter from this playlist, in track order, so
	 * position is always a valid index into playlist.tracks.
	 */
	void findTrack(final int position)
	{
		final AudioItem item = playlist.tracks.get(position);
		lookup.find(item, new Audio472461LookupCallback(this, item));
	}

	void requestTrackInfo(final int position)
	{
		final AudioItem item = playlist.tracks.get(position);
		// Dialog 3 opens before the request, so it is up while the request is pending.
		showDialog(3);
		TrackInfo.request(this, item, new Audio472461TrackInfoListener(this, item),
				new Audio472461TrackInfoRunnable(this, item), new Audio472461TrackInfoErrorRunnable(this));
	}

	/**
	 * Writes onto the item held in playlist.tracks, so the found path stays on it.
	 */
	static void applyAudioInfo(final Audio472461 activity, final AudioItem item, final AudioInfo ai)
	{
		item.path = ai.path;
	}

	/**
	 * Empties every track field and clears showingTrackInfo, so dialog 2 cannot be built until the
	 * flag is set again.
	 */
	static void clearTrackInfo(final Audio472461 activity)
	{
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackDescription = "";
		activity.showingTrackInfo = false;
	}

	/**
	 * Each null becomes an empty string so infoDialog's value array holds no null; for example a
	 * null trackYear shows as an empty year value.
	 */
	static void fillTrackFields(final Audio472461 activity)
	{
		if (activity.trackTitle == null)
		{
			activity.trackTitle = "";
		}
		if (activity.trackArtist == null)
		{
			activity.trackArtist = "";
		}
		if (activity.trackAlbum == null)
		{
			activity.trackAlbum = "";
		}
		if (activity.trackYear == null)
		{
			activity.trackYear = "";
		}
		if (activity.trackComment == null)
		{
			activity.trackComment = "";
		}
		if (activity.trackDescription == null)
		{
			activity.trackDescription = "";
		}
	}

	/**
	 * Removes dialog 2, so that it is built afresh from the track fields the next time it is shown.
	 */
	static void prepareTrackDialog(final Audio472461 activity)
	{
		activity.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		if (id == 3)
		{
			return TrackInfo.progressDialog(this);
		}
		if (id == 2 && showingTrackInfo)
		{
			// Values line up with the labels: artist, album, year, comment, description.
			return TrackInfo.infoDialog(this, trackTitle,
					new int[] {R.string.label_artist, R.string.label_album, R.string.label_year, R.string.label_comment, R.string.label_description},
					new String[] {trackArtist, trackAlbum, trackYear, trackComment, trackDescription});
		}
		// Any other id, and id 2 while showingTrackInfo is false, gets no dialog.
		return null;
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered first, so no broadcast reaches the page once teardown has begun.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		lookup.release();
		// When the manager reports isLoading, a CANCEL intent is sent to it, since the page will
		// not receive the result.
		if (Audio472461_PlaylistManager.isLoading(this))
		{
			startService(new Intent(Audio472461_PlaylistManager.getKeyPrefix() + "action.CANCEL", null, this,
					Audio472461_PlaylistManager.class));
		}
		super.onDestroy();
	}
}
