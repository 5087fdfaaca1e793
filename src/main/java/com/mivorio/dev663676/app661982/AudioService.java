/*
 * Plays the tracks of a held Playlist through one MediaPlayer at a time, keeping a Stopped,
 * Preparing, Playing and Paused state in step with the player, the playlist's own state field,
 * audio focus and the notification. Start commands and bound screens drive it, and every state
 * change goes through setPlaybackState, which starts or pauses the player and broadcasts. Playlist
 * managers report from worker threads, so their results are posted to a main-looper Handler before
 * any state is touched. While playing, a runnable broadcasts the position every second.
 */
package com.mivorio.dev663676.app661982;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Started and bound Service that plays the tracks of the playlist it holds with a MediaPlayer.
 * Screens hand it their playlist with setPlaylist and drive it with the actions below; it reports
 * through local broadcasts, holds audio focus while it plays and shows an ongoing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Copied into playlist.playbackState by setPlaybackState and sent by name in STATE_CHANGED
     * broadcasts.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { Focused, NoFocus }

    private static final String P = "com.mivorio.dev663676.app661982.";
    private static final String CHANNEL_ID = "audio_playback";

    /** The service waiting for a playlist it asked a playlist manager to load. */
    private static volatile WeakReference<AudioService> waitingService;

    /** Offset in ms at which the next prepared track starts. */
    public int startPosition;

    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackControls controls;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusChangeListener;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private AudioFocusRequest focusRequest;
    /**
     * True only after a pause caused by a short focus loss; only then does a later focus gain
     * resume playback.
     */
    private boolean pausedByFocusLoss;
    private String notificationText;
    private boolean transportShown;
    private String waitingPlaylistId;
    /**
     * -1 means no index; play then falls back to the playlist's current track or to 0.
     */
    private int waitingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    /**
     * Reposts itself every 1000 ms and stops once the state leaves Playing or no item is current.
     * setPlaybackState removes it before each post, so at most one chain runs.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && currentItem != null) {
                int position = getPosition();
                broadcastPosition(position);
                onTrackProgress(currentItem.url, position);
                handler.postDelayed(this, 1000);
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // All playback state is touched on the main thread, and this handler is how worker-thread
        // callbacks such as onPlaylistLoaded reach it.
        handler = new Handler(Looper.getMainLooper());
        focusChangeListener = new AudioFocusHelper();
        // Notification channels exist only from API 26; on earlier versions the channel id given
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                playIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((P + "audio.action.PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((P + "audio.action.PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
            // START only starts (and so keeps) the service for its binders.
        }
        // After killing the service, the system does not recreate it on its own, so playback never
        // restarts by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tears down in reverse order of setup: progress updates, player, focus, notification.
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        releaseAudioFocus();
        removeNotification();
        if (waitingService != null && waitingService.get() == this) {
            waitingService = null;
        }
        super.onDestroy();
    }


    // Actions; subclasses answer their own.
    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getSkipAction() {
        return P + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return P + "audio.action.REWIND";
    }

    /**
     * Both are overridable. The stream type matters only for the pre-API-26 focus request; the
     * gain is used on both paths.
     */
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }


    // Playback notification hooks for subclasses.
    protected void onPlaybackResumed() {}

    protected void onPlaybackPaused() {}

    protected void onPlaybackStopped() {}

    protected void onPlaybackCompleted() {}

    protected void onTrackError(String errorInfo) {}

    protected void onTrackProgress(String mediaId, long progress) {}


    // State for the screens.
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the playlist; playback never starts here.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The screens call this with false before a hand-over: setPlaylist never starts playback, so
     * there is nothing to keep.
     */
    public void setAutoPlay(boolean autoPlay) {
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return currentItem != null && player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return getName();
    }

    /**
     * Display name of the current item: its title, else the last part of its URL; "" for none.
     */
    String getName() {
        if (currentItem == null) {
            return "";
        }
        if (!TextUtils.isEmpty(currentItem.title)) {
            return currentItem.title;
        }
        return currentItem.url != null ? Uri.parse(currentItem.url).getLastPathSegment() : "";
    }

    public int getPosition() {
        // Returns -1 while Stopped or Preparing, when the player has no valid position.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Needs a prepared player and a seekable source; otherwise nothing happens and nothing is
        // broadcast.
        if (isPrepared() && controls.supports(PlaybackControls.Capability.SEEK_TO)) {
            controls.seekTo(position);
            broadcastPosition(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the getters return defaults and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isPrepared() {
        // Playing or Paused can only be reached after onPrepared, so either state implies a
        // prepared player.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }


    // Playlist managers report here, on their worker threads.
    /**
     * Hands the service that asked for this playlist (a PLAY intent with PLAYLIST_LOAD_INTENT) the
     * loaded playlist, and plays the track it was asked for.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Read once, because another thread may clear or replace the field between the null check
        // and get.
        final WeakReference<AudioService> ref = waitingService;
        final AudioService service = ref != null ? ref.get() : null;
        if (service != null && playlist != null) {
            // Posted to the main thread because managers call from their own workers.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * The seed keeps its id through the expansion; the screens hand the expanded playlist over
     * themselves, so nothing changes here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // A playlist whose id is not the awaited one is ignored, for example when a newer PLAY
        // intent asked for another playlist in the meantime.
        if (waitingPlaylistId != null && waitingPlaylistId.equals(loaded.id)) {
            waitingPlaylistId = null;
            waitingService = null;
            setPlaylist(loaded);
            play(waitingTrackIndex);
        }
    }


    // Intents.
    /**
     * Plays TRACK_INDEX of the held playlist (the current track when absent). When the intent
     * names another playlist and carries its load intent, that playlist is loaded first and the
     * track plays once it is delivered to {@link #onPlaylistLoaded(Playlist)}.
     */
    void playIntent(Intent intent) {
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
        // Loads only when both extras are present and the id differs from the held playlist's.
        // Otherwise the index plays from the playlist already held, and a null playlist makes play
        // do nothing.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingPlaylistId = playlistId;
            waitingTrackIndex = index;
            waitingService = new WeakReference<>(this);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Clearing the awaited id makes playLoadedPlaylist ignore a late delivery, even
                // though waitingService still points here.
                waitingPlaylistId = null;
                broadcastError(e.toString());
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the intent's data as a playlist of that one track.
     */
    void processUrlIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(uri.toString(), null);
        builder.addTracks(new String[] { uri.toString() }, new String[] { intent.getStringExtra(P + "extra.TITLE") },
                new String[] { null }, new String[] { AudioSource.REMOTE.name() });
        Playlist single = builder.build();
        // folder is used only to build asset paths, and this track is REMOTE.
        single.folder = null;
        setPlaylist(single);
        play(0);
    }

    /**
     * Pauses what plays and tells the listeners which item it paused (PAUSED broadcast).
     */
    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
            Intent intent = new Intent(P + "broadcast.PAUSED");
            // Carries the paused item so a later PLAY_IF_PAUSED can name it and resume only that
            // track.
            intent.putExtra(P + "extra.AUDIO_ITEM", currentItem);
            broadcast(intent);
        }
    }

    /**
     * Resumes when the paused item is the intent's AUDIO_ITEM.
     */
    void playIfPaused(Intent intent) {
        // Needed so the AudioItem in the extras can be unparceled with the app's classes.
        intent.setExtrasClassLoader(AudioItem.class.getClassLoader());
        AudioItem item = intent.getParcelableExtra(P + "extra.AUDIO_ITEM");
        // The static form returns false when nothing is current.
        if (playbackState == PlaybackState.Paused && AudioItem.isSameTrack(currentItem, item)) {
            resume();
        }
    }


    // Playback.
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An invalid index falls back to the current one if that is valid, else to 0; for example,
        // -1 with a valid current index of 3 plays track 3. If getItem still gives null, nothing
        // happens.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Asking for the track already loaded does not restart it: Preparing or Playing is left
        // alone, and Paused resumes.
        if (player != null && playbackState != PlaybackState.Stopped && item.isSameTrack(currentItem)) {
            // The track is already loaded: go on with it.
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // The old player is released before the new one is created, and each callback checks that
        // it comes from the current player, so a late event from the old one is dropped.
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        currentItem = item;
        requestAudioFocus();
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Live sources get non-seekable controls, which turns off both seekTo and the
        // start-position seek.
        controls = new PlaybackControls(player, !item.source.isLive());
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the playlist's folder: folder "tour" and url "a.mp3"
                // open "tour/a.mp3", and with no folder the url is opened as it is.
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns, because the player
                    // keeps its own reference.
                    afd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.url));
            }
            // State and broadcasts go out before prepareAsync, so listeners see Preparing before
            // onPrepared can fire.
            setPlaybackState(PlaybackState.Preparing);
            broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
            Intent textIntent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            textIntent.putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
            broadcast(textIntent);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            trackFailed(e.toString());
        }
    }

    /**
     * Starts the prepared player, at startPosition if one was set.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Only the current player's events count.
        if (mediaPlayer != player) {
            return;
        }
        // Seeks before starting, so playback begins at the offset.
        if (startPosition > 0 && controls.supports(PlaybackControls.Capability.SEEK_TO)) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        // The Playing state makes setPlaybackState start the player and the progress chain.
        setPlaybackState(PlaybackState.Playing);
        addPlaybackNotification(getName() + " (" + getString(R.string.audio_notification_playing) + ")");
        showTransport();
    }

    /**
     * Moves on as the playlist's repeat mode says; past the end, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (playlist != null) {
            // advance moves the current index as the repeat mode says; a null current item
            // afterwards means the end, which reports completion and stops.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            AudioItem next = playlist.getCurrentItem();
            if (next != null) {
                prepare(next);
                return;
            }
        }
        onPlaybackCompleted();
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            trackFailed("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void trackFailed(String message) {
        // Order: hook, release, Stopped (which removes the notification), then the ERROR
        // broadcast. currentItem stays set.
        onTrackError(message);
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void resume() {
        // Focus is asked for again, because a user pause gave it up.
        requestAudioFocus();
        pausedByFocusLoss = false;
        setPlaybackState(PlaybackState.Playing);
        addPlaybackNotification(getName() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /**
     * Pauses playback; a pause asked for by the user also gives up audio focus, while a pause on
     * a short focus loss keeps it so that playback resumes when focus returns.
     */
    void pause(boolean byUser) {
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        pausedByFocusLoss = !byUser;
        setPlaybackState(PlaybackState.Paused);
        if (byUser) {
            releaseAudioFocus();
        }
    }

    void skip() {
        // Skip and rewind prepare the new current item in any state, so skipping while paused
        // starts playback once the track is prepared.
        if (playlist != null && playlist.size() > 0) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            prepare(playlist.getCurrentItem());
        }
    }

    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            playlist.movePrevious();
            prepare(playlist.getCurrentItem());
        }
    }

    void stop() {
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        // Clearing the item makes getName return an empty string and hasTrack return false until
        // the next prepare.
        currentItem = null;
        releaseAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // The controls belong to the released player, so they are dropped with it.
            controls = null;
        }
    }

    /**
     * Stores the state, starts or pauses the player to match, and broadcasts STATE_CHANGED.
     */
    void setPlaybackState(PlaybackState state) {
        // previous marks real transitions: the resumed hook fires only coming from Paused, and the
        // stopped hook only when the state was not already Stopped.
        PlaybackState previous = playbackState;
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        switch (state) {
            case Playing:
                if (player != null && !player.isPlaying()) {
                    player.start();
                }
                handler.removeCallbacks(progressUpdater);
                // Restarting the chain here means the first position broadcast comes one second
                // after play or resume.
                handler.postDelayed(progressUpdater, 1000);
                if (previous == PlaybackState.Paused) {
                    onPlaybackResumed();
                }
                break;
            case Paused:
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                handler.removeCallbacks(progressUpdater);
                // Leaves the foreground but keeps the notification, which is then reposted as
                // paused and no longer ongoing.
                stopForeground(false);
                addPlaybackNotification(getName() + " (" + getString(R.string.audio_notification_paused) + ")");
                onPlaybackPaused();
                break;
            case Stopped:
                removeNotification();
                if (previous != PlaybackState.Stopped) {
                    onPlaybackStopped();
                }
                break;
            default:
                break;
        }
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", state.name());
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }


    // Notification.
    /**
     * Shows the ongoing playback notification with this text.
     */
    void addPlaybackNotification(String text) {
        notificationText = text;
        postNotification();
    }

    /**
     * Adds the transport controls (previous, play/pause, next) to the playback notification.
     */
    void showTransport() {
        transportShown = true;
        postNotification();
    }

    private void postNotification() {
        // Without text (after removeNotification or before the first play) nothing is posted, so
        // showTransport alone shows nothing.
        if (notificationText == null) {
            return;
        }
        // Only while playing is the notification ongoing and posted through startForeground;
        // otherwise it goes out as a plain notification the user can swipe away.
        boolean playing = playbackState == PlaybackState.Playing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText)
                .setOngoing(playing);
        if (transportShown) {
            // Each button has its own request code, so their pending intents stay distinct.
            builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_action_previous),
                    actionIntent(getRewindAction(), 1));
            if (playing) {
                builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause),
                        actionIntent(getPauseAction(), 2));
            } else {
                builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_action_play),
                        actionIntent(getPlayAction(), 3));
            }
            builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_next),
                    actionIntent(getSkipAction(), 4));
        }
        if (playing) {
            startForeground(R.id.audio_playback_notification, builder.build());
        } else {
            NotificationManagerCompat.from(this).notify(R.id.audio_playback_notification, builder.build());
        }
    }

    private void removeNotification() {
        stopForeground(true);
        // Cancelling as well as calling stopForeground(true) also removes a notification posted
        // with notify while paused. Resetting the text and transport flag makes the next play
        // start a fresh notification.
        NotificationManagerCompat.from(this).cancel(R.id.audio_playback_notification);
        notificationText = null;
        transportShown = false;
    }

    private PendingIntent actionIntent(String action, int requestCode) {
        // getClass() targets the running subclass, whose action getters match what its
        // onStartCommand compares against.
        return PendingIntent.getService(this, requestCode, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }


    // Broadcasts.
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        // Sent both by seekTo, with the requested position, and by the progress runnable, with the
        // player's position.
        Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
        intent.putExtra(P + "extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }


    // Audio focus.
    AudioAttributes getAudioAttributes() {
        // The player and the API 26+ focus request share these attributes.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildAudioFocusRequest() {
        // Built once and reused, so abandonAudioFocusRequest receives the same request object that
        // was used to request focus.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusGain())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // No request is made while already Focused, and the state changes only when the system
        // grants focus, so a refused request leaves NoFocus.
        if (focusState != FocusState.Focused && focusChangeListener != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusChangeListener.requestFocus(buildAudioFocusRequest())
                    : focusChangeListener.requestFocusGain(getFocusGain());
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    void releaseAudioFocus() {
        if (focusState == FocusState.Focused && focusChangeListener != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusChangeListener.abandonFocusRequest(buildAudioFocusRequest())
                    : focusChangeListener.abandonFocus();
            // Likewise, the state stays Focused if abandoning focus is not granted.
            if (abandoned) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /**
     * Asks AudioManager for focus and follows its changes: a loss pauses playback, a short loss
     * pauses it until focus returns.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Created along with the helper in onCreate, once the service's context is ready.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocusGain(int gain) {
            return audioManager.requestAudioFocus(this, getStreamType(), gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.Focused;
                    // Only a pause caused by a short loss resumes; a user pause stays paused.
                    if (pausedByFocusLoss && playbackState == PlaybackState.Paused) {
                        resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = FocusState.NoFocus;
                    // A lasting loss counts as a user pause, so a later gain does not resume
                    // playback.
                    pause(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking is not used: both short losses pause playback and leave
                    // pausedByFocusLoss set.
                    pause(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The controls of the active player; live streams cannot seek.
     */
    static class PlaybackControls {
        enum Capability { SEEK_TO }

        private final MediaPlayer player;
        private final boolean seekable;

        PlaybackControls(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supports(Capability capability) {
            // SEEK_TO is the only capability, and only seekable sources have it.
            return capability == Capability.SEEK_TO && seekable;
        }

        void seekTo(int position) {
            player.seekTo(position);
        }
    }
}
