package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/**
 * Audio187030, the screen written after its siblings: it starts with its own title and tracks,
 * plays a tapped row through AudioService, and takes a playlist reloaded by its own manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187030Test {
    private static final String MANAGER = "com.mivorio.dev663676.app661982.Audio187030.PlaylistManager.";
    private ScreenHost host;
    private Audio187030 screen;

    @Before
    public void setUp() throws IOException {
        host = new ScreenHost().withClips("Audio187030");
        screen = Robolectric.buildActivity(Audio187030.class).setup().visible().get();
        host.pump();
    }

    @Test
    public void showsItsTracksAndPlaysATappedRow() {
        assertEquals("Audio 187030", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Buzz", rowTitle(1));

        row(1).performClick();
        host.pump();

        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertEquals("Buzz", host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void takesThePlaylistItsManagerReloads() {
        // A playlist stored under the screen's file name, in another order than the resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.storageKey = "Audio187030/playlist_661982_663676_187030";
        builder.addTracks(new String[]{"buzz.wav", "chime.wav"}, new String[]{"Buzz", "Chime"},
                new String[]{"", ""}, new String[]{"ASSET", "ASSET"});
        Audio187030_PlaylistManager.setCurrentPlaylist(builder.build());
        final File file = host.app.getFileStreamPath("Audio187030_playlist.json");
        host.app.startService(new Intent(MANAGER + "action.SAVE", null, host.app, Audio187030_PlaylistManager.class)
                .putExtra("com.mivorio.dev663676.app661982.PlaylistManager.extra.FILENAME", file.getName()));
        host.pumpUntil(file::exists);
        Audio187030_PlaylistManager.setCurrentPlaylist(null);

        host.app.startService(Audio187030_PlaylistManager.createLoadIntent(host.app, file.getName()));
        host.pumpUntil(() -> "Buzz".equals(rowTitle(0)));
        assertEquals("Chime", rowTitle(1));
        // The screen stores what it took, through the same manager.
        host.pumpUntil(() -> Audio187030_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }
}
