/*
 * Runs the Audio187030 screen inside a ScreenHost, using the find, click and read helpers shared
 * from ScreensTest. The first test walks through the transport buttons, sharing, the track info
 * dialog and both mode indicators. It pumps the host after each click, so AudioService has acted
 * before its state is checked. The second test stores a playlist through
 * Audio187030_PlaylistManager's SAVE action, clears the manager's current playlist and loads the
 * file again, so the screen can only show what came back from storage.
 */
package com.mivorio.dev663676.app661982;

import static com.mivorio.dev663676.app661982.ScreensTest.click;
import static com.mivorio.dev663676.app661982.ScreensTest.contextItem;
import static com.mivorio.dev663676.app661982.ScreensTest.dialog;
import static com.mivorio.dev663676.app661982.ScreensTest.modes;
import static com.mivorio.dev663676.app661982.ScreensTest.optionsMenu;
import static com.mivorio.dev663676.app661982.ScreensTest.row;
import static com.mivorio.dev663676.app661982.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

/**
 * Audio187030, the screen written after its siblings, does what they do through its own code:
 * plays, pauses, moves, shares, shows track info and changes modes, and takes a playlist reloaded
 * by its own manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio187030Test {
    /**
     * Prefix of the manager's own actions; the FILENAME extra below uses the shared
     * PlaylistManager prefix instead.
     */
    private static final String MANAGER = "com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.";
    /**
     * One host per test; tearDown stops it, so no screen or service carries over into the next
     * test.
     */
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void playsPausesMovesSharesShowsTrackInfoAndChangesModes() throws IOException {
        Activity screen = ScreensTest.startsAndPlays(host, Audio187030.class, R.string.Audio187030_activity_title,
                new String[] {"Chime", "Buzz"}, 0);
        click(screen, R.id.pause);
        // Lets the service act on the click before its state is read.
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
        click(screen, R.id.play);
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        click(screen, R.id.next);
        host.pump();
        assertEquals("Buzz", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        host.pump();
        assertEquals("Chime", host.audio.getCurrentItem().title);

        // After prev, Chime is the current item, so its title goes into the shared text.
        optionsMenu(screen).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ((Audio187030) screen).onContextItemSelected(contextItem(screen, 1, 6));
        // The context item targets row 1, Buzz, while Chime plays, so the dialog shows that row's
        // details; it may appear only after more looper work, hence the pump until it does.
        host.pumpUntil(() -> dialog() instanceof AlertDialog);
        View info = dialog().getWindow().getDecorView();
        assertEquals("Buzz", text(info, R.id.title_text));
        assertEquals("Half a second at 150 Hz.", text(info, R.id.description_text));
        dialog().dismiss();

        // One click on each indicator; the service takes the new modes, and they are also written
        // to the modes preferences under PLAYLIST_MODE and REPEAT_MODE.
        click(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals("SHUFFLE", modes(host).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals("ONE_TRACK", modes(host).getString("REPEAT_MODE", null));
        // With shuffle on, the shared check taps rows and compares what plays with what each row
        // shows.
        ScreensTest.shuffledRowsPlayWhatTheyShow(host, screen);
    }

    @Test
    public void takesThePlaylistItsManagerReloads() throws IOException {
        // Started first, so the screen is running when the manager's load finishes.
        Activity screen = host.start(Audio187030.class);
        // A playlist stored under the screen's file name, in another order than the resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.storageKey = "Audio187030/playlist_661982_663676_187030";
        // Buzz comes first, the reverse of the resources, so the rows can show this order only if
        // the reloaded playlist was taken.
        builder.addTracks(new String[]{"buzz.wav", "chime.wav"}, new String[]{"Buzz", "Chime"},
                new String[]{"", ""}, new String[]{"ASSET", "ASSET"});
        // SAVE writes the manager's current playlist, so that playlist is set before the request.
        Audio187030_PlaylistManager.setCurrentPlaylist(builder.build());
        final File file = host.app.getFileStreamPath("Audio187030_playlist.json");
        // The extra carries a bare name; the test waits for the same name in the app's files
        // directory.
        host.app.startService(new Intent(MANAGER + "action.SAVE", null, host.app, Audio187030_PlaylistManager.class)
                .putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", file.getName()));
        // The file appearing is the only sign that SAVE finished.
        host.pumpUntil(file::exists);
        // Cleared so the screen cannot take the playlist from memory; it has to come through the
        // load.
        Audio187030_PlaylistManager.setCurrentPlaylist(null);

        host.app.startService(Audio187030_PlaylistManager.createLoadIntent(host.app, file.getName()));
        // The first row shows Buzz only with the reloaded order.
        host.pumpUntil(() -> "Buzz".equals(text(row(screen, 0), R.id.row_title)));
        assertEquals("Chime", text(row(screen, 1), R.id.row_title));
        // The screen stores what it took, through the same manager.
        host.pumpUntil(() -> Audio187030_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
    }
}
