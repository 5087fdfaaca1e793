/*
 * Runs SetRingtoneService once per sound type on one bundled clip. Each run must broadcast
 * RINGTONE_SET, copy the clip byte for byte into that type's public folder, insert one media row
 * flagged for that type only, and make that row the type's default. A last run with missing.wav
 * must broadcast ERROR with a message and leave the ringtone default and the row count unchanged.
 * MediaProvider takes MediaStore's place and keeps its rows in a list the test reads directly;
 * setSound starts the service and collects what it broadcasts.
 */
package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started as the screens start it, against a media provider that keeps its rows
 * as the device's would.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's action names and extra keys, e.g. P + "ERROR". The error message key
     * below does not use it.
     */
    private static final String P = "com.mivorio.dev663676.app661982.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The test registers this one instance in registerMediaProvider and reads its rows directly,
     * so rows from every run in a test pile up here.
     */
    private final MediaProvider media = new MediaProvider();

    /** The device's MediaStore, as far as the service and RingtoneManager use it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Row ids are 1-based: the row at index i has id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's values do not alter the stored row.
            rows.add(new ContentValues(values));
            // The new size is the new row's id, so the first insert returns id 1, which row() maps
            // back to index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type stored in the row, so the type of an inserted uri is
            // whatever the service wrote.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes and updates change nothing and queries return null, so rows stay exactly as
            // inserted and their count shows every insert.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void registerMediaProvider() {
        // Every content uri under MediaStore.AUTHORITY now reaches this provider, whether the
        // service or RingtoneManager resolves it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    /** Starts the service with the screens' extras and returns what it broadcast. */
    private List<Intent> setSound(String url, int type) throws Exception {
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        // One receiver catches both outcomes, so a run that fails still ends the wait.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Category matching needs every category an intent carries to be in the filter. An intent
        // that carries CATEGORY_DEFAULT still matches, and one with no category matches anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(url, "High tone", "", AudioSource.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "Audio187027");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, the way a start
        // from a screen arrives.
        ServiceController<SetRingtoneService> service =
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits at most 1000 × 10 ms, about ten seconds, and stops at the first broadcast.
        // Sleeping lets work on other threads go on; idling the main looper delivers broadcasts
        // that LocalBroadcastManager has queued there.
        for (int i = 0; i < 1000 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unregistering keeps this receiver from adding a later run's broadcasts to this list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        service.destroy();
        return received;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 only at end of stream; each pass copies just the n bytes actually read.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void assetBecomesEachTypesDefaultSoundAndAMissingAssetChangesNone() throws Exception {
        // The asset's own bytes are the reference that each copied file must equal.
        byte[] clip = read(context.getAssets().open("Audio187027/high_tone.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Row ids follow the runs: the ringtone gets row 1, the notification row 2 and the alarm
        // row 3.
        for (int i = 0; i < types.length; i++) {
            List<Intent> broadcasts = setSound("high_tone.wav", types[i]);

            assertEquals(1, broadcasts.size());
            assertEquals(P + "RINGTONE_SET", broadcasts.get(0).getAction());
            // The default uri from the settings must resolve to a stored row, so the default
            // points at the row this run inserted.
            ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            for (String flag : flags) {
                // Only the current type's flag may be true. For i = 1, IS_NOTIFICATION is true and
                // IS_RINGTONE and IS_ALARM are false. The flag name is the failure message.
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            assertEquals("High tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            String path = row.getAsString(MediaStore.MediaColumns.DATA);
            // The copy keeps the asset's file name inside the type's public folder, e.g. the
            // alarms directory when i = 2.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "high_tone.wav").getPath(), path);
            assertArrayEquals(clip, read(new FileInputStream(path)));
        }

        // Taken before the failing run, so the test can check that the failure left the default
        // alone.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        List<Intent> broadcasts = setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, broadcasts.size());
        assertEquals(P + "ERROR", broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra("com.mivorio.dev663676.app661982.extra.ERROR_MESSAGE"));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // Still three rows: the failed run inserted none.
        assertEquals(types.length, media.rows.size());
    }
}
