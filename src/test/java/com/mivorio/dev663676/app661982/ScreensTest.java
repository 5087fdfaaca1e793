/*
 * Drives the three audio screens end to end under Robolectric, with a new ScreenHost for each test
 * that tearDown stops. Static helpers read rows, texts, visibility, drawable ids, menus and
 * dialogs from the view tree, and startsAndPlays and shuffledRowsPlayWhatTheyShow are flows
 * several tests share. Tests act through clicks, menu actions, context items, dialogs and
 * permission results, then call host.pump or pumpUntil before asserting, so that service starts,
 * binder calls and background work have landed. State is shared through the host's AudioService
 * and the preferences file the screens write, and the @Config qualifier fixes a 360 by 800 dp
 * screen so row layout stays the same.
 */
package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The audio screens started in Robolectric with a bound AudioService and their playlist managers,
 * driven through their views, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreensTest {
    /**
     * Prefix of the preferences file name and of SetRingtoneService's intent extra keys.
     */
    private static final String P = "com.mivorio.dev663676.app661982.";
    private ScreenHost host;

    @Before
    public void setUp() {
        // A fresh host per test, so no service, screen, server or registered clip carries over.
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Only rows laid out on screen have a view holder; for any other position
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The resource id the ImageView's drawable was created from, so it compares directly with
     * R.drawable ids.
     */
    static int icon(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static Menu optionsMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The most recently shown dialog, so after a dismiss it may still be the dismissed one.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Long-press menu of a row, as the framework builds it, and its entry of the given group. */
    static MenuItem contextItem(Activity activity, int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        // createContextMenu calls the row's context-menu listeners, filling the menu as a long
        // press would.
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The entry found must carry the row's position as its item id, which the test
                // asserts for each group.
                assertEquals(position, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no group " + group);
    }

    /** Where the screens store the shuffle and repeat modes. */
    static SharedPreferences modes(ScreenHost host) {
        // Mode 0 is MODE_PRIVATE; PLAYLIST_MODE and REPEAT_MODE are read from this file.
        return host.app.getSharedPreferences(P + "AudioActivity", 0);
    }

    /** Starts the screen, checks its title, first rows and idle controls, then taps a 1 s clip's row. */
    static Activity startsAndPlays(ScreenHost host, Class<? extends Activity> screen, int titleRes, String[] rows,
            int tap) throws IOException {
        Activity activity = host.start(screen);
        assertEquals(activity.getString(titleRes), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(row(activity, i), R.id.row_title));
        }
        // Before any tap, play, previous, next and both indicators show, pause is hidden and the
        // title reads "No track".
        assertTrue(shown(activity, R.id.play));
        assertTrue(!shown(activity, R.id.pause) && shown(activity, R.id.prev) && shown(activity, R.id.next)
                && shown(activity, R.id.indicator_shuffle) && shown(activity, R.id.indicator_repeat));
        assertEquals("No track", text(activity, R.id.track_title));

        row(activity, tap).performClick();
        // Pumped so the play request reaches AudioService before the state and the views are
        // checked.
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertEquals(rows[tap], host.audio.getCurrentItem().title);
        assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
        assertEquals(rows[tap], text(activity, R.id.track_title));
        // The total time comes from the 1000 ms that withClips registered for the clip.
        assertEquals("0:01", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, row(activity, tap).findViewById(R.id.row_state).getVisibility());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(row(activity, tap), R.id.row_state));
        // Another row's state icon is hidden: row 1 when the tapped row is 0, otherwise row 0.
        assertEquals(View.INVISIBLE, row(activity, tap == 0 ? 1 : 0).findViewById(R.id.row_state).getVisibility());
        return activity;
    }

    /**
     * Shuffle on, again until another bundled clip comes first: the rows show the playlist's new
     * order, and a tapped row plays the track it shows.
     */
    static void shuffledRowsPlayWhatTheyShow(ScreenHost host, Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        host.pump();
        String shown = text(row(screen, 0), R.id.row_title);
        // Shuffles again while the adapter's first item is still the title row 0 showed before, or
        // is not an asset, for at most 100 tries; it stops once a different bundled clip comes
        // first.
        for (int i = 0; i < 100 && (shown.equals(adapter.getItem(0).title) || !adapter.getItem(0).isAsset()); i++) {
            optionsMenu(screen).performIdentifierAction(R.id.shuffle_mode_on, 0);
        }
        // Pumped so the rows rebind to the new order before their text is read.
        host.pump();
        assertNotEquals(shown, text(row(screen, 0), R.id.row_title));
        assertEquals(adapter.getItem(0).title, text(row(screen, 0), R.id.row_title));
        row(screen, 0).performClick();
        host.pump();
        // The service plays the title of the row that was tapped, not whatever sat at that
        // position before the shuffle.
        assertEquals(text(row(screen, 0), R.id.row_title), host.audio.getCurrentItem().title);
    }

    @Test
    public void screen187027StartsAndPlaysATappedRow() throws IOException {
        // Row 1 is tapped, so "High tone" is the expected current track.
        shuffledRowsPlayWhatTheyShow(host, startsAndPlays(host, Audio187027.class, R.string.Audio187027_activity_title,
                new String[] {"Low tone", "High tone", "Silence"}, 1));
    }

    @Test
    public void screen187029StartsAndPlaysATappedRow() throws IOException {
        startsAndPlays(host, Audio187029.class, R.string.Audio187029_activity_title, new String[] {"Beep", "Hum"}, 1);
    }

    @Test
    public void screen187034StartsWithItsExpandedFeedAndPlaysATappedRow() throws IOException {
        // The server has to run before the screen starts so the manager can expand the feed into
        // the two episode rows.
        host.serveStubs();
        shuffledRowsPlayWhatTheyShow(host, startsAndPlays(host, Audio187034.class, R.string.Audio187034_activity_title,
                new String[] {"Ping", "Drone", "Episode 1", "Episode 2", "Local test stream"}, 1));
    }

    @Test
    public void pausePlayNextPrevAndSeekActOnTheService() throws IOException {
        Audio187027 screen = host.start(Audio187027.class);
        row(screen, 0).performClick();
        host.pump();

        click(screen, R.id.pause);
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // A paused row shows the pause drawable where a playing row shows the play arrow.
        assertEquals(R.drawable.ic_pause_black_24dp, icon(row(screen, 0), R.id.row_state));
        // The paused time blinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        // Resuming shows the current time again and keeps the same track.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("Low tone", host.audio.getCurrentItem().title);

        click(screen, R.id.next);
        host.pump();
        assertEquals("High tone", host.audio.getCurrentItem().title);
        assertEquals("High tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        host.pump();
        assertEquals("Low tone", text(screen, R.id.track_title));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The maximum equals the 1 s clip's length in ms, so 600 progress seeks the service to 600
        // ms.
        assertEquals(1000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        host.pump();
        assertEquals(600, host.audio.getPosition());
        assertEquals(600, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuChangeModeIconAndStoredPreference() throws IOException {
        Audio187029 screen = host.start(Audio187029.class);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The "on" filter is taken from the play button and the "off" filter from the shuffle
        // indicator before any click; the assertion makes sure they can be told apart.
        ColorFilter on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        ColorFilter off = shuffle.getColorFilter();
        assertNotEquals(on, off);

        // One click turns shuffle on: the preference, the service mode, the indicator's filter and
        // a toast all change.
        shuffle.performClick();
        assertEquals("SHUFFLE", modes(host).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(on, shuffle.getColorFilter());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // Three repeat clicks from the starting mode cycle ONE_TRACK, ALL_TRACKS, OFF; ALL_TRACKS
        // and OFF share an icon and differ only by filter.
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        ColorFilter[] filters = {on, on, off};
        for (int i = 0; i < stored.length; i++) {
            repeat.performClick();
            assertEquals(stored[i], modes(host).getString("REPEAT_MODE", null));
            assertEquals(stored[i], host.audio.getRepeatMode().name());
            assertEquals(icons[i], icon(screen.getWindow().getDecorView(), R.id.indicator_repeat));
            assertEquals(filters[i], repeat.getColorFilter());
        }

        Menu menu = optionsMenu(screen);
        // Menu entries set a mode directly instead of cycling, so one action each lands on
        // ONE_TRACK and SEQUENTIAL.
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals("ONE_TRACK", modes(host).getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen.getWindow().getDecorView(), R.id.indicator_repeat));
        assertEquals("SEQUENTIAL", modes(host).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());
        // Preparing the menu checks the entries that match the current modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked() && menu.findItem(R.id.shuffle_mode_off).isChecked());
        // Shuffle is off at this point, so the shared flow turns it on again through the menu.
        shuffledRowsPlayWhatTheyShow(host, screen);
    }

    @Test
    public void shareSendsTheNowPlayingDescription() throws IOException {
        Audio187029 screen = host.start(Audio187029.class);
        // Row 1 of Audio187029 is "Hum".
        row(screen, 1).performClick();
        host.pump();
        optionsMenu(screen).performIdentifierAction(R.id.share, 0);
        // Share starts an ACTION_SEND activity whose text is "Listening to " and the current
        // title.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Hum", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundEntriesReachSetRingtoneServiceAfterThePermissionSteps() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS errored the screen has to ask for it before anything else.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio187027 screen = host.start(Audio187027.class);

        // Not allowed to change system settings: the screen asks, then opens the system page
        screen.onContextItemSelected(contextItem(screen, 1, 1));
        AlertDialog ask = (AlertDialog) dialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so the positive button's handling starts the system settings activity.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result is delivered, so the screen's check on return
        // passes.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then it asks for storage, and once granted hands the track to the service
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // No service is started while storage permission is still pending.
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Granted in the shadow first, so the screen's own permission check agrees with the result
        // passed in.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("High tone", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio187027", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // Now allowed, notification and alarm sounds go straight to the service
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 2 and 3 map to the notification and alarm types, indexed here by group - 2.
        for (int group = 2; group <= 3; group++) {
            screen.onContextItemSelected(contextItem(screen, 0, group));
            set = shadowOf(host.app).getNextStartedService();
            assertEquals("Low tone", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
            assertEquals(types[group - 2], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        }
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOfABundledClip() throws IOException {
        Audio187029 screen = host.start(Audio187029.class);
        AssetFileDescriptor clip = host.app.getAssets().openFd("Audio187029/hum.wav");
        // Built from the same descriptor values as withClips uses, so the metadata is keyed to the
        // source the retriever opens.
        DataSource source = DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // Group 6 on row 1 asks for the track info of "Hum".
        screen.onContextItemSelected(contextItem(screen, 1, 6));
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) dialog()).getMessage());
        // The info is read on a background thread, so the test waits for the progress dialog to be
        // replaced.
        host.pumpUntil(() -> dialog() instanceof AlertDialog);
        View info = dialog().getWindow().getDecorView();
        assertEquals("Hum", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        // No album tag was registered, so the album heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        // The description comes from the playlist data, not from the clip's tags.
        assertEquals("One second at 220 Hz.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoFallsBackToTitleAndDescriptionOrSaysItHasNone() throws IOException {
        Audio187027 screen = host.start(Audio187027.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(2).url = "missing.wav";
        screen.onContextItemSelected(contextItem(screen, 2, 6));
        host.pump();
        View info = dialog().getWindow().getDecorView();
        assertTrue(dialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("One second of silence.", text(info, R.id.description_text));
        dialog().dismiss();

        // A progress dialog brought back with no track pending only says so
        screen.showDialog(3);
        host.pump();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Nothing was pending, so the screen shows a toast and leaves no dialog kept under id 3.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoFetchedAcrossARotationWhileThePlaylistReloadsStillShows() throws IOException {
        host.serveStubs();
        ActivityController<Audio187034> controller = host.launch(Audio187034.class);
        // Group 6 on row 0 asks for "Ping"'s info before the rotation.
        controller.get().onContextItemSelected(contextItem(controller.get(), 0, 6));
        // The progress dialog comes back, as the framework restores it, before the reloaded
        // playlist arrives
        controller.recreate().get().showDialog(3);
        // The info dialog still appears on the recreated screen, although the playlist there
        // reloads through the manager.
        host.pumpUntil(() -> dialog() instanceof AlertDialog);
        assertEquals("Ping", text(dialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void aScreenStoppedBeforeItsServiceConnectsUnbindsAndBindsAgainWhenStarted() {
        // Built without the host, so no clips are registered and host.stop does not know it; it is
        // stopped before any pump can connect the service.
        ActivityController<Audio187027> controller = Robolectric.buildActivity(Audio187027.class).create().start();
        controller.stop();
        // Stopping before the connection arrives still unbinds it.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        controller.restart().resume();
        host.pump();
        // Restarting binds once more, and the pump delivers the connection.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        // Ended here because the host does not track this controller.
        controller.pause().stop().destroy();
    }

    @Test
    public void playlist187034ExpandsSavesLoadsAndRefreshesThroughItsManager() throws IOException {
        host.serveStubs();
        Audio187034 first = host.start(Audio187034.class);
        // Row 3 is the second episode expanded from the feed.
        assertEquals("Episode 2", text(row(first, 3), R.id.row_title));
        MenuItem refresh = optionsMenu(first).findItem(R.id.refresh);
        optionsMenu(first).performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the refresh runs and collapses when
        // it ends.
        assertTrue(refresh.isActionViewExpanded());
        host.pumpUntil(() -> !refresh.isActionViewExpanded());
        // The completed refresh leaves the manager's stored status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio187034_PlaylistManager.readStatus(host.app));

        // Without the server the next start loads the saved playlist, and a refresh fails quietly
        host.server.stop(0);
        // Cleared so host.stop does not stop the server a second time.
        host.server = null;
        Audio187034 second = host.start(Audio187034.class);
        // With the server gone, the rows come from the saved playlist, episodes included.
        assertEquals("Episode 1", text(row(second, 2), R.id.row_title));
        MenuItem again = optionsMenu(second).findItem(R.id.refresh);
        optionsMenu(second).performIdentifierAction(R.id.refresh, 0);
        host.pumpUntil(() -> !again.isActionViewExpanded());
        // The failed refresh still ends and leaves the saved rows, the live stream among them, in
        // place.
        assertEquals("Local test stream", text(row(second, 4), R.id.row_title));
    }

    @Test
    public void liveStreamShowsItsStatsSharesItsAddressAndIsRefusedAsASound() throws IOException {
        host.serveStubs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and granted, so the refusal further down comes from the item being a
        // live stream and not from a permission step.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio187034 screen = host.start(Audio187034.class);

        // Group 6 on row 4, the live stream, fetches its stream status.
        screen.onContextItemSelected(contextItem(screen, 4, 6));
        assertTrue(dialog() instanceof ProgressDialog);
        host.pumpUntil(() -> dialog() instanceof AlertDialog);
        View info = dialog().getWindow().getDecorView();
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        dialog().dismiss();

        // Group 4 shares the stream with its address, whose port is the local server's because the
        // manager's arrays were rewritten.
        screen.onContextItemSelected(contextItem(screen, 4, 4));
        assertEquals("Listening to Local test stream http://127.0.0.1:" + host.server.getAddress().getPort() + "/live.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 1 on the stream is refused with a toast, and no ringtone service is started.
        screen.onContextItemSelected(contextItem(screen, 4, 1));
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
