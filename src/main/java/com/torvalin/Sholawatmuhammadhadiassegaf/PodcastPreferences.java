package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's player settings, kept in the app's shared preferences.
 */
public final class PodcastPreferences {

    static final String PREFS_NAME = "com.torvalin.Sholawatmuhammadhadiassegaf.PodcastPreferences";
    static final String PREF_PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /***
     * Return the preferred player type, STREAM when none is stored.
     * @param context    Any Context with this Application's package.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string must be a PlayerType constant name, because valueOf throws
        // IllegalArgumentException for any other value. Renaming a constant therefore breaks
        // settings saved earlier.
        return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
