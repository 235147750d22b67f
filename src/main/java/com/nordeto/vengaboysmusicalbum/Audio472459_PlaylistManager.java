/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent action in onHandleIntent. Each job moves a PlaylistStatus
 * through setStatus, which also persists it to shared preferences. That lets the static readStatus
 * and isExpanding-style checks work from any context without a service instance. Results go out as
 * local broadcasts, and the static lastPlaylist carries the loaded or expanded playlist between
 * jobs and to callers. A CANCEL intent is caught in onStartCommand on the main thread, which flags
 * the loader and expander that the worker thread checks.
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

public class Audio472459_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name below starts with this prefix; the extra keys use a shorter
	 * package-only prefix and do not.
	 */
	private static final String PREFIX = "com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.";
												/** The prefix of the PlaylistManager action and broadcast names. */

	private volatile boolean															cancelled;
	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so it must be set before they are called.
	 */
	private volatile PlaylistStatus																status		= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader													loader;
	private volatile Playlist.PlaylistExpander												expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives one service instance: LOAD and EXPAND replace it before broadcasting,
	 * SAVE writes it out, and the package-level getter and setter expose it.
	 */
	private static Playlist lastPlaylist;

	public Audio472459_PlaylistManager() 
	{
		super("Audio472459_PlaylistManager");
	}
	
	/**
	 * Sets the max age to 0, which makes load skip the staleness check so any readable file is
	 * accepted.
	 */
	static Intent loadIntent(final Context context, final String filename)
	{
		final Intent result = new Intent("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.action.LOAD", null, context, Audio472459_PlaylistManager.class);
		result.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; status
	 * records which. A cancelled loader leaves status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist load(final String filename, final long maxAge)
	{
		Playlist result	= null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				final long before = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					final long age			= before - loader.timestamp;
					
					// Age compares the time just before loading with the file's stored timestamp:
					// with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge and
					// the result is STALE; a future timestamp gives a negative age and is also
					// STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);						
					}
					else
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException exc)
			{
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result			= PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs	= context.getSharedPreferences("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
				// setStatus stores only enum names, so valueOf maps the stored string back;
				// without the key the result stays UNKNOWN.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running loader is cancelled on teardown unless a save is under way, so a save is not
		// cut short; a pending or running expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static void setLastPlaylist(Playlist list)
	{
		lastPlaylist = list;
	}
	
	private void save(final Playlist pl, final String filename)
	{
		// A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
		// carrying the filename, which may be null.
		if (pl != null && filename != null && !"".equals(filename))
		{
			// Setting SAVING here covers the call from expand too, so onDestroy will not cancel
			// the loader mid-save.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					intent.setAction("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (final IOException exc)
				{
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
			return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the current status and stores it in the shared preferences
	 * 
	 * @param	newStatus	The new status value
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status										= newStatus;
		final SharedPreferences prefs				= getSharedPreferences("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEd	= prefs.edit();
			if (prefsEd != null)
			{
				prefsEd.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the job's broadcast goes out.
				prefsEd.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an intent via the local broadcast
	 * manager, representing an error of some sort.
	 * 
	 * @param	errFileName		The filename at the cause of the error, if any
	 * @param	plId			The ID of the given playlist
	 */
	private void broadcastError(final String errFileName, final String plId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the error status first; the filename and
		// playlist id extras are added only when non-null.
		intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS", status.name());
		if (errFileName != null)
		{
			intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", errFileName);
		}
		if (plId != null)
		{
			intent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", plId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Expands the "lastPlaylist"
	 * 
	 * @param	intent	The intent requesting playlist expansion
	 */
	private void expand(final Intent intent)
	{
		// The static field is read once, and every later step uses this local copy as the playlist
		// to expand.
		final Playlist oldPlaylist		= lastPlaylist;
		final String plId				= oldPlaylist == null ? null : oldPlaylist.id;
		Playlist newPlaylist	= null;
		
		setStatus(PlaylistStatus.EXPANDING);
		
		if (oldPlaylist == null)
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		
		// Each id defaults to 0 when its extra is missing and goes straight to getStringArray, so
		// an EXPAND intent must carry all four.
		final int filesResId			= intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
		final int titlesResId			= intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
		final int descriptionsResId		= intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		final int trackTypesResId		= intent.getIntExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		final String savePlFileName		= intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME");
		// "".equals(null) is false, so a missing filename with the save flag set still calls save,
		// which then reports ERROR_SAVING.
		final boolean saveAfterExpanding	= !("".equals(savePlFileName)) && intent.getBooleanExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		
		// A CANCEL that arrived before this point stops the job before any resources are read.
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, oldPlaylist.id);
			return;
		}
		else if (oldPlaylist != null)
		{
			final Resources res			= this.getResources();
			
			if (res != null)
			{
				expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
				
				if (expander != null)
				{
						final String[] files			= res.getStringArray(filesResId);
						final String[] titles			= res.getStringArray(titlesResId);
						final String[] descriptions		= res.getStringArray(descriptionsResId);
						final String[] trackTypes		= res.getStringArray(trackTypesResId);
						// The expander starts from the old playlist's id, name, description,
						// title, artist and cover art, while the tracks come from the four arrays.
						expander.description = oldPlaylist.description;
						expander.title = oldPlaylist.title;
						expander.artist = oldPlaylist.artist;
						expander.coverArt = oldPlaylist.coverArt;
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
				}
			}
		}
		
		// Cancellation is checked before success, so a cancelled expander reports
		// CANCELLED_EXPANDING even if it returned a playlist.
		if (expander != null && expander.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, plId);
		}
		else if (newPlaylist != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the old playlist, while lastPlaylist is replaced by the new
			// one before PLAYLIST_EXPANDED goes out, so receivers calling getLastPlaylist see the
			// expanded list.
			AudioService.onPlaylistExpanded(oldPlaylist);
			
			if (newPlaylist != null)
			{
				final Intent notifyIntent = new Intent();
				notifyIntent.setAction("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				lastPlaylist = newPlaylist;
				notifyIntent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				broadcastManager.sendBroadcast(notifyIntent);
			}
			
			if (saveAfterExpanding)
			{
				save(newPlaylist, savePlFileName);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, plId);
		}
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last job of any service
	 * instance, even one that has since stopped.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored first so isLoadingOrExpanding is true for the whole load; a
				// cancelled loader leaves it in place until the cancel check below.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename	= intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge		= intent.getLongExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename))
				{	
					final Playlist pl = load(filename, maxAge);			
					// A cancel flag on the service, loader or expander turns the outcome into
					// CANCELLED_LOADING whatever load returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (pl != null)
						{
							if (pl != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is set before the broadcast, so a receiver can
								// fetch the playlist whose id it carries.
								lastPlaylist = pl;
								broadcastIntent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", pl.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status tells receivers why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.action.EXPAND".equals(action))
			{
				expand(intent);
			}
			else if ("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				save(lastPlaylist, intent.getStringExtra("com.nordeto.vengaboysmusicalbum.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// IntentService queues intents for its single worker thread, so a CANCEL handled there
		// would wait behind the job it should stop; it is caught here on the main thread instead.
		if (intent != null && "com.nordeto.vengaboysmusicalbum.Audio472459.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels the loader and expander again if they are
			// still pending or running.
			stopSelf();
		}
		
		// The CANCEL intent is still queued through super, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
