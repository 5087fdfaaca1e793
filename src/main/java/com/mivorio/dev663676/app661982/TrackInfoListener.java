/*
 * Callback that RemoteTrackInfoTask calls from onPostExecute with its read result.
 */
package com.mivorio.dev663676.app661982;

/**
 * Receives the tags of a track, once, on the main thread; {@code null} when nothing could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
