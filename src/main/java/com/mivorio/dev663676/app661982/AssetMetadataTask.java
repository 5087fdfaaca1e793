/*
 * Runs the tag read for one asset descriptor through MetadataTask, which passes the descriptor to
 * read, and hands the result to the listener in onPostExecute. readTrackInfo and release come from
 * MetadataTask.
 */
package com.mivorio.dev663676.app661982;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a clip bundled in the APK, from its asset file descriptor, and
 * closes the descriptor. The listener gets null when the clip's tags could not be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    Object read(AssetFileDescriptor descriptor) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into the APK file, so the start offset and length select
            // the clip's bytes instead of the whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // The clip is not something the retriever can read.
            return null;
        } finally {
            // The finally block runs on success and failure alike, so the task always releases its
            // retriever and closes the descriptor it was given.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already read; nothing to report.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast passes null through unchanged, so a listener must accept null when the tags
        // could not be read.
        this.listener.onTrackInfo((TrackInfo) result);
    }
}
