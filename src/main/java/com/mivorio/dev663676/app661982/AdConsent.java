/*
 * Gives ad-request code one fixed consent answer, with no stored state and nothing to set up
 * first.
 */
package com.mivorio.dev663676.app661982;

/**
 * The user's ad consent. The app has no consent screen, so personalized ads are never allowed and
 * every ad request asks for non-personalized ads.
 */
public final class AdConsent {
    private AdConsent() {
    }

    public static boolean isPersonalizedAdsAllowed() {
        return false;
    }
}
