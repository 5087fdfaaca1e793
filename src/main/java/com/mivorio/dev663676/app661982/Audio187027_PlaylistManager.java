/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in the status field and in a private SharedPreferences file, so other components can poll
 * it through getStatus and the status helpers without binding. The latest loaded or expanded
 * playlist sits in a static field that outlives the service instance and feeds the SAVE and EXPAND
 * actions. CANCEL is acted on in onStartCommand on the main thread, because queued work would
 * otherwise wait behind the job it is meant to stop.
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

public class Audio187027_PlaylistManager extends IntentService 
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives the service being destroyed; written after a successful load or
     * expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The workers are kept in fields so that a CANCEL arriving on the main thread can reach
     * whichever one is running.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus, used for the STATUS extra in
     * broadcasts.
     */
    private volatile PlaylistStatus status;
    
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a load started by this
     * intent never reports STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.action.LOAD", null, context, Audio187027_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is stale, missing, failed or cancelled. If the loader fails
     * without throwing, the status is ERROR_LOADING; a cancel is reported by the caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The clock is read before opening, so the age is measured against the start of
                // the load. Example: timestamp 1000, now 5000 and maxAge 3000 give an age of 4000,
                // which is STALE; a timestamp later than now also counts as STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    if (maxAge > 0L) {
                        final long age = currentTimeMillis - this.loader.timestamp;
                        if (age < 0L || age > maxAge) {
                            this.setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // The playlist is read only after the open and age checks pass, and
                    // AudioService is told of it before onHandleIntent broadcasts it.
                    final Playlist playlist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Reads the same preferences file and key that setStatus writes, so any component can query
     * the status; valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    
    /**
     * Shared start of the action and broadcast strings this service uses.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio187027_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an ERROR
     * broadcast; success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            try {
                this.setStatus(PlaylistStatus.SAVING);
                // The loader field now holds the writer; onDestroy leaves it alone while the
                // status is SAVING, so a write in progress is not cancelled there.
                this.loader = new Playlist.Loader(playlist);
                if (this.loader != null) {
                    this.loader.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                }
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
                return;
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value;
     * callers set the status before broadcastError because the broadcast carries it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The filename and the playlist id are added only when non-null, so receivers have to treat
     * both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio187027_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The name handed to super labels the IntentService worker thread.
     */
    public Audio187027_PlaylistManager() {
        super("Audio187027_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        // Created here rather than in the constructor because the service has no usable Context
        // until onCreate.
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save is never cancelled here; only a loader or builder that is still pending or
        // running is stopped.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, and intents are handled strictly one after another.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so that isLoadingOrExpanding reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME");
                // Without the extra a default age limit applies; createLoadIntent always supplies
                // 0.
                final long maxAge = intent.getLongExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // A cancel is checked before the result, so even a playlist that was read is
                    // dropped and reported as CANCELLED_LOADING; a cancelled builder left from an
                    // earlier EXPAND in this instance counts too.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            Audio187027_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND
                        // or ERROR_LOADING as set by loadPlaylist.
                        notLoadedIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // A missing or empty filename never reaches loadPlaylist.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current static playlist, not on a playlist carried by the
                // intent.
                final Playlist original = Audio187027_PlaylistManager.currentPlaylist;
                if (original != null) {
                    final String playlistId = original.id;
                    // All four array ids must be supplied: a missing one reads as 0 and is passed
                    // straight to getStringArray.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so saving can still be requested;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded = null;
                    // The flag is checked once before building; a cancel that lands during the
                    // build is seen later through the builder's own isCancelled.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, original.id);
                    }
                    else if (original != null) {
                        final Resources resources = this.getResources();
                        expanded = null;
                        if (resources != null) {
                            // The builder starts from the original's id and title, and artist,
                            // image URL, album and genre are copied from the original before the
                            // tracks are added.
                            this.expander = new Playlist.PlaylistBuilder(original.id, original.title);
                            expanded = null;
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.artist = original.artist;
                                this.expander.imageUrl = original.imageUrl;
                                this.expander.album = original.album;
                                this.expander.genre = original.genre;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build outranks a finished result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the static field and
                        // the PLAYLIST_EXPANDED broadcast are updated.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio187027_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving follows the broadcast and reuses the intent's filename, adding
                        // SAVING and then SAVED or ERROR_SAVING to the status sequence.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.action.SAVE".equals(action)) {
                // A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio187027_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        if (intent != null && "com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
