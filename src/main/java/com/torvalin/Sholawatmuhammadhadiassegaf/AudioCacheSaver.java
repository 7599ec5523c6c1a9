package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Audio Cache Saver writes the AudioCacheMap that AudioCacheService's static repository holds under a file name
 * to that file in the app's private files, and reports the result as a local broadcast.
 * It is started as a foreground service and shows a small notification while it writes.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED     = "com.example.audioplayer.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR     = "com.example.audioplayer.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set when the service is stopped while a save is running; the file is then left as it was.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Each intent starts the foreground notification and removes it at the end with
        // stopForeground(true).
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map must already be in the repository under this name. With none, ERROR is reported
        // and nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action;
        if (map == null) {
            action = BROADCAST_ERROR;
        }
        else if (cancelled) {
            action = BROADCAST_CANCELLED;
        }
        else {
            try {
                writeMap(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /***
     * Return the small notification the saver and the updater show while they write, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context) {
        // "audio_cache" is the channel id that AudioCacheService's notifications use, so both must
        // stay the same.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    /***
     * Write a map to a cache file of the app's private files, eldest item first (the format AudioCacheLoader reads).
     * The text goes to a temporary file first, which then replaces the cache file, so a reader never sees half a file.
     * @param context     Any Context with this Application's package.
     * @param fileName    Cache file name.
     * @param map         AudioCacheMap to be written.
     */
    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // The JSON is built under the map's lock so no put changes the items during iteration. The
        // file is written after the lock is released.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("uri", entry.getKey());
                // A null path is written as "", which the loader reads back as "".
                object.put("path", item.filePath != null ? item.filePath : "");
                object.put("downloaded", item.downloaded);
                object.put("status", item.status.name());
                object.put("progress", item.progress);
                items.put(object);
            }
        }
        File file = context.getFileStreamPath(fileName);
        // The temporary file sits in the target's folder, so renameTo stays within one directory.
        // createTempFile needs a prefix of at least three characters, so the file name must be
        // that long.
        File tempFile = File.createTempFile(fileName, ".tmp", file.getParentFile());
        FileOutputStream out = new FileOutputStream(tempFile);
        try {
            out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // If the rename fails, the temporary file is removed and the old cache file stays as it
        // was.
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Unable to replace " + file);
        }
    }
}
