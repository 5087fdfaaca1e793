/*
 * Classifies where a playlist track comes from so callers can branch on bundled, remote, live or
 * feed sources; only LIVE counts as live.
 */
package com.mivorio.dev663676.app661982;

/**
 * Where a track comes from. The names are the values written in the {@code *_track_types} arrays.
 */
public enum AudioSource {
    /** A clip bundled in the APK's assets, under the playlist's folder. */
    ASSET,
    /** A remote file that can be streamed or downloaded. */
    REMOTE,
    /** A live stream. */
    LIVE,
    /** A podcast feed, expanded into its episodes by the playlist manager. */
    FEED;

    public boolean isLive() {
        return this == LIVE;
    }
}
