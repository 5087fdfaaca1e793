/*
 * Starts the playlist manager service of each of four screens with LOAD, SAVE and EXPAND intents
 * and checks the broadcasts, the playlist left current and the stored status. run builds and
 * starts the service the way the framework would, then polls the main looper until the wanted
 * broadcast is captured, because the managers finish their work on a worker thread. Before each
 * step a test seeds or clears the manager's static current playlist, so a successful LOAD must be
 * what put a playlist back there. Files saved by one step are read by a later step of the same
 * test, so the steps depend on their order.
 */
package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev663676.app661982.ScreenHost.LocalAudio187034Manager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts each screen's playlist manager with its LOAD, SAVE and EXPAND intents and checks the
 * broadcasts it sends, the playlist it leaves current and the status it stores.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String P = "com.mivorio.dev663676.app661982.";
    /**
     * Key prefix for every manager extra, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Context context = app;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every service started by run, destroyed in stop so no manager outlives its test.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // One filter covers the five broadcast names of all four screens, each under P + screen +
        // ".PlaylistManager.broadcast.".
        for (String screen : new String[] {"Audio187027", "Audio187029", "Audio187030", "Audio187034"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager and the managers' worker threads would outlive the test. */
    @After
    public void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ServiceController<?> controller : started) {
            controller.destroy();
        }
    }

    @Test
    public void audio187027SavesLoadsAndReportsAMissingFile() throws Exception {
        // The prefix the manager's actions and broadcasts are built on, e.g. prefix +
        // "action.EXPAND".
        String prefix = Audio187027_PlaylistManager.getActionPrefix();
        // EXPAND fills the playlist already current, so a track-less seed carrying the storage key
        // is set first.
        Audio187027_PlaylistManager.setCurrentPlaylist(seed("Audio187027/playlist_661982_663676_187027"));
        // FILENAME is empty here, and the stored status after expanding is EXPANDED rather than
        // SAVED.
        Intent expand = arrays(new Intent(prefix + "action.EXPAND"), R.array.Audio187027_track_files,
                R.array.Audio187027_track_titles, R.array.Audio187027_track_descriptions,
                R.array.Audio187027_track_types).putExtra(EXTRA + "FILENAME", "");
        Intent expanded = run(Audio187027_PlaylistManager.class, expand, prefix + "broadcast.PLAYLIST_EXPANDED");
        Playlist playlist = Audio187027_PlaylistManager.getCurrentPlaylist();
        // The expansion is reported under the seed's storage key as the playlist id.
        assertEquals("Audio187027/playlist_661982_663676_187027", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTracks(playlist, "low_tone.wav", "high_tone.wav", "silence.wav");
        assertEquals(PlaylistStatus.EXPANDED, Audio187027_PlaylistManager.getStatus(app));

        // These fields are set before saving so the reload below can show they survive the file.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.title = "Tones";
        playlist.album = "Test Tones";
        run(Audio187027_PlaylistManager.class, new Intent(prefix + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio187027_playlist.json"), prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio187027_PlaylistManager.getStatus(app));

        // Without a max-age extra the manager accepts a file up to a day old.
        Audio187027_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(Audio187027_PlaylistManager.class, new Intent(prefix + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", "Audio187027_playlist.json"), prefix + "broadcast.PLAYLIST_LOADED");
        // A successful load replaces the null current playlist with the one read back.
        Playlist back = Audio187027_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSameTracks(playlist, back);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals("Tones", back.title);
        assertEquals("Test Tones", back.album);
        // folder comes back as the screen's name although this test never set it.
        assertEquals("Audio187027", back.folder);
        assertEquals(PlaylistStatus.FRESH, Audio187027_PlaylistManager.getStatus(app));

        // A LOAD from createLoadIntent for a file never saved is answered with PLAYLIST_NOT_LOADED
        // and status NOT_FOUND.
        Intent missing = run(Audio187027_PlaylistManager.class,
                Audio187027_PlaylistManager.createLoadIntent(context, "missing.json"),
                prefix + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio187027_PlaylistManager.getStatus(app));
    }

    @Test
    public void audio187029ExpansionKeepsTheModesAndIsSaved() throws Exception {
        String prefix = Audio187029_PlaylistManager.getActionPrefix();
        Playlist seed = seed("Audio187029/playlist_661982_663676_187029");
        seed.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio187029_PlaylistManager.setCurrentPlaylist(seed);
        // Same EXPAND as above but through the manager's ACTION_EXPAND constant, with a file name
        // and saving requested.
        Intent expand = arrays(new Intent(Audio187029_PlaylistManager.ACTION_EXPAND), R.array.Audio187029_track_files,
                R.array.Audio187029_track_titles, R.array.Audio187029_track_descriptions,
                R.array.Audio187029_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio187029_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the run waits for PLAYLIST_SAVED; the first broadcast captured
        // is PLAYLIST_EXPANDED, so the expansion is reported before the save.
        run(Audio187029_PlaylistManager.class, expand, prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        Playlist expanded = Audio187029_PlaylistManager.getCurrentPlaylist();
        assertTracks(expanded, "beep.wav", "hum.wav");
        // The seed's shuffle and repeat modes carry over into the expanded playlist.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // After expand-and-save the stored status is SAVED, not EXPANDED.
        assertEquals(PlaylistStatus.SAVED, Audio187029_PlaylistManager.readStoredStatus(app));

        // Clearing the current playlist makes the load below come from the file alone.
        Audio187029_PlaylistManager.setCurrentPlaylist(null);
        run(Audio187029_PlaylistManager.class,
                Audio187029_PlaylistManager.createLoadIntent(context, "Audio187029_playlist.json"),
                prefix + "broadcast.PLAYLIST_LOADED");
        Playlist back = Audio187029_PlaylistManager.getCurrentPlaylist();
        assertSameTracks(expanded, back);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        // The file was written moments ago, so the load records FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio187029_PlaylistManager.readStoredStatus(app));
    }

    @Test
    public void audio187030CallsAnOldFileStaleUnlessAnyAgeIsAccepted() throws Exception {
        String prefix = Audio187030_PlaylistManager.getActionPrefix();
        // Built with its tracks directly rather than seeded and expanded, so SAVE has something to
        // write.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.storageKey = "Audio187030/playlist_661982_663676_187030";
        Playlist playlist = builder.addTracks(context, R.array.Audio187030_track_files, R.array.Audio187030_track_titles,
                R.array.Audio187030_track_descriptions, R.array.Audio187030_track_types).build();
        Audio187030_PlaylistManager.setCurrentPlaylist(playlist);
        run(Audio187030_PlaylistManager.class, new Intent(prefix + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio187030_playlist.json"), prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio187030_PlaylistManager.readStatus(app));

        // Sleeping 20 ms makes the file older than the 10 ms max age sent next, so 20 > 10 and the
        // load must call it STALE.
        Thread.sleep(20);
        Intent stale = run(Audio187030_PlaylistManager.class, new Intent(prefix + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", "Audio187030_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), prefix + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio187030_PlaylistManager.readStatus(app));
        // A stale file leaves the current playlist untouched, the very same instance.
        assertSame(playlist, Audio187030_PlaylistManager.getCurrentPlaylist());

        // The LOAD from createLoadIntent accepts the same file that was stale a moment ago.
        run(Audio187030_PlaylistManager.class,
                Audio187030_PlaylistManager.createLoadIntent(context, "Audio187030_playlist.json"),
                prefix + "broadcast.PLAYLIST_LOADED");
        assertSameTracks(playlist, Audio187030_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audio187030_PlaylistManager.readStatus(app));
    }

    @Test
    public void audio187034ExpandsItsFeedFromTheLocalServer() throws Exception {
        // The stub server runs only during the expansion and is stopped in finally even if run
        // fails.
        HttpServer server = ScreenHost.stubServer();
        try {
            Audio187034_PlaylistManager.setCurrentPlaylist(seed("Audio187034/playlist_661982_663676_187034"));
            // LocalAudio187034Manager is started for the expansion; the expected live URL below is
            // built on its port.
            run(LocalAudio187034Manager.class, expand34(), Audio187034_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        } finally {
            server.stop(0);
        }
        assertEquals(Audio187034_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
        Playlist playlist = Audio187034_PlaylistManager.getCurrentPlaylist();
        // Five tracks: the two bundled clips, two episodes at fixed URLs and the live stream on
        // LocalAudio187034Manager.port.
        assertTracks(playlist, "ping.wav", "drone.wav", "http://127.0.0.1:8000/episode1.wav",
                "http://127.0.0.1:8000/episode2.wav", "http://127.0.0.1:" + LocalAudio187034Manager.port + "/live.wav");
        // Index 2, the first episode, keeps its title and description and is marked cacheable.
        AudioItem episode = playlist.getItem(2);
        assertEquals("Episode 1", episode.title);
        assertEquals("A one-second 440 Hz tone.", episode.description);
        assertTrue(episode.isCacheable());
        // Index 4, the live URL, has a live source.
        assertTrue(playlist.getItem(4).source.isLive());
        assertEquals(PlaylistStatus.SAVED, Audio187034_PlaylistManager.readStatus(app));

        // The saved expansion loads back without the server.
        Audio187034_PlaylistManager.setCurrentPlaylist(null);
        // The screen's own manager reads the saved file back while the stub server is already
        // stopped.
        run(Audio187034_PlaylistManager.class,
                Audio187034_PlaylistManager.createLoadIntent(context, "Audio187034_playlist.json"),
                Audio187034_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertSameTracks(playlist, Audio187034_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audio187034_PlaylistManager.readStatus(app));
    }

    @Test
    public void audio187034ReportsAnErrorWhenTheServerIsDown() throws Exception {
        // Binding a socket and closing it again leaves a port nothing listens on, so the expansion
        // cannot connect.
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            LocalAudio187034Manager.port = closed.getLocalPort();
        }
        Playlist seed = seed("Audio187034/playlist_661982_663676_187034");
        Audio187034_PlaylistManager.setCurrentPlaylist(seed);
        Intent error = run(LocalAudio187034Manager.class, expand34(), Audio187034_PlaylistManager.BROADCAST_ERROR);
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // The error broadcast names the seed's id, the playlist that failed to expand.
        assertEquals(seed.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio187034_PlaylistManager.readStatus(app));
        // A failed expansion keeps the seed current and writes no file, even though saving was
        // requested.
        assertSame(seed, Audio187034_PlaylistManager.getCurrentPlaylist());
        assertFalse(context.getFileStreamPath("Audio187034_playlist.json").exists());
    }

    /** The EXPAND intent that Audio187034 sends. */
    private static Intent expand34() {
        // The expansion reads the screen's four track arrays and saves to
        // Audio187034_playlist.json when done.
        return arrays(new Intent(Audio187034_PlaylistManager.ACTION_EXPAND), R.array.Audio187034_track_files,
                R.array.Audio187034_track_titles, R.array.Audio187034_track_descriptions,
                R.array.Audio187034_track_types)
                .putExtra(Audio187034_PlaylistManager.EXTRA_FILENAME, "Audio187034_playlist.json")
                .putExtra(Audio187034_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Puts the resource ids of a screen's four track arrays under the manager's extra keys and
     * returns the same intent for chaining.
     */
    private static Intent arrays(Intent intent, int files, int titles, int descriptions, int types) {
        return intent.putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
    }

    /** The track-less playlist a screen hands its manager before EXPAND. */
    private Playlist seed(String storageKey) {
        // AUTOMATIC source, the storage key and no tracks, as a screen seeds it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.storageKey = storageKey;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        return builder.build();
    }

    /**
     * Starts the service with the intent as the framework does, and waits until it broadcasts the
     * given action; returns that broadcast.
     */
    private Intent run(Class<? extends Service> service, Intent intent, String action) throws InterruptedException {
        // Cleared first so a match can only be a broadcast sent after this start.
        received.clear();
        // The explicit class makes buildService create that service with this intent.
        intent.setClass(context, service);
        // create then startCommand with flags 0 and start id 1, as the framework calls them; the
        // controller is kept so stop can destroy it.
        started.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
        // Polls for up to 30 seconds: each round idles the main looper so queued broadcasts are
        // delivered, scans for the action, then sleeps 20 ms to give the worker thread time.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : received) {
                // Returns the first match; other broadcasts of the same run stay in received,
                // which tests read to check order.
                if (action.equals(broadcast.getAction())) {
                    return broadcast;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action + " among " + received);
    }

    /**
     * Checks the track count and each track's url in order.
     */
    private static void assertTracks(Playlist playlist, String... urls) {
        assertNotNull(playlist);
        assertEquals(urls.length, playlist.size());
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], playlist.getItem(i).url);
        }
    }

    /**
     * Compares id, size and each item's url, title, description and source; playlist-level fields
     * such as modes are checked by the callers.
     */
    private static void assertSameTracks(Playlist expected, Playlist actual) {
        assertNotNull(actual);
        assertEquals(expected.id, actual.id);
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            AudioItem a = expected.getItem(i);
            AudioItem b = actual.getItem(i);
            assertEquals(a.url, b.url);
            assertEquals(a.title, b.title);
            assertEquals(a.description, b.description);
            assertEquals(a.source, b.source);
        }
    }
}
