package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The audio screens started in Robolectric with a bound AudioService and their playlist managers,
 * driven through their views, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreensTest {
    private ScreenHost host;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves stubs/server where Audio187034's arrays name the podcast host and stream server. */
    private void serveStubs() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/server", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private <T extends Activity> T start(Class<T> screen) throws IOException {
        host.withClips(screen.getSimpleName());
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.pump();
        return activity;
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int icon(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Starts the screen, checks its title, first rows and idle controls, then taps a row. */
    private void startsAndPlays(Class<? extends Activity> screen, int titleRes, String[] rows, int tap,
                                String total) throws IOException {
        Activity activity = start(screen);
        assertEquals(activity.getString(titleRes), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(row(activity, i), R.id.row_title));
        }
        assertTrue(shown(activity, R.id.play));
        assertTrue(!shown(activity, R.id.pause) && shown(activity, R.id.prev) && shown(activity, R.id.next)
                && shown(activity, R.id.indicator_shuffle) && shown(activity, R.id.indicator_repeat));
        assertEquals("No track", text(activity, R.id.track_title));

        row(activity, tap).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertEquals(rows[tap], host.audio.getCurrentItem().title);
        assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
        assertEquals(rows[tap], text(activity, R.id.track_title));
        assertEquals(total, text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, row(activity, tap).findViewById(R.id.row_state).getVisibility());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(row(activity, tap), R.id.row_state));
        assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void screen187027StartsAndPlaysATappedRow() throws IOException {
        startsAndPlays(Audio187027.class, R.string.Audio187027_activity_title,
                new String[] {"Low tone", "High tone", "Silence"}, 1, "0:01");
    }

    @Test
    public void screen187029StartsAndPlaysATappedRow() throws IOException {
        startsAndPlays(Audio187029.class, R.string.Audio187029_activity_title, new String[] {"Beep", "Hum"}, 1, "0:01");
    }

    @Test
    public void screen187034StartsWithItsExpandedFeedAndPlaysATappedRow() throws IOException {
        serveStubs();
        startsAndPlays(Audio187034.class, R.string.Audio187034_activity_title,
                new String[] {"Ping", "Drone", "Episode 1", "Episode 2", "Local test stream"}, 1, "0:01");
    }
}
