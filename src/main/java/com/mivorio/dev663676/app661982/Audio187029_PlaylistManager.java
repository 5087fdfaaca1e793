/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and keeps it
 * only if it is young enough. EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field that later EXPAND and
 * SAVE intents read. Each status is also written to shared preferences so the static helpers can
 * query it without a service instance. CANCEL is caught in onStartCommand on the main thread,
 * which flags the loader and expander that the worker checks after each step.
 */
package com.mivorio.dev663676.app661982;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService that loads, expands and saves playlists in the background
public class Audio187029_PlaylistManager extends IntentService
	{
	private static final String ACTIONS_PREFIX = "com.mivorio.dev663676.app661982.Audio187029.PlaylistManager";
	private static final String EXTRAS_PREFIX  = "com.mivorio.dev663676.app661982.PlaylistManager";

	/**
	 * These initializers can call getActionPrefix because ACTIONS_PREFIX is a compile-time
	 * constant, so it is already set when they run; LOAD thus reads ACTIONS_PREFIX +
	 * ".action.LOAD".
	 */
	public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_LOAD_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extras use EXTRAS_PREFIX, not the action prefix, so receivers must look them up through
	 * these constants rather than rebuild them.
	 */
	public static final String EXTRA_FILENAME             = EXTRAS_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS    = EXTRAS_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS               = EXTRAS_PREFIX + ".extra.STATUS";
	public static final String EXTRA_FILES_RES_ID         = EXTRAS_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = EXTRAS_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRAS_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRAS_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID          = EXTRAS_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	// Maximum age of a playlist file before a reload is required
	// (one day in milliseconds)
	private static final long DEFAULT_MAX_AGE_MILLIS = 1000L * 60L * 60L * 24L;

	// Non-null while a playlist is being loaded from a file
	private volatile Playlist.Loader          loader;

	// Non-null while a playlist is being expanded
	private volatile Playlist.PlaylistBuilder expander;

	// True when all async tasks must be stopped
	private volatile boolean       cancelled;

	// Status of the current playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Broadcast manager used to send messages to the main activity
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives any one service instance: LOAD and EXPAND replace it before
	 * broadcasting, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
		{
		return (currentPlaylist);
		}

	static void setCurrentPlaylist(Playlist playlist)
		{
		currentPlaylist = playlist;
		}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so the file is read
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilePath)
		{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio187029_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (intent);
		}

	public Audio187029_PlaylistManager()
		{
		// IntentService uses this name for its worker thread.
		super("Audio187029_PlaylistManager");
		}

	@Override public void onCreate()
		{
		super.onCreate();
		// Must be set before any intent is handled, since every result path sends through
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    	{
    	// Runs on the main thread as soon as the intent arrives, while onHandleIntent handles
    	// intents one at a time on the worker; this is what lets CANCEL reach a load or expansion
    	// already in progress.
    	if (intent != null)
    		{
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    			{
    			cancelled = true;
    			// The worker reads these flags after it loads or expands, and then reports
    			// CANCELLED_LOADING or CANCELLED_EXPANDING instead of a result.
    			if (loader != null)
    				loader.state = Playlist.Loader.LoadState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf();
    			}
    		}
		// The CANCEL intent is still queued for the worker, where onHandleIntent does nothing with
		// it.
		return (super.onStartCommand(intent, flags, startId));
    	}

	/**
	 * Reads the persisted status rather than the instance field, so callers need no running
	 * service; it reflects the last status any instance stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}

	static boolean isExpanding(ContextWrapper context)
		{
		return (readStoredStatus(context) == PlaylistStatus.EXPANDING);
		}

	static boolean isSavingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}

	/**
	 * Status lives under key STATUS in a private preferences file named after ACTIONS_PREFIX; with
	 * nothing stored, UNKNOWN is returned.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = context.getSharedPreferences(ACTIONS_PREFIX, MODE_PRIVATE);
		if (prefs != null)
			{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		return (status);
		}

	public static String getActionPrefix()
		{
		return(Audio187029_PlaylistManager.ACTIONS_PREFIX + ".");
		}

	@Override public void onDestroy()
		{
		// Stop any unfinished load unless a save is in progress
		if (this.status != PlaylistStatus.SAVING)
			{
			// savePlaylist puts its writer in the loader field, so while SAVING the loader is not
			// marked cancelled; a pending or running expander is cancelled in every case.
			if (loader != null)
				{
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				}
			}
		if (expander != null)
			{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
			}
		super.onDestroy();
		}

	@Override protected void onHandleIntent(Intent intent)
		{
		if (intent != null)
			{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
				{
				// LOADING is stored before any checks so isLoadingOrExpanding reports it while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is one day; createLoadIntent passes 0 to turn the
				// age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				if (playlistFilePath != null && !"".equals(playlistFilePath))
					{
					Playlist playlist = loadPlaylist(playlistFilePath, maxAgeMillis);
					// A cancelled open makes loadPlaylist return null without setting a status, so
					// this check is what reports that cancel.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
						{
						// All async tasks must stop
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilePath, null);
						}
					else if (playlist != null)
						{
						if (playlist != null)
							{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					else
						{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
						broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				else
					{
					// A null or empty path is an error, and the broadcast then carries no usable
					// filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilePath, null);
					}
				}
			else if (ACTION_EXPAND.equals(action))
				{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist; with
				// none it ends as ERROR_EXPANDING with no playlist id.
				Playlist original = currentPlaylist;
				String playlistId = null;
				String playlistFilePath = null;
				if (original != null)
					{
					playlistId = original.id;
					// A missing id defaults to 0, which names no resource, so all four ids must be
					// supplied for the getStringArray calls below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty path blocks the save: with a null path and the flag set,
					// savePlaylist still runs and stores ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFilePath)  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						}
					else
						{
						if (original != null)
							{
							final Resources resources = getResources();
							if (resources != null)
								{
								// Instantiate expander
								expander = new Playlist.PlaylistBuilder(original.id, original.title);
								if (expander != null)
									{
									// Read resources
									final String[] mediaFiles   = resources.getStringArray(filesResId);
									final String[] titles       = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes   = resources.getStringArray(trackTypesResId);

									// Set options
									Playlist.PlaylistBuilder builder = expander;
									// Copying these gives the expanded playlist the same playback
									// options as the original.
									builder.shuffleMode = original.shuffleMode;
									builder.autoPlay = original.autoPlay;
									builder.repeatMode = original.repeatMode;
									builder.continuous = original.continuous;

									// Expand the playlist
									playlist = builder.addTracks(mediaFiles, titles, descriptions,
										trackTypes).build();
									}
								}
							}
						}
					// An expander.cancel() from onStartCommand during addTracks or build is seen
					// here and turns the result into CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled())
						{
						// All async tasks must stop
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						}
					else if (playlist != null)
						{
						setStatus(PlaylistStatus.EXPANDED);
						// This is passed the expanded playlist and runs before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
							{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
							}

						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or an ERROR_SAVING error.
						if (saveAfterExpanding)
							savePlaylist(playlist, playlistFilePath);
						}
					else
						{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						}
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
				}
			else if (ACTION_SAVE.equals(action))
				{
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes the shared current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilePath);
				}
			else if (ACTION_CANCEL.equals(action))
				{
				// Cancelling is handled in onStartCommand
				}
			}
		}

	// Returns a Playlist object for the specified file path
	private Playlist loadPlaylist(String playlistFilePath, long maxAgeMilliseconds)
		{
		Playlist playlist = null;
		PlaylistStatus status;
		// Stored in the field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.Loader();
		if (loader != null)
			{
			try
				{
				long nowMillis = System.currentTimeMillis();
				loader.open(this, playlistFilePath);
				if (loader.isCancelled() || loader.hasFailed())
					{
					// A failed open is ERROR_LOADING; a cancel is reported by the caller.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return (playlist);
					}
				long modificationTimeMillis = loader.timestamp;
				// If age within limits
				long age = nowMillis - modificationTimeMillis;
				// A max age of 0 or less skips the check. With the one-day default of 86,400,000
				// and a file changed two hours ago, age is 7,200,000 and the playlist is read as
				// FRESH. A file 25 hours old, or one with a future timestamp (negative age), is
				// STALE.
				if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds))
					{
					// open supplies the timestamp, so the contents are read only after the age
					// check passes.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return (playlist);
					}
				setStatus(PlaylistStatus.STALE);
				return (null);
				}
			catch (FileNotFoundException ex)
				{
				status = PlaylistStatus.NOT_FOUND;
				}
			catch (IOException ex)
				{
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				}
			// Reached only after an exception; the local status shadows the field, and setStatus
			// copies it there.
			setStatus(status);
			}
		return (playlist);
		}

	// Saves a Playlist
	private void savePlaylist(Playlist playlist, String playlistFilePath)
		{
		// Stays false on a null playlist, a null or empty path, or a failed write, and each of
		// these ends in ERROR_SAVING and an error broadcast.
		boolean saved = false;

		if (playlist != null)
			{
			if (playlistFilePath != null && !"".equals(playlistFilePath))
				{
				setStatus(PlaylistStatus.SAVING);
				// Reusing the loader field for the writer is why onDestroy skips the loader while
				// SAVING.
				loader = new Playlist.Loader(playlist);
				if (loader != null)
					{
					try
						{
						loader.write(this, playlistFilePath);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						Intent savedIntent = new Intent();
						savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
						broadcastManager.sendBroadcast(savedIntent);
						}
					catch (IOException ex)
						{
						ex.printStackTrace();
						}
					}
				}
			}
		if (!saved)
			{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilePath, null);
			}
		}

	// Stores the specified value as the current status of the playlist
	private void setStatus(PlaylistStatus value)
		{
		// The field is set first because broadcastError reads it for EXTRA_STATUS; commit writes
		// synchronously, so readStoredStatus sees the value once this returns.
		status = value;
		android.content.SharedPreferences prefs = getSharedPreferences(ACTIONS_PREFIX, MODE_PRIVATE);
		if (prefs != null)
			{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("STATUS", value.name());
				editor.commit();
				}
			}
		}

	// Broadcasts an error message
	private void broadcastError(String playlistFilePath, String playlistId)
		{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_LOAD_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first, since the error carries the current status field, not
		// a value passed in.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilePath != null)
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
		}

	}
