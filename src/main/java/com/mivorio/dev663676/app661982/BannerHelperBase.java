/*
 * Defines the contract each banner ad network implements: it reports its readiness and its int
 * type code, and attaches a banner view into a container the caller supplies, returning whether it
 * did.
 */
package com.mivorio.dev663676.app661982;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad network as {@link AdHelper} uses it: {@link #addBanner} puts a banner into the
 * screen's ad container when the helper {@link #isReady()}.
 */
public abstract class BannerHelperBase {
    public BannerHelperBase() {
    }

    protected abstract boolean isReady();

    protected abstract boolean attachBanner(Activity activity, View adLayout);

    public abstract boolean addBanner(Activity activity, ViewGroup viewGroup, int type);

    protected abstract int getType();
}
