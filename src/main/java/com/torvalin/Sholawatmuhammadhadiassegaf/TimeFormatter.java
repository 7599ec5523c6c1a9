package com.torvalin.Sholawatmuhammadhadiassegaf;

import java.util.Locale;

/**
 * Formats a track position for the music controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /***
     * Format milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     * @param millis    Position or duration in milliseconds.
     */
    public static String format(int millis) {
        // The division drops the remainder, e.g. 59999 ms gives "0:59" and 3725000 ms gives
        // "1:02:05". Locale.US keeps the digits ASCII.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
