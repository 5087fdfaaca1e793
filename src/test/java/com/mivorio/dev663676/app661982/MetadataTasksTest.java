/*
 * Runs AssetMetadataTask, RemoteTrackInfoTask and MetadataFetchTask one at a time and records what
 * each reports through a shared listener type. The shadow retriever supplies tag values keyed by
 * data source or URL, and a local HTTP server answers the stats page with whatever page holds when
 * the request arrives. finish blocks on each task and then idles the main looper, so the
 * listener's list is complete before the test reads it.
 */
package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each metadata task alone, against its source: tags registered with the shadow retriever (as a
 * device's tag reader would give them), and a Shoutcast 7.html page served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** What the server answers at /7.html. */
    private volatile String page;
    /**
     * Points at /live/stream.mp3 on the local server, which only serves /7.html, so the fetch
     * tests expect the task to reach the stats page from the host and port alone.
     */
    private String streamUrl;

    /** Records every callback in order. */
    private static class Calls implements MetadataFetchTask.ResultListener, TrackInfoListener {
        /**
         * Results, errors and track info all land in one list, so a test can check both how many
         * callbacks came and in what order.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onResult(ListenerStats stats) {
            calls.add(stats);
        }

        @Override
        public void onError(String url, int code) {
            // An error is recorded as the URL and code joined by a space, the form the error test
            // compares against.
            calls.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; streamUrl reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Runs on the server's handler thread, hence page is volatile; the test that sets page
            // to null stops the server first, so a null page is never served.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get returns once the background work is done, waiting at most ten seconds; results
        // posted back to the main thread reach the listener only after the main looper is idled.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTaskReturnsTheTagsOfItsClip() throws Exception {
        AssetFileDescriptor clip = context.getAssets().openFd("Audio187027/high_tone.wav");
        // Built from the descriptor, offset and length, the same three values the task is expected
        // to pass the retriever, so the registered tags are found.
        DataSource source = DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Calls listener = new Calls();

        finish(new AssetMetadataTask(listener).execute(clip));

        // Exactly one callback, carrying all three tags.
        assertEquals(1, listener.calls.size());
        TrackInfo info = (TrackInfo) listener.calls.get(0);
        assertEquals("Tone Maker", info.artist);
        assertEquals("Test Tones", info.album);
        assertEquals("2020", info.year);
    }

    @Test
    public void remoteTaskReturnsTheTagsOfItsUrlOrNullWhenItHasNone() throws Exception {
        // The URLs only serve as keys for the shadow retriever; the second one has no metadata
        // registered.
        String url = "http://127.0.0.1:1/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        Calls listener = new Calls();

        finish(new RemoteTrackInfoTask(listener).execute(url));
        finish(new RemoteTrackInfoTask(listener).execute("http://127.0.0.1:1/untagged.mp3"));

        assertEquals(2, listener.calls.size());
        TrackInfo info = (TrackInfo) listener.calls.get(0);
        assertEquals("Remote Artist", info.artist);
        assertNull(info.album);
        // A URL with no tags still gets a callback, with a null TrackInfo rather than an empty
        // one.
        assertNull(listener.calls.get(1));
    }

    @Test
    public void fetchTaskReturnsTheSevenFieldsOfTheStreamsStatsPage() throws Exception {
        // Seven comma-separated fields: current 12, online 1, peak 40, max 100, total 9, bitrate
        // 128, then the title. Everything after the sixth comma is one title, commas included, and
        // &amp; is decoded to &.
        page = "<html><body>12,1,40,100,9,128,Band - Song, Live &amp; Loud</body></html>";
        Calls listener = new Calls();

        finish(new MetadataFetchTask(listener).execute(streamUrl));

        assertEquals(1, listener.calls.size());
        ListenerStats stats = (ListenerStats) listener.calls.get(0);
        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.online);
        assertEquals(40, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(9, stats.totalListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Band - Song, Live & Loud", stats.getSongTitle());
    }

    /** -1 and -3 are remembered by the screens so the stream is not asked again; -2 is not. */
    @Test
    public void fetchTaskReportsTheErrorThenEmptyWhenThereAreNoStats() throws Exception {
        // One page per failure: text with no stats fields, fields that are not numbers, and no
        // server at all.
        String[] pages = {
                "<html><body>It works!</body></html>",
                "<html><body>a,b,c,d,e,f,g</body></html>",
                null,
        };
        // Codes expected for those pages in order: -1 for a page without the fields, -3 for
        // non-numeric fields, -2 when the connection fails.
        int[] codes = {-1, -3, -2};
        for (int i = 0; i < pages.length; i++) {
            page = pages[i];
            // The connection-failure case is last because stopping the server ends it for any
            // later case.
            if (page == null) {
                server.stop(0);
            }
            Calls listener = new Calls();

            finish(new MetadataFetchTask(listener).execute(streamUrl));

            assertEquals(2, listener.calls.size());
            assertEquals(streamUrl + " " + codes[i], listener.calls.get(0));
            // Every failure is followed by a result carrying the shared empty stats instance,
            // compared by identity.
            assertSame(ListenerStats.empty(), listener.calls.get(1));
        }
    }
}
