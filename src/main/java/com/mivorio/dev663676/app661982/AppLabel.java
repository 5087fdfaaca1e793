/*
 * Reads the app's name in two steps: getResId takes the label's resource id from ApplicationInfo,
 * and getLabel resolves any string id through the context.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppLabel {
    private AppLabel() {
    }

    /**
     * The string resource id of the application label (the manifest names it as a resource).
     */
    public static int getResId(Context context) {
        // labelRes is 0 when the manifest gives the label as a literal string rather than a
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int resId) {
        return context.getString(resId);
    }
}
