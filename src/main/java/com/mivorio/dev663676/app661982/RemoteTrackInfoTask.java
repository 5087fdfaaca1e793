/*
 * Reads a remote file's tags in MetadataTask's background step and hands them to a
 * TrackInfoListener when the task completes. read opens the URL in a MediaMetadataRetriever and
 * returns whatever readTrackInfo builds from it. onPostExecute casts that result and forwards it,
 * null included.
 */
package com.mivorio.dev663676.app661982;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year of a remote file from its URL. The listener gets null when the
 * file's tags could not be read.
 */
public class RemoteTrackInfoTask extends MetadataTask<String> {
    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    Object read(String url) {
        // A new retriever for every read, so no retriever state is shared between tasks.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers with the remote read.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not something the retriever can read.
            return null;
        } finally {
            // Released on every path: after a successful read, after a caught failure, and before
            // the return value leaves the method.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A failed read arrives here as null and is passed on unchanged.
        this.listener.onTrackInfo((TrackInfo) result);
    }
}
