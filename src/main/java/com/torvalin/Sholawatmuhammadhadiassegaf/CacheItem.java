package com.torvalin.Sholawatmuhammadhadiassegaf;

/**
 * One entry of an AudioCacheMap: where the remote file of a URI is kept locally and how far it got.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * True once the file at filePath holds the whole download.
     */
    public boolean downloaded;
    /**
     * Empty rather than null until a local path is set.
     */
    public String filePath = "";
    public Status status = Status.NONE;
    /**
     * Playback position kept for the item.
     */
    public int progress;

    /**
     * A fresh item: not downloaded, empty path, status NONE, progress 0.
     */
    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
