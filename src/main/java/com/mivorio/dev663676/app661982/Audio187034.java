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

public class Audio187034 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean initialized = true;
    /**
     * One helper shared by every instance of this screen. Only isParentReachable uses it, to ask
     * whether the current theme is the material one.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once from
     * AppLabel, and both share fallbacks pass it to AppLabel.getLabel when no track text can be
     * built.
     */
    int appNameResId = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a set-as-sound
     * request that waits on a permission dialog or the system settings screen. -1 in both means
     * nothing is pending; onActivityResult resumes a request only when both are set, and every
     * cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart, before the service binding is made.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Created once by showToast with empty text and then reused, so repeated messages go through
     * one Toast object instead of building a new one per message.
     */
    private Toast toast = null;
    /**
     * primaryColor tints the transport buttons, time labels and an active shuffle or repeat
     * indicator; secondaryColor is the muted tint for inactive indicators. Both are replaced by
     * applyColorTheme, which onCreate and onToolbarSwatchReady call.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Background color for the controls bar, taken from the toolbar swatch when one is reported.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Fetched in onCreate. onStart registers three receivers on it and onStop unregisters them, so
     * it has to exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect. serviceBindPending is
     * set whenever bindService is called, so onStart does not bind a second time while a
     * connection is still on its way; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so most uses check
     * it first; onStop leaves it in place.
     */
    private AudioService audioService;
    /**
     * Non-null while registered. onStart creates it only when it is null and onStop unregisters
     * and clears it, so a second onStart without onStop does not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled by cacheConnection. While audioCacheService is null, the download, queue and delete
     * menu actions fall back to start intents for AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Same lifecycle as audioServiceReceiver: created and registered in onStart when null,
     * unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView. It is saved while the dialog shows, restored by a
     * post in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog. It lives in fields rather than only in the views so
     * onSaveInstanceState can store it and the dialog can be refilled after recreation; a null or
     * empty value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog's work is outstanding;
     * it is saved as a Parcelable so onCreate can tell a fetch was interrupted and onPrepareDialog
     * can start it again.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by the result callbacks.
     */
    MetadataTask pendingInfoTask;
    /**
     * Restored in onCreate and saved in onSaveInstanceState. isNewHtml compares a URL against it,
     * and a live item whose URL equals it gets no metadata fetch; volatile makes a write from any
     * thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built directly. It decides whether onRestart reloads or expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshTrackList or the service connection starts track 0 once both playlist and
     * service are present, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Found in onCreate. Its adapter is created lazily by refreshTrackList, which is why adapter
     * lookups elsewhere check for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only when needsRefreshAction held in onCreateOptionsMenu;
     * startRefreshSpinner expands its action view and stopRefreshSpinner collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner should run while refreshMenuItem does not exist yet.
     * onCreateOptionsMenu and updateRefreshButton start it once the item appears, and the flag is
     * saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Switches for context menu entries, checked both when the menu is built and again when an
     * entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is always shown in the toolbar with a share icon; when false it is
     * removed from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it whenever the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track-info dialog should be visible. OK or cancel clears it, it is saved
     * across recreation, onPrepareDialog fills the views only while it is set, and onCreate uses
     * it to request the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. It can be replaced by the manager's broadcast, or by the service's own
     * instance when onServiceConnected finds both are the same playlist.
     */
    private Playlist playlist;
    private AudioCacheManager cacheRequest;
    /**
     * Looked up again on each updatePlayerControls and cleared in onStop; the broadcast handlers
     * update it only while it is non-null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. It is set to null after starting a new track and in onStop, so the next
     * setTrackTitleText looks it up again, and updatePlayerControls treats null as permission to
     * overwrite the title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the paused blink; the blinker runnable flips it on each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks do
     * their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, -1 when absent. Whichever of refreshTrackList or
     * onServiceConnected first has both playlist and service consumes it and resets it to -1, so
     * it is acted on only once.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187034_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource, read on each call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation counts as reachable only under the material theme, as judged by the shared
     * themeHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share text has the form title (album, artist, year), skipping missing parts and the
     * parentheses when all are missing. Example: title "Song", artist "A", year "1999" gives "Song
     * (A, 1999)". A streamable item adds its URL after a space. With no title, the URL alone is
     * used. A non-empty result goes through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor URL, returns empty text and
        // the callers fall back to the app name.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example with title "Song": album "B" and year "2001" but no artist give "Song
                // (B, 2001)"; artist "A" alone gives "Song (A)"; none of the three gives just
                // "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // hasShareableUri decides whether item.url is added; with title "Song" and nothing
                // else the result is "Song", a space, then the URL.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to format, so callers can test length()
        // == 0 to learn that nothing was found.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Stores the request before any dialog, so the permission callbacks can resume it with the
     * same code and index. With storage permission already held it acts at once and clears the
     * pending pair; otherwise the request code given to requestPermissions comes back in
     * onRequestPermissionsResult, which maps 1, 2 and 3 to the three sound types.
     */
    private void requestSetAsSound(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog explains first. OK then asks for the
            // permission with the stored code; Cancel, back, or any other button clears the
            // pending pair so onActivityResult cannot replay an abandoned request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio187034.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is due, so the system dialog is shown directly with the caller's
                // request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 do nothing here but still clear the pending pair.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex,  RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex,  RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file. maximumAge travels as
     * MAX_AGE_MILLISECS; the outcome arrives as a PLAYLIST_LOADED broadcast, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the resources instead.
     */
    private void loadPlaylist(long maximumAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.action.LOAD", null, this, Audio187034_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", "Audio187034_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(serviceIntent);
    }

    /**
     * May be called from the metadata callback, so all dialog work is posted to handler. The
     * pending fields are cleared first, so a save during the post does not record a finished
     * request. ListenerStats.empty() is a sentinel compared by reference and treated like null.
     * Artist, album and year are cleared so values from an earlier track do not show.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next
                    // showDialog(D_GETTING_TRACK_INFO) builds a fresh one through onCreateDialog.
                    removeDialog(D_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // With real stats the stream's song title goes under the item title after a
                    // blank line, and a five-line block is built: online or offline status,
                    // current over total listeners, peak, maximum and bitrate, joined with the
                    // platform line separator.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String br = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String statusLabel = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.totalListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
                        shoutcastText = statusLabel + br + currentListeners + br + peakListeners + br + maxListeners + br + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens at the top; onPrepareDialog posts this offset to its
                    // ScrollView.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog each time, which copies these fields into
                    // the views; showingTrackInfo must already be true or that method leaves the
                    // views untouched.
                    showDialog(D_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /** Clears the pending fetch; called by the track-info callbacks before they fill the dialog. */
    void stopLoadingTrackInfo() {
        pendingInfoTask = null;
        pendingInfoItem = null;
    }

    /** New track info opens scrolled to the top; the views are filled by onPrepareDialog. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Starts a refresh spinner that was requested before the menu existed. */
    void updateRefreshButton() {
        if (refreshSpinning) {
            startRefreshSpinner();
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the primary tint; SEQUENTIAL and any
     * other mode reset the shuffle drawable and use the muted tint. A missing indicator view is
     * skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list, the service's list, the indicator and the preferences,
     * then shows the optional message. Turning shuffle on reshuffles the local list at once and
     * redraws every row so the new order shows.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // The service list is shuffled only when hasSameOrder reports an order different from the
        // local list, which has just been shuffled, and always when there is no local list; a
        // service list already matching the new local order is not reshuffled. Turning shuffle off
        // only changes the flag, not the order.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shufflePlaylist;
                if (playlist != null) shufflePlaylist = !servicePlaylist.hasSameOrder(playlist);
                else shufflePlaylist = true;
                if (shufflePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back with
        // valueOf; commit writes synchronously before returning.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only by tint, primary versus muted.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local list, then the icon and the REPEAT_MODE
     * preference, so a later getRepeatMode returns this value from preferences.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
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
     * Both buttons share clickListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelListener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Play and pause swap visibility. Pause shows only when isPlaying is true and the service
     * holds this playlist, so playback of another playlist leaves the play button visible here.
     * Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaylistIsPlaying = isPlaying && isServicePlayingThisPlaylist();
        // Hide play button while playing
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Show pause button while playing
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL and for the one in lastBadHtml; onPrepareDialog uses it to decide
     * whether a live item gets a metadata fetch.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. OK opens the system's manage-write-settings
     * screen for this package with request code 50; onActivityResult then rechecks the grant and,
     * if given, resumes through requestSetAsSound, which may still ask for storage permission.
     */
    private void requestWriteSettingsThenSound(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.mivorio.dev663676.app661982"));
                                startActivityForResult(permIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text, then only its
     * text is changed before each show.
     */
    private void showToast(String message) {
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
     * Looks up and caches the view on first use; a missing view is ignored, so calls before the
     * controls exist do nothing.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * -1 means use the accent color of the toolbar theme's context; if that theme attribute
     * resolves to 0 the previous primaryColor stays. Any other value is taken as the primary color
     * directly.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // secondaryColor falls back to the primary itself when no toolbar theme is set; otherwise
        // it is the muted form of the primary computed from the toolbar theme.
        secondaryColor = this.primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.getThemedContext(this, resId), this.primaryColor);
        }
        // Play, pause, prev, next, the title and both time labels get the primary color; the
        // shuffle and repeat indicators get the muted one, which updateShuffleIcon and
        // updateRepeatIcon then set per mode.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live source, and
     * for ringtones a device with telephony. Each failure shows a long toast; success hands the
     * item, the playlist folder and the type to SetRingtoneService, whose RINGTONE_SET or ERROR
     * broadcast reaches setRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        // getSoundTypeName throws for types other than the three RingtoneManager
                        // constants; every caller of setAsSound passes one of those three.
                        String typeName = getSoundTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds pass
                        // on any device. isPhone also answers true when no TelephonyManager is
                        // available.
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev663676.app661982.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev663676.app661982.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText. currentTimeView is also the view the pause blinker
     * toggles, so the blinker has nothing to show or hide until this has run once.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Moves the local cursor, hands the list to the service, and sends a PLAY start intent
     * carrying TRACK_INDEX with start position 0. Nothing is sent when the adapter has no item at
     * that index or the service is not connected, but the cursor has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev663676.app661982.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view lets updatePlayerControls overwrite the title with
            // the new track's now-playing text.
            trackTitleView = null;
            // Without a live binding the play intent also serves to bind, and the controls update
            // in onServiceConnected; with one they update right away.
            if (serviceBound == false) {
                serviceBindPending = true;
                bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the list to the service and sends PLAY with the current index, 0 when there
        // is no list, and PLAYER_TYPE 0. Pause and stop are sent only while a service reference
        // exists.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev663676.app661982.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, prev and next go to it as rewind and
                // skip. Otherwise they only move the local cursor and redraw the rows, so the next
                // play starts from the moved track; without a list a toast reports it.
                if (isServicePlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index plays that row.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries carry the row index as item id and the action as group id (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and onContextItemSelected decodes both. The ringtone entry
     * also needs a telephony-capable device. An invalid index gets no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist index and the group id is the action. Id -1 and unknown groups
     * go to the base class; each handled group returns true even when its checks stopped it from
     * doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 become request codes 1 to 3. With write access to system settings the
            // storage permission step follows at once; without it the write-settings screen comes
            // first.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetAsSound(1, index);
                    } else {
                        requestWriteSettingsThenSound(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetAsSound(2, index);
                    } else {
                        requestWriteSettingsThenSound(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetAsSound(3, index);
                    } else {
                        requestWriteSettingsThenSound(3, index);
                    }
                }
                break;
            case 4:
                // The share text comes from describeTrack and falls back to the app name; no
                // intent is started when the list or item is missing.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String message = describeTrack(shareItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppLabel.getLabel(Audio187034.this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Info only records the item and shows the progress dialog; onPrepareDialog reads
            // pendingInfoItem and starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.source.isLive();
                        pendingInfoItem = infoItem;
                        showDialog(D_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and play: for a cacheable, non-live item it builds a PLAY intent for
            // AudioService with the index, playlist id, manager prefix and title, plus a
            // PendingIntent that reloads the playlist file, and wraps the PLAY intent in a
            // PendingIntent for the cache service to fire after the download. Each PendingIntent
            // gets its own request code from RequestCodeSource, so it does not match and reuse an
            // earlier one.
            case 11:
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(index);
                    if (dlItem != null && dlItem.isCacheable() && dlItem.source.isLive() == false) {
                        int downloadPlayId = RequestCodeSource.next();
                        String title = dlItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev663676.app661982.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYLIST_MANAGER_PREFIX", Audio187034_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio187034_PlaylistManager.createLoadIntent(this, "Audio187034_playlist.json");
                        PendingIntent playLoadIntent = PendingIntent.getService(this, RequestCodeSource.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYLIST_LOAD_INTENT", playLoadIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, downloadPlayId, autoPlayIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD start
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(dlItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev663676.app661982.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", dlItem.url);
                                downloadIntent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, under the same cacheable and non-live checks.
            case 12:
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(index);
                    if (dlItem != null && dlItem.isCacheable() && dlItem.source.isLive() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(dlItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev663676.app661982.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", dlItem.url);
                            downloadIntent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling goes only through a bound cache service; with none bound this entry does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, like a tap on it.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track of this same
            // playlist; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restart: for the current track the service seeks to 0, and the cached progress for
            // the row's URL is reset to 0 whenever a cache service is bound; rows are redrawn if
            // either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean requestListUpdate = false;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        requestListUpdate = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(index), 0);
                        requestListUpdate = true;
                    }
                    if (requestListUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through a bound cache service or through a DELETE
            // start intent.
            case 19:
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(index);
                    if (itemToDelete != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(itemToDelete.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev663676.app661982.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", itemToDelete.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio187034_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Declares that row changes do not resize the RecyclerView itself, so adapter updates can
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppLabel.getResId(this);
        }

        // Records that an info fetch was interrupted by recreation; the restored progress dialog
        // runs onPrepareDialog again, which restarts the fetch from pendingInfoItem.
        boolean isPendingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(IS_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                isPendingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(INSTANCESTATE_STATUS_TEXT);
            // A restored status text is written back into the title so it survives rotation.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(INSTANCESTATE_PROGRESS_VISIBLE);
            needsRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCESTATE_PLAYLIST_EXPANDABLE);
        }

        // AutoPlayTrack names a track to start once both the playlist and the service are ready;
        // -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is requested from it, while
        // a plain list is built directly from the four string-array resources and shown at once.
        if (Audio187034_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev663676.app661982.R.array.Audio187034_track_types, com.mivorio.dev663676.app661982.R.array.Audio187034_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Max age is one day, 86400000 ms, on a normal start and 0 when a track-info
                // dialog or fetch is being restored.
                loadPlaylist(!showingTrackInfo && !isPendingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio187034/playlist_661982_663676_187034";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, com.mivorio.dev663676.app661982.R.array.Audio187034_track_files,
                        com.mivorio.dev663676.app661982.R.array.Audio187034_track_titles, com.mivorio.dev663676.app661982.R.array.Audio187034_track_descriptions, com.mivorio.dev663676.app661982.R.array.Audio187034_track_types);
                // The source, the stored modes and the owner class are set before build so the new
                // list starts with the user's shuffle and repeat choice.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // A load is already running, so its result arrives later as PLAYLIST_LOADED. A fresh
            // start still records whether the list is expandable, and an expansion in progress
            // restarts the spinner.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev663676.app661982.R.array.Audio187034_track_types, com.mivorio.dev663676.app661982.R.array.Audio187034_track_files);
            }
            if (Audio187034_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ad);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyColorTheme(-1);
    }

    /**
     * Two managed dialogs. D_TRACK_INFO inflates its view once and keeps it in trackInfoView for
     * onPrepareDialog, and OK or cancel clears showingTrackInfo. D_GETTING_TRACK_INFO is an
     * indeterminate progress dialog whose cancel aborts the running fetch and removes the dialog
     * so the next request gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == D_TRACK_INFO) {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });
            return builder.create();
        } else if (id == D_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (pendingInfoTask != null) {
                        pendingInfoTask.cancel(true);
                        pendingInfoTask = null;
                        pendingInfoItem = null;
                        removeDialog(D_GETTING_TRACK_INFO);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the toolbar or removed depending on shareAsAction. The refresh item is
     * kept only when needsRefreshAction is set, and a spinner requested before the menu existed
     * starts now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ad);
    }

    /**
     * Cancels an outstanding info fetch and drops the service reference, so callbacks that still
     * reach this instance find it null.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh first saves the list scroll position, then asks the manager to rebuild the
            // list and starts the spinner, which stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // broadcast.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries count as handled only with a playlist. Shuffle entries apply even
            // without one but are still passed to the base class as unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share prefers the service's now-playing text plus its current item's URL when
            // shareable, and never shares the no_track placeholder. Without a service track the
            // local current item is described; an empty result falls back to the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else {
                    int playlistPos = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (playlistPos != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabel.getLabel(Audio187034.this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list scroll position and the playlist's state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog and after a managed dialog is restored. For D_TRACK_INFO it copies
     * the saved fields into the views, hiding each heading, divider and text trio whose value is
     * empty. For D_GETTING_TRACK_INFO it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == D_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or null title shows the track_has_no_title string instead of a blank
                // line.
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist, album and year follow one pattern: show heading, divider and text with
                // the value, or hide all three when the value is null or empty.
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // The listener statistics block from showTrackInfo uses the same show-or-hide
                // pattern.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (desc != null) {
                        desc.setText(trackInfoDescription);
                        desc.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height; only the description branch restores the saved
                        // offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    // Restore the saved scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (desc != null) {
                        desc.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == D_GETTING_TRACK_INFO) {
            // Copied to a local because callbacks clear the field; each listener is built with
            // this activity and the item it belongs to.
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {

                // Live items get a network metadata fetch unless their URL equals lastBadHtml;
                // then the dialog opens at once with the empty stats sentinel and no listener
                // block.
                if (infoItem.source.isLive()) {
                    if (isNewHtml(infoItem.url)) {
                        pendingInfoItem = infoItem;
                        final MetadataFetchTask.ResultListener listener = new Audio187034$16(this, infoItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        pendingInfoTask = fetchTask;
                        fetchTask.execute(infoItem.url);
                    } else {
                        showTrackInfo(infoItem, ListenerStats.empty());
                    }
                } else {
                    // Non-live items are read from the APK assets when isAsset says so, otherwise
                    // from their URL by RemoteTrackInfoTask.
                    pendingInfoItem = infoItem;
                    final TrackInfoListener infoListener = new Audio187034$17(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                        pendingInfoTask = assetTask;

                        try {
                            AssetFileDescriptor afd = null;
                            String path = infoItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path; for
                            // example folder "music" and URL "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset, and also for an asset
                            // stored compressed in the APK. Both cases end in the info dialog
                            // without track details.
                            afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // The pending pair is cleared before posting, so a save in the
                            // meantime does not record the failed request; the posted runnable
                            // gets the item.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio187034$18(this, infoItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                        pendingInfoTask = remoteTask;
                        remoteTask.execute(infoItem.url);
                    }
                }
            } else {
                // No item is pending, so there is nothing to fetch. The progress dialog is removed,
                // also one re-shown after recreation, and a toast says so.
                if (handler != null) {
                    handler.post(new Audio187034$19(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens. SHUFFLE maps
     * to shuffle_mode_on and any other shuffle mode to shuffle_mode_off; repeat_mode_off is the
     * default when the repeat mode matches no case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId  = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId =  R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId =  R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId =  R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are those given to requestPermissions in requestSetAsSound, and
     * pendingTrackIndex still holds the row chosen then. The pending pair is cleared afterwards in
     * every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the operation you need
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the operation you need
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the operation you need
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react. Ads resume, then the manager's last status decides: EXPANDED
     * expands the resources again, SAVED reloads the file with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resumeAds();
            PlaylistStatus status = Audio187034_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is handing over an instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingInfoItem is stored only when non-null, which onCreate reads as a fetch to resume. The
     * scroll offset is read from the live dialog only while it shows; otherwise no offset is saved
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable(IS_GETTING_TRACK_INFO, pendingInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(INSTANCESTATE_PROGRESS_VISIBLE, refreshSpinning);
        savedInstanceState.putBoolean(NEEDS_REFRESH_ACTION, needsRefreshAction);
        savedInstanceState.putBoolean(INSTANCESTATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(INSTANCESTATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with a START action unless already bound or binding, then registers
     * the three local receivers and refreshes the controls. If no service reference exists yet,
     * the controls show the idle state until onServiceConnected refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent startPlayerIntent = new Intent("com.mivorio.dev663676.app661982.audio.action.START", null, Audio187034.this, AudioService.class);
            startPlayerIntent.putExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
            bindService(startPlayerIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter servicesFilter = new IntentFilter("com.mivorio.dev663676.app661982.broadcast.STATE_CHANGED");
            servicesFilter.addAction("com.mivorio.dev663676.app661982.broadcast.NOW_PLAYING_TEXT_CHANGED");
            servicesFilter.addAction("com.mivorio.dev663676.app661982.broadcast.POSITION_CHANGED");
            servicesFilter.addAction("com.mivorio.dev663676.app661982.broadcast.TRACK_CHANGED");
            servicesFilter.addAction("com.mivorio.dev663676.app661982.broadcast.ERROR");
            servicesFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, servicesFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService, handled by SetRingtoneReceiver.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev663676.app661982.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager results for load, not-loaded, save, expand and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
     * task, unbinds, unregisters the three receivers, and drops cached views so the next onStart
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        boolean needSave = this.playlistExpandable && !Audio187034_PlaylistManager.isSaving(this);
        if (needSave) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still waiting for its connection, or one whose service was lost, is unbound too.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and forgets any deferred start, so it does not come back on its
        // own after the screen returns.
        stopRefreshSpinner();
    }

    /**
     * A primary of -1 leaves the controls bar background unchanged. The contrast color goes to
     * applyColorTheme, where -1 again means use the toolbar theme's accent.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int contrast) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(contrast);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev663676.app661982.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current playlist, reapply the stored modes, sync
     * it with the service and redraw; LOADED also saves the list and restarts the blink if this
     * playlist is paused. NOT_LOADED falls back to expanding, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSameAsOldPlaylist = false;
                // Must be computed before playlist is replaced below, because isSamePlaylist compares
                // against the old list. A service with no playlist counts as a match, so it is
                // handed the new list too.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSameAsOldPlaylist = true;
                }
                // Modes are read from preferences before the swap, so the new list carries the
                // stored choice whatever it was loaded with.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newList = Audio187034_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When the service had no list or held the same playlist as before, it now
                    // gets the new instance with start position 0.
                    if (isSameAsOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // A paused playback of this playlist restarts the title blink, because the
                    // redraw above does not trigger it.
                    if (audioService != null && isServicePlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that did not produce a list is followed by a full expansion of the
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsOldPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSameAsOldPlaylist = true;
                }
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newList = Audio187034_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSameAsOldPlaylist) {
                        // Replace playlist in service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager returned no list, so the spinner does not keep
                // running.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
                // one of its constants; a missing extra skips the switch.
                String statusName = intent.getStringExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING: stopRefreshSpinner(); break;
                        case ERROR_LOADING: break;
                        case ERROR_SAVING: break;
                        default: break;
                    }
                }
            }
        }

        /**
         * Points the new list's cursor at the track the service is actually playing. This only
         * happens when the service holds a list with the same identity (isSamePlaylist) but different
         * content. The track is matched by item first, then by URL; if neither is found, the new
         * list keeps its own index. If the service's list is a different playlist altogether, the
         * method returns without handing the new list to the service.
         */
        private void syncServicePlaylist(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null) {
                    // By this point the activity field already holds the new list, so matches
                    // compares the service's list with the same object that is passed in.
                    Playlist.prepareComparison();
                    if (pl.matches(Audio187034.this.playlist) == false) {
                        if (pl.isSamePlaylist(playlist)) {
                            int newIndex = pl.getCurrentIndex();
                            // The service's cursor is kept when it points at the item the service
                            // reports as current. Otherwise the index comes from that item, by
                            // equality and then by URL. Example: the service's list has cursor -1
                            // while the service plays item X, and X sits at index 2 in the new
                            // list, so the new list's cursor moves to 2.
                            if (newIndex == -1 || !AudioItem.isSameTrack(pl.getItem(newIndex), audioService.getCurrentItem())) {
                                AudioItem newItem = audioService.getCurrentItem();
                                if (newItem != null) {
                                    newIndex = playlist.indexOf(newItem);
                                    if (newIndex == -1) {
                                        newIndex = playlist.indexOfUrl(newItem.url);
                                    }
                                } else {
                                    newIndex = -1;
                                }
                            }
                            if (playlist.isValidIndex(newIndex)) {
                                playlist.setCurrentIndex(newIndex);
                            }
                        } else {
                            return; // Playlists are entirely different - nothing we can do
                        }
                    }
                    // The service's playback state is copied, so the rows and savePlaybackPosition
                    // see the real state.
                    playlist.playbackState = audioService.getPlaybackState();
                }
                // Also reached when the lists match or the service had no list, so the service
                // then holds this new instance with start position 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * All broadcasts are ignored while the service holds another playlist, so playback of another
     * list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingThisPlaylist() == false) {
                return;
            }
            if ("com.mivorio.dev663676.app661982.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663676.app661982.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text, shows pause, stops the blink
                    // and resets the position display to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time, shows play, and blanks the title unless it
                    // is null or already shows no_track; the bar is looked up again if onStop
                    // dropped it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (Audio187034.this.statusText != null && !Audio187034.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing refreshes all controls, which also restarts progress polling.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and makes the current-time label blink through
                    // titleBlinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev663676.app661982.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updatePlayerControls has found the seek bar.
                // The same value serves as bar progress and, formatted, as the time text, so it
                // shares units with getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev663676.app661982.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev663676.app661982.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped a real title is
                // replaced by empty text, unless the current title is null or shows no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio187034.this.statusText != null && !Audio187034.this.statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev663676.app661982.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev663676.app661982.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message leaves it alone.
                String errorMessage = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's records with each row: pinned flags are
     * cleared when the file check fails, downloaded items get the flag set or drop back to NONE,
     * queued items are queued again while the network is up, and play marks follow the service's
     * current track. It returns whether anything changed, and onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio187034 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean requestListUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkUtils.isWifiAvailable();
                boolean downloadAllowed = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist the current item is
                    // AudioItem.empty(), and every row is compared against it instead of the
                    // service's track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean isPinned = cacheItem.pinned;
                                // For an item with the pinned flag whose file is gone (or Wi-Fi
                                // is unavailable), setItemFlag is called with false.
                                if (isPinned) {
                                    boolean exists = wifiAvailable && activity.cachedFileExists(cacheItem.path);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        requestListUpdate = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED item gets the pinned flag when its
                                    // file exists and falls back to NONE otherwise; either way the
                                    // rows need redrawing.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = wifiAvailable && activity.cachedFileExists(cacheItem.path);
                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                        }
                                        requestListUpdate = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are sent to the download queue again only when the
                                // network is available and the item is cacheable and not live.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && item.source.isLive() == false) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current track of this playlist becomes STOPPED.
                                    if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                        if (isCurrentPlaylist == false || isCurrentTrack == false) {
                                            activity.audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
                                            requestListUpdate = true;
                                        }
                                    }
                                }
                            }
                            // The current track then gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused; a stopped service leaves its state as
                            // it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    activity.audioCacheService.setItemState(url, isStreaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    requestListUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.Status.PAUSED);
                                    requestListUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are not touched.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean exists = wifiAvailable && activity.cachedFileExists(cacheItem.path);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        requestListUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = wifiAvailable && activity.cachedFileExists(cacheItem.path);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    requestListUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            return new Boolean(requestListUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean requestListUpdate = (Boolean) result;
            // A cancelled task or a missing view redraws nothing.
            if (!this.isCancelled() && requestListUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state and the no_track comparisons.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Seeds the manager with a list built without adding tracks, carrying the storage key, owner
     * and stored modes, then asks it to expand the four track resources into it and save to the
     * JSON file afterwards. Completion arrives as PLAYLIST_EXPANDED, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187034_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio187034/playlist_661982_663676_187034";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio187034_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187034_track_files);
        serviceIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187034_track_titles);
        serviceIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187034_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187034_track_types);
        serviceIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", "Audio187034_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current list, then
     * scrolls to the row saved by savePlaybackPosition. With both list and service present it
     * consumes a pending autoplay request.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio187034);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0, the top, when no position was ever saved.
            int rowIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(rowIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts playback only if the service is stopped, or if it is paused on a different
                // playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && isMatch == false)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // Cleared even when playback was not started, so the index is tried only once.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                // Same condition as the index case, but playback starts from the first track.
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isMatch == false)) {
                    playTrackAt(0);
                }
            } else {
                // Without a pending request it returns here, so autoPlayPending is only reset
                // after a request was handled.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity's
     * getPreferences file that holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev663676.app661982.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value wins. The fallback runs only when no preferences object is returned: the
     * list's mode, then the service's, then OFF. valueOf throws if the stored string is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Stores the first fully visible row, 0 when none is, plus the playlist's playback state name
     * and current index, in the activity's private preferences. Nothing is written before the
     * layout manager exists.
     */
    private void savePlaybackPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service's playlist is this one (isSamePlaylist), whatever its playback state.
     */
    private boolean isServicePlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing system settings, so it answers true;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device reports any phone type, and also when no TelephonyManager is returned;
     * only PHONE_TYPE_NONE gives false.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its action view is expanded now and nothing is remembered;
     * without it refreshSpinning is set so onCreateOptionsMenu or updateRefreshButton can start it
     * later.
     */
    private void startRefreshSpinner() {
        boolean retainSpinning = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            retainSpinning = false;
        }
        refreshSpinning = retainSpinning;
    }

    /**
     * Collapses the action view when present and always forgets a deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef. After storing it the controls are
            // refreshed, and a paused playback of this playlist restarts the blink.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null && isServicePlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) titleBlinker.start();
                }
            }
            // A missing or empty service list is replaced by this one. When the service already
            // holds this same playlist the activity adopts the service's instance, so both share
            // one object and the adapter shows it; an unrelated service list is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(p);
                        }
                    }
                }
                // Serves a pending autoplay when refreshTrackList ran before the connection
                // existed; unlike refreshTrackList, this path does not check whether the service
                // is stopped or paused.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service from the binder, then calls switchFile with audio_cache.dat
            // and prefetch with Audio187034_cache.dat.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Audio187034_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Publishes the current list to the manager's static slot and asks it to write the JSON file;
     * the PLAYLIST_SAVED reply is received with no further action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app661982.Audio187034.PlaylistManager.action.SAVE", null, this, Audio187034_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", "Audio187034_playlist.json");
        Audio187034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stops blinking and leaves the current time visible
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible; INVISIBLE keeps its
     * space, so the layout does not shift while it blinks.
     */
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (Audio187034.this.currentTimeView != null) {
                Audio187034.this.currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second through the seek bar's message queue while playing, copying
     * the position into the bar and the time text. It stops rescheduling when the service is not
     * playing, and a position of -1 shows as 0:00, with ProgressBar clamping the -1 progress to
     * its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (Audio187034.this.seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Audio187034.this.seekBar.setProgress(position);
                        String positionText = TimeFormat.format(position);
                        setCurrentTimeText(positionText);
                    } else {
                        Audio187034.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Audio187034.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
            }
        }
    };

    /**
     * With the service holding this playlist it enables the bar, sets its maximum to the track
     * duration, fills title and times, starts polling while playing and installs the seek
     * listener; otherwise it resets everything to the idle look with no_track. A missing seek bar
     * view skips the whole method.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);
                    // The service's text replaces the title only when the title view is uncached,
                    // no text is set, or it shows no_track, so a text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String progressText = TimeFormat.format(progress);
                        setCurrentTimeText(progressText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 shows as 0:00; any other value is formatted by TimeFormat.
                    String totalTimeText = total != -1 ? TimeFormat.format(total) : "0:00";
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set from code arrives with fromUser false
                        // and is ignored; the time text follows the drag even when no seek is
                        // sent.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String progressText = TimeFormat.format(progress);
                            setCurrentTimeText(progressText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keys under which onSaveInstanceState stores dialog, refresh and title state and onCreate
     * reads it back; only the string values matter, so changing one loses that state across the
     * next recreation.
     */
    private final static String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String IS_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String LAST_BAD_HTML = "LastBad7Html";

    private final static String INSTANCESTATE_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private final static String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private final static String INSTANCESTATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String INSTANCESTATE_STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    final static int D_TRACK_INFO = 2;
    final static int D_GETTING_TRACK_INFO = 3;

    /**
     * Returns false without a cache service or for a null or empty path. Otherwise it checks the
     * file at the path itself.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsThenSound. The result code is not used; the grant is rechecked with
     * canWriteSystemSettings, and a refusal clears the pending pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // Settings permission granted, continue with the pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
