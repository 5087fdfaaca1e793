package com.mivorio.dev663676.app661982;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity acts as the click listener for every player control and is passed as both the
 * item-click and the context-menu callback when refreshPlaylistView creates the PlaylistAdapter,
 * so row taps arrive at onItemClick and long-press menus at onCreateItemContextMenu.
 */
public class Audio187027 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * -1 means the app name resource id has not been looked up; onCreate fills it in once.
     */
    int appNameResId = -1;

    /**
     * Holds the last text given to setTrackTitle, even when no title view could be found. It is
     * saved across recreation, and updatePlayerUi and the receiver compare it with
     * R.string.no_track to decide whether the service's text should replace what is shown.
     */
    private String statusText;
    /**
     * Context-menu group of a system-sound request that is waiting on a permission (1 ringtone, 2
     * notification, 3 alarm), or -1 when none is waiting. It is always set and cleared together
     * with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the waiting sound request applies to, or -1. onRequestPermissionsResult
     * and onActivityResult read it after the user returns from a permission prompt.
     */
    private int pendingTrackIndex = -1;

    /**
     * The initializer only covers the time before the first onStart, which replaces the value with
     * PodcastPreferences.getPlaybackMode.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * showToast reuses this one Toast, so quick mode toggles replace the text on screen instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and skip buttons and for the title and time text. applyThemeColors
     * replaces it with the supplied color or the toolbar theme's accent.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors sets it
     * to accentColor and then, when a toolbar theme exists, to ThemeUtils.getMutedColor of that
     * accent.
     */
    private int mutedColor = 0xDFFFFFFF;


    /**
     * The playlist shown in the list. onServiceConnected may swap in the service's own instance,
     * and PlaylistManagerReceiver swaps in the manager's, so no other object should keep its own
     * reference expecting it to stay current.
     */
    private Playlist currentPlaylist;
    /**
     * True when the track resource arrays have to be expanded by Audio187027_PlaylistManager. It
     * decides whether onCreate loads the list asynchronously or builds it inline, whether
     * onRestart reloads it, and whether onStop asks the manager to save it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0 once and then clear it.
     * onCreate sets it false on every creation.
     */
    private boolean playFromStart;
    /**
     * Both are created in onCreate. refreshPlaylistView uses layoutManager to scroll to the saved
     * row, and saveListPosition reads the first fully visible row from it.
     */
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;

    // Preferences holding the shuffle and repeat modes
    static final String PREFS_NAME = "com.mivorio.dev663676.app661982.AudioActivity";

    // Audio service interaction

    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. Together with serviceBound it
     * keeps onStart from binding a second time, and it tells onStop that an unbind is owed even if
     * the connection never arrived.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected. Every use is guarded by a null
     * check or by isPlaylistActive, which requires it to be non-null.
     */
    private AudioService audioService;
    // Player control views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily and cached by setCurrentTime, setTotalTime and
     * setTrackTitle. titleView and seekBar are reset to null in onStop so that the next update
     * looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * updatePlayButtons shows exactly one of these two buttons at a time by toggling visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver field also works as a "registered" flag. onStart creates and registers a
     * receiver only while its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These switches gate both the entries that onCreateItemContextMenu adds and the handling in
     * onContextItemSelected. All four start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every titleBlinker tick. The label is shown when the flag was true before the
     * tick and hidden when it was false, which makes it blink.
     */
    private boolean blinkOn = false;

    /**
     * Set when cacheConnection connects. While it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents.
     */
    private AudioCacheService cacheService;
    /**
     * cacheConnected follows the cache connection's state, and cacheManager is cleared when that
     * connection is lost.
     */
    private AudioCacheManager cacheManager;
    private boolean cacheConnected;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Built when the activity object is constructed, on the main thread, so the runnables that
     * showTrackInfo and onPrepareDialog post run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate, or -1 when no default display was
     * returned.
     */
    private int lastRotation = -1;
    private static boolean initialized = true;
    /**
     * Static and shared by every instance. isParentReachable asks it whether the current theme is
     * "material".
     */
    private static MivorioActivity.ThemeHelper themeMatcher = new MivorioActivity.ThemeHelper();

    // Metadata popup info
    private View infoView;
    /**
     * Fields of the track-info dialog. showTrackInfo fills them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog(2) hides each section whose string is null
     * or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Fetch task behind the progress dialog (id 3). Cancelling that dialog and onDestroy both
     * cancel the task and clear this field.
     */
    MetadataTask metadataTask;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable, and a non-null value after
     * recreation makes onCreate treat the info view as open, which changes the age limit used for
     * the playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * isDifferentHtml compares a live stream's URL with this value, and a match skips the network
     * query. It is restored and saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistView consumes it first resets it to -1, so the track
     * plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh menu item, or null before the menu is built or when needRefresh removed it.
     * startRefresh and stopRefresh expand and collapse its action view as a busy indicator.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start that came before the refresh item existed. It survives recreation so
     * that the rebuilt menu can start the spinner again.
     */
    private boolean refreshRunning;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * True while the track-info dialog (id 2) is open. Its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved on rotation and applied
     * again after layout by onPrepareDialog.
     */
    int infoScrollY;

    /**
     * Swatch color last applied as the background of the music controls.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187027_activity_title);
    }


    /**
     * Fixed type label reported to the base class for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Called by MivorioActivity to inflate the screen. audio_main must contain R.id.recycler,
     * because onCreate calls methods on it without checking for null.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only the view hierarchy is restored here. This activity's own saved fields are read back
     * from the bundle inside onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls and the list, restores the saved dialog, title and refresh state, then
     * chooses how to get a playlist. If the PlaylistManager is idle, an expandable playlist is
     * loaded asynchronously and any other playlist is built inline. If the manager is busy, only
     * the flags are recomputed and the spinner is shown for an expansion in progress. Binding to
     * the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio187027_activity_title);
        // Initialize player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated first so that the control ids looked up below exist. Passing NO_ID
        // as the inflated id leaves the inflated root with whatever id its own layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // A button may already be cached, so it is looked up only while null. updatePlayButtons
        // uses the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        playlistRecycler = (RecyclerView) this.findViewById(R.id.recycler);
        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        playlistRecycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical LinearLayoutManager is required because saveListPosition calls
        // findFirstCompletelyVisibleItemPosition on it.
        playlistRecycler.setLayoutManager(layoutManager);

        // The lookup runs once per instance, and the -1 sentinel marks it as not yet done.
        if (appNameResId == -1) {
            appNameResId = AppLabel.getResId(this);
        }

        // wasShowingInfo also becomes true when a fetch was still running, so an activity
        // recreated during a fetch takes the maxAge 0 path below instead of the one-day limit.
        boolean wasShowingInfo = false;
        // Each key read here must match the key written in onSaveInstanceState, or the value
        // quietly comes back as null, false or 0.
        if (savedInstanceState != null) {
            wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Showing the saved title before any service connects keeps the last message, such as
            // an error, visible through rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring refreshRunning lets onCreateOptionsMenu start the spinner again once the
            // refresh item exists.
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // getIntent returns the same launch intent after recreation, so the AutoPlayTrack
            // extra is read again each time onCreate runs.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // If a load or expansion is already running, for example one started before rotation, its
        // result reaches playlistReceiver, so no second request is started here.
        if (!Audio187027_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio187027_track_types,
                    R.array.Audio187027_track_files);

            // If the playlist was not loading or expanding, initialize it
            if (playlistExpandable) {
                needRefresh = true;
                // Tell the PlaylistManager to load the playlist
                long maxAge = 0;
                // maxAge stays 0 while the info view is open or a fetch was running. Otherwise it
                // becomes 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                if (!(showingTrackInfo || wasShowingInfo)) {
                    // Only refresh if playlist is more than a day old, if not showing track info
                    maxAge = 1000 * 60 * 60 * 24;
                }
                // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                startPlaylistLoad(maxAge);
            } else {
                // Builds the playlist synchronously from the four resource arrays and gives it the
                // saved shuffle and repeat modes before the adapter sees it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This is the same storageKey literal that expandPlaylist uses, so the two must be
                // changed together.
                builder.storageKey = "Audio187027/playlist_661982_663676_187027";
                builder = builder.addTracks(this, R.array.Audio187027_track_files,
                        R.array.Audio187027_track_titles, R.array.Audio187027_track_descriptions,
                        R.array.Audio187027_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                currentPlaylist = builder.build();
                // currentPlaylist must be set before this call, because refreshPlaylistView
                // creates the adapter from it on first use.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability. After recreation, the saved
            // PlaylistIsExpandable and NeedRefreshAction flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio187027_track_types,
                        R.array.Audio187027_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner again for an expansion still in progress. Its PLAYLIST_EXPANDED or
            // ERROR broadcast later calls stopRefresh.
            if (Audio187027_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // With this set, the hardware volume keys adjust the music stream while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show a banner ad in the content layout
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns a Surface.ROTATION_* constant.
        if (display != null)
            lastRotation = display.getRotation();

        // 0xFFFFFFFF is the value applyThemeColors treats as "no color given", so the toolbar
        // theme's accent is used.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Loads the banner again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Up navigation is offered only when themeMatcher matches the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeMatcher.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs when the activity returns from the background, before onStart. For expandable
     * playlists, the manager's status decides what happens: EXPANDED runs expandPlaylist again,
     * SAVED reloads with a one-day age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If we have expandable track items, expand or reload the playlist if needed
        if (playlistExpandable) {
            AdHelper.resumeAds();
            // Ads are resumed only on the expandable path.
            PlaylistStatus playlistStatus = Audio187027_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Tell the PlaylistManager to load it, refreshing if it's older than a day
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * The scroll position saved here is read back by refreshPlaylistView the next time the list is
     * filled.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Called during a configuration change after onStop, so the flag stays true until the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the playback mode, binds AudioService once under the two flags, registers the three
     * local receivers and then redraws the controls. The binding finishes later in
     * audioConnection.onServiceConnected, which calls updatePlayerUi again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 travel on the bind intent itself. The same
            // PLAYER_TYPE extra key appears on the play intents.
            Intent intent = new Intent("com.mivorio.dev663676.app661982.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // A receiver only gets the actions added to its filter, and each action string here
            // must match the one AudioServiceReceiver compares against.
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app661982.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev663676.app661982.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev663676.app661982.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev663676.app661982.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev663676.app661982.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev663676.app661982.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // These five actions are the ones PlaylistManagerReceiver checks. Dropping one from
            // the filter means that result is never handled.
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // At this point audioService may still be the reference from an earlier bind, and the UI
        // reflects it until the new connection calls updatePlayerUi again.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds the service, unregisters every
     * receiver, drops cached views and stops the spinner, so onStart can set everything up again
     * from scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No SAVE request is queued while the manager reports that it is saving or expanding.
        if (playlistExpandable && !Audio187027_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection, or one whose service was lost, is unbound too.
        if (serviceBound || serviceBinding) {
            // unbindService is called for a bind still waiting to connect as well, because
            // serviceBinding alone is enough to enter this block.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With these set to null, the next updatePlayerUi looks them up again, and a null
        // titleView makes it take the service's now-playing text.
        titleView = null;
        seekBar = null;

        // Besides collapsing the spinner, this clears refreshRunning, so the next menu build does
        // not start it again.
        stopRefresh();
    }

    /**
     * Cancels any metadata fetch so its result is never delivered to a destroyed activity, then
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the return from the system write-settings screen opened with request 50. If
     * permission is now granted, the parked request goes on to requestSetSound, which checks
     * storage permission next. If not, the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50 /* MANAGE_WRITE_SETTINGS */) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, forces Share into the action bar with an icon or removes it, and
     * keeps Refresh only when needRefresh is set. A spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Get rid of Share action
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here, so startRefresh can only drive the spinner after the menu
        // has been built.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the saved modes. Any
     * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleModes = modeItem.getSubMenu();
            if (shuffleModes != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem useItem = shuffleModes
                        .findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (useItem != null) {
                    useItem.setChecked(true);
                }
            }
        }
        // modeItem is reused for the repeat submenu, and each submenu is skipped when it is absent
        // from the inflated menu.
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu repeatModes = modeItem.getSubMenu();
            if (repeatModes != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                }
                MenuItem useItem = repeatModes
                        .findItem(id);
                if (useItem != null) {
                    useItem.setChecked(true);
                }
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An item that leaves handled false is passed on to MivorioActivity, and its answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            // The position is saved first because the PLAYLIST_EXPANDED result calls
            // refreshPlaylistView, which scrolls back to the saved row.
            case R.id.refresh:
                // Save the current list position and refresh the current playlist
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = gotoCurrentTrack();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle choices never set handled, so after the mode changes they are still
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // A repeat choice counts as handled only when a playlist exists. Otherwise no mode is
            // saved and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Picks the share text in this order: the service's now-playing text plus a shareable
            // URL; otherwise the playlist's current track via describeTrack; otherwise "listening
            // to" followed by the app label.
            case R.id.share:
                // Try to get the current track from the service, if running
                String trackDescription = "";
                // Service text is skipped when it is empty or equal to the no_track placeholder,
                // but the URL can still be shared on its own.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, track);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        // Give the URI to Share, too
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + current.url;
                    }
                } else if (currentPlaylist != null) {
                    // Try to get the current track from the playlist
                    if (currentPlaylist.getCurrentIndex() != -1) {
                        // Reached only when the playlist has a selected index, because
                        // getCurrentIndex returns -1 for none.
                        AudioItem current = currentPlaylist.getCurrentItem();
                        trackDescription = describeTrack(current);
                    }
                }
                // If no description, describe activity
                if (trackDescription.length() == 0) {
                    // The same fallback is used for the per-track share in onContextItemSelected.
                    trackDescription = getString(R.string.listening_to,
                            AppLabel.getLabel(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        // Something else; let MivorioActivity handle it
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    /**
     * Sends the control buttons to AudioService as action intents through startService. When this
     * playlist is not the one the service plays, Previous and Next only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // The playlist is handed to the service before the PLAY intent so that the service
            // plays this list. TRACK_INDEX is 0 only when there is no playlist; otherwise it is
            // getCurrentIndex, which can be -1.
            if(id == R.id.play) {
                // Give the service the current playlist
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Pass the current track so the service can make sure it updates
                    int index = 0;
                    // startPosition 0 is set before starting, so the track plays from its
                    // beginning rather than from a stored offset.
                    if (currentPlaylist != null) {
                        index = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev663676.app661982.extra.TRACK_INDEX", index);
                    // Always use regular player for this
                    intent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                // Tell the AudioService to handle it
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // isPlaylistActive is true only when audioService is non-null, which makes the
                // dereference on the next line safe to reach.
                if (isPlaylistActive()) {
                    // Skip to the playlist's previous selectable track
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    // Only the selection moves and the rows redraw; no playback starts.
                    currentPlaylist.movePrevious();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if(id == R.id.next) {
                if (isPlaylistActive()) {
                    // Skip to the playlist's next selectable track
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    // Move to the next selectable track
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggles between the two shuffle modes, and showToast shows the matching
                    // message.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if(id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, showing a toast for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored, and every other row
     * tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        // Play the audio
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the position in the playlist, then, if the adapter has that row and the service is
     * known, hands the playlist over and starts that index. With no service reference nothing is
     * sent, and only the selection change remains.
     */
    private void playTrack(int position) {

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
        final AudioItem track = adapter != null ?
                ((PlaylistAdapter)adapter).getItem(position) : null;

        // The track itself is fetched only to check that the adapter has a row at this position.
        // The PLAY intent carries just the index.
        if (track != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev663676.app661982.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi show the service's now-playing
            // text for the new track.
            titleView = null;

            // When not bound, the play intent is also used to bind, and onServiceConnected then
            // redraws. When bound, the controls are redrawn right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                        this.audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The item id of a context item carries the playlist position and its group id carries the
     * action, and an id of -1 goes to the superclass. Groups 1 to 3 set system sounds, 4 shares, 6
     * shows info, and 11 to 19 drive playback and the audio cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Each item's id is a playlist position, as added by onCreateItemContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            // Without WRITE_SETTINGS the request is parked and the user is sent to the system
            // screen, and onActivityResult resumes it. With the permission, requestSetSound checks
            // storage permission next.
            case 1:
                // Set as ringtone; see if WRITE_SETTINGS is allowed and ringtone is enabled
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                // Set as notification sound; see if WRITE_SETTINGS is allowed and notifications are enabled
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                // Set as alarm sound; see if WRITE_SETTINGS is allowed and alarms are enabled
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                // Share; see if sharing is enabled
                if (shareEnabled) {
                    // sendIntent stays null on either error path, and the toast shown there
                    // replaces the share sheet.
                    Intent sendIntent = null;
                    String trackDescription;

                    Playlist playlist = currentPlaylist;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            trackDescription = describeTrack(track);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppLabel.getLabel(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Show track info
                if (currentPlaylist != null) {
                    // showDialog(3) opens the progress dialog, and onPrepareDialog(3) then starts
                    // the fetch for pendingTrackItem.
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        track.source.isLive();
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Caches the track and gives the cache service a PendingIntent that plays it in
            // AudioService. The play intent carries this playlist's id, the manager's action
            // prefix, the title, and a second PendingIntent that reloads the saved playlist file.
            case 11:
                // Add track to cache and play it when ready
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // The play intent and the load intent each get their own request code from
                        // RequestCodeSource.next(). Android matches PendingIntents by request code plus
                        // intent, so distinct codes keep them from replacing each other.
                        int requestId = RequestCodeSource.next();
                        // Live streams and tracks that are not cacheable skip this branch and fall
                        // through to the shared return true.
                        Playlist playlist = currentPlaylist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev663676.app661982.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev663676.app661982.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio187027_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev663676.app661982.extra.TITLE", trackTitle);
                        }
                        // Uses the same playlist file name as startPlaylistLoad and
                        // savePlaylistToFile.
                        Intent loadIntent = Audio187027_PlaylistManager.createLoadIntent(this, "Audio187027_playlist.json");
                        playIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeSource.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestId,
                                playIntent, 0);
                        // With flags 0 the existing PendingIntent for a matching code and intent
                        // is returned if one exists. A null result is reported as unable to start
                        // the audio service.
                        if (playPending != null) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, playPending);
                            } else {
                                // With no bound cache service, the same request is sent as a
                                // DOWNLOAD intent that has AUTOPLAY true and carries the play
                                // PendingIntent.
                                Intent intent = new Intent("com.mivorio.dev663676.app661982.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY_INTENT", playPending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a download only: the bound service's queueDownload, or a DOWNLOAD intent with
            // AUTOPLAY false and no play PendingIntent.
            case 12:
                // Add track to the download queue
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.url);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev663676.app661982.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", track.url);
                        intent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Clear queued audio
                if (currentPlaylist != null && cacheService != null) {
                    // This only works with a bound cache service. Without one nothing is
                    // cancelled, yet true is still returned at the end.
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                break;
            // Both groups play the row exactly as a tap does.
            case 14:
            case 15:
                // Start playing queued or streaming audio
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when this playlist is the service's playlist and the row
            // is its current track. Otherwise the case breaks and still returns true.
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Restarts a track from 0. For the service's current track it seeks to 0 and zeroes
            // the cached progress. For any other row it only zeroes cached progress, which needs a
            // bound cache service. Any change redraws the rows.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean update = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.urlAt(position), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.urlAt(position), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // no cache service is bound.
            case 19:
                // Delete cached audio
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(track.url);
                            return true;
                        } else {
                            Intent intent = new Intent("com.mivorio.dev663676.app661982.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", track.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Unknown groups belong to the base class's menus.
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group ends here with true, even when its guard failed, so the
        // superclass never receives those items.
        return true;
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the case in
     * onContextItemSelected and its item id is the row position. A missing playlist or invalid
     * position leaves the menu empty, and a null item loses only the Track info entry and gets a
     * generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
            return;

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Track info
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set as ringtone
        if (ringtoneEnabled && hasPhoneService()) {
            // The ringtone entry also needs a phone radio, and hasPhoneService returns true when
            // no TelephonyManager is available.
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        // Set as notification sound
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        // Set as alarm sound
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Share the track
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns false for a null URL or for the one stored in lastBadHtml. onPrepareDialog(3) uses
     * it to decide whether to query a live stream.
     */
    private boolean isDifferentHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Binding callbacks for AudioService. The connect callback brings the UI and the playlist in
     * line with the service; the disconnect callback only drops the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Gets the service from ServiceBinder.serviceRef, redraws, and resumes the time blink if
        // this playlist is paused. It then reconciles playlists: a service with no or an empty
        // playlist receives this one, and an equal one replaces this one so both share the
        // service's instance. Finally it plays a pending autoplay index or track 0, once.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If we got a current playlist, tell the service about it
            if (currentPlaylist != null && audioService != null) {
                // Check to see whether the service changed playlists while we didn't have the reference
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist of size 0 counts as empty, so the service is given this list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Just give it ours
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    // Playlists are the same; use the service's
                    currentPlaylist = servicePlaylist;
                    // Using the service's instance keeps its current index and state in the list
                    // shown, and the adapter is pointed at that same instance.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes priority over playFromStart. Both are cleared afterwards, so
                // at most one play is started per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound drops here. serviceBinding stays true, so onStart does not bind again
        // until onStop has unbound.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect, the cache service is pointed at audio_cache.dat and asked to prefetch this
        // screen's own cache file.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.prefetch("Audio187027_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheService is left as it is here; only the connected flag and cacheManager are
            // cleared.
            cacheConnected = false;
            cacheManager = null;
        }
    };

    /**
     * Redraws the controls from the service. With no service, or with the service playing another
     * playlist, everything resets to 0:00 and no_track. Otherwise the seek bar's max and progress
     * come from the duration and position, and while the service plays, a one-second
     * progressUpdater loop is posted. The seek listener is installed again on every call.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                // Clear the previous track and reset the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Make sure Play/Pause buttons are correct
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // Clear highlighted item in playlist
                RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Update track info
                seekBar.setEnabled(true);
                // When the service has no track, the bar is enabled at 0, but the time labels and
                // title keep their previous values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only if the view was not cached yet,
                    // nothing is shown, or the placeholder is shown. Otherwise the current text,
                    // such as an error message from the ERROR broadcast, is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int curTime = audioService.getPosition();
                    // A position of -1 means no position is known, so the bar and the label show
                    // 0.
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        currentTime = TimeFormat.format(curTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ?
                            TimeFormat.format(total) : "0:00");
                    // Each call posts another updater, and progressUpdater reposts itself only
                    // while the service reports that it is playing.
                    if (audioService.isPlaying()) {
                        // Update the seek bar progress every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek. The setProgress calls from the updater and the receivers
                // arrive with fromUser false and never reach seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seek when the user drags the bar and update the time text
                        if (fromUser && audioService != null) {
                            // Dragging while another playlist plays only moves the label; the
                            // service is not asked to seek.
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag, further limited by
                // isPlaylistActive inside updatePlayButtons.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows Pause while this playlist plays and Play otherwise, so a service playing a different
     * playlist still shows Play here.
     */
    private void updatePlayButtons(boolean isPlaying) {

        isPlaying = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colors the controls. 0xFFFFFFFF means the accent is taken from the toolbar theme, and if
     * that theme attribute is 0, accentColor keeps its previous value. The muted color starts as
     * the accent and is derived from it when a toolbar theme exists. Shuffle and repeat get the
     * muted tint here, which updateShuffleIcon and updateRepeatIcon later replace for active
     * modes.
     */
    private void applyThemeColors(int themeColor) {

        // If no color was given, take the accent color from the toolbar theme
        if (themeColor == 0xFFFFFFFF) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        mutedColor = accentColor;
        // Check for a muted color in the toolbar theme
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // The toolbar theme attribute is read a second time here, because the first lookup only
        // happens in the "no color given" branch.
        if (toolbarTheme != 0) {
            mutedColor = ThemeUtils.getMutedColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A swatch of -1 means no swatch is available, so the controls keep their background and only
     * the text and icon colors are applied again.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    // Blinks the current time while playback is paused
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Until setCurrentTime has cached the label, each tick does nothing and blinkOn does
            // not change.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ?
                        View.VISIBLE: View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Posted by updatePlayerUi with a 1000 ms delay. Each run updates the bar and the time label,
     * then posts itself again only while the service reports playing, so the loop ends on pause or
     * stop. Once onStop has set seekBar to null, the next run does nothing and does not post
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Reposting from inside run keeps the bar moving about once a second without a
                // timer thread.
                if (audioService.isPlaying()) {
                    // Update the seek bar progress every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so it can be saved and compared
        // later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. Callers must therefore turn group ids 1 to 3 into those constants
     * first.
     */
    private String getSoundTypeName(int soundType) {
        // Name of the sound type for user messages
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /** Sets system ringtone, notification, or alarm sound

     @param position Index of track to use for selected sound type
     @param soundType Type of sound: one of RingtoneManager.TYPE_RINGTONE,
     RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM

     */
    private void setSystemSound(int position, int soundType) {
        // Platform requires external storage to set sounds
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Show the user external storage is required for setting the selected sound type
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected track
        Playlist playlist = currentPlaylist;

        // The index is checked before getItem, so an out-of-range position ends in the "could not
        // get selected item" toast rather than a lookup failure.
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    // Show the user live streams cannot be set as the selected sound type
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need a phone radio. Notification and alarm sounds are set on any
                // device.
                if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Let the service set the track as the system sound
                Intent intent = new Intent(this,
                        SetRingtoneService.class);
                // SetRingtoneService does the work, using the item, the playlist's folder and the
                // sound type. Its RINGTONE_SET and ERROR broadcasts are the actions
                // SetRingtoneReceiver listens for.
                intent.putExtra("com.mivorio.dev663676.app661982.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev663676.app661982.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless this
     * playlist is the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistActive()) {
                // This is a notification from an inactive playlist, so ignore it
                return;
            }
            if ("com.mivorio.dev663676.app661982.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not an exact PlaybackState
                // name, so the service must send the enum's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Stopped resets the bar and the time, shows Play and stops the blink. It
                    // blanks a real title but leaves the no_track placeholder in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();
                        // Remove track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows Pause right away, as Playing does, and resets the bar and
                    // time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // updatePlayerUi sets the total time and the title and starts the progress
                    // loop for the new track.
                    case Playing:
                        // Update total time, title, and seekBar position
                        updatePlayerUi();
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused starts the time blink, and the Playing, Preparing and Stopped states
                    // call resetTitleBlink to end it.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                }
                // Every state change redraws the rows so that the row highlight follows the
                // service.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev663676.app661982.broadcast.POSITION_CHANGED".equals(action)) {
                // Before updatePlayerUi has cached seekBar, position updates are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev663676.app661982.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev663676.app661982.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by no_track. Real text is blanked when the service is
                // already stopped and a title is shown, so a late update does not bring back a
                // title after stopping.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else {
                    // If the service is stopped and a track title is shown, clear the title
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                }
                setTrackTitle(track);
            } else if ("com.mivorio.dev663676.app661982.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev663676.app661982.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next title update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev663676.app661982.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings each track's cache record in line with the files on disk and
     * with the player's state. It returns true when anything changed, so onPostExecute redraws the
     * rows. The activity field must be set before execute, because doInBackground reads the
     * activity's fields on a worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio187027 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean refresh = false;
            // Bring the cache status of the playlist's tracks up to date
            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.cacheService != null) {
                // Network state is read once per pass. wifiOk is part of every file check, so
                // without Wi-Fi each pinned or downloaded entry is treated as missing.
                boolean wifiOk = NetworkUtils.isWifiAvailable();
                boolean online = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    boolean isPlaylistActive = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the active one, each row is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playlistItem = isPlaylistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            boolean isPlaylistTrack = trackItem.isSameTrack(playlistItem);
                            // Tracks unknown to the cache service skip the file and queue checks,
                            // but the player-state update below still applies to them.
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean exists = true;
                                // A pinned entry whose file is gone is unpinned and marked for
                                // redraw.
                                if (cacheItem.pinned) {
                                    // Cached track - see if its file exists
                                    exists = wifiOk && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(cacheItem.path).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Downloaded cached track - see if it exists
                                    exists = wifiOk && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(cacheItem.path).exists();
                                    // A downloaded file found on disk is pinned, and one not found
                                    // is reset to NONE. Either way the row is redrawn.
                                    if (exists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    refresh = true;
                                }

                                // The status was read before the updates above, so an entry just
                                // reset to NONE is still judged by its old status here.
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are re-queued only when a download is allowed
                                // (NetworkUtils.isAvailable()), and only for cacheable, non-live tracks.
                                if (online && status == CacheItem.Status.QUEUED) {
                                    if (trackItem.isCacheable()) {
                                        if (!trackItem.source.isLive()) {
                                            activity.cacheService.queueDownload(trackItem.url);
                                        }
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!isPlaylistActive || !isPlaylistTrack)) {
                                    // Either this track is not the current one,
                                    // or the playlist is not active, so update status
                                    activity.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current track's state is then taken from the player: STREAMING
                            // or PLAYING while playing, PAUSED when paused, and unchanged
                            // otherwise.
                            if (isPlaylistActive && isPlaylistTrack) {
                                // Update cached status for the current track from the player state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Process playlist items
                    int trackCount = playlist.size();
                    // Without a service reference only the file checks run. Pinned entries with
                    // their file present are skipped and missing ones are unpinned. Entries that
                    // are not DOWNLOADED are skipped, and the rest are pinned or reset. Every
                    // entry that reaches the end marks a refresh.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean exists = true;
                                if (cacheItem.pinned) {
                                    // Cached track - see if its file exists
                                    exists = wifiOk && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(cacheItem.path).exists();
                                    if (exists) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    // Downloaded cached track - see if it exists
                                    exists = wifiOk && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(cacheItem.path).exists();
                                    if (exists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask returns Object, and onPostExecute
            // unboxes it on the UI thread.
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean)result;
            // A cancelled task never redraws, even if the pass found changes.
            if (!isCancelled() && refresh && activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED both adopt the manager's playlist,
     * apply the saved modes to it, sync the service, redraw and update the icons. LOADED also
     * saves the list and refreshes the player controls, and EXPANDED stops the spinner. NOT_LOADED
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before currentPlaylist is replaced, so it compares the service's
                // playlist with the old list: the service gets the new list if it had none or was
                // playing this one.
                boolean updateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio187027_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    // The modes come from preferences, not from the loaded file, so the user's
                    // latest choice replaces whatever the file stored.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    // Update the adapter data set...
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // In case we added tracks, update the playlist
                    savePlaylistToFile();
                    // syncServicePlaylist has usually handed the list over already. This hands it
                    // over again whenever the check made before the swap allowed it.
                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the current playlist asynchronously
                expandPlaylist();
            } else if ("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as in LOADED, made before currentPlaylist changes.
                boolean updateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio187027_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    // Update the adapter data set...
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefresh();
            } else if ("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.broadcast.ERROR".equals(action)) {
                // See which playlist operation failed
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.STATUS");
                // A missing STATUS extra is ignored, and a value that is not a PlaylistStatus name
                // makes valueOf throw.
                if (playlistStatusString != null) {
                    switch (PlaylistStatus.valueOf(playlistStatusString)) {
                        // Only an expansion failure needs the spinner stopped. Load and save
                        // failures leave the screen unchanged.
                        case ERROR_EXPANDING:
                            stopRefresh();
                            return;
                        case ERROR_LOADING:
                            // Do nothing
                            return;
                        case ERROR_SAVING:
                            // Do nothing
                            return;
                    }
                }
            }
        }
    }

    // Gives the service the new playlist, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist playlist) {
        // With no service or no new playlist, nothing is handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before matches, and that order is kept.
                Playlist.prepareComparison();
                // If the service's list already matches currentPlaylist, only the playback state
                // is copied. A list that neither matches nor is the same playlist stays with the
                // service, because the early return skips setPlaylist.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise the playing item is looked up in the new list, first
                    // as an item and then by URL.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = playlist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUrl(trackItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, meaning the track was not found, leaves the new list's
                    // selection unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service exists, including when it had no playlist at all,
            // unless the early return above was taken.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on the first call or points it at currentPlaylist, then scrolls to the
     * row saveListPosition stored (0 by default). It then consumes a pending autoplay or
     * playFromStart, starting playback only if the service is stopped or is paused on a different
     * playlist, so a paused track from this list is not replaced.
     */
    private void refreshPlaylistView() {
        if (this.playlistRecycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
        // The adapter gets this activity as both its item-click and its context-menu callback.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_audio187027);
            playlistRecycler.setAdapter(adapter);
        } else {
            adapter = playlistRecycler.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
            }
        }

        // Set the list view to the saved index
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // getPreferences is private to this activity class, which keeps listIndex apart from the
        // PREFS_NAME file.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            // A pending autoplay index is cleared even when the service is busy, so it is never
            // retried later.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFromStart) {
                boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    // Start the first track playing
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before reaching the playFromStart
                // reset.
                return;
            }
            playFromStart = false;
        }
    }

    private boolean isPlaylistActive() {
        // Can be called during initialization before service or currentPlaylist is ready, so check both
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The saved preference wins, with OFF's name as its default. The fallback chain below runs
     * only when getPrefs returns null. valueOf throws if the stored string is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Writes the mode to the service, the playlist, the icon and the preferences, in that order,
     * and commit writes to storage before returning. The toast appears only for a non-empty
     * message, so menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon with the muted tint, ONE_TRACK the repeat-one icon with the accent,
     * and ALL_TRACKS the plain icon with the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mutedColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced by the accent SRC_IN filter applied
                    // after the switch.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getRepeatMode, stored under "PLAYLIST_MODE" with SEQUENTIAL's name as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reshuffles the list in memory and redraws it. The service's list is
     * reshuffled only if its order differs from this list's. Turning shuffle off only changes the
     * flag, so the current order stays as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // If we have a playlist in memory, shuffle it and redraw the rows in its new order
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist currentServicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = mode;
            // If the service's playlist is not the same, shuffle it
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null || !currentServicePlaylist.hasSameOrder(currentPlaylist))) {
                // When the service shares this list's order, it is not shuffled a second time.
                currentServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mutedColor;
                    break;
                // SHUFFLE keeps the current drawable and only changes its tint to the accent.
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named file shared by all instances of the screen, unlike getPreferences, which is keyed to
     * this activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Seeds the manager with a playlist built without tracks that carries the current modes,
     * passes the four resource array ids and the file name, asks for a save once expansion ends,
     * and shows the spinner. The result arrives as PLAYLIST_EXPANDED or as ERROR with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio187027_PlaylistManager.class);

        // Give the playlist manager a playlist with the current shuffle and repeat modes
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Must match the storageKey onCreate uses when it builds the playlist inline.
        builder.storageKey = "Audio187027/playlist_661982_663676_187027";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Playlist playlist = builder.build();
        // The manager reads this seeded playlist through a static field, so it has to be set
        // before startService.
        Audio187027_PlaylistManager.setCurrentPlaylist(playlist);

        // Pass our playlist assets to the PlaylistManager
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio187027_track_files);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio187027_track_titles);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio187027_track_descriptions);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio187027_track_types);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", "Audio187027_playlist.json");
        // Tell the PlaylistManager to save the playlist to disk after expanding it
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The application context is used for the intent, so the request is not tied to this
        // activity instance.
        startService(intent);
        startRefresh();
    }

    /**
     * maxAgeMillis tells the manager how old a saved file may be. onCreate passes 0 or one day
     * (86,400,000 ms), and onRestart passes one day. Replies arrive as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.action.LOAD",
                null, this, Audio187027_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", "Audio187027_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves whatever setCurrentPlaylist holds, so this activity's list is installed
     * right before the SAVE intent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev663676.app661982.Audio187027.PlaylistManager.action.SAVE",
                null, this, Audio187027_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", "Audio187027_playlist.json");
        Audio187027_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Get the list scroll position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save the first visible list element, the player state and the current track
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state and current track are stored next to listIndex, but
                    // refreshPlaylistView reads back only listIndex.
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Leaves the label visible even if the blinker stopped on an invisible phase. Does nothing
     * until currentTimeView has been cached.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the no_current_track toast and reports the menu item as handled.
     */
    private boolean gotoCurrentTrack() {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Parks the group and position, then explains the request in a dialog. OK opens the system
     * write-settings screen for this package with request 50, which onActivityResult handles.
     * Cancel, the negative button or Back clears the parked request.
     */
    private void requestWriteSettings(final int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to change system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI limits the settings screen to this app's own
                                // permission toggle.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev663676.app661982"));
                                startActivityForResult(intent, 50 /* MANAGE_WRITE_SETTINGS */);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                                // Reset the pending request code and track index
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset the pending request code and track index
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * requestCode is a context-menu group id (1 ringtone, 2 notification, 3 alarm), not a
     * RingtoneManager constant. The same value is stored in pendingRequestCode and used as the
     * permission request code. onRequestPermissionsResult depends on this, because its cases 1 to
     * 3 must keep the same meaning as the switch below.
     */
    private void requestSetSound(int requestCode, int position) {
        // See if WRITE_EXTERNAL_STORAGE permission is available
        pendingRequestCode = requestCode;
        // Parking happens before the permission check so that every path, including the
        // asynchronous rationale dialog, sees the same values.
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the dialog's OK, which reuses
            // pendingRequestCode because that field still holds requestCode at that point.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission.  The result will be
                                    //  handled in onRequestPermissionsResult(...)
                                    ActivityCompat.requestPermissions(Audio187027.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                case DialogInterface.BUTTON_NEUTRAL:
                                    // Reset the pending request code and track index
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Reset the pending request code and track index
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Set the system sound based on the selected request code and track index
            switch (pendingRequestCode) {
                // Permission is already held, so the sound is set right away and the parked
                // request is then cleared.
                case 1:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the pending request code and track index
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 come from requestSetSound. A grant sets the sound for pendingTrackIndex, and a
     * denial does nothing more. The parked request is cleared in every case, including codes
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // ringtone permission request was granted
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // notification sound permission request was granted
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // alarm sound permission request was granted
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset the pending request code and track index
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS must be granted separately from API 23 on
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service, and only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Called with fetched stats to open the info dialog. It clears the fetch state, then on the
     * handler's thread removes the progress dialog and fills in the fields. Artist, album and year
     * are set to empty strings, so those sections are hidden in the dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Show the Track Info dialog
                    removeDialog(3);
                    // The status block stays empty unless real stats arrived, and onPrepareDialog
                    // then hides that section.
                    String shoutcast = "";
                    // Comparison with ListenerStats.empty() is by reference, not by value.
                    if (info != null && info != ListenerStats.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A stream song title is added below the track title after a blank line.
                        // For example, title "Live" and song "X" become "Live", two separators,
                        // then "X", using the system line separator.
                        infoTitle = info.getSongTitle().length() > 0 ? item.title + separator +
                                    separator + info.getSongTitle() : item.title;
                        // The block lists, one per line, the online or offline status, current and
                        // total listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.totalListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    // Set other fields here
                    infoShoutcast = shoutcast;
                    infoArtist = ""; infoAlbum = ""; infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog(2), which copies these fields into
                    // the view.
                    showDialog(2);
                    isDifferentHtml(item.url);
                }
            });
        }
    }

    /** Clears the pending fetch; called by the track-info callbacks before they fill the dialog. */
    static void resetTrackInfo(Audio187027 a) {
        a.metadataTask = null;
        a.pendingTrackItem = null;
    }

    /** New track info opens scrolled to the top; the views are filled by onPrepareDialog(2). */
    static void updateTrackInfoViews(Audio187027 a) {
        a.infoScrollY = 0;
    }

    /** Starts a refresh spinner that was requested before the menu existed. */
    static void refreshTrackInfoMenu(Audio187027 a) {
        if (a.refreshRunning) {
            a.startRefresh();
        }
    }

    /**
     * Writes the same keys that onCreate reads. The scroll offset is captured only from an open
     * info dialog; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Saving the in-flight item lets a recreated activity treat the info flow as still open.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Get the current scroll position
        if (showingTrackInfo && infoView != null) {
            // The offset is read from the live view because infoScrollY is only updated here and
            // in showTrackInfo.
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the managed dialogs. Dialog 2 is the track-info dialog, whose inflated view is kept
     * in infoView for onPrepareDialog, and both its OK button and its cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Show metadata dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // infoView is replaced each time the dialog is created, so onPrepareDialog always
                // fills the current view.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Show progress while fetching the metadata
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
                // builds a new one and runs onPrepareDialog again. With no task running,
                // cancelling does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                          // Cancel the task and clear pending track item
                          if (metadataTask != null) {
                              metadataTask.cancel(true);
                              metadataTask = null;
                              pendingTrackItem = null;
                              removeDialog(3);
                          }
                      }
                  });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the info fields into the view, hiding the
     * heading, divider and text of each empty field. For dialog 3 it starts the fetch that fits
     * the track: MetadataFetchTask for live streams unless the URL equals lastBadHtml,
     * AssetMetadataTask on an opened file descriptor for bundled assets, and RemoteTrackInfoTask
     * for other URLs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // The dialog is filled only while showingTrackInfo is true and the view exists.
                if (showingTrackInfo && infoView != null) {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(infoTitle != null && infoTitle.length() > 0 ?
                            infoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =  (ScrollView) infoView.findViewById(R.id.scrollview);
                            // Restore the scroll position
                            if (scrollView != null) {
                                // scrollTo is posted because the ScrollView has no measured
                                // content while the dialog is being prepared. The offset is
                                // restored only when the description section is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0  , infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // The item is read into a final local so that the listener objects can hold on to
                // it.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Live streams: only query the stream server if its address has not failed before
                        if (isDifferentHtml(item.url)) {
                            // The live path stores the item, builds a listener for it and keeps
                            // the task in metadataTask so that cancelling the dialog can stop it.
                            pendingTrackItem = item;
                            MetadataFetchTask.ResultListener streamListener = new Audio187027$16(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.url});
                            return;
                        }
                        // A URL equal to lastBadHtml skips the network and opens the dialog with
                        // empty stats.
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    TrackInfoListener listener = new Audio187027$17(this, item);
                    // isAsset decides between opening a bundled file and querying the URL
                    // remotely.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String fileName = item.url;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Asset path is folder + "/" + file name. For example, folder "audio"
                            // and url "a.mp3" give "audio/a.mp3", while a null or empty folder
                            // leaves the url as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio187027$18(this, item));
                            }
                            return;
                        }
                    }
                    // Any track that is neither live nor an asset is queried by its URL.
                    RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
                    metadataTask = urlTask;
                    urlTask.execute(new String[]{item.url});
                } else if (handler != null) {
                    handler.post(new Audio187027$19(this));
                }
                break;
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A non-empty result is wrapped in the listening_to text. For example, title "Intro", album
     * "A", no artist and shoutcast "S" give "Intro (A, S)", followed by the URI if it is
     * shareable. A missing title falls back to the bare URI.
     */
    private String describeTrack(AudioItem item) {
        // An empty result stays empty and is not wrapped in listening_to, which lets the callers
        // substitute the app label.
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            // With no title, the URL alone is used: no parentheses, and the URL is not added a
            // second time.
            if (title == null || title.length() == 0) {
                if (item.url != null && item.url.length() > 0) {
                    trackDescription = item.url;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.shoutcast;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (!hasAlbum && !hasArtist && !hasShoutcast) {
                    trackDescription = title;
                } else {
                    // List the extra track details in parentheses after the title
                    trackDescription = title + " (";
                    // Details are joined with ", " in the fixed order album, artist, shoutcast,
                    // skipping any that are empty. For example, only artist "B" gives "Intro (B)".
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasShoutcast) {
                            trackDescription += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;
                        if (hasShoutcast) {
                            trackDescription += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        trackDescription += shoutcast;
                    }
                    trackDescription += ")";
                }
                // A shareable URL is added after a space, following either the bare title or the
                // closing parenthesis.
                if (item.hasShareableUri()) {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += item.url;
                }
            }
        }
        if (trackDescription.length() > 0) {
            trackDescription = getString(R.string.listening_to, trackDescription);
        }
        return trackDescription;
    }

    private void startRefresh() {
        // refreshRunning records a start request made before the refresh menu item exists.
        // onCreateOptionsMenu checks the flag once it has found the item and calls startRefresh
        // again. When the item already exists, the flag is false and the item is handed straight
        // to expandActionView.
        refreshRunning = refreshItem == null;
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

    /**
     * Clearing refreshRunning keeps onCreateOptionsMenu from starting a spinner again after its
     * work has ended.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshRunning = false;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused, so each call changes the
            // text of the same toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

}
