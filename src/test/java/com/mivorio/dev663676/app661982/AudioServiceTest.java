/*
 * Drives one AudioService instance through play, pause, seek, skip, rewind, stop, track
 * completion, a playlist hand-off and audio focus changes, and checks what it broadcasts and what
 * its media players do. setUp registers the bundled clips with the shadow player, starts capturing
 * local broadcasts and binds the service. Each test then hands the service a playlist and calls
 * onStartCommand through send, which idles the main looper so posted work and broadcasts land
 * before the assertions. states and find read the captured broadcasts, and states also clears
 * them, so each check sees only what the last step produced.
 */
package com.mivorio.dev663676.app661982;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService bound and handed a screen's playlist, then driven with its intents. The decoder
 * is stood in for by ShadowMediaPlayer: each bundled clip of Audio187027 is registered as one
 * second long, keyed by its offset in the apk.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action and extra names: broadcasts are P + "broadcast." +
     * name and extras are P + "extra." + name.
     */
    static final String P = "com.mivorio.dev663676.app661982.";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from capture in delivery order; states empties it, find leaves it as
     * it is.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every shadow player created during the test, oldest first, so players.get(0) is the first
     * track's player and the size counts how many players the service made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private BroadcastReceiver receiver;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // Maps any asset file descriptor to "asset@" plus its start offset, so the data source the
        // service builds from an opened asset compares equal to the one clip builds for the same
        // file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String clip : new String[] {"low_tone.wav", "high_tone.wav", "silence.wav"}) {
            // Each clip is declared 1000 ms long with no preparation delay, which is why
            // getDuration reads 1000 and idling the looper for 1000 ms finishes a track.
            ShadowMediaPlayer.addMediaInfo(clip(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        receiver = capture(context, broadcasts);
        controller = Robolectric.buildService(AudioService.class).create();
        // Binding with an empty intent yields the service's binder, whose serviceRef is followed
        // to the instance under test; controller keeps driving its lifecycle.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    /** LocalBroadcastManager outlives the test, and so would a service waiting for a playlist. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Registers one receiver for the six action names under P + "broadcast.", with the default
     * category in the filter, and appends every match to into; the caller must unregister it.
     */
    static BroadcastReceiver capture(Context context, final List<Intent> into) {
        IntentFilter filter = new IntentFilter();
        for (String action : asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR", "PAUSED")) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                into.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    /** The STATE extras of the STATE_CHANGED broadcasts so far; clears the capture. */
    static List<String> states(List<Intent> broadcasts) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
                // Every state broadcast is also expected to carry PLAYER_TYPE 0; the -1 default
                // makes a missing extra fail.
                assertEquals(0, intent.getIntExtra(P + "extra.PLAYER_TYPE", -1));
            }
        }
        broadcasts.clear();
        return states;
    }

    /**
     * Gives the key a clip is registered under, its start offset inside the apk in the same
     * "asset@" form as the transform set in setUp; the descriptor is opened only to read that
     * offset.
     */
    private DataSource clip(String name) throws IOException {
        try (AssetFileDescriptor afd = context.getAssets().openFd("Audio187027/" + name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /**
     * Returns the first captured broadcast with that action, or fails listing what did arrive; it
     * never clears the capture.
     */
    private Intent find(String broadcast) {
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no " + broadcast + " in " + broadcasts);
    }

    /**
     * Calls onStartCommand directly rather than through the framework, then idles the main looper
     * so everything the command posted has run. A negative trackIndex sends no TRACK_INDEX extra
     * at all, which is how pause, skip, rewind and stop are sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen's three-track playlist built from its resource arrays under its storage key; the
     * tests expect index 0 to be low_tone.wav, 1 high_tone.wav and 2 silence.wav.
     */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.storageKey = "Audio187027/playlist_661982_663676_187027";
        return builder.addTracks(context, R.array.Audio187027_track_files, R.array.Audio187027_track_titles,
                R.array.Audio187027_track_descriptions, R.array.Audio187027_track_types).build();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the content text of the notification posted under
        // R.id.audio_playback_notification.
        return shadowOf(shadowOf(manager).getNotification(R.id.audio_playback_notification)).getContentText().toString();
    }

    private ShadowMediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @Test
    public void playsPausesResumesSkipsAndStopsAScreensAssetPlaylist() throws IOException {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals("Low tone", find("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        find("TRACK_CHANGED");
        assertEquals(asList("Preparing", "Playing"), states(broadcasts));
        // The first play creates one player, loaded with the first clip and left started.
        assertEquals(clip("low_tone.wav"), lastPlayer().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("Low tone (Playing)", notificationText());

        send(service.getPauseAction(), -1);
        assertEquals(asList("Paused"), states(broadcasts));
        assertEquals(ShadowMediaPlayer.State.PAUSED, lastPlayer().getState());
        assertEquals("Low tone (Paused)", notificationText());
        // The play button sends the current index: the paused track goes on.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(asList("Playing"), states(broadcasts));
        // Resuming reuses the paused player instead of creating a second one.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        assertEquals("Low tone (Playing)", notificationText());

        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        // seekTo reports the new position in a POSITION_CHANGED broadcast once the looper runs;
        // the capture is cleared by hand because no states call follows to do it.
        assertEquals(500, find("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        broadcasts.clear();

        // Skipping moves the playlist from index 0 to 1, builds a new player for the next clip and
        // releases the first one, leaving it in END.
        send(service.getSkipAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("High tone", find("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(asList("Preparing", "Playing"), states(broadcasts));
        assertEquals(clip("high_tone.wav"), lastPlayer().getDataSource());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Rewinding from index 1 goes back to index 0 and loads low_tone.wav again in a fresh
        // player.
        send(service.getRewindAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(asList("Preparing", "Playing"), states(broadcasts));
        assertEquals(clip("low_tone.wav"), lastPlayer().getDataSource());

        // Stop releases the current player, leaves the foreground, and records Stopped on the
        // playlist as well as in the service.
        send(service.getStopAction(), -1);
        assertEquals(asList("Stopped"), states(broadcasts));
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void completedTrackMovesOnThenStopsAtTheEndAndABadClipReportsAnError() {
        service.setPlaylist(screenPlaylist());
        // Starting at index 1 leaves two tracks to run: the first 1000 ms of looper time completes
        // high_tone.wav and advances to index 2, the second completes silence.wav, and with no
        // track after it the service stops instead of moving on.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Silence", service.getNowPlayingText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states(broadcasts));

        // A one-track playlist whose asset file is not bundled, so preparing it fails.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio187027/bad", null);
        service.setPlaylist(builder.addTracks(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"ASSET"}).build());
        send(service.getPlayAction(), 0);
        // The failure arrives as an ERROR broadcast with a message, and the service ends stopped
        // rather than left preparing.
        assertNotNull(find("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysTheTrackOnceItIsDelivered() throws InterruptedException {
        service.setPlaylist(screenPlaylist());
        Intent load = new Intent("test.LOAD", null, context, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        // This id differs from the playlist current in the service, so index 2 cannot be played
        // yet; the service is expected to fire the supplied PendingIntent to load that playlist
        // and stay stopped meanwhile.
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio187027/saved");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The PendingIntent started the test.LOAD intent, showing the load was requested.
        assertEquals("test.LOAD", shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        final Playlist other = new Playlist.PlaylistBuilder("Audio187027/other", null).build();
        final Playlist saved = screenPlaylist();
        saved.id = "Audio187027/saved";
        // Managers call in from their worker thread.
        Thread manager = new Thread(() -> {
            // A playlist with another id is delivered first; the assertions below show that only
            // the one with the requested id becomes current.
            AudioService.onPlaylistLoaded(other);
            AudioService.onPlaylistLoaded(saved);
        });
        manager.start();
        // join makes both deliveries complete before the main looper is idled to run the work they
        // posted.
        manager.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved, service.getPlaylist());
        // Once the right playlist arrives, the track index from the original play intent is
        // selected and playback starts.
        assertEquals(2, saved.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void focusLossPausesAndOnlyAShortLossResumesOnGain() {
        service.setPlaylist(screenPlaylist());
        send(service.getPlayAction(), 0);
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // Playing requests audio focus with the service's own listener, which the steps below call
        // directly to simulate focus changes.
        assertSame(service.focusChangeListener, audio.getLastAudioFocusRequest().listener);
        assertEquals(AudioService.FocusState.Focused, service.focusState);

        // A transient loss pauses and the following gain resumes.
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A permanent loss also pauses, but a later gain leaves playback paused.
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        send(service.getStopAction(), -1);
        // Stopping abandons the focus request and resets focusState to NoFocus.
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
    }
}
