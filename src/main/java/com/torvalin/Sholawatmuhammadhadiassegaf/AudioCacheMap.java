package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of remote URIs to their locally cached files, kept in least recently used order.
 * Once it holds more than maxSize items, the eldest is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fromUri, String path, boolean succeeded);
    }

    /**
     * Shared sentinel for "no map"; services replace it before they write into a map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheStatusListener.Callback statusListener;

    /**
     * The items by URI; AudioCacheLoader and AudioCacheSaver read and fill it.
     */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // With access order true, both get and put move an entry to the young end, so lookups
        // count as use. removeEldestEntry runs after each put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With maxSize 3, the fourth distinct key drops the least recently used one. EMPTY
                // has maxSize 0, so any put into it drops that entry at once.
                if (size() <= maxSize) {
                    return false;
                }
                // This runs inside put, under the map's lock when reached from the synchronized
                // methods. The deletion itself is handed to FileDeleteTask.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, CacheItem item) {
        final String path = item.filePath;
        // An item with no path, or whose file is already gone, is dropped with no listener
        // callback.
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.Callback() {
            public void onResult(boolean succeeded) {
                if (deleteListener != null) {
                    deleteListener.onDelete(fromUri, path, succeeded);
                }
            }
        }).execute(path);
    }

    /**
     * Callers hold the map's lock. A new URI gets an empty item, and storing it can evict the
     * eldest.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.createEmpty();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * True when the item's download finished and its path is known.
     */
    public synchronized boolean isCached(String fromUri) {
        // The get here is a use: it moves the item to the young end.
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null && item.downloaded && item.filePath != null && item.filePath.length() > 0;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // An unknown or null URI yields a fresh empty item that is not stored, so writing to it
        // changes nothing.
        return item != null ? item : CacheItem.createEmpty();
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        if (fromUri == null) {
            return;
        }
        // The listener is called after the lock is released, so it does not run while holding the
        // map.
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        notifyStatus(fromUri, status);
    }

    public void setFlag(String fromUri, boolean downloaded) {
        if (fromUri == null) {
            return;
        }
        CacheItem item;
        synchronized (this) {
            item = obtain(fromUri);
            // An unchanged flag sends no notification.
            if (item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
        }
        notifyStatus(fromUri, item.status);
    }

    public synchronized String getPath(String fromUri) {
        String path = getItem(fromUri).filePath;
        return path != null ? path : "";
    }

    public synchronized void setPath(String fromUri, String path) {
        if (fromUri != null) {
            obtain(fromUri).filePath = path;
        }
    }

    /**
     * Return a path in the cache directory for the file of a URI: the URI's last segment, made
     * unique by the URI's hash.
     */
    public String createPath(String fromUri) {
        String name = fromUri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Cached files live on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * Return the name of the item's file, without its folder.
     */
    public String getFileName(String fromUri) {
        String path = getPath(fromUri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public synchronized void setProgress(String fromUri, int progress) {
        if (fromUri != null) {
            obtain(fromUri).progress = progress;
        }
    }

    public void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /**
     * Take the other map's items that this one lacks, or that are downloaded there and not here.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Items are shared, not copied: after a merge both maps hold the same CacheItem objects.
        // Putting into this map can evict its eldest.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem mine = items.get(entry.getKey());
                    // An item already downloaded here is kept as it is.
                    if (mine == null || (entry.getValue().downloaded && !mine.downloaded)) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    private void notifyStatus(String fromUri, CacheItem.Status status) {
        // The field is read once, so a reset to null between the check and the call does not
        // matter.
        CacheStatusListener.Callback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }
}
