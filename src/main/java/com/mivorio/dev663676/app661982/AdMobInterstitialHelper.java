/*
 * Loads and shows one AdMob interstitial at a time, and pauses the app's AudioService while the ad
 * is on screen. initialize creates a fresh ad, builds a request and starts loading it; show only
 * displays an ad that has finished loading. Before showing, show asks the service to pause and
 * registers a receiver, using state inherited from the base class. When the ad closes, the
 * listener undoes that and restarts any paused item. Failure, close, unload and reset all drop the
 * ad, so initialize must run again before the next show.
 */
package com.mivorio.dev663676.app661982;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * Null before initialize and after a load failure, close, unload or reset; isLoaded and show
     * both treat null as "nothing to show".
     */
    InterstitialAd interstitialAd;
    private String unitId;

    public AdMobInterstitialHelper(String identifier) {
        unitId = identifier;
    }

    /**
     * Returns the same builder so the caller can keep using it; a null builder or an empty list
     * adds nothing.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDeviceList) {
        if (builder != null && !testDeviceList.isEmpty()) {
            for (int index = 0; index < testDeviceList.size(); index++) {
                builder.addTestDevice(testDeviceList.get(index));
            }
        }
        return builder;
    }

    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
        if (!"990846970C27163FAA61EE79B1B46429".isEmpty()) {
            // Splits on commas with any whitespace around them, so "A , B" yields the two ids "A"
            // and "B".
            addTestDevices(builder, Arrays.asList("990846970C27163FAA61EE79B1B46429".split("\\s*,\\s*")));
        }
        // Without consent for personalized ads, request non-personalized ones.
        if (!AdConsent.isPersonalizedAdsAllowed()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    @Override
    protected final boolean isReady() {
        return true;
    }

    @Override
    protected final boolean initialize(Activity activity) {
        if (activity == null) {
            return false;
        }
        // The application context is used rather than the activity, and a new ad object replaces
        // any earlier one on every call.
        this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.unitId);
        if (this.interstitialAd != null) {
            if (!this.interstitialAd.isLoaded()) {
                AdRequest request = buildAdRequest();
                // The listener clears the field on failure or close, so a finished or failed ad is
                // never shown twice.
                this.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        AdMobInterstitialHelper.this.interstitialAd = null;
                        AdMobInterstitialHelper.this.onInterstitialFailedToLoad();
                    }

                    @Override
                    public final void onAdClosed() {
                        AdMobInterstitialHelper.this.interstitialAd = null;
                        // audioServiceExists is true only if show reached the service, so there is
                        // only something to undo in that case.
                        if (showingContext != null && audioServiceExists) {
                            unregisterAudioPausedReceiver();
                            if (pausedAudioItem != null) {
                                Intent intent = new Intent("com.mivorio.dev663676.app661982.audio.action.PLAY_IF_PAUSED", null, showingContext, AudioService.class);
                                intent.putExtra("com.mivorio.dev663676.app661982.extra.AUDIO_ITEM", pausedAudioItem);
                                showingContext.startService(intent);
                                pausedAudioItem = null;
                            } else {
                                audioPauseRequested = false;
                            }
                        }
                        showingContext = null;
                        AdMobInterstitialHelper.this.onInterstitialClosed();
                    }
                });
                // Loading runs in the background, so true means "load started", not "ad ready";
                // show checks readiness through isLoaded.
                this.interstitialAd.loadAd(request);
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    protected final int getType() {
        return AdTypes.ADMOB;
    }

    @Override
    protected final boolean show(Activity activity) {
        // Returns false without touching audio state if the ad is missing or still loading.
        if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
            return false;
        }
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        showingContext = activity;
        // Registering before the pause request means a reply sent as soon as the service handles
        // the request is not missed.
        registerAudioPausedReceiver();
        audioPauseRequested = true;
        // startService returns null when no matching service exists, which is used to decide
        // whether audio handling applies.
        ComponentName service = activity.startService(new Intent("com.mivorio.dev663676.app661982.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class));
        audioServiceExists = service != null;
        if (!audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            // Rolls back the audio state so that onAdClosed skips the resume step; the ad is still
            // shown.
            showingContext = null;
            audioPauseRequested = false;
            unregisterAudioPausedReceiver();
        }
        this.interstitialAd.show();
        return true;
    }

    @Override
    protected final boolean isLoaded() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    @Override
    protected final void unload() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final void reset() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }
}
