/*
 * Runs playlist work in the background: loading a saved playlist file, expanding the shared
 * current playlist with tracks from string-array resources, and saving a playlist to a file.
 * Requests arrive as intents with ACTION_* values and are handled one at a time on the
 * IntentService worker thread, while ACTION_CANCEL is also seen on the main thread in
 * onStartCommand so it can stop work already running. Progress is kept as a PlaylistStatus that is
 * written both to a field and to SharedPreferences, so the static isSaving, isExpanding and
 * isLoading checks can read it without a service instance. Results go out as local broadcasts, and
 * the playlist itself is shared through a static field that load and expand replace and save
 * reads.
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

public class Audio187034_PlaylistManager extends IntentService
{
    /**
     * Broadcast actions sent through LocalBroadcastManager; BROADCAST_ERROR and
     * BROADCAST_PLAYLIST_NOT_LOADED carry EXTRA_STATUS, and the others carry the filename or
     * playlist id that applies.
     */
    public static final String BROADCAST_ERROR =
        "com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent actions accepted by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand and
     * reaches onHandleIntent only as a no-op.
     */
    public static final String ACTION_LOAD =
        "com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME =
        "com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev663676.app661982.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        "com.mivorio.dev663676.app661982.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev663676.app661982.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of string arrays read with getIntExtra, defaulting to 0 when the extra is
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev663676.app661982.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev663676.app661982.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev663676.app661982.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev663676.app661982.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev663676.app661982.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String TAG = "Audio187034_PlaylistManager";

    /**
     * Default max age when a load intent has no EXTRA_MAX_AGE_MILLISECS: 1 * 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private static final int PLAYLIST_MAX_AGE_DAYS = 1;
    private static final long PLAYLIST_MAX_AGE_MILLISECS =
        (long) PLAYLIST_MAX_AGE_DAYS * 24L * 60L * 60L * 1000L;

    /**
     * The volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, which uses them to cancel work in progress.
     */
    private LocalBroadcastManager localBroadcast;
    private volatile Playlist.Loader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so the playlist outlives any single service instance and is visible to other classes
     * in the package through the accessors below.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * EXPANDING also counts as saving, because an expand request may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, since the expanded playlist is not yet available.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Puts 0 as the max age, which makes loadPlaylist skip the staleness check because it only
     * applies when the limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(Audio187034_PlaylistManager.ACTION_LOAD,
                null, context, Audio187034_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private static final String strPreferencesName =
        "com.mivorio.dev663676.app661982.Audio187034.PlaylistManager";

    // Name only - different name for storing other preferences
    public static String getActionPrefix() { return strPreferencesName + "."; }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the enum named by the stored
     * string, as written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
            strPreferencesName, Context.MODE_PRIVATE);

        if(preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(
                preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public Audio187034_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancellation sets the flag and marks the current loader and expander as cancelled so the
     * worker thread can see it mid-request; the intent is still passed to super, which queues it
     * for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds a write, so it is left alone; a running or pending load
        // is marked cancelled before the service goes away.
        if(status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            Playlist playlist;

            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the one-day limit only when the extra is missing; an explicit 0
                // turns the age check off.
                final long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation can come from the service flag, the loader or the expander, and
                    // any of them turns the result into CANCELLED_LOADING even if a playlist was
                    // read.
                    if (!cancelled &&
                        (playlistFile == null || !playlistFile.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            handlePlaylistLoaded(filename, playlist);
                        } else {
                            // The not-loaded broadcast carries the status loadPlaylist left, such
                            // as STALE, NOT_FOUND or ERROR_LOADING.
                            handlePlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist that was passed in
                final Playlist current = getCurrentPlaylist();

                // Expansion needs a playlist already set by a load or by setCurrentPlaylist;
                // without one the result is ERROR_EXPANDING with no id.
                if(current != null) {
                    String playlistId = current.id;
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off here; a null one passes this test but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel request or onDestroy can reach the
                            // builder while it works.
                            playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
                            String[] files = null, titles = null, descriptions = null;
                            String[] trackTypes = null;
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The id and title went into the constructor; the remaining
                                // metadata is copied from the current playlist so the expanded one
                                // keeps it.
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = current.description;
                                builder.artist = current.artist;
                                builder.album = current.album;
                                builder.imageUrl = current.imageUrl;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancelled state is checked first, so a cancel that lands
                    // during the build wins over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast and before any save, so it has
                        // the expanded playlist by the time receivers react.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast intent
                        handlePlaylistExpanded(playlist);

                        // save if requested
                        if(saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist is at this moment; a null playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Creates a fresh loader each call and keeps it in playlistFile so cancellation can mark it.
     * The time is taken before open, and the age is that time minus the file's timestamp. With a
     * timestamp 25 hours old, the age is 90,000,000 ms, which is above 86,400,000, so the status
     * becomes STALE and null is returned. A timestamp in the future gives a negative age and is
     * also stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;
        playlistFile = new Playlist.Loader();

        if(playlistFile != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename);

                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;

                    if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is read; its playlist is handed to AudioService before
                        // the caller broadcasts it.
                        result = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if(playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The static playlist is replaced before the broadcast is sent, so receivers calling
     * getCurrentPlaylist see the new one.
     */
    private void handlePlaylistLoaded(String filename, Playlist playlist) {
        if(playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcast.sendBroadcast(broadcast);
        }
    }

    private void handlePlaylistNotLoaded(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * success becomes true only after write returns without an IOException; a null playlist, a
     * null or empty filename, or a failed write all end in ERROR_SAVING with an error broadcast.
     * The loader is rebuilt around the playlist, and SAVING is set first, which keeps onDestroy
     * from cancelling the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.Loader(playlist);
            try {
                if(playlistFile != null) {
                    playlistFile.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcast.sendBroadcast(broadcast);
                    success = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns the static status checks in other
     * components read the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
            strPreferencesName, Context.MODE_PRIVATE);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is whatever setStatus stored last; the filename and id are added only when
     * given, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Replaces the static playlist with the expanded one before broadcasting its id.
     */
    private void handlePlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            if(playlist != null) {
                setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            }

            localBroadcast.sendBroadcast(broadcast);
        }
    }
}
