package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt here): it shows no ad and leaves the ad container empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /***
     * Show a banner in the given container; the stand-in shows none.
     */
    public static void showBanner(Activity activity, LinearLayout container) {
    }

    /***
     * Forget the loaded ads, so that the next showBanner loads anew.
     */
    public static void reset() {
    }
}
