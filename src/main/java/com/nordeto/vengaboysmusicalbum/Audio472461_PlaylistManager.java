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

/**
 * <p>
 * {@link IntentService} that processes operations on {@link Playlist}s in the background: loading a {@link Playlist}
 * from the disk, expanding the current {@link Playlist} with tracks taken from string-array resources, and saving it.
 * </p>
 * 
 * <p>
 * The most recently loaded or expanded {@link Playlist} is kept in memory (see {@link #getCurrentPlaylist()} and
 * {@link #setCurrentPlaylist(Playlist)}). Results are reported as local broadcasts, and the current
 * {@link PlaylistStatus} is persisted in <tt>SharedPreferences</tt>.
 * </p>
 * 
 */
public class Audio472461_PlaylistManager extends IntentService {

	public final static String KEY_PREFIX = "com.nordeto.vengaboysmusicalbum.Audio472461.PlaylistManager";

	/**
	 * This action is broadcasted when a {@link Playlist} has been successfully loaded from the disk.
	 * 
	 * @see #getCurrentPlaylist()
	 * @see #setCurrentPlaylist(Playlist)
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + ".broadcast.PLAYLIST_LOADED";

	/**
	 * This action is broadcasted if no {@link Playlist} could be loaded from the given file.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * This action is broadcasted when a {@link Playlist} has been successfully expanded. If you care to keep it for later
	 * reuse, you should save it.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

	/**
	 * This action is broadcasted when a {@link Playlist} has been successfully saved.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + ".broadcast.PLAYLIST_SAVED";

	/**
	 * This action is broadcasted if an operation failed or was cancelled.
	 */
	public final static String BROADCAST_ERROR = KEY_PREFIX + ".broadcast.ERROR";

	/**
	 * Key in which to store a <tt>String</tt> that indicates the {@link PlaylistStatus} value.
	 */
	public final static String EXTRA_STATUS = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS";

	/**
	 * Key in which to store the ID of a {@link Playlist}.
	 */
	public final static String EXTRA_PLAYLIST_ID = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * {@link #EXTRA_FILENAME} will hold the filename of the {@link Playlist}.
	 */
	public final static String EXTRA_FILENAME = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME";

	/**
	 * When loading, a saved {@link Playlist} older than this many milliseconds is treated as stale. A value of 0 or less
	 * disables the check.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public final static String EXTRA_FILES_RES_ID = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILES_RES_ID";

	public final static String EXTRA_TITLES_RES_ID = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID";

	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * <p>
	 * Action to load a {@link Playlist} from the disk (if saved there).
	 * </p>
	 * 
	 * <p>
	 * Parameters to provide:
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME}</li>
	 * <li>{@link #EXTRA_MAX_AGE_MILLISECS}</li>
	 * </ul>
	 * </p>
	 * 
	 * <p>
	 * Result: the caller may receive one of the following broadcast messages:
	 * <ul>
	 * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
	 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
	 * <li>{@link #BROADCAST_ERROR}</li>
	 * </ul>
	 * </p>
	 */
	private final static String ACTION_LOAD = "com.nordeto.vengaboysmusicalbum.Audio472461.PlaylistManager.action.LOAD";

	/**
	 * <p>
	 * Action to save the current {@link Playlist}.
	 * </p>
	 * 
	 * <p>
	 * Parameters to provide:
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME}</li>
	 * </ul>
	 * </p>
	 * 
	 * <p>
	 * Result: the caller may receive one of the following broadcast messages:
	 * <ul>
	 * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
	 * <li>{@link #BROADCAST_ERROR}</li>
	 * </ul>
	 * </p>
	 */
	private final static String ACTION_SAVE = "com.nordeto.vengaboysmusicalbum.Audio472461.PlaylistManager.action.SAVE";

	/**
	 * <p>
	 * Action to expand the current {@link Playlist}.
	 * </p>
	 * 
	 * <p>
	 * Parameters to provide:
	 * <ul>
	 * <li>{@link #EXTRA_FILES_RES_ID}</li>
	 * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
	 * <li>{@link #EXTRA_TITLES_RES_ID}</li>
	 * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
	 * <li>{@link #EXTRA_FILENAME}</li>
	 * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING}</li>
	 * </ul>
	 * </p>
	 * 
	 * <p>
	 * Result: the caller may receive one of the following broadcast messages:
	 * <ul>
	 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
	 * <li>{@link #BROADCAST_ERROR}</li>
	 * </ul>
	 * </p>
	 * 
	 */
	private final static String ACTION_EXPAND = "com.nordeto.vengaboysmusicalbum.Audio472461.PlaylistManager.action.EXPAND";

	private final static String ACTION_CANCEL = "com.nordeto.vengaboysmusicalbum.Audio472461.PlaylistManager.action.CANCEL";

	private final static String PREF_STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * {@link Playlist} currently in memory.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager = null;

	private volatile Playlist.PlaylistLoader playlistIo = null;

	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, so it must stay volatile.
	 */
	private volatile boolean cancelled;

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}

	/**
	 * Convenience method to build a load-playlist intent.
	 * 
	 * @return Intent to pass to {@link Context#startService(Intent)}
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the staleness check in loadPlaylist off, so a playlist built by this method
		// loads whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Loads a <tt>Playlist</tt> from the given file. Returns <tt>null</tt> if it is missing, stale, cancelled or could not be
	 * read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {

			try {
				// The time is taken before load(), so the age is measured from when the load
				// started.
				final long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				// Returns null. A failed read is ERROR_LOADING; a cancelled one keeps the status
				// the caller set (LOADING).
				if (playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
					return playlist;
				}

				// For example, now = 100,000 and a saved timestamp of 40,000 give an age of 60,000
				// ms, which is stale when the maximum is 50,000.
				final long ageMillisecs = now - playlistIo.timestamp;
				// A timestamp in the future gives a negative age, which also counts as stale, but
				// only when a maximum age is set.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 /* system clock changed */
				|| ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistIo.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last persisted by {@link Audio472461_PlaylistManager#setStatus(PlaylistStatus)}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named KEY_PREFIX, the same name setStatus() writes to.
		final SharedPreferences p = context.getSharedPreferences(KEY_PREFIX, ContextWrapper.MODE_PRIVATE);
		if (p != null && p.contains(PREF_STATUS)) {
			// The stored string is always written from status.name(), so valueOf maps it back to
			// the same constant.
			return PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null or empty filename is rejected before any file access and reported as
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistIo = new Playlist.PlaylistLoader(playlist);
		if (playlistIo == null) {
			return;
		}

		try {
			playlistIo.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(final PlaylistStatus status) {
		// The field is updated first because broadcastError() puts status.name() into its intent;
		// each error path calls setStatus before broadcastError.
		this.status = status;
		final SharedPreferences p = getSharedPreferences(KEY_PREFIX, ContextWrapper.MODE_PRIVATE);
		if (p == null) {
			return;
		}
		final SharedPreferences.Editor editor = p.edit();
		if (editor == null) {
			return;
		}
		editor.putString(PREF_STATUS, status.name());
		// commit() writes synchronously, so readStatus() in other components sees the new status
		// as soon as this returns.
		editor.commit();
	}

	private void broadcastError(final String filename, final String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return The most recently loaded or expanded {@link Playlist}, or the one passed to
	 *         {@link Audio472461_PlaylistManager#setCurrentPlaylist(Playlist)}; <tt>null</tt> if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return <tt>true</tt> if, when querying the SharedPreferences used by {@link Audio472461_PlaylistManager}, the
	 *         status stored there is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return <tt>true</tt> if, when querying the SharedPreferences used by {@link Audio472461_PlaylistManager}, the
	 *         status stored there is {@link PlaylistStatus#EXPANDING} or {@link PlaylistStatus#LOADING}.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return <tt>true</tt> if, when querying the SharedPreferences used by {@link Audio472461_PlaylistManager}, the
	 *         status stored there is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy, so a write in progress is left to finish;
		// only load and expand work is stopped.
		if (status != PlaylistStatus.SAVING && playlistIo != null
				&& (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra, the maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A
			// value of 0 or less turns the staleness check off.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			// An empty filename is treated the same as a missing one.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loading, so a cancel that arrived during the read wins even when a
			// playlist was returned; currentPlaylist is then left unchanged.
			if (cancelled || (playlistIo != null && playlistIo.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here tells receivers why nothing was loaded, e.g. NOT_FOUND, STALE or
				// ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}

			// broadcast the fact that it worked
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before broadcasting so that receivers calling getCurrentPlaylist() already see
			// the new playlist.
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
			return;
		}

		if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// The static is copied to a local once, so the rest of the expansion works on one
			// playlist even if it is replaced meanwhile.
			final Playlist base = currentPlaylist;
			if (base == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = base.id;
			Playlist expanded = null;

			// All four resource IDs are needed. 0 is not a valid resource ID, and
			// Resources.getStringArray throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING and
			// a BROADCAST_ERROR.
			final boolean saveTheExpandedPlaylist = (!"".equals(saveFilename))
					&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null /* no filename */, base.id);
				return;
			} else if (base != null) {

				final Resources res = getResources();
				if (res != null) {

					this.playlistExpander = new Playlist.PlaylistExpander(base.id, base.name);
					if (playlistExpander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						// These fields are copied from the base so that the expanded playlist
						// keeps its title, artist, description and cover art.
						this.playlistExpander.title = base.title;
						this.playlistExpander.artist = base.artist;
						this.playlistExpander.description = base.description;
						this.playlistExpander.coverArt = base.coverArt;
						expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}

			// Tested before the success check, so a cancelled expansion is reported as
			// CANCELLED_EXPANDING and not as EXPANDED.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null /* no filename */, playlistId);
				return;
			}

			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(base);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null /* no filename */, playlistId);
				return;
			}

			if (expanded != null) {

				final Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// As with loading, the static is replaced before the broadcast goes out; a
				// cancelled or failed expansion returns earlier and never replaces it.
				currentPlaylist = expanded;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				broadcastManager.sendBroadcast(expandedIntent);
			}

			// Saving comes after the EXPANDED broadcast, so receivers get the expanded playlist
			// first and then SAVED or an error.
			if (saveTheExpandedPlaylist == true) {
				savePlaylist(expanded, saveFilename);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			final Playlist input = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(input, filename);
			return;
		}

		// cancellation is handled in onStartCommand
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Cancellation has to be caught here: onStartCommand runs on the main thread, while
		// IntentService queues intents for onHandleIntent on one worker thread, so a CANCEL
		// handled there would only run after the current load or expand had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping here leads to onDestroy(), which cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
