/*
 * Screen base class whose subclasses shape start-up through overridable hooks: isToolbarEnabled
 * decides whether a toolbar is looked for, and isParentReachable with getParentClassNamesArray
 * decides whether an up button appears. The same parent list also drives up navigation in
 * onOptionsItemSelected, so both places always agree on where up goes. Network checks are given
 * the application context on every creation, before any posted work runs.
 */
package com.mivorio.dev663676.app661982;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate lets the subclass inflate its layout through
 * {@link #setContentView()}, sets up the support toolbar, and then posts
 * {@link #onToolbarSwatchReady(int, int)} and {@link #onDelayedAdLoad()}, so both run after the
 * subclass's own onCreate has finished.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Created with no looper argument, so it binds to the thread constructing the activity, which
     * for activities is the main thread; posted tasks run there after the current onCreate
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * Inflates the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Subclasses must supply this and the next value; nothing in this class reads either of them.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, or the toolbar lookup finds nothing and no action
        // bar is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout with no R.id.toolbar view just skips the toolbar set-up rather than
            // failing.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Both isParentReachable and a non-empty parent list are required; with the
                // defaults (false and an empty array) the up button stays hidden.
                String[] parents = getParentClassNamesArray();
                // The up button is shown only when there is a parent screen to go to
                if (actionBar != null && isParentReachable() && parents != null && parents.length > 0) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        // Runs on every screen creation; init keeps only the application context, so a repeat call
        // just stores the same context again.
        NetworkUtils.init(getApplicationContext());

        // Posted, so the subclass has inflated its views (such as the player controls) first.
        // There is no swatch colour, so -1 selects the theme colours.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(-1, -1);
                // Always runs after the swatch callback, within the same posted task.
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the toolbar's title; call it after onCreate of this class has set up the toolbar.
     */
    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The argument is a string resource id; with no action bar (toolbar disabled or
            // missing) the call does nothing.
            actionBar.setTitle(stringRes);
        }
    }

    /**
     * Called once after onCreate with the toolbar colours; -1 means none for both arguments.
     */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    }

    /**
     * Called once after onCreate to load the screen's ads.
     */
    public void onDelayedAdLoad() {
        // A subclass overriding this replaces the interstitial load unless it calls super.
        AdHelper.loadInterstitial(this);
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This hook and the next keep false defaults and are not consulted by this class.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Menu set-up shared by the screens; addCommonItems is for items common to all screens, of
     * which there are none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The framework calls only onCreateOptionsMenu(Menu), so this overload runs only when a
        // subclass calls it; inflater and addCommonItems are ignored.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the first parent screen
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent intent = new Intent();
                // Each parent entry must be a full class name, since setClassName(Context, String)
                // resolves it within this app.
                intent.setClassName(this, parents[0]);
                // If the parent is already in the task, the activities above it are closed;
                // finish() ends this screen in either case.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Without a parent list, the home item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether the activity's theme is one of a family, by its resource name.
     */
    public static class ThemeHelper {
        public ThemeHelper() {
        }

        public boolean isTheme(Context context, String name) {
            // The application theme is the fallback when the context is not an activity or its own
            // theme cannot be looked up.
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    // getThemeResource gives the activity's own theme, or the application theme
                    // when the activity sets none.
                    theme = context.getPackageManager()
                            .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // Keep the application theme
                }
            }
            // A theme id of 0 means no theme is set, so the answer is false. Otherwise the match
            // is a case-insensitive substring of the resource entry name, e.g. entry
            // "AppTheme_Dark" with name "dark" gives true.
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
        }
    }
}
