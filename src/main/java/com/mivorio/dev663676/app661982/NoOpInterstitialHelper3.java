/*
 * Interstitial helper that does nothing: it is never ready or loaded, initialize and show always
 * return false, unload has no effect, and it reports type NONE so callers get no ad.
 */
package com.mivorio.dev663676.app661982;

import android.app.Activity;

public final class NoOpInterstitialHelper3 extends InterstitialHelperBase {
    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean initialize(Activity activity) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdTypes.NONE;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void unload() {
    }
}
