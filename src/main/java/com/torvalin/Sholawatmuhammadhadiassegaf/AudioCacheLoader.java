package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Audio Cache Loader reads a cache file from the app's private files into an AudioCacheMap, puts that map into
 * AudioCacheService's static repository under the file name, and reports the result as a local broadcast.
 * The file is JSON: {"items": [{"uri", "path", "downloaded", "status", "progress"}, ...]}, eldest item first.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED         = "com.example.audioplayer.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED      = "com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR          = "com.example.audioplayer.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_MERGE_AND_DELETE   = "com.example.audioplayer.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is stopped while a load is running; the loaded map is then not handed over.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = readMap(this, fileName);
            // A stopped load is not put into the repository. The receiver learns of it through
            // BROADCAST_CANCELLED.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            }
            else {
                AudioCacheService.putCacheMap(fileName, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The merge-and-delete flag goes back unchanged for the receiver. The loader itself
        // neither merges nor deletes.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while onHandleIntent runs on the worker thread. The
        // flag is volatile so the worker sees it.
        cancelled = true;
        super.onDestroy();
    }

    /***
     * Read a cache file of the app's private files into a new AudioCacheMap, in the order it was saved.
     * @param context     Any Context with this Application's package.
     * @param fileName    Cache file name.
     * @return  The map; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readMap(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // Items go in file order into an access-ordered map, so the file's first item is the
        // eldest. Past the default maximum, the eldest are dropped and their files deleted as they
        // are read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultMaxSize(), null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            CacheItem item = CacheItem.createEmpty();
            item.filePath = object.optString("path", "");
            item.downloaded = object.optBoolean("downloaded", false);
            // An absent status reads as NONE.
            item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.NONE.name()));
            item.progress = object.optInt("progress", 0);
            // "uri" is required; getString throws JSONException without it. A duplicate uri
            // replaces the earlier item and moves it to the young end.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }
}
