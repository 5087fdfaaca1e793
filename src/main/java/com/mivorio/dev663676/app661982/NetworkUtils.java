/*
 * Answers connectivity questions from the active network reported by the system connectivity
 * service, read through a stored application context.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers without a Context; {@link #init(Context)} gives them the
 * application context. Both checks answer false before that.
 */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        // Stores the application context even when given an activity, so the static field never
        // holds a screen.
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable() {
        NetworkInfo info = activeNetwork();
        // A connected mobile network gives false here but true from isAvailable.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
