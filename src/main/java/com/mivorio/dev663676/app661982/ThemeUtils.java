/*
 * Resolves single theme attributes through obtainStyledAttributes, reading index 0 of a
 * one-element array and recycling the TypedArray before returning. getThemedContext wraps a
 * context in a theme, so the colour helpers then read that theme's values instead of the context's
 * own.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute, 0 if it has none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // A missing colour attribute yields the default 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id the theme attribute holds, 0 if it is not set.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // 0 is never a valid resource id, so callers can test for it.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The foreground colour of a (toolbar) theme: its primary text colour.
     */
    public static int getAccentColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour dimmed by the theme's disabled alpha, for indicators that are off.
     */
    public static int getMutedColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // When the theme gives no disabledAlpha, half is used.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled, and RGB stays as it is: an opaque colour (alpha 255) with
        // disabledAlpha 0.3 gets round(76.5) = 77.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
