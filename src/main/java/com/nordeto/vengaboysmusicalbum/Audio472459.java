/*
 * onCreate registers receiver for the manager's four broadcasts and starts a load;
 * onPlaylistBroadcast then routes NOT_LOADED to expandPlaylist, LOADED or EXPANDED to showTracks
 * and ERROR to a toast. Taps go through findTrack to the Lookup cache, long presses through
 * requestTrackInfo to TrackInfo.request with three callbacks. Those callbacks write the
 * package-private info fields through the static helpers and rebuild dialog 2, whose values are
 * artist, album, genre, comment and path.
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
 * Shows the tracks of album 472459; a tap looks the track's file up in the audio cache, a long
 * press shows its info.
 */
public class Audio472459
  extends Activity
{
  /**
   * Used by both the load intent and the EXPAND intent, so a playlist saved after expanding is the
   * file the next load reads.
   */
  private static final String PLAYLIST_FILE = "audio472459.playlist";

  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoPath;
  /**
   * Gates onCreateDialog(2): while false, id 2 yields null instead of the info dialog.
   */
  boolean showingTrackInfo;
  /**
   * Latest message left by a lookup error with code -3 or -1; a later successful lookup does not
   * clear it.
   */
  String lastFileResult;

  private Lookup lookup;
  private ListView trackList;
  private Playlist playlist;

  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Audio472459.this.onPlaylistBroadcast(intent);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.audio);
    this.trackList = (ListView) this.findViewById(R.id.tracks);
    this.trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        Audio472459.this.findTrack(position);
      }
    });
    this.trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Returning true consumes the long press, so no tap is also delivered for it.
        Audio472459.this.requestTrackInfo(position);
        return true;
      }
    });
    this.lookup = new Lookup(this, "audio472459.cache");

    final IntentFilter filter = new IntentFilter();
    filter.addAction(Audio472459_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
    filter.addAction(Audio472459_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(Audio472459_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
    filter.addAction(Audio472459_PlaylistManager.getPrefix() + "broadcast.ERROR");
    // The manager's broadcasts carry CATEGORY_DEFAULT, which the filter must list to match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);
    // Loads on every start, so a status left at LOADING by a killed process cannot keep the list
    // empty.
    this.startService(Audio472459_PlaylistManager.loadIntent(this, PLAYLIST_FILE));
  }

  /**
   * Compares the action against each full name built from the manager's prefix; an action matching
   * none of the four is ignored.
   */
  void onPlaylistBroadcast(Intent intent)
  {
    final String action = intent.getAction();
    if ((Audio472459_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
    {
      this.expandPlaylist();
    }
    else if ((Audio472459_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
      || (Audio472459_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
    {
      this.showTracks();
    }
    else if ((Audio472459_PlaylistManager.getPrefix() + "broadcast.ERROR").equals(action))
    {
      Toast.makeText(this, intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS"),
        Toast.LENGTH_LONG).show();
    }
  }

  private void expandPlaylist()
  {
    final Playlist collapsed = new Playlist("audio472459", this.getString(R.string.audio472459_playlist_name));
    collapsed.title = this.getString(R.string.audio472459_playlist_title);
    collapsed.artist = this.getString(R.string.audio472459_playlist_artist);
    collapsed.description = this.getString(R.string.audio472459_playlist_description);
    collapsed.coverArt = this.getString(R.string.audio472459_playlist_cover_art);
    // Kept by the manager as its last playlist; showTracks reads it back through getLastPlaylist
    // once LOADED or EXPANDED arrives.
    Audio472459_PlaylistManager.setLastPlaylist(collapsed);

    final Intent intent = new Intent(Audio472459_PlaylistManager.getPrefix() + "action.EXPAND", null, this,
      Audio472459_PlaylistManager.class);
    intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILES_RES_ID", R.array.audio472459_files);
    intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.audio472459_titles);
    intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio472459_descriptions);
    intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio472459_track_types);
    intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
  }

  private void showTracks()
  {
    // Both LOADED and EXPANDED end here, and each call swaps in a new adapter built from the
    // manager's last playlist.
    this.playlist = Audio472459_PlaylistManager.getLastPlaylist();
    final ArrayList<String> titles = new ArrayList<String>();
    for (final AudioItem item : this.playlist.tracks)
    {
      titles.add(item.title);
    }
    this.trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
  }

  /**
   * The adapter lists titles in track order, so position is the item's index in playlist.tracks;
   * rows exist only after showTracks, so playlist is already set.
   */
  void findTrack(int position)
  {
    final AudioItem item = this.playlist.tracks.get(position);
    this.lookup.find(item, new Audio472459LookupCallback(this, item));
  }

  void requestTrackInfo(int position)
  {
    final AudioItem item = this.playlist.tracks.get(position);
    // Dialog 3 opens before the request; the listener, the fallback runnable and the error
    // runnable each remove dialog 3 first.
    this.showDialog(3);
    TrackInfo.request(this, item, new Audio472459TrackInfoListener(this, item), new Audio472459TrackInfoRunnable(this, item),
      new Audio472459TrackInfoErrorRunnable(this));
  }

  /**
   * The item is the one held in playlist.tracks, so its new path is what a later long press shows
   * as the last info value.
   */
  static void applyAudioInfo(Audio472459 audio, AudioItem audioItem, AudioInfo audioInfo)
  {
    audioItem.path = audioInfo.path;
  }

  /**
   * Empties every info field and clears showingTrackInfo, so dialog 2 cannot be built until a
   * callback sets the flag again.
   */
  static void clearTrackInfo(Audio472459 audio)
  {
    audio.infoTitle = "";
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoGenre = "";
    audio.infoComment = "";
    audio.infoPath = "";
    audio.showingTrackInfo = false;
  }

  /**
   * Each null becomes an empty string so the dialog's value array holds no null; for example an
   * item whose path is still null gives an empty path value.
   */
  static void fillTrackFields(Audio472459 audio)
  {
    if (audio.infoTitle == null)
    {
      audio.infoTitle = "";
    }
    if (audio.infoArtist == null)
    {
      audio.infoArtist = "";
    }
    if (audio.infoAlbum == null)
    {
      audio.infoAlbum = "";
    }
    if (audio.infoGenre == null)
    {
      audio.infoGenre = "";
    }
    if (audio.infoComment == null)
    {
      audio.infoComment = "";
    }
    if (audio.infoPath == null)
    {
      audio.infoPath = "";
    }
  }

  /**
   * Removes dialog 2, so that it is built afresh from the info fields the next time it is shown.
   */
  static void prepareTrackDialog(Audio472459 audio)
  {
    audio.removeDialog(2);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == 3)
    {
      return TrackInfo.progressDialog(this);
    }
    if (id == 2 && this.showingTrackInfo)
    {
      // Values follow the label order: artist, album, genre, comment, path.
      return TrackInfo.infoDialog(this, this.infoTitle,
        new int[] {R.string.label_artist, R.string.label_album, R.string.label_genre, R.string.label_comment, R.string.label_path},
        new String[] {this.infoArtist, this.infoAlbum, this.infoGenre, this.infoComment, this.infoPath});
    }
    // Any other id, and id 2 while showingTrackInfo is false, gets no dialog.
    return null;
  }

  @Override
  protected void onDestroy()
  {
    // Unregistered before the cache is released, so no broadcast reaches the page mid-teardown.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
    this.lookup.release();
    // A load or expansion still running is cancelled, since nothing would receive its result.
    if (Audio472459_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.startService(new Intent(Audio472459_PlaylistManager.getPrefix() + "action.CANCEL", null, this,
        Audio472459_PlaylistManager.class));
    }
    super.onDestroy();
  }
}
