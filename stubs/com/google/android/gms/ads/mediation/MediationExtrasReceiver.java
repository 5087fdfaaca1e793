package com.google.android.gms.ads.mediation;

/**
 * Stand-in for the Google Mobile Ads service (no network, no content): the bound of the extras
 * classes that {@code AdRequest.Builder.addNetworkExtrasBundle} accepts.
 */
public interface MediationExtrasReceiver {
}
