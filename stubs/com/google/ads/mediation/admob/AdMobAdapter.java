package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

/**
 * Stand-in for the Google Mobile Ads service (no network, no content): only the class itself is
 * used, as the key of the network extras bundle.
 */
public final class AdMobAdapter implements MediationExtrasReceiver {
}
