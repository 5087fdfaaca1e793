package com.mivorio.dev663676.app661982;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner helper that never shows anything: it is never ready, never attaches or adds a banner, and
 * reports type NONE.
 */
public final class NoOpBannerHelper1 extends BannerHelperBase {
    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean attachBanner(Activity activity, View adLayout) {
        return false;
    }

    @Override
    public final boolean addBanner(Activity activity, ViewGroup viewGroup, int type) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdTypes.NONE;
    }
}
