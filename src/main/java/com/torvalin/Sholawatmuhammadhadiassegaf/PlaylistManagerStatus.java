package com.torvalin.Sholawatmuhammadhadiassegaf;

/**
 * What the playlist manager is doing, or the outcome of its last request. The manager keeps it in
 * its shared preferences and sends its name in the STATUS extra of its broadcasts.
 */
public enum PlaylistManagerStatus {
    /**
     * Statuses are stored and broadcast by name, so renaming a constant breaks values already
     * saved or sent.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
