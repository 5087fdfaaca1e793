/*
 * Drives SoundboardService by calling onStartCommand directly with its soundboard actions and
 * watches the state broadcasts, the foreground notification and the player shadows. One test plays
 * a clip given by URL, restarts it with PLAY, pauses and resumes it with the item from the PAUSED
 * broadcast, then plays it to its end and plays it again. The helpers capture and states come from
 * AudioServiceTest, and send idles the main looper after each command so its effects are visible.
 */
package com.mivorio.dev663676.app661982;

import static com.mivorio.dev663676.app661982.AudioServiceTest.P;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * SoundboardService driven with its own soundboard actions; the clip is a URL data source that
 * ShadowMediaPlayer knows as two seconds long.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Soundboard action prefix, e.g. S + "URL" or S + "PAUSE_IF_PLAYING".
     */
    private static final String S = P + "soundboard.action.";

    @Test
    public void playsAClipByUrlRestartsItOnPlayAndPausesAndResumesIt() {
        Uri clip = Uri.parse("file:///sdcard/clips/bell.ogg");
        // MediaInfo(2000, 0) gives this data source a 2000 ms length and no preparation delay, so
        // Playing follows Preparing within one idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.toString()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadows in creation order, so the test can see whether a command built a
        // new player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        List<Intent> broadcasts = new ArrayList<>();
        // The receiver is unregistered at the end, before the controller destroys the service.
        BroadcastReceiver receiver = AudioServiceTest.capture(RuntimeEnvironment.getApplication(), broadcasts);
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();

        send(service, new Intent(S + "URL", clip));
        assertEquals(asList("Preparing", "Playing"), AudioServiceTest.states(broadcasts));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals("bell.ogg (Playing)", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString());

        // A second PLAY while the clip plays starts it again from 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The shadow advances the play position with the looper clock, so 700 ms of idling puts it
        // at 700 ms or later.
        assertTrue(service.getPosition() >= 700);
        send(service, new Intent(S + "PLAY"));
        // Back to 0, so PLAY restarted the clip instead of ignoring a clip already playing.
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        send(service, new Intent(S + "PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        // The pause must be the latest broadcast, and it carries the clip's item.
        Intent paused = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.PAUSED", paused.getAction());
        AudioItem item = paused.getParcelableExtra(P + "extra.AUDIO_ITEM");
        assertEquals(clip.toString(), item.url);
        // Hands back the item from the PAUSED broadcast, as the notification's resume action
        // would.
        send(service, new Intent(S + "PLAY_IF_PAUSED").putExtra(P + "extra.AUDIO_ITEM", item));
        assertTrue(service.isPlaying());

        // Played to its end the clip stops; its PLAY intent plays it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The clip restarted at 0 and is 2000 ms long, so 2000 more ms reaches its end.
        assertTrue(service.isStopped());
        send(service, new Intent(S + "PLAY"));
        assertTrue(service.isPlaying());
        // Playing again after the stop builds a second player on the same data source instead of
        // reusing the first.
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(clip.toString()), players.get(1).getDataSource());
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Bypasses the controller so each intent reaches the same live service, then idles the main
     * looper so posted work and broadcasts land before the next assertion.
     */
    private static void send(SoundboardService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
