/*
 * Static hub that routes ad work from screens to a fixed array of banner helpers and a lazily
 * built array of interstitial helpers. A screen calls loadBanner and loadInterstitial while it
 * sets itself up. loadInterstitial records the screen in a weak reference and picks the first
 * interstitial helper that is ready and initializes. resumeAds later shows that helper's ad on the
 * recorded screen. The two ad callbacks run the same selection again, from the start or from just
 * after the failed helper, so the helper array, the chosen helper and the screen reference form
 * the shared state.
 */
package com.mivorio.dev663676.app661982;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Hands the app's ad helpers on to the screens. Banners go to the first ready banner helper;
 * interstitials come from the first ready interstitial helper, in list order. A screen loading its
 * ads initializes one, a restarted screen shows it once loaded, and a closed or failed ad lets the
 * next one load.
 */
public final class AdHelper {
    /**
     * Order matters: loadBanner asks only the first helper whose isReady is true, so helpers later
     * in the array are reached only while earlier ones are not ready.
     */
    private static final BannerHelperBase[] bannerHelpers = {
            new NoOpBannerHelper1(), new NoOpBannerHelper2(), new NoOpBannerHelper3(), new NoOpBannerHelper4()
    };

    /**
     * Built on the first loadInterstitial call, because the first helper needs a string resource
     * read through an activity. Until then it is null, so onInterstitialFailedToLoad expects
     * loadInterstitial to have run first.
     */
    private static InterstitialHelperBase[] interstitialHelpers;
    /** The helper initialized last, null when none is. */
    private static InterstitialHelperBase interstitialHelper;
    /** The screen that loaded its ads last; interstitials are shown on it. */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    private AdHelper() {
    }

    /**
     * Offers the container to the first ready banner helper. Without one, or when it adds no
     * banner, the container is hidden. The container may be null.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        for (BannerHelperBase helper : bannerHelpers) {
            if (helper.isReady()) {
                if (helper.addBanner(activity, adLayout, helper.getType())) {
                    return;
                }
                // A ready helper that adds no banner ends the search; later ready helpers are
                // never tried, and the container is hidden below.
                break;
            }
        }
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Initializes the first ready interstitial helper for this screen. */
    public static void loadInterstitial(Activity activity) {
        if (interstitialHelpers == null) {
            interstitialHelpers = new InterstitialHelperBase[] {
                    new AdMobInterstitialHelper(activity.getString(R.string.admob_interstitial_unit_id)),
                    new NoOpInterstitialHelper1(), new NoOpInterstitialHelper2(), new NoOpInterstitialHelper3(),
                    new NoOpInterstitialHelper4(), new NoOpInterstitialHelper5()
            };
        }
        // Replaced on every call, so interstitials always appear on the screen that loaded its ads
        // last.
        activityRef = new WeakReference<>(activity);
        initializeFrom(0);
    }

    /** Shows the initialized interstitial once it has loaded. */
    public static void resumeAds() {
        Activity activity = activityRef.get();
        // Nothing is shown while the chosen helper is still loading or the screen has been
        // collected; the next resume checks again.
        if (interstitialHelper != null && activity != null && interstitialHelper.isLoaded()) {
            interstitialHelper.show(activity);
        }
    }

    /** A shown ad is used up: the first ready helper loads another. */
    static void onInterstitialClosed() {
        initializeFrom(0);
    }

    /** The helpers after the failed one are tried in turn. */
    static void onInterstitialFailedToLoad(InterstitialHelperBase helper) {
        // Helpers are matched by identity. A helper not in the array triggers no reload. Example:
        // a failure from the helper at index 0 retries from index 1, and a failure from the last
        // helper leaves none chosen.
        for (int index = 0; index < interstitialHelpers.length; index++) {
            if (interstitialHelpers[index] == helper) {
                initializeFrom(index + 1);
                return;
            }
        }
    }

    private static void initializeFrom(int start) {
        // Cleared first, so when the screen is gone or no helper initializes, resumeAds finds null
        // and shows nothing.
        interstitialHelper = null;
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        for (int index = start; index < interstitialHelpers.length; index++) {
            InterstitialHelperBase helper = interstitialHelpers[index];
            // isReady is checked before initialize, so a helper that is not ready is never
            // initialized.
            if (helper.isReady() && helper.initialize(activity)) {
                interstitialHelper = helper;
                return;
            }
        }
    }
}
