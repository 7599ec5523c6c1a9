package com.torvalin.Sholawatmuhammadhadiassegaf;

/**
 * Implemented by components that follow the status of cached items.
 */
public interface CacheStatusListener {

    /**
     * Told of each status change of an item of an AudioCacheMap.
     */
    interface Callback {
        /**
         * Called once for each change, with the item's new status.
         */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
