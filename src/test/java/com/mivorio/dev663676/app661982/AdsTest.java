/*
 * Drives AdHelper and AudioService under Robolectric, where started services are only recorded.
 * Each test takes the intent AdHelper started from ShadowApplication and hands it to a
 * ServiceController by hand. showInterstitial performs a screen's load-then-resume order and
 * checks that the first service started is the pause request. The main looper is idled after each
 * step, so posted work and local broadcasts are delivered before the next assertion.
 */
package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The ads as the screens use them: the interstitial pauses AudioService while it is shown (on the
 * ads stand-in) and resumes the paused item when it closes; banners have no ready helper.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String P = "com.mivorio.dev663676.app661982.";
    private static final String URL = "https://example.com/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Built through setup, so the activity has gone through create, start and resume before the
     * helpers get it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Runs everything now due on the main looper, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads the interstitial as a screen does and shows it as a restarted screen does. */
    private Intent showInterstitial() {
        AdHelper.loadInterstitial(this.activity);
        idle();
        // Showing happens on resume, so it must follow the load and the idle that lets the load
        // finish.
        AdHelper.resumeAds();
        // The pause request is returned rather than delivered, so each test decides which service
        // instance gets it.
        Intent pause = this.shadowApp.getNextStartedService();
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", pause.getAction());
        return pause;
    }

    @Test
    public void interstitialPausesPlayingAudioAndPlaysTheSameItemAgainWhenClosed() {
        // Gives the shadow player a 60 s length for the URL and no preparation delay, so preparing
        // it succeeds at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Created but not started; the playlist is set directly on the instance before the first
        // PLAY.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        service.get().setPlaylist(new Playlist.PlaylistBuilder("ads", "Ads")
                .addTracks(new String[] { URL }, new String[] { "Track" }, new String[] { null },
                        new String[] { AudioSource.REMOTE.name() })
                .build());
        // Start ids 1, 2 and 3 go to the same instance, as successive framework starts would.
        service.withIntent(new Intent(P + "audio.action.PLAY", null, this.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0)).startCommand(0, 1);
        idle();
        assertTrue(service.get().isPlaying());

        // The pause request goes to the instance that is playing.
        service.withIntent(showInterstitial()).startCommand(0, 2);
        idle();
        assertTrue(service.get().isPaused());

        // The stand-in reports the close; the helper has kept the item from the PAUSED broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The resume request is again only recorded by ShadowApplication, then passed on by hand.
        Intent play = this.shadowApp.getNextStartedService();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", play.getAction());
        service.withIntent(play).startCommand(0, 3);
        assertTrue(service.get().isPlaying());
        assertEquals(URL, service.get().getCurrentItem().url);
    }

    @Test
    public void interstitialWithNoAudioPlayingShowsAndResumesNothing() {
        // A fresh service that never played gets the pause request, so there is nothing to pause.
        Robolectric.buildService(AudioService.class, showInterstitial()).create().startCommand(0, 1);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No service is started after a second of looper time, so no resume request was made.
        assertNull(this.shadowApp.getNextStartedService());
    }

    @Test
    public void bannerContainerIsHiddenWithoutAReadyHelper() {
        LinearLayout adLayout = new LinearLayout(this.activity);
        AdHelper.loadBanner(this.activity, adLayout);
        assertEquals(View.GONE, adLayout.getVisibility());
        // A null container is accepted; the test passes as long as this call returns.
        AdHelper.loadBanner(this.activity, null);
    }
}
