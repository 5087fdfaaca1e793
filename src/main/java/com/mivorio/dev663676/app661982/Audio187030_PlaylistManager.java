/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, building
 * an expanded playlist from string-array resources, and saving the current playlist.
 * onHandleIntent dispatches each request on its action. It records progress in the volatile status
 * field and also writes the status name to private shared preferences, so static helpers such as
 * readStatus can query it from other components. The loaded or expanded playlist is kept in a
 * static field shared by every instance, AudioService is told about it directly, and listeners
 * learn of results through local broadcasts carrying the file name, playlist id or status name. A
 * cancel request is caught earlier, in onStartCommand, which sets the cancelled flag, marks the
 * active loader or expander as cancelled and stops the service.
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

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so load,
 * expand and save requests on one instance run in order, while onStartCommand and onDestroy run on
 * the main thread.
 */
public class Audio187030_PlaylistManager extends IntentService {

    /**
     * Prefix for the action names and, through BROADCAST_PREFIX, for the broadcast names; PREFS is
     * this prefix with its trailing dot removed.
     */
    private static final String _ACTION_PREFIX = "com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.";
    private static final String _EXTRA_PREFIX = "com.mivorio.dev663676.app661982.PlaylistManager.extra.";

    // Actions
    private static final String ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";

    // Extras
    private static final String EXTRA_FILENAME = _EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = _EXTRA_PREFIX + "STATUS";

    // Broadcasts
    private static final String BROADCAST_PREFIX = _ACTION_PREFIX + "broadcast.";
    private static final String BC_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BC_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BC_ERROR = BROADCAST_PREFIX + "ERROR";

    // Settings
    private static final String PREFS = _ACTION_PREFIX.substring(0, _ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the PlaylistStatus constant name, which readStatus parses
     * back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance and getCurrentPlaylist can read it
     * with no service running; it is replaced only after a load or expand that succeeds and is not
     * cancelled.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save, kept in a field so onStartCommand or onDestroy can mark
     * it CANCELLED while it runs.
     */
    private volatile Playlist.Loader loader;
    /**
     * Builder of the latest expansion, kept for the same reason as loader so a cancel can reach it
     * mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand and not cleared, so once a cancel arrives it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, before any intent is handled; LocalBroadcastManager delivers only to
     * receivers in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    public Audio187030_PlaylistManager() {
        // The name given to super labels the worker thread the IntentService creates.
        super("Audio187030_PlaylistManager");
    }

    /**
     * Creates an intent used specifically for loading a playlist.
     *
     * @param context The context used to create the intent.
     * @param fileName The name of the file containing the playlist data.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio187030_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept the file whatever its age; the 24-hour default
        // in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist.
     *
     * @param fileName The name of the file containing the playlist data.
     * @param maxAge The maximum age of the file in milliseconds; zero or less accepts any age.
     * @return The loaded playlist or null if the file wasn't found, was too old or a problem occurred.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        // Assigned to the field rather than a local so a cancel request on the main thread can
        // mark this loader during open or read.
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Sampled before open, so time spent opening the file is not counted in its age.
                long now = System.currentTimeMillis();

                loader.open(this, fileName);

                // open can leave the loader cancelled or failed without throwing; a cancelled
                // loader sets no status here, leaving LOADING for the caller's cancel check.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 a file stamped 1,000 ms before now has
                    // fileAge 1,000 and is read; a timestamp later than now gives a negative age
                    // and counts as stale unless maxAge is 0 or less.
                    long fileAge = now - loader.timestamp;

                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file is not read, so null is returned and the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file yields NOT_FOUND
                // rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /** Reads the status from persistent storage.
     * @param context The component doing the reading.
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // All action and broadcast names in this class begin with this dot-terminated prefix;
        // extra keys use a different one.
        return _ACTION_PREFIX;
    }

    /**
     * Saves the supplied playlist to the specified file.
     *
     * @param playlist The playlist to save.  If null, nothing is saved.
     * @param fileName The name of the file to save.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Starts false, so each path without a successful write (null playlist, null or empty
        // name, or IOException) ends in ERROR_SAVING and an error broadcast.
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left by an earlier load; onDestroy skips cancelling the loader
            // while status is SAVING, so this write is not marked cancelled on shutdown.
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    saved = true;
                    // Status is persisted before the broadcast, so a receiver that calls
                    // readStatus already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BC_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError includes the ERROR_SAVING status just set; a null fileName is left
            // out of the extras.
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the in-memory field and the stored preference in step, so instance code and static
     * readers agree on the state.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                // commit writes synchronously on the calling thread, so the stored value is in
                // place before the next step reads it.
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, so callers set the specific error
     * status first; a null file name or playlist id is omitted.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /** Gets the current playlist.
     * @return The playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Sets the current playlist.
     * @param value The new value.
     */
    static void setCurrentPlaylist(Playlist value) {
        // Changes the static playlist, which the next ACTION_SAVE and ACTION_EXPAND on any
        // instance use as their input.
        currentPlaylist = value;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status rather than the field, so it answers without a running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before onStartCommand and onHandleIntent, which both
        // rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the system restarts the service; nothing is
        // done then.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent has no
                // max-age extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);   // 24-hours
                Playlist playlist;
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Any of the three cancel markers turns the result into CANCELLED_LOADING even
                    // if a playlist was read, and currentPlaylist keeps its old value.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BC_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on this path, after a load
                                // that succeeded and was not cancelled.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the build works from one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // Missing resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for id 0, so all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing file name does not turn saving off;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a cancel request or onDestroy can stop this
                            // build.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carry the base playlist's metadata over to the expanded one
                                Playlist.PlaylistBuilder builder = expander;
                                // Metadata is copied onto the builder before addTracks and build,
                                // so the expanded playlist keeps the base id, title, description,
                                // image, author and connection flag.
                                builder.description = basePlaylist.description;
                                builder.imageUrl = basePlaylist.imageUrl;
                                builder.author = basePlaylist.author;
                                builder.connectionRequired = basePlaylist.connectionRequired;
                                expandedPlaylist = builder
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // A cancel that reached the builder wins over any result, so a built playlist
                    // is discarded and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears of the new playlist before the broadcast goes out
                            // and before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BC_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }

                            // Saving runs after the broadcast; savePlaylist then stores SAVING and
                            // SAVED or ERROR_SAVING, so the final stored status is the save's, not
                            // EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither file name nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again, or ERROR_SAVING if currentPlaylist is null or
                // the name is null or empty.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Does nothing since setting 'cancelled' happens in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // onHandleIntent is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks to stop the service even with intents still
                // queued; onDestroy then cancels anything still pending.
                this.stopSelf();
            }
        }
        // The super call queues the intent as usual, so a CANCEL intent also reaches
        // onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

}
