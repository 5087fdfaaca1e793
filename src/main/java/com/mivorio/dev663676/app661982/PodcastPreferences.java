/*
 * Gives the playback mode for a context; every call returns STREAM, whatever the context holds.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
