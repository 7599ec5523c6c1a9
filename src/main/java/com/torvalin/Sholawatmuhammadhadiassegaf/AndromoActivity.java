package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar and its colours, and loads the ad
 * once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's theme is of a given family, by the theme's resource name.
     */
    public static class ThemeChecker {

        /**
         * The theme's entry name is matched as a substring, ignoring case. With no application
         * theme (id 0) the answer is false, because looking up the name of id 0 would throw.
         */
        public boolean isTheme(Context context, String name) {
            int themeRes = context.getApplicationInfo().theme;
            return themeRes != 0
                && context.getResources().getResourceEntryName(themeRes).toLowerCase().contains(name.toLowerCase());
        }
    }

    /**
     * Delay before the ad is loaded, so that it does not hold up the screen.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 500;

    /**
     * The Handler is bound to the thread that creates the activity, the main thread, so the ad
     * load runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /***
     * Set the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because findViewById for the toolbar below finds nothing
        // before that.
        setContentView();
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow shows on detail screens or when a parent screen can be reached.
                    // onOptionsItemSelected handles its press.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
            else {
                // A layout that has a toolbar, on a screen that disables it, hides the view rather
                // than leaving an empty bar.
                toolbar.setVisibility(android.view.View.GONE);
            }
        }
        // onDestroy removes this callback, so a screen closed within the delay never loads its ad.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Once the screen's views exist, they are given the toolbar's colours.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), getToolbarTextColor());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("AndromoActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /***
     * Return the text colour of the toolbar's theme.
     */
    private int getToolbarTextColor() {
        // The colour comes from a context themed with toolbar_theme, not the activity theme, so
        // icons match the toolbar's text.
        return ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
            ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme)));
    }

    /***
     * Set the toolbar's title.
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /***
     * Called with the toolbar's background and text colours once the toolbar is set up.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /***
     * Called a moment after the screen is created, to load the ad.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /***
     * Finish the options menu. Unless the caller has coloured the icons itself, they are tinted
     * with the toolbar's text colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean iconsTinted) {
        if (!iconsTinted) {
            int color = getToolbarTextColor();
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() keeps the tint from reaching other users of the same drawable
                    // resource, which share state.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            String ownName = getClass().getName();
            // Parents are tried in order, and the first one that is not this class is started.
            // CLEAR_TOP brings an existing instance of it forward and closes the screens above it.
            for (String parent : parents) {
                String className = getPackageName() + "." + parent;
                if (!className.equals(ownName)) {
                    startActivity(new Intent().setClassName(this, className)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                }
            }
            // The screen finishes whether or not a parent was started, including when every parent
            // is this class.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
