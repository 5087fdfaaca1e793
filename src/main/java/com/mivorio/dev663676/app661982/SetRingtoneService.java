/*
 * Handles each request on IntentService's worker thread. onHandleIntent reads the item, the asset
 * folder and the sound type from the intent, and copy writes the sound into the public folder that
 * getDirectoryType picks. A MediaStore row describing the file then replaces any earlier one and
 * becomes the default for that type. Every failure ends the request after one ERROR broadcast sent
 * through sendError; only full success sends RINGTONE_SET.
 */
package com.mivorio.dev663676.app661982;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The asset ({@code folder/url})
 * or the remote file is copied to the matching public folder of external storage, registered in
 * MediaStore as that kind of sound and made the default; then RINGTONE_SET, or ERROR with the
 * reason in ERROR_MESSAGE, is broadcast locally. The screens have already checked the permissions
 * and that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Connect and read timeout for remote downloads, thirty seconds each; a stalled server ends in
     * an IOException and so in an ERROR broadcast.
     */
    private static final int TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev663676.app661982.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev663676.app661982.SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra, the sound becomes the ringtone.
        int type = intent.getIntExtra("com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // The file takes the last segment of the item's URL, e.g. "sounds/bell.mp3" gives
        // bell.mp3, so two items with the same last segment write to the same file.
        File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
        try {
            // If the folder still cannot be made, opening the output in copy fails, and the catch
            // below reports it.
            directory.mkdirs();
            copy(item, folder, file);
        } catch (IOException e) {
            e.printStackTrace();
            // The exception's own text is put into the app's message string.
            sendError(getString(R.string.ringtone_file_not_saved, e.getMessage()));
            return;
        }

        // The absolute path is the row's DATA key, used both to delete an earlier row and to
        // insert the new one.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String name = file.getName();
        // The MIME type comes from the text after the last dot, lower-cased: "Bell.MP3" gives
        // "mp3", which the platform map turns into audio/mpeg. When the map knows no type, the
        // column is left unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For a type that is none of the three, all three flags are false, while the file still
        // goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // Picks the internal or external audio table from the path, so delete and insert work on
        // the same table.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A file set before is registered again, not twice.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        // A null uri means the provider refused the row; the request ends with ERROR before any
        // default is changed.
        if (uri == null) {
            sendError(getString(R.string.ringtone_not_registered));
            return;
        }
        // The default changes only after the row exists, and uses the uri the insert returned.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent done = new Intent("com.mivorio.dev663676.app661982.SetRingtoneService.RINGTONE_SET");
        // Receivers must list CATEGORY_DEFAULT in their filter, since every category on the intent
        // has to match.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * Maps a RingtoneManager type to its public storage folder; any other value, TYPE_RINGTONE
     * included, falls through to the ringtones folder.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** Copies the item's asset, or downloads its remote file, to file. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        // An asset is opened from the APK, and any other item is fetched over the network on this
        // worker thread.
        if (item.isAsset()) {
            // The asset lies in the playlist's folder when one is set, e.g. "a/b.mp3".
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else {
            // openConnection does not connect yet, so the timeouts set next apply to the connect
            // done by getInputStream.
            URLConnection connection = new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
        }
        // The output is opened only after the input, so a source that cannot be opened never
        // creates the file. Once the output exists, any read or write failure deletes it.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KiB pieces until read reports end of stream with -1.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed before the outer catch runs, so the delete acts on a closed
                // file.
                out.close();
            }
        } catch (IOException e) {
            // No half-written sound is left behind.
            file.delete();
            // Rethrown so onHandleIntent turns the message into an ERROR broadcast.
            throw e;
        } finally {
            // The input is closed on success and on failure alike.
            in.close();
        }
    }

    /**
     * Callers return right after this call, so one request sends at most one result broadcast.
     */
    private void sendError(String message) {
        Intent error = new Intent("com.mivorio.dev663676.app661982.SetRingtoneService.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev663676.app661982.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
