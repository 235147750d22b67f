/*
 * Loads, expands and saves a playlist on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in the status field and in a private SharedPreferences file, so the static
 * helpers can report progress from any ContextWrapper. The static lastPlaylist links the actions:
 * a successful LOAD stores its playlist, EXPAND reads it, expands it from string-array resources
 * and replaces it, and SAVE writes it out. EXPAND therefore needs a prior LOAD or setLastPlaylist
 * call, and CANCEL is intercepted in onStartCommand so it can flag work already running.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {

	/**
	 * Replaced by every load and every save; volatile because onStartCommand and onDestroy touch
	 * it on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError reads it, so setStatus must run
	 * before each broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once CANCEL arrives, later LOAD intents handled by this same
	 * instance also report CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance; IntentService stops itself when its queue
	 * empties, and the next intent may be handled by a fresh instance.
	 */
	private static Playlist lastPlaylist;
	
	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}
	
	/**
	 * The trailing dot lets actions and broadcasts be appended directly; readStatus and setStatus
	 * strip it to get the preferences file name.
	 */
	public static String getPrefix() {
		return "com.nordeto.vengaboysmusicalbum.Audio472455.PlaylistManager.";
	}
	
	static Intent newLoadIntent(Context c, String filename) {
		Intent intent = new Intent(
				Audio472455_PlaylistManager.getPrefix() + "action.LOAD",
				null, c, Audio472455_PlaylistManager.class);
		intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so this intent accepts a
		// saved file of any age; without the extra, onHandleIntent would use 86400000 ms, one day.
		intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key exists yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				getPrefix().substring(0, getPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader that is writing the file, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// The expander check can see one left from an earlier EXPAND in this instance,
					// since the field is not cleared afterwards.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so a receiver calling getLastPlaylist on
							// PLAYLIST_LOADED gets this playlist.
							Audio472455_PlaylistManager.lastPlaylist = playlist;
							broadcastIntent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once so the rest of the branch works on one playlist even if the static is
				// replaced meanwhile.
				final Playlist collapsedPlaylist = Audio472455_PlaylistManager.lastPlaylist;
				boolean saveFile = false;
				String filename = null;
				if (collapsedPlaylist != null) {
					final String id = collapsedPlaylist.id;
					
					// All four ids are expected as extras; a missing one yields 0, which
					// getStringArray cannot resolve to a resource.
					final int filesResId = intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveFile = intent.getBooleanExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checked before building the expander, so a CANCEL received earlier avoids
					// reading the resource arrays at all.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;
					} else {
						if (collapsedPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								
								expander =
										new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// The expanded playlist keeps the collapsed one's metadata;
									// only the tracks come from the four resource arrays.
									expander.title = collapsedPlaylist.title;
									expander.artist = collapsedPlaylist.artist;
									expander.description = collapsedPlaylist.description;
									expander.coverArt = collapsedPlaylist.coverArt;
									playlist = expander.expand(files, titles, descriptions, trackTypes)
											.toPlaylist();
								}
							}
						}
					}
					// A cancellation during expand takes precedence over any playlist it returned.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the collapsed playlist, notified before
							// lastPlaylist is replaced by the expanded one.
							AudioService.onPlaylistExpanded(collapsedPlaylist);

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio472455_PlaylistManager.lastPlaylist = playlist;
								broadcastIntent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the broadcast, and savePlaylist moves the
							// persisted status on to SAVED or ERROR_SAVING, so EXPANDED does not
							// remain the final status.
							if (saveFile == true) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				// Writes whatever lastPlaylist holds at this point, possibly null, which
				// savePlaylist reports as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio472455_PlaylistManager.lastPlaylist, intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME"));
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches work that onHandleIntent is already doing; stopSelf leads to onDestroy,
			// which cancels again.
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the read began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A non-positive max age disables the staleness check.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The same loader type serialises the playlist, which is why onDestroy checks for
			// SAVING before marking the loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The error broadcast carries the current status name; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				getPrefix().substring(0, getPrefix().length() - 1),  Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit stores the value synchronously on this worker thread, so readStatus sees
				// it as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE intent will use.
	 */
	static void setLastPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
}
