/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist is
 * kept in a static field, which EXPAND and SAVE then read, so they have nothing to work on until a
 * load succeeds or setSharedPlaylist is called. CANCEL is caught in onStartCommand on the main
 * thread, which flags the current loader and expander as cancelled and stops the service.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.AlarmManager;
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
 * Manages the loading, saving and expanding of Playlist objects off of the
 * main (UI) thread.
 */
public class Audio472452_PlaylistManager extends IntentService {

	/**
	 * Action strings matched in onHandleIntent and onStartCommand; they share the prefix returned
	 * by getActionPrefix.
	 */
	public static final String 
	LOAD 							= "example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager.action.LOAD";
	private static final String 
	EXPAND 							= "example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager.action.EXPAND";
	private static final String 
	SAVE 							= "example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager.action.SAVE";
	public static final String 
	CANCEL 							= "example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a different prefix from the actions and broadcasts, so getActionPrefix does
	 * not match them.
	 */
	private static final String 
	EXTRA_FILENAME 					= 
			"example.appmaker.vengaboysmusicalbum.PlaylistManager.extra.FILENAME";
	private static final String 
	EXTRA_MAX_AGE_MILLISECS 		= 
            "example.appmaker.vengaboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String 
	EXTRA_FILES_RES_ID 				=
            "example.appmaker.vengaboysmusicalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String 
	EXTRA_TITLES_RES_ID 			=
            "example.appmaker.vengaboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String 
	EXTRA_DESCRIPTIONS_RES_ID 		=
            "example.appmaker.vengaboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String 
	EXTRA_TRACK_TYPES_RES_ID 		=
            "example.appmaker.vengaboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String 
	EXTRA_SAVE_AFTER_EXPANDING 		=
            "example.appmaker.vengaboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String 
	EXTRA_PLAYLIST_ID 				=
            "example.appmaker.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String 
	EXTRA_STATUS 					=
            "example.appmaker.vengaboysmusicalbum.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
	 * this process receive them.
	 */
	public static final String 
	BROADCAST_PLAYLIST_LOADED 		=
            "example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String 
	BROADCAST_PLAYLIST_NOT_LOADED 	=
            "example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String 
	BROADCAST_ERROR 				=
            "example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager.broadcast.ERROR";
	public static final String 
	BROADCAST_PLAYLIST_EXPANDED 	=
            "example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String 
	BROADCAST_PLAYLIST_SAVED 		=
            "example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it outlives a single service instance for as long as the process lives; it is
	 * replaced only after a successful load or expansion, or through setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing resets this once it is set, so every later LOAD or EXPAND handled by the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled = false;

	private LocalBroadcastManager localBroadcaster;

	public static final String MANAGER_PREFS =
			"example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager";
	public static final String MANAGER_PREFS_STATUS = "STATUS";

	/**
	 * Used only when a LOAD intent lacks the max-age extra; createLoadIntent always supplies 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECONDS = 
			AlarmManager.INTERVAL_DAY;

	//----------------------------------------------------------
	// Static methods.
	//----------------------------------------------------------

	public static String getActionPrefix() 
	{
		return "example.appmaker.vengaboysmusicalbum.Audio472452.PlaylistManager.";
	}

	static Intent createLoadIntent(Context ctx, String filename) 
	{
		Intent intent = new Intent(LOAD, null, ctx, 
				Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf works because setStatus only
	 * ever stores enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) 
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				ctx.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(MANAGER_PREFS_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(MANAGER_PREFS_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static void setSharedPlaylist(Playlist plist) 
	{
		sharedPlaylist = plist;
	}
	
	static Playlist getSharedPlaylist() 
	{
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) 
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading and also as saving, so with status EXPANDING all three of these
	 * helpers return true.
	 */
	static boolean isLoading(ContextWrapper ctx) 
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper ctx) 
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//----------------------------------------------------------
	// Constructors.
	//----------------------------------------------------------

	/**
	 * Sole constructor. Android instantiates this service; the name is
	 * passed on to IntentService for its worker thread.
	 */
	public Audio472452_PlaylistManager() 
	{
		super("Audio472452_PlaylistManager");
	}

	//----------------------------------------------------------
	// Private methods.
	//----------------------------------------------------------

	/**
	 * Loads the specified playlist file to create a new Playlist.
	 * Sets the status if the file cannot be loaded or is too old.
	 * 
	 * @param filename name of file to load.
	 * @param maxAgeInMilliseconds maximum age of the file; 0 or less means
	 *        any age is accepted.
	 * @return the Playlist object created. If null then the loading failed
	 *         in some way.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) 
	{
		Playlist plist = null;
		// Prepare to load the file.
		loader = new Playlist.PlaylistLoader();
		// The loader is stored in the field before load runs, so a CANCEL arriving during the load
		// can mark it cancelled.
		if (loader != null) {
			try {
				// The start time is taken before the load, so the file's age is measured from the
				// moment loading began.
				final long startTimeMS = System.currentTimeMillis();

				// Load the file.
				loader.load(this, filename);
				// If the reader was cancelled, null is returned and the status stays as the caller
				// set it; if it failed without throwing, the status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a timestamp 2000 ms before the start gives ageMS 2000; with a max
					// age of 1000 that is stale, and with the one-day default it is fresh.
					final long ageMS = 
							(startTimeMS - loader.timestamp);
					boolean tooLate = false;
					if (maxAgeInMilliseconds > 0) {
						// Too old, or dated in the future.
						if ((ageMS < 0) ||
								(ageMS > maxAgeInMilliseconds)) {
							tooLate = true;
							// plist stays null here, so onHandleIntent broadcasts
							// PLAYLIST_NOT_LOADED carrying STALE.
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (!tooLate) {
						// Process the file, creating a new Playlist object.
						plist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent replaces the shared playlist
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(plist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return plist;
	}

	/**
	 * Saves the specified Playlist to the specified text file.
	 * Also broadcast error or success events.
	 * 
	 * @param plist the Playlist to save.
	 * @param filename the file to write the Playlist to.
	 */
	private void savePlaylist(Playlist plist, String filename) 
	{
		boolean success = false;
		// If the playlist is null or the filename is null or empty, success stays false and the
		// result is ERROR_SAVING plus an error broadcast.
		if ((plist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, and onDestroy checks for SAVING so that it does not
			// cancel this loader.
			loader = new Playlist.PlaylistLoader(plist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// File written successfully.
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcaster.sendBroadcast(intent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The error broadcast carries ERROR_SAVING and the filename when it is not null.
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus stat) 
	{
		// The field is set first because broadcastError and the not-loaded broadcast read it when
		// they build their extras.
		status = stat;
		SharedPreferences prefs = 
				getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(MANAGER_PREFS_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees this status
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the error event (broadcast) using the BROADCAST_ERROR action
	 * to indicate that loading, expanding or saving failed.
	 * @param filename the file the operation failed on; may be null.
     * @param playlistId the id of the playlist the operation failed on;
     *                   may be null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so each caller sets the status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	//----------------------------------------------------------
	// Lifecycle methods.
	//----------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast path uses this manager, and onCreate runs before any intent is handled.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A loader that is saving is left to finish, while a pending or running expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// Stop a loader that is still at work, unless it is saving.
				if ((loader.isPending()) || (loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD.equals(action)) {
				// LOADING is set first, so it is still the status if the loader is cancelled
				// before it sets one of its own.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliseconds = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_IN_MILLISECONDS);
				Playlist plist = null;
				if ((filename != null) && (!"".equals(filename))) 
				{
					plist = loadPlaylist(filename, maxAgeInMilliseconds);
					// The expander field persists across requests, so an expansion cancelled
					// earlier in this instance also turns this load into CANCELLED_LOADING.
					if (cancelled ||
							((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (plist != null) {
							if (plist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers that call getSharedPlaylist get the new one.
								sharedPlaylist = plist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
								localBroadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Load failed.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} 
				else {
					// A missing or empty filename is reported as a loading error without any file
					// access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current shared playlist rather than on anything passed in
				// the intent.
				Playlist oldPlist = sharedPlaylist;
				if (oldPlist != null) {
					String existingPlistId = 
							((oldPlist != null) ? oldPlist.id : null);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save = !("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlist = null;

					// Cancellation is checked once before expansion starts, and the error
					// broadcast carries the old playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlist.id);
						return;
					}
					else if (oldPlist != null) {
						Resources res = getResources();
						if (res != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							// The expander is stored in the field before expand runs, so
							// onStartCommand and onDestroy can cancel it.
							expander = 
									new Playlist.PlaylistExpander(oldPlist.id, oldPlist.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied so the expanded playlist keeps the old one's
								// title, artist, description and cover art.
								expander.title = oldPlist.title;
								expander.artist = oldPlist.artist;
								expander.description = oldPlist.description;
								expander.coverArt = oldPlist.coverArt;
								newPlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// A cancelled expander overrides any result; otherwise a null newPlist is
					// reported as ERROR_EXPANDING with the old playlist's id.
					if ((expander == null) || (!expander.isCancelled())) {
						if (newPlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the old playlist, and it is called before
							// sharedPlaylist is replaced with the expanded one.
							AudioService.onPlaylistExpanded(oldPlist);
							if (newPlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = newPlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlist.id);
								localBroadcaster.sendBroadcast(broadcastIntent);
							}
							if (save) {
								// Saving overwrites EXPANDED with SAVING and then SAVED or
								// ERROR_SAVING, and sends a second broadcast after the expanded
								// one.
								savePlaylist(newPlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, existingPlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlistId);
					}
				}
				else {
					// Nothing loaded to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action)) {
				// If the shared playlist is null or the filename is null or empty, savePlaylist
				// skips the write and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist plist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(plist, filename);
			}
			else if (CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent processes intents one after another,
			// so it could not reach the worker while that thread is busy with the request being
			// cancelled.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, which runs onDestroy and cancels any loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on to IntentService, which queues it for
		// onHandleIntent; there a CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
