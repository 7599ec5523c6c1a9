package com.torvalin.Sholawatmuhammadhadiassegaf;

/**
 * Watches the audio cache for the screen; the screen only holds and clears a reference to it.
 */
public class CacheMonitor {
}
