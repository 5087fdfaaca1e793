/*
 * Provides the base for tasks that read track information on a worker thread. doInBackground
 * forwards the first parameter to the subclass's read, whose result AsyncTask passes to
 * onPostExecute. Two static helpers serve subclasses that use a MediaMetadataRetriever: one
 * extracts artist, album and year, the other releases the retriever.
 */
package com.mivorio.dev663676.app661982;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track-info tasks, so a screen can keep whichever one runs in one field and
 * cancel it. A cancelled task calls its listener no more (AsyncTask then skips onPostExecute).
 * The screens may execute a task through that raw field, which hands doInBackground an Object[];
 * so only the first parameter is passed on, never the array itself.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Final, so subclasses supply only read. params must hold at least one element, or this
     * throws.
     */
    @Override
    protected final Object doInBackground(P... params) {
        return read(params[0]);
    }

    /** Runs on the worker thread; the result is handed to onPostExecute. */
    abstract Object read(P source);

    /**
     * Reads artist, album and year from a retriever whose data source is set; null when the
     * track carries none of them.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track that carries any one of the three still yields a TrackInfo, with the missing
        // values passed as null.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    /**
     * release declares IOException, so catching it here lets callers release in a finally block
     * without a try of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it either way.
        }
    }
}
