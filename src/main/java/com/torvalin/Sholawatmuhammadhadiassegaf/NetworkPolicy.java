package com.torvalin.Sholawatmuhammadhadiassegaf;

/**
 * Says whether cache downloads and deletions may go ahead.
 */
public final class NetworkPolicy {

    /**
     * Cleared to hold back downloads and deletions.
     */
    static volatile boolean allowed = true;

    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        // The flag is volatile, so a change made on any thread is seen by the others without
        // locking.
        return allowed;
    }
}
