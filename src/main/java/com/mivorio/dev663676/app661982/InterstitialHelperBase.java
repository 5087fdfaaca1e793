/*
 * Holds the state that interstitial helpers share while an ad is shown, and forwards load failures
 * and closes to AdHelper's static handlers. To capture the audio the service pauses, a helper sets
 * audioPauseRequested and registers the receiver before the pause broadcast arrives.
 * broadcastManager must be set before registering, and each registration must be matched by
 * unregisterAudioPausedReceiver.
 */
package com.mivorio.dev663676.app661982;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial ad network as {@link AdHelper} uses it. While a helper shows an ad it may ask
 * the audio service to pause; the service then broadcasts the item it paused, which the receiver
 * here keeps in {@link #pausedAudioItem} so the helper can resume it when the ad closes.
 */
public abstract class InterstitialHelperBase {
    Context showingContext;
    boolean audioServiceExists;
    AudioItem pausedAudioItem;
    boolean audioPauseRequested;
    LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver audioPausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast that answers this helper's own request is kept. A pause from
            // elsewhere, or a second broadcast after one was captured, leaves pausedAudioItem
            // alone.
            if (audioPauseRequested) {
                // Null if the broadcast carries no such extra.
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev663676.app661982.extra.AUDIO_ITEM");
                audioPauseRequested = false;
            }
        }
    };

    public InterstitialHelperBase() {
    }

    protected abstract boolean isReady();

    protected abstract boolean initialize(Activity activity);

    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract int getType();

    protected abstract void unload();

    /** Drops a loaded ad; helpers that hold one override this. */
    protected void reset() {
    }

    void registerAudioPausedReceiver() {
        IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app661982.broadcast.PAUSED");
        // A filter accepts an intent only if it lists every category the intent carries, so adding
        // DEFAULT lets broadcasts tagged DEFAULT through as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioPausedReceiver, filter);
    }

    void unregisterAudioPausedReceiver() {
        broadcastManager.unregisterReceiver(audioPausedReceiver);
    }

    /**
     * Passes this helper along so AdHelper knows which network failed; a close needs no such
     * argument.
     */
    void onInterstitialFailedToLoad() {
        AdHelper.onInterstitialFailedToLoad(this);
    }

    void onInterstitialClosed() {
        AdHelper.onInterstitialClosed();
    }
}
