/*
 * Exercises Playlist through small playlists whose tracks are all assets: index movement under
 * each repeat mode, shuffling around the current item, identity versus content and order
 * comparison, resource-based expandability, and cancellation in both Playlist.Loader and
 * PlaylistBuilder. The builder test runs a local HttpServer whose handler cancels the builder when
 * the feed request arrives, so the cancel lands while the build is waiting on the fetch. Each test
 * builds its own playlists, and Robolectric supplies the application Context.
 */
package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application, used both to read the resource arrays and as the Loader's file
     * location.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of the given size, passing the same name array as all three string
     * arguments of addTracks and "ASSET" as every type. For tracks = 3 the names are t0.wav,
     * t1.wav and t2.wav, so two calls with equal arguments give distinct playlists with equal
     * content.
     */
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
        }
        String[] types = new String[tracks];
        Arrays.fill(types, "ASSET");
        return new Playlist.PlaylistBuilder(id, "Title").addTracks(files, files, files, types).build();
    }

    @Test
    public void movesFollowTheRepeatMode() {
        Playlist p = playlist("Audio187027/p", 3);
        // With the repeat mode left as built, advancing a fresh playlist lands on index 0,
        // movePrevious from 0 wraps to the last index, 2, and advancing from 2 wraps back to 0.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.movePrevious();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        // A completed track: ONE_TRACK keeps index 2, ALL_TRACKS wraps 2 to 0, and OFF at the last
        // index leaves -1 with no current item.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndIdentityComparesById() {
        // Twenty tracks leave little chance that a shuffle keeps the original order, which the
        // hasSameOrder assertion below depends on.
        Playlist p = playlist("Audio187027/p", 20);
        Playlist same = playlist("Audio187027/p", 20);
        p.setCurrentIndex(5);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        // isSamePlaylist holds for an equal id despite the new order, while matches needs
        // prepareComparison first and then also rejects a 19-track playlist with the same id.
        assertTrue(p.isSamePlaylist(same));
        Playlist.prepareComparison();
        assertTrue(p.matches(same));
        assertFalse(p.hasSameOrder(same));
        assertFalse(p.matches(playlist("Audio187027/p", 19)));
        assertFalse(p.isSamePlaylist(playlist("Audio187029/p", 20)));
        assertFalse(p.isSamePlaylist(null));

        // isExpandable decides from a types array and a files array read from resources:
        // Audio187034's pair counts as expandable and Audio187027's does not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio187034_track_types, R.array.Audio187034_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio187027_track_types, R.array.Audio187027_track_files));
    }

    /** A CANCEL reaching a manager's load marks its loader; the file is then not read. */
    @Test
    public void cancelledLoaderReadsNothing() throws Exception {
        // The file is written first, so the null below comes from the loader's state and not from
        // a missing file.
        new Playlist.Loader(playlist("Audio187027/p", 2)).write(context, "p.json");
        Playlist.Loader cancelled = new Playlist.Loader();
        cancelled.state = Playlist.Loader.LoadState.CANCELLED;
        cancelled.open(context, "p.json");
        assertNull(cancelled.read(context));
    }

    @Test
    public void expansionCancelledWhileTheFeedIsFetchedGivesNull() throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio187034/p", null);
        // Port 0 binds any free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The cancel runs only once the request has arrived, yet a complete one-item feed is
            // still sent, so a null build can only come from the cancellation.
            builder.cancel();
            byte[] feed = ("<rss><channel><item><title>E</title>"
                    + "<enclosure url=\"http://127.0.0.1/e.wav\"/></item></channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // A single FEED track whose file is the local feed URL, so expanding it makes the
            // request that cancels the builder.
            builder.addTracks(new String[] {feed}, new String[] {"Feed"}, new String[] {""}, new String[] {"FEED"});
            assertNull(builder.build());
            assertTrue(builder.isCancelled());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
