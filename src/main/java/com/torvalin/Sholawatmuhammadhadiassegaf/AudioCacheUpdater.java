package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio Cache Updater records a finished download in a cache file other than AudioCacheService's current one:
 * it marks the item (EXTRA_KEY) downloaded at EXTRA_PATH in the map of that file (EXTRA_AUDIO_CACHE_FILENAME),
 * taken from the static repository when it is there and else read from the file, and writes the file.
 * It is started as a foreground service and shows a small notification while it writes.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED       = "com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED   = "com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR       = "com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set when the service is stopped while an update is running; the file is then left as it was.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored, with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action;
        try {
            // A map in the repository is changed in place, so its holders see the change at once.
            // A map read from the file is only written back, never put into the repository.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, fileName);
                } catch (FileNotFoundException e) {
                    // The file is made, holding this one item.
                    map = new AudioCacheMap(AudioCacheService.defaultMaxSize(), null);
                }
            }
            // setFlag and setStatus each notify the map's status listener; setFlag does so only
            // when the flag changes. A null key leaves the map unchanged.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // This is checked after the map is changed. A cancelled update of a repository map
            // keeps the change in memory; only the file is left unwritten.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            }
            else {
                AudioCacheSaver.writeMap(this, fileName, map);
                action = BROADCAST_SAVED;
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = BROADCAST_ERROR;
        }
        // Key, path and the autoplay extras go back as they came.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
