/*
 * One audio screen that lists a playlist in a RecyclerView, drives a bound AudioService through
 * play, pause, stop, skip and seek, and mirrors the service's state from local broadcasts. The
 * playlist is built at once from four resource arrays or, when expandable, loaded from a JSON file
 * by Audio187030_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver. onStart binds
 * the service and registers three receivers; onStop saves the playlist, unbinds and unregisters
 * them. Row context menus set ringtone, notification or alarm sounds after WRITE_SETTINGS and
 * storage permission, share text, manage cached downloads through AudioCacheService, and fetch
 * track info into dialogs 3 and 2.
 */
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
 * The fourth audio screen: its own tracks (Audio187030_track_*), playlist file and manager, with
 * the same controls, menus and track-info flow as Audio187029.
 */
public class Audio187030 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * material one.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
    /**
     * Set first in onCreate. All three receivers register and unregister through it, so they only
     * see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and applied
     * after layout in onPrepareDialog(2).
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold exactly what dialog 2 shows. showTrackInfo fills them,
     * onPrepareDialog reads them, and the instance state saves them, so a recreated screen shows
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is saved across restarts so the fetch can resume.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, or null. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo or a failed asset open clears it.
     */
    MetadataTask metadataTask;
    /**
     * Written from metadata callbacks; volatile makes the value visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Reset only in onStop; onServiceConnected sets serviceBound but leaves this flag true.
     */
    private boolean serviceBinding = false;                 // true while the playback service is being bound
    /**
     * Both colours are overwritten by applyToolbarTheme, which onCreate calls. Indicators use
     * secondaryColor for their off state and primaryColor for their on state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last background colour other than -1 from onToolbarSwatchReady; it is painted on the music
     * controls.
     */
    private int toolbarColor;
    private String statusText;      // text currently shown as track title
    /**
     * -1 until onCreate reads the label resource id. Share actions use it for fallback text when
     * no track describes itself.
     */
    int appNameResId = -1;
    /**
     * -1 in both pending fields means no ringtone, notification or alarm change is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * True when the playlist comes through the manager service. It gates ad resume and reload in
     * onRestart and saving in onStop, and is saved across restarts.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean playFromStart;      // if set, auto-start track after service binds
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from it, and setupPlaylistView scrolls
     * it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Kept so the spinner can be expanded or collapsed; null when the menu is not created yet or
     * has no refresh item.
     */
    private MenuItem refreshMenuItem;   // referenced as needed so we can spin the menu icon when refreshing
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is true for expandable
     * playlists and saved as NeedRefreshAction.
     */
    private boolean refreshActionNeeded;
    boolean showingTrackInfo;          // true while the track info dialog is shown
    /**
     * Replaced wholesale when the manager broadcasts a loaded or expanded list, and on binding it
     * may become the service's own instance.
     */
    private Playlist playlist;             // the playlist shown in the list
    private AudioCacheManager cacheManager;
    /**
     * These view references are found lazily with findViewById and may stay null when the layout
     * lacks the view; every use checks for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    private AudioService audioService; // the bound playback service
    /**
     * Set by cacheConnection. Menu actions call it directly when non-null and otherwise fall back
     * to started service intents.
     */
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;             // true once the playback service is bound
    private boolean ringtoneEnabled = true;           // used to disable context menu options we don't need
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareMenuEnabled = true;
    private boolean cacheBound;
    /**
     * The visibility the next blink step applies; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int pendingAutoPlayTrack = -1;      // if set, start playing this track after playlist loads
    /**
     * Bound in onStart and playTrack, unbound in onStop. On connect it takes the service instance
     * from the binder and reconciles this screen's playlist with the service's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-over below. The hand-over itself does not refresh the
            // controls again unless playTrack runs.
            refreshPlaybackUi();
            // Restarts the paused-time blink when the service is paused on this screen's playlist,
            // so a paused track blinks as soon as the screen binds.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // If the service has no playlist yet, ours is given to it without starting playback.
            // If it holds the same playlist (isSamePlaylist), the activity switches to the service's
            // instance, so index and state changes made on either side are seen by both.
            if (playlist != null && audioService != null) {        // be sure our current playlist is active (if previously set)
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // use the service's instance of the same playlist in our view
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is switched too, so rows index the same object the service
                    // advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested through the launch intent takes precedence over playFromStart.
                // Both are cleared so the start happens only once per binding.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }
            // The indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept. serviceBinding stays set, so onStart does not bind again until
            // onStop has unbound.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's Audio187030_cache.dat is
            // prefetched.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Audio187030_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Each run flips the current time label's visibility. stopIndicatorBlink stops it and makes
     * the label visible again.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() { // blinks the current time while paused
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked the label up and cached it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service is playing. refreshPlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position. The bar is then given -1, which a
                    // SeekBar clamps to its minimum, and the label reads 0:00.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Rescheduling needs a seek bar. Because onStop nulls seekBar, a chain
                        // running past onStop ends at its next run.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns false for a null URL and for the URL whose last live metadata query failed. That
     * stream is then not queried again.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, plus the URL when the item
     * has one, e.g. "Song (Artist, Album) url". Without a title only the URL is used; a null item,
     * or one with neither, gives empty text, which is not formatted.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String description = item.title;
            if (description != null && description.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Example: empty artist, album A and year 1999 give Title (A, 1999); artist X with
                // only a year gives Title (X, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += item.artist;
                        if (hasAlbum) {
                            description += ", " + item.album;
                        }
                        if (hasYear) {
                            description += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        description += item.album;
                        if (hasYear) {
                            description += ", " + item.year;
                        }
                    } else { // hasYear
                        description += item.year;
                    }
                    description += ")";
                }
                // hasShareableUri decides whether the URL is appended; without it the item is
                // described by text alone.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
                text = description;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string. Callers test the result for empty
        // to choose a fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Registered in onStart for the five playback broadcasts and unregistered in onStop, so it
     * only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service is playing this activity's
            // playlist, so another list's progress never shows here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev663676.app661982.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for a name that is not a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing refreshes the whole UI first, which sets the seek bar's maximum
                        // and restarts the once-a-second progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopIndicatorBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopIndicatorBlink();
                        // On stop the title is cleared, but the "no track" text is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text at once, before any
                        // position or duration is known.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopIndicatorBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so the playing row's indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev663676.app661982.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached;
                // TimeFormat.format turns the position into the label text.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev663676.app661982.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev663676.app661982.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped and a real title is shown, matching what the Stopped case
                // does.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev663676.app661982.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev663676.app661982.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's two result actions; both are received and
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev663676.app661982.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm. They equal the
     * context menu group ids and the cases in onRequestPermissionsResult. -1 in either pending
     * field means nothing is waiting.
     */
    private void requestStorageAndSet(final int requestCode, final int itemIndex) {
        // kept in fields, the dialog and permission callbacks read them later
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Storage permission is needed before setRingtoneFromItem hands the item to
        // SetRingtoneService.
        int permission = ContextCompat.checkSelfPermission(Audio187030.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial. The
            // explanation dialog comes first, and only its OK button asks the system again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio187030.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain what we are doing, then re-request
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so
                                // onRequestPermissionsResult receives the same code that picked
                                // this path.
                                ActivityCompat.requestPermissions(Audio187030.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Negative, or any other button, drops the pending action, so a later
                            // result callback finds nothing to resume.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The system's answer reaches onRequestPermissionsResult under this same request
                // code, and that callback reads pendingItemIndex.
                ActivityCompat.requestPermissions(Audio187030.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the sound is set at once and the pending fields are
            // cleared, because no callback will follow.
            switch (requestCode) {
                // A code outside 1 to 3 sets nothing, but the pending fields are still cleared
                // below.
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Needs mounted external storage and a valid index. Live items are refused, and the ringtone
     * type is refused on devices without a phone radio. The copying itself is left to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        // The state is read once. Anything other than MEDIA_MOUNTED, including read-only media,
        // gets the no-storage toast.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index gives null instead of an exception, which leads to the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    AudioSource source = item.source;
                    // Every item reaching here must carry a non-null source.
                    boolean isLiveFeed = source.isLive();
                    if (isLiveFeed) {
                        Toast.makeText(Audio187030.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio187030.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item together with the playlist folder, because
                        // asset paths are relative to that folder, as onPrepareDialog(3) shows.
                        Intent ringtoneIntent = new Intent(Audio187030.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev663676.app661982.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev663676.app661982.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio187030.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio187030.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio187030.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, so the callback must switch on which button was pressed.
     * Dismissing the dialog goes to cancelCallback instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * showPause needs a playing state and this screen's playlist in the service. When another
     * screen's list plays, play is shown here instead.
     */
    private void updatePlayPauseButtons(boolean statePlaying) {
        boolean showPause = statePlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with secondaryColor; SHUFFLE keeps the current
     * drawable and tints it with primaryColor. A null mode throws NullPointerException at the
     * switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is shuffled at once and its rows redrawn. The service's playlist is
     * shuffled as well unless hasSameOrder(playlist) holds, so the list just shuffled is not
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle reorders the local list, and the rows are redrawn so each position shows
                // its new item.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With no local playlist the service's list is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back. commit() writes
                // synchronously, so a following getShuffleMode sees the new value.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    // OFF and ALL_TRACKS share the plain repeat icon, ONE_TRACK swaps in the
                    // repeat-one icon. The colorPrimary filter set for ALL_TRACKS is replaced by
                    // the primaryColor filter applied after the switch.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the new repeat mode first so the track now playing follows it, then the
     * local playlist and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // REPEAT_MODE is the key getRepeatMode reads back; commit writes synchronously, so
                // the next read already sees the new mode.
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaylist() {
        // The playlist object goes to the manager through the static setCurrentPlaylist; the
        // intent carries only the file name. Another call before the service runs would replace
        // it.
        Intent intent = new Intent("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.action.SAVE", null, this, Audio187030_PlaylistManager.class);
        // loadPlaylist and expandPlaylist use the same file name, so this save is what the next
        // load reads.
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", "Audio187030_playlist.json");
        Audio187030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.action.LOAD", null, this, Audio187030_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", "Audio187030_playlist.json");
        // onCreate passes 86,400,000 ms (24 hours) on a plain start and 0 when track info is being
        // restored; onRestart always passes 24 hours.
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);             // start loading our playlist - callback will use it when ready
    }

    /**
     * An empty playlist with the same key, modes and owner is registered first. The manager fills
     * it from the four resource arrays, saves it (SAVE_AFTER_EXPANDING) and answers with
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187030_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The storage key and owner class are the same ones onCreate sets for the resource-built
        // list.
        playlistBuilder.storageKey = "Audio187030/playlist_661982_663676_187030";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Playlist emptyPlaylist = playlistBuilder.build();
        Audio187030_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187030_track_files);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187030_track_titles);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187030_track_descriptions);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187030_track_types);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", "Audio187030_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh action spins until PLAYLIST_EXPANDED arrives or an ERROR broadcast carries
        // ERROR_EXPANDING.
        startRefreshSpinner();
    }

    @Override
    public void onItemClick(final int itemIndex) {
        // A negative index plays nothing and records no analytics.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int itemIndex) {
        // Group ids are the codes onContextItemSelected switches on, and every entry's item id is
        // the row index.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the sound and share entries
                // are added even when it is null.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; the other entries depend only on their
            // flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 is not a row index and is left to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 11 to 19 are not added by onCreateItemContextMenu; they still carry the row index
        // as item id and are handled the same way.
        switch (item.getGroupId()) {
            case 3:
                if (alarmSoundEnabled) {
                    // From API 23 on, changing system sounds needs WRITE_SETTINGS, granted through
                    // the settings screen. Storage permission is asked for only after that.
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, id);
                    } else {
                        requestWriteSettingsAndSet(3, id);
                    }
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, id);
                    } else {
                        requestWriteSettingsAndSet(2, id);
                    }
                }
                return true;
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, id);
                    } else {
                        requestWriteSettingsAndSet(1, id);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    // A null item skips the dialog, and true is still returned.
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        track.source.isLive();
                        pendingItem = track;
                        // showDialog(3) shows the progress dialog, and its onPrepareDialog starts
                        // the fetch for pendingItem. pendingItem must therefore be set first.
                        showDialog(3);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            // describeItem returns empty for a track with neither title nor URL;
                            // the app label is shared then.
                            String desc = describeItem(track);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppLabel.getLabel(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(Audio187030.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio187030.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // 14 and 15 both play the row through the same path as a tap on it.
            case 14:
            case 15:
                playTrack(id);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // playlist the service is playing.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The intent is built from the bound instance's own pause action and
                        // class.
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                // Rows that are not the current track also return true, so the superclass never
                // sees these groups.
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    // Rewinds the current track to 0. Any other row only has its cached progress
                    // reset, and that needs the cache service to be bound.
                    boolean reset = false;
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(id), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(id), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            // This early return only skips the final return, which also gives
                            // true.
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            // A bound cache service is called directly; otherwise the request goes
                            // through a started service intent.
                            audioCacheService.deleteItem(track.url);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev663676.app661982.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", track.url);
                            // This path needs no binding; the cache service receives DELETE with
                            // the URL in FROM_URI.
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    // Only downloadable, non-live items can be downloaded; others are ignored
                    // silently.
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.url);
                            return true;
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev663676.app661982.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", track.url);
                            // AUTOPLAY false queues a plain download, unlike group 11, which sends
                            // true with a PendingIntent to start playback.
                            downloadIntent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // Cancelling needs a bound cache service; without one nothing is sent.
                        audioCacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // Two separate RequestCodeSource values are used as request codes for the reload
                        // and autoplay PendingIntents. Extras are not part of PendingIntent
                        // matching, so with flags 0 a reused request code would hand back an
                        // existing PendingIntent that still carries its old extras (track index,
                        // playlist id).
                        int autoplayId = RequestCodeSource.next();
                        Playlist currentList = playlist;
                        String title = track.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev663676.app661982.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.TRACK_INDEX", id);
                        // PLAYER_TYPE 0 is the same value onStart and the play button send.
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYLIST_ID", currentList.id);
                        }
                        String prefix = Audio187030_PlaylistManager.getActionPrefix();
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.TITLE", title);
                        }
                        // The reload intent lets the service load this activity's playlist from
                        // "Audio187030_playlist.json" when it starts the track, because the
                        // activity may be gone by the time the download finishes.
                        Intent reloadIntent = Audio187030_PlaylistManager.createLoadIntent(this, "Audio187030_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeSource.next(), reloadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, autoplayId, autoPlayIntent, 0);
                        if (autoPlay != null) {
                            // The same autoplay PendingIntent goes to a bound cache service
                            // directly, or through the AUTOPLAY_INTENT extra of a started DOWNLOAD
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, true, autoPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev663676.app661982.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio187030.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    private boolean canWriteSettings() {
        // Below API 23, WRITE_SETTINGS needs no runtime grant and always counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
        // false.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The settings screen reports back through onActivityResult with request code 50. The pending
     * fields carry the action across that round trip.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
        // kept in fields, the dialog and activity result callbacks read them later
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // OK opens the system write-settings page. Cancelling, the negative button or any other
        // button clear the pending action.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page of this app instead of the
                        // general list.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev663676.app661982"));
                        // Request code 50 is the one onActivityResult matches.
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * statusText mirrors the shown title. It is compared with the "no track" text in several
     * places and survives restarts through the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // View references are looked up lazily and cached. onStop and playTrack null them so the
        // next call looks them up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * This also caches currentTimeView, which the blink runnable and stopIndicatorBlink need
     * before they do anything.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The total-time label is cached the same way and reset to 0:00 whenever the controls are
     * reset.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The service may hold another activity's playlist; isSamePlaylist decides whether the controls here
     * act on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queuing.
     */
    private void showToast(String message) {
        // A null or empty message shows nothing, so menu actions pass null to change a mode
        // silently.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter only once and restores the list position saved under listIndex. Then it
     * runs any pending start.
     */
    private void setupPlaylistView() {
        // Without the RecyclerView nothing happens, including any pending start.
        if (recyclerView == null) {
            return;
        }
        // only create the adapter once, afterwards just hand it the new playlist
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, click listener and context menu creator for the new
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio187030));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from getAudioPreferences; listIndex
        // is written there by savePlaybackState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int oldIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(oldIndex);
            }
        }
        // Needs both a playlist and a bound service; otherwise a pending start waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending start plays only when the service is stopped, or is paused on another
                // playlist. A pause on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                playFromStart = false;
            } else if (playFromStart) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                playFromStart = false;
            }
        }
    }

    /**
     * Moves the selection, hands the playlist to the service and starts the track. It needs an
     * adapter item at that index and a service instance. Without them only the selection moves.
     */
    private void playTrack(int index) {                // fires intent to play the given track
        if (playlist != null) {
            // The index is stored even when nothing plays, so the selection follows the tap.
            playlist.setCurrentIndex(index);
        }
        // The adapter's item decides whether anything is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The whole playlist is handed over, so from now on the service plays this screen's
            // list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev663676.app661982.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forces a fresh lookup of the title view on the next setTrackTitle.
            trackTitleView = null;
            // The play intent is also used to bind when no binding exists yet. serviceBinding
            // keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            // Play resets startPosition but leaves the autoplay setting as it is, unlike
            // playTrack.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the selected track, or index 0 without a playlist.
                    playIntent.putExtra("com.mivorio.dev663676.app661982.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (itemId == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();             // the service plays another playlist, just move our selection
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio187030.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);             // the service plays another playlist, just move our selection
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio187030.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The stored preference decides the toggle, not the playlist's own shuffleMode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * -1 means no palette colour. The contrast colour of the toolbar theme background is used
     * then, and without a toolbar theme primaryColor keeps its current value. The secondary colour
     * falls back to the primary one.
     */
    private void applyToolbarTheme(int paletteSwatch) {
        // Example: a swatch of 0xFF2196F3 becomes primaryColor; with a toolbar theme
        // secondaryColor is then getMutedColor of it, without one both colours are equal.
        if (paletteSwatch == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                paletteSwatch = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = paletteSwatch;
            }
        } else {
            primaryColor = paletteSwatch;
        }
        secondaryColor = primaryColor;
        // The theme id is read again because the first branch may not have run.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        // primaryColor tints the transport buttons and time labels; secondaryColor goes only to
        // the shuffle and repeat indicators.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio187030_activity_title);
        // The controls are inflated from the stub before the buttons below are looked up.
        ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id given in its layout.
            layoutStub.setInflatedId(ViewStub.NO_ID);
            View layoutView = layoutStub.inflate();
            if (layoutView == null) {
                layoutStub.setVisibility(View.GONE);
            }
        }
        // Click handling is wired once here; onClick dispatches on the view id.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppLabel.getResId(this);
        }
        // true if track info was shown or being fetched before the restart
        boolean restoring = false;
        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restored before the playlist load, because showingTrackInfo and a pending item
            // change the load's age limit below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoring = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown before the service binds and refreshPlaybackUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded =  savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launch asked for no particular track.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Pre-load our playlist
        playFromStart = false;
        // If the playlist manager is already loading or expanding, no second request is made. Its
        // broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Audio187030_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the types and files arrays; the answer is also saved in
            // the instance state.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio187030_track_types, R.array.Audio187030_track_files);
            // Expandable playlists come from the stored JSON file via the manager service. Others
            // are built right away from the four resource arrays.
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 24 hour max age
                long maxAgeCheck = !showingTrackInfo && !restoring ? 1000 * 60 * 60 * 24 : 0;
                // Worked value: 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits an int before it
                // is widened to long; a restoring screen passes 0 instead.
                loadPlaylist(maxAgeCheck);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Audio187030/playlist_661982_663676_187030";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio187030_track_files, R.array.Audio187030_track_titles, R.array.Audio187030_track_descriptions, R.array.Audio187030_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                // Built synchronously, so setupPlaylistView runs at once and no manager broadcast
                // follows.
                playlist = resourceBuilder.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags follow isExpandable. After a restart they keep the
                // values restored from the bundle.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio187030_track_types, R.array.Audio187030_track_files);
            }
            // Restarts the spinner for an expansion begun before the activity was recreated.
            if (Audio187030_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // loadBanner hides the container when no helper fills it, and accepts a null container.
        AdHelper.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colours until onToolbarSwatchReady supplies a title colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists resume ads and reload here; a resource-built list is kept as
        // it is.
        if (playlistExpandable) {
            AdHelper.resumeAds();

            // The stored status decides whether to re-expand from resources or reload the saved
            // file. Other statuses do nothing.
            PlaylistStatus status = Audio187030_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 hour max age
                long maxAgeCheck = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeCheck);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        // serviceBinding stays true from the bind request until onStop, so a start during a
        // pending bind does not bind twice. BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev663676.app661982.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 goes with the start and play intents this screen sends.
            intent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);    // bind the service - this will start it
        }
        // Receivers are registered in onStart and unregistered and nulled in onStop, so each start
        // registers each of them exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev663676.app661982.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev663676.app661982.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev663676.app661982.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev663676.app661982.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev663676.app661982.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev663676.app661982.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistLoadFilter = new IntentFilter("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadFilter.addAction("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadFilter.addAction("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadFilter.addAction("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadFilter.addAction("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.broadcast.ERROR");
            playlistLoadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistLoadFilter);
            }
        }
        // onStop keeps audioService, so after a restart the controls first reflect the old
        // instance until onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the shown playlist unless the manager is already saving or expanding, which writes
        // the file itself.
        if (playlistExpandable && !Audio187030_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();             // request saving for the currently shown playlist
        }
        // cancel(true) may interrupt the background thread; a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so the rows are not redrawn.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding is reset too, so the next onStart binds again; a bind still waiting for its
        // connection, or one whose service was lost, is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; a null seekBar also ends
        // the progress updater chain.
        trackTitleView = null;
        seekBar = null;
        // stopRefreshSpinner also clears refreshSpinning, so a stopped screen carries no spin
        // request forward.
        stopRefreshSpinner();
    }

    /**
     * Without a service playing this playlist the controls are reset and disabled. Otherwise they
     * show the service's track, time and play state.
     */
    private void refreshPlaybackUi() {
        // update UI based on whether or not service is currently active
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // seekBar is looked up fresh each time, because onStop nulls the cached reference.
        if (seekBar != null) {
            // The null check on audioService is also part of isPlayingCurrentPlaylist, so either
            // condition leads to the reset.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopIndicatorBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {      // only enable controls and set time if actually loaded up
                    // The bar's range is the service's duration, so positions from broadcasts and
                    // the updater land directly on it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown or it reads "no
                    // track", so status or error text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    if (position != -1) {
                        setCurrentTime(TimeFormat.format(position));
                        seekBar.setProgress(position);
                    } else {
                        setCurrentTime("0:00");
                        seekBar.setProgress(0);
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress updater, which stops rescheduling itself
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this playlist. The time
                // label still follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow isPlaying whether or not a track is loaded.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not read. The permission is checked again instead, and the stored
        // action resumes only if both pending fields are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Index 0 is a valid row, so only -1 counts as missing.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grant array counts as denied. Codes other than 1 to 3 go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemIndex was set by requestStorageAndSet and is cleared right after
                    // this switch.
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no palette swatch; the background is then left unchanged. The title colour goes to
     * applyToolbarTheme, where -1 selects the theme-derived colour.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int title) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The same banner path onCreate uses, run again for a delayed ad load.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the list position before the activity may be stopped or destroyed.
        savePlaybackState();
        retainingInstance = false;
    }

    private static String getEventKey() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Overridden without calling super, so the superclass's handling of the hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187030_activity_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items and for repeat items without a playlist, so
        // those still reach the superclass.
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.refresh) {
            // The list position and current track are saved before the playlist is rebuilt.
            savePlaybackState();         // save our current playlist position and state information
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.share) {
            String trackDescription = "";
            // Prefers the service's track title and URL. Without a loaded track it describes the
            // playlist's current item, and as a last resort the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no-track text is never shared as a title; only the URL, or the fallback, is
                // used then.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += current.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Reached only with a selection; describeItem builds the text from the playlist's
                // current item.
                AudioItem current = playlist.getCurrentItem();
                trackDescription = describeItem(current);
            }
            if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.listening_to, AppLabel.getLabel(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // This item only shows a toast; the list does not scroll.
            Toast.makeText(Audio187030.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            // The toolbar stop needs no playlist check, unlike the row stop in group 17.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }
        // Returns true when handled here or by the superclass.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the first completely visible row (0 when none is), the playlist's playback state name
     * and its current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Of these keys, setupPlaylistView reads back listIndex.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes before onPause returns, so the position is stored even if the
                    // process ends right after.
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                // The checked sub-item follows the stored preference, so it matches the indicator
                // button.
                MenuItem shuffleModeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                // Defaults to the off item; ONE_TRACK and ALL_TRACKS select their own.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing disabled the action is removed from the menu, not just hidden.
            menu.removeItem(R.id.share);
        }
        // Refresh exists only for expandable playlists. A spin requested before the menu existed
        // is started now.
        if (this.refreshActionNeeded) {
            // Kept so later start and stop calls can expand or collapse its action view.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With no menu item yet, refreshSpinning remembers the request until onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows the spinner; the request is fulfilled, so the flag
            // is cleared.
            refreshMenuItem.expandActionView();
            refreshSpinning = false;
        } else {
            refreshSpinning = true;     // start once the menu item exists
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Collapses only when the menu exists, and clears the flag either way, so no spin
            // starts later.
            refreshMenuItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    private SharedPreferences getAudioPreferences() {
        // A named file rather than getPreferences, so any activity opening the same name shares
        // these stored modes.
        return getSharedPreferences("com.mivorio.dev663676.app661982.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins and defaults to SEQUENTIAL. valueOf throws for a stored name that
     * is not a constant. The playlist and service fallbacks are used only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) : null;
        // Example: a stored SHUFFLE yields SHUFFLE, and nothing stored yields the SEQUENTIAL
        // default, so the fallbacks below run only without a preferences object.
        Playlist.ShuffleMode shuffleMode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same rules as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) : null;
        Playlist.RepeatMode mode = name != null ? Playlist.RepeatMode.valueOf(name) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running fetch's item is saved; onCreate then counts the screen as restoring and
        // loads with an age limit of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it is shown. Otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spin request and refresh flag are saved so a recreated menu keeps its refresh action
        // and its spin.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // task that brings the cache state of the playlist items up to date
    private CacheSyncTask cacheTask;

    /**
     * Dialog 2 shows the track info, dialog 3 the progress dialog while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time dialog 2 is created; onPrepareDialog and
                // onSaveInstanceState read this latest view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // stops filling views and the saved state records the dialog as
                                // closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling ends the fetch. removeDialog discards the cached dialog, so
                        // the next showDialog(3) builds it again.
                        if (metadataTask != null) {
                            // With no task running, cancelling only closes the dialog; the reset
                            // and removeDialog happen only when a task exists.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. Each info section is hidden when its text is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does
                // before showDialog(2).
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title shows the track_has_no_title text; the other
                        // sections are hidden instead.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown or hidden together,
                    // and the same pattern repeats for album, year, shoutcast and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // This section carries the listener stats text showTrackInfo builds; it is
                    // empty for items without stats.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setText(trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll position is restored only in the description
                            // branch.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The fetch starts every time dialog 3 is shown, and pendingItem must be set before
            // that.
            case 3:         // start a task to get track info for this item
                // Copied to a final local so the callbacks keep this item after pendingItem is
                // cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried over the network with MetadataFetchTask. A stream
                    // that failed last time skips the query and shows the dialog with
                    // ListenerStats.empty(), so no stats section is filled in.
                    if (item.source.isLive()) {
                        // only query the stream again if it did not fail last time
                        String url = item.url;
                        // A null URL also skips the query.
                        if (differsFromLastHtml(url)) {
                            pendingItem = item;
                            MetadataFetchTask.ResultListener listener = new Audio187030$16(this, item);
                            // Stored in metadataTask so the progress dialog's cancel and onDestroy
                            // can stop it.
                            metadataTask = new MetadataFetchTask(listener);
                            metadataTask.execute(url);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio187030$17(this, item);
                        // Assets are read locally through AssetMetadataTask; any other non-live
                        // item goes to RemoteTrackInfoTask with its URL.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String path = item.url;
                                // Asset paths are relative to the playlist folder when one is set,
                                // e.g. folder "audio" and url "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch then clears the task state and
                                // shows the info dialog with title and description only.
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posted to the handler rather than run inline, so it executes
                                    // after onPrepareDialog has returned.
                                    handler.post(new Audio187030$18(this, item));
                                }
                            }
                        } else {
                            metadataTask = new RemoteTrackInfoTask(listener);
                            metadataTask.execute(item.url);
                        }
                    }
                } else {
                    // Reached when dialog 3 is shown with pendingItem already cleared; a task is
                    // still posted to the handler.
                    if (handler != null) {
                        handler.post(new Audio187030$19(this));
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state and fills the trackInfo fields before showDialog(2). onPrepareDialog
     * reads those fields to build the dialog, so changing the order would show stale text.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread, the one that created the activity, so both
                    // dialogs are changed there; the progress dialog goes first.
                    removeDialog(3);
                    final String separator = System.getProperty("line.separator");
                    String shoutcast = "";
                    // ListenerStats.empty() is compared by identity, so only that shared instance
                    // counts as having no stats.
                    if (stats != null && stats != ListenerStats.empty()) {
                        // With a song title the title becomes item title, two line breaks, then
                        // the song title.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online. The five stat lines are
                        // joined with the platform line separator.
                        shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.totalListeners) + separator
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty so onPrepareDialog hides those
                    // sections. Only title, stats and description are shown for these items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Every new result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog(2) fills the views;
                    // onSaveInstanceState also persists it.
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.url);
                }
            });
        }
    }

    /** Clears the pending fetch; called by the track-info callbacks before they fill the dialog. */
    static void resetTrackInfoState(Audio187030 a) {
        a.metadataTask = null;
        a.pendingItem = null;
    }

    /** New track info opens scrolled to the top; the views are filled by onPrepareDialog(2). */
    static void updateTrackInfoViews(Audio187030 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Starts a refresh spinner that was requested before the menu existed. It runs after the
     * info fields are set, so it leaves them alone.
     */
    static void refreshTrackInfoMenu(Audio187030 a) {
        if (a.refreshSpinning) {
            a.startRefreshSpinner();
        }
    }

    /**
     * Cancelling stops a running fetch from posting callbacks after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // audioService is dropped here rather than in onStop, so a restarted screen keeps using
        // its last instance.
        audioService = null;
        super.onDestroy();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's per-URL state with the files on disk and with what the
     * playback service is doing. It runs off the main thread and only reports whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] objects) {
            // changed tells onPostExecute whether the rows need redrawing.
            boolean changed = false;
            if (playlist != null &&  audioCacheService != null) {
                // Both network checks are taken once per run, so a change during the loop is not
                // seen.
                boolean wifiActive = NetworkUtils.isWifiAvailable();
                boolean online = NetworkUtils.isAvailable();
                if (audioService != null) {
                    // the service is active, use its state for the track it plays
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another playlist, so no
                    // item compares as current.
                    AudioItem current =  isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // Checking isCancelled on each pass lets onStop's cancel(true) end the loop
                    // early.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(current);
                            if (audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // Pinned items whose cached file check fails lose the flag.
                                // Downloaded items are pinned when the file check passes and reset
                                // to NONE when it fails.
                                if (cacheItem.pinned) {
                                    // The file check also requires Wi-Fi: off Wi-Fi every pinned
                                    // item loses its flag and every downloaded item goes back to
                                    // NONE.
                                    boolean cachedExists = wifiActive && audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists();
                                    if (!cachedExists) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean cachedExists = wifiActive && audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists();
                                    if (cachedExists) {
                                        // A downloaded item with its file present becomes pinned;
                                        // changed is set in both branches.
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Items left QUEUED are handed to the download queue again only
                                // while online and only if they are downloadable and not live.
                                if (online && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        audioCacheService.queueDownload(item.url);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // marked as playing but the service is not playing this track
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state. That overrides whatever the cache had
                            // recorded.
                            if (isCurrentPlaylist && isCurrent) {
                                // Playing is checked before paused; a current track that is
                                // neither keeps the state the checks above left.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(url, CacheItem.Status.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // without the service only check the downloaded files
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean cachedExists = wifiActive && audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists();
                                    if (!cachedExists) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean cachedExists = wifiActive && audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists();
                                    if (cachedExists) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Always a non-null Boolean, so the unboxing in onPostExecute cannot meet null.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task never touches the list. The adapter is refreshed only when some
            // state changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // takes over the current track and playback state from the service's playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // A service list that does not match ours and has another identity returns before
                // setPlaylist, so the service keeps its own list and state.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current index is recomputed when the service's index is -1 or no longer
                    // points at the item the service is actually playing. The lookup goes by item
                    // first, then by URL only. If both fail it ends at -1, and the new playlist's
                    // own index is left as it was.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: the service plays a URL that now sits at index 3 of the new
                            // list as a different item object; indexOf gives -1, indexOfUrl gives
                            // 3, and the new list selects 3.
                            servicePlaylistIndex = newPlaylist.indexOf(item);
                            if (servicePlaylistIndex == -1) {
                                // find a match based on URL only
                                servicePlaylistIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The playback state is copied even when the index was not recomputed, so the list
                // rows show the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, so ours is installed without a state
            // copy.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts sent while stopped are
     * missed, and onRestart requests the playlist again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's playlist
                // against the old one. A service with no playlist counts as playing ours.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and written back afterwards, so a loaded
                // playlist never brings back modes saved with the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The broadcast's extras are not read; the playlist comes from the manager's
                // static slot.
                Playlist currentPlaylist = Audio187030_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // keep the shuffle and repeat modes we had before
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync has to run before setupPlaylistView, which may call playTrack and
                    // hand the service this same playlist.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again at once, with the modes just applied.
                    savePlaylist();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Only the loaded path refreshes the controls and the blink; the expanded path
                    // below leaves them as they were.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist, or one older than the max age, falls back to building it
                // again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio187030_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // keep the shuffle and repeat modes we had before
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when getCurrentPlaylist() returned null, so a failed
                // hand-over does not leave it spinning.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names other than ERROR_EXPANDING change nothing, and a missing status is
                // ignored.
                final String status = intent.getStringExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * The blink may have left the label invisible.
     */
    private void stopIndicatorBlink() {
        // Does nothing before the label is cached, and in that case the blink is not stopped
        // either.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);            // make sure it's visible now!
        }
    }

}
