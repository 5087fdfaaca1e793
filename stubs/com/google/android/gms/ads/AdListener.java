package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads service (no network, no content): the ad event callbacks,
 * each a no-op until overridden.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }
}
