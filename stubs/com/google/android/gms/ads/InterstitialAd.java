/*
 * Runs only on the main looper and never touches the network: a load always ends in onAdLoaded and
 * never in onAdFailedToLoad, unlike the real ad, whose load can fail.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads service (no network, no content). {@link #loadAd} reports
 * {@code onAdLoaded} on the main thread, and {@link #isLoaded} is then true. {@link #show} reports
 * {@code onAdOpened} and then {@code onAdClosed}, as if the user closed the ad at once: the close
 * comes a second later, as an ad stays on screen for a moment before it can be closed.
 */
public final class InterstitialAd {
    /** How long the stand-in ad stays "on screen" before it reports the close. */
    private static final long SHOWN_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.this.loaded = true;
                if (InterstitialAd.this.adListener != null) {
                    InterstitialAd.this.adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!this.loaded) {
            return;
        }
        // A shown ad is used up.
        this.loaded = false;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (InterstitialAd.this.adListener != null) {
                    InterstitialAd.this.adListener.onAdOpened();
                }
            }
        });
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (InterstitialAd.this.adListener != null) {
                    InterstitialAd.this.adListener.onAdClosed();
                }
            }
        }, SHOWN_MILLIS);
    }
}
