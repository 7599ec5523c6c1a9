package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio Cache Service keeps a pool of locally downloaded remote audio files and a map of FROM_URI -> TO_PATH locations,
 * so that an already downloaded file can be used instead of the remote one.
 * Other components talk to it through local broadcasts and start intents.
 * Audio Cache Service has no UI, but does show a system notification whenever a download is in progress.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A broadcast counts as this service's own when it carries the current cache file
            // name. Such broadcasts are handled even if the URI is not in the current map.
            // Broadcasts for other cache files are handled only when the current map also holds
            // the URI.
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The DOWNLOADING broadcast marks the URI as pending here as well. A download
                    // started by another component is counted then, so the finishDownload that its
                    // DOWNLOADED, CANCELLED or ERROR broadcast brings is paired with it.
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (!isPending(fromUri)) {
                            ++activeDownloads;
                        }
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean mustAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (mustAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read the pending state before removePendingDownload clears it. That
                        // keeps finishDownload paired with the earlier addPendingDownload, so
                        // activeDownloads is decremented once per tracked download.
                        boolean wasPending = isCurrentFile || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            finishDownload();
                        }
                    }
                    // A download that finished for a cache file other than the current one is
                    // still passed on. AudioCacheUpdater writes it into that file, even if the
                    // current map was updated above because it happens to hold the same URI.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
                return;
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification shows only the last path component. A missing path
                        // gives an empty text.
                        String shortName = toPath != null ? fileNameOf(toPath) : "";
                        Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // The same id as the foreground notification is used, so progress updates
                        // replace that notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
                return;
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty downloader message is passed on under EXTRA_FILE.
                            // Without one, the generic error is sent, which has an empty
                            // EXTRA_FILE.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // A merge load folds another cache file into the current map. It does not
                    // depend on which file is current or loading, so it returns before those
                    // checks.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // Loads that finish after the current file has changed are dropped, so an
                    // older load cannot replace a newer current map. The file may be loaded again.
                    if (!fileName.equals(currentFileName)) {
                        if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                        return;
                    }
                    // The loader has already put the loaded map into the static repository under
                    // this name. setCurrentFile then finds it and merges in whatever the interim
                    // map collected while loading.
                    setCurrentFile(fileName, true);
                    if (fileName.equals(queuedLoadName)) {
                        queuedLoadName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Cleared last, so startLoader refuses a second load of the same file until
                    // this one is fully handled.
                    loadingFileName = "";
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is tracking is reported. Results for other names are
                // ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge source that does not exist is recorded as not found, so isNotFound
                    // can tell later callers not to look for it again.
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
                return;
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // Errors while merging are not reported, because the current map is left as it
                // was.
                if (mergeAndDelete) {
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
                return;
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save this service started is acknowledged. lastSaveTime advances here,
                // to the time the save started, so a failed or cancelled save, and a change made
                // while the save ran, leave the map counted as changed.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A load requested while a save was running was parked in queuedLoadName. It
                    // starts once the save ends in any way, so the load never reads a file that is
                    // being written.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
                return;
            }
        }
    }
    
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean mustAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (mustAutoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A URI handed to the updater stays in pendingDownloads while the updater writes
                // it. The foreground state therefore ends only after that write.
                if (isPending(key)) {
                    removePendingDownload(key);
                    // DOWNLOADED is broadcast in both branches, so listeners hear about the
                    // finished file whether or not this instance was tracking it.
                    broadcastDownloaded(key, path);
                    finishDownload();
                }
                else {
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Cancel and error from the updater only release the pending entry. They do not
                // change any item status.
                if (isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
                return;
            }
        }
    }

    public static final String BROADCAST_ALREADY_IN_CACHE   = "com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED          = "com.example.audioplayer.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED            = "com.example.audioplayer.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED         = "com.example.audioplayer.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING        = "com.example.audioplayer.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR              = "com.example.audioplayer.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED             = "com.example.audioplayer.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED              = "com.example.audioplayer.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE      = "com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE";

    public static final String ACTION_START                 = "com.example.audioplayer.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE            = "com.example.audioplayer.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE            = "com.example.audioplayer.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM              = "com.example.audioplayer.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD              = "com.example.audioplayer.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE                = "com.example.audioplayer.AudioCache.action.DELETE";
    
    public static final String EXTRA_AUDIO_CACHE_FILENAME   = "com.example.audioplayer.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY               = "com.example.audioplayer.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT        = "com.example.audioplayer.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE          = "com.example.audioplayer.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE                   = "com.example.audioplayer.extra.FILE";
    public static final String EXTRA_FILENAME               = "com.example.audioplayer.extra.FILENAME";
    public static final String EXTRA_FROM_URI               = "com.example.audioplayer.extra.FROM_URI";
    public static final String EXTRA_KEY                    = "com.example.audioplayer.extra.KEY";
    public static final String EXTRA_ONLY_IF_CHANGED        = "com.example.audioplayer.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE              = "com.example.audioplayer.extra.OVERWRITE";
    public static final String EXTRA_PATH                   = "com.example.audioplayer.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES         = "com.example.audioplayer.extra.PROGRESS_BYTES";
    public static final String EXTRA_STATUS                 = "com.example.audioplayer.extra.STATUS";
    public static final String EXTRA_TIMESTAMP              = "com.example.audioplayer.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH                = "com.example.audioplayer.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES            = "com.example.audioplayer.extra.TOTAL_BYTES";
    
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * An empty string means no cache file has been made current yet.
     */
    String currentFileName = "";
    private String loadingFileName;
    /**
     * Holds at most one load request that waits for a running save. An empty string means nothing
     * is queued.
     */
    private String queuedLoadName = "";
    private String savingFileName;

    /**
     * This repository is static, so cache maps outlive a service instance. AudioCacheSaver and
     * AudioCacheLoader can reach a map by file name through getCacheMap instead of having it
     * passed in an Intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private CacheStatusListener.Callback statusListener;
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started through download() or tracked from their DOWNLOADING broadcast.
     * finishDownload counts them back down and leaves the foreground state at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds. The map counts as unsaved while
     * the change time is later than the save time.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        public void onDelete(String fileName, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(fileName, path);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This map only serves until setCurrentFile or a LOADED broadcast replaces it. Status changes
     * are not broadcast until onCreate sets its statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultMaxSize(), deleteListener);

    private CacheStatusListener.Callback mapStatusListener = new CacheStatusListener.Callback() {
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            // Every status change marks the map as changed, so the next saveCurrent or
            // ACTION_SAVE_CACHE with ONLY_IF_CHANGED writes it.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /***
     * Return the size argument used for new AudioCacheMap instances.
     */
    static int defaultMaxSize() {
        return 1024;
    }

    /***
     * Display a foreground notification while a download is in progress.
     * Keep track of the number of downloads currently active.
     * @param notification   Notification to be displayed.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call must be matched by one finishDownload. Otherwise the foreground notification
        // stays up or is removed too early.
        ++activeDownloads;
        // startForeground is called again for every download. Because the id is the same, the
        // visible notification is only replaced.
        startForeground(R.id.audio_download_notification, notification);
    }

    /***
     * Store an AudioCacheMap in a static repository, or remove it when the map is null.
     * @param fileName    File name associated with the AudioCacheMap.
     * @param map         AudioCacheMap to be inserted into the map hash.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            // The repository is created on first use. A null map removes the entry, so callers can
            // unregister a file through this method.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /***
     * Determine whether a specified audio cache file has been marked as not found.
     * @param context     Any Context with this Application's package.
     * @param fileName    Audio cache file name to be searched for.
     * @return  true if the audio cache file was marked as not found.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            // The not-found flags all live in this application's private preferences file, under
            // "notfound_" plus the cache file name.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /***
     * Spawn a background service to store the specified AudioCacheMap to a file.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            // A second save of the same file while one is running is dropped. A save of a
            // different name takes over savingFileName, and the earlier save's broadcasts are then
            // ignored.
            if (fileName.equals(savingFileName)) {
                return;
            }
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map has to be in the repository before the saver starts, because the saver only
            // receives the file name.
            putCacheMap(fileName, map);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so the save may begin while the app is in the
            // background on newer Android versions.
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /***
     * Retrieve an AudioCacheMap from the static repository.
     * @param fileName    File name associated with the AudioCacheMap to be retrieved.
     * @return  Corresponding AudioCacheMap, or null if not found.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(fileName);
        }
        return result;
    }

    /***
     * Set a named audio cache file to be marked as not found.
     * @param context     Any Context with this Application's package.
     * @param fileName    Audio cache file name to be marked as not found.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /***
     * Merge the current AudioCacheMap into the one loaded from the named file and make that one current,
     * then delete the file and mark it as not found.
     */
    private boolean mergeCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        // Merging the current file into itself would delete the current file, so it is refused.
        if (fileName.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap map = getCacheMap(fileName);
        if (map != null) {
            if (map != null) {
                map.deleteListener = deleteListener;
                map.statusListener = mapStatusListener;
                if (map != cacheMap && cacheMap != null) {
                    // Items of the map in use are merged into the loaded one, so nothing
                    // downloaded in this session is lost when the loaded map becomes current.
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;
                // The merged map is registered under the current file name, so the next save
                // writes it there and not to the merged source.
                putCacheMap(currentFileName, cacheMap);
            }
            // getFileStreamPath resolves the name inside the app's private files directory. That
            // is where merge sources live.
            File file = getFileStreamPath(fileName);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    public void onResult(boolean succeeded) {
                    }
                }).execute(path);
            }
            // The source is flagged and dropped from the repository after a successful merge, so
            // it is never merged a second time.
            markNotFound(AudioCacheService.this, fileName);
            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(fileName);
            }
            return true;
        }
        return false;
    }

    /***
     * Spawn a background service to store the current AudioCacheMap to its file if it has changed since the last save.
     */
    private void saveCurrent() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /***
     * Return whether the current AudioCacheMap has been changed since the last save or not.
     */
    private boolean isChangedSinceSave() {
        // Example: a change at 1000 ms and a save at 900 ms means the map is unsaved. A save
        // started at 1200 ms means it is saved. Equal times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /***
     * Spawn a service to save the current AudioCacheMap to the given file.
     * @param fileName File name to be saved.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /***
     * Set the progress of an item.
     * @param fromUri The internet streaming URI to be changed.
     * @param progress Progress value.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /***
     * Set the progress and status of an item.
     * @param fromUri The internet streaming URI to be changed.
     * @param progress Progress value.
     * @param status Status enumeration.
     */
    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    /***
     * Set the status of an item.
     * @param fromUri The internet streaming URI to be changed.
     * @param status Status enumeration.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /***
     * Broadcast an audio file download completion message.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /***
     * Make the AudioCacheMap of the named file current, creating it and starting its loader if it is not in memory yet.
     * @param fileName    String filename.
     * @param merge       Whether the previously current map is merged into an existing one.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        // A name not yet in the repository gets a fresh empty map at once, so callers always have
        // a current map. Its file is loaded in the background.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultMaxSize(), deleteListener);
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            // merge is false when a caller switches files. The previous map is then dropped from
            // use, but it stays registered under its own name.
            if (merge) {
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        // The current name is set last, so a LOADED broadcast for this file already passes the
        // check in AudioCacheLoaderReceiver.
        currentFileName = fileName;
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already being downloaded reports success without starting a second download or
        // counting another foreground notification.
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        startForegroundNotification(notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            String toPath = "";
            // With overwrite set, the cache lookup is skipped and a new download always starts. A
            // cached entry whose file is gone also falls through to a new download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                toPath = cacheMap.getPath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    finishDownload();
                    return true;
                }
            }
            // When NetworkPolicy refuses, nothing is queued and false is returned.
            if (NetworkPolicy.isAllowed()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File cacheDirectory = new File(cacheMap.getDirectory());
                // The cache directory is created before the path is built, so the downloader can
                // write the target file straight away.
                cacheDirectory.mkdirs();
                toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current file name travels with the download. Its broadcasts come back marked
                // with it, which makes them count as this service's own even after the current
                // file changes.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The overwrite argument only decides whether the cache is consulted. The
                // downloader itself is always told not to overwrite.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // An HTML response is treated as not audio and refused by the downloader, even
                // though the Accept header asks for audio.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI is marked pending only after the downloader has been started.
                addPendingDownload(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }    

    /***
     * Spawn a background service to load the specified AudioCacheMap from a file.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A repeated load of the same name while it runs is dropped. A different name takes
            // over loadingFileName.
            if (fileName.equals(loadingFileName) ) {
                return;
            }
            // A load of the file being saved waits in queuedLoadName until the save ends.
            if (fileName.equals(savingFileName)) {
                queuedLoadName = fileName;
                return;
            }
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            // A direct load request takes the place of a queued one for the same file.
            if (fileName.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /***
     * Broadcast an audio file deletion message.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    /***
     * Broadcast a generic error message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is always present and is empty for this generic error. Receivers can
        // therefore tell it apart from broadcastErrorMessage.
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /***
     * Broadcast an error message about a file.
     * @param fileName        File the error is about.
     * @param errorMessage    Error message text.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /***
     * Broadcast item already in cache message.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /***
     * Broadcast an audio cache load completion message.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /***
     * Broadcast an audio cache load or save cancellation message.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /***
     * Determine whether an audio file download is still pending.
     * @param fromUri The internet streaming URI to be retrieved.
     * @return true if still pending; false if not.
     */
    final boolean isPending(String fromUri) {
        if (pendingDownloads == null) {
            return false;
        }
        if (fromUri == null) {
            return false;
        }
        return pendingDownloads.contains(fromUri);
    }

    /***
     * Request that an audio file be downloaded.
     * If the file is already downloaded, no download will take place.
     * @param fromUri The internet streaming URI to be retrieved.
     * @return true if the file has already been downloaded, or is being downloaded now; false if the download could not be started.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /***
     * Initiate deletion of an audio file.<br>
     * The result will be delivered asynchronously as the broadcast BROADCAST_DELETED if successful or BROADCAST_ERROR if not.
     * @param fromUri The internet streaming URI to be deleted.
     * @return false if the deletion could not be started; true otherwise.
     */
    public final boolean deleteItem(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Deletion is also gated on NetworkPolicy, and it returns false when that policy
            // refuses.
            if (!NetworkPolicy.isAllowed()) {
                return false;
            }
            if (!cacheMap.isCached(fromUri)) {
                return false;
            }
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A missing file is treated as already deleted. The item is unflagged without any
                // broadcast.
                if (file.exists()) {
                    final String fileName = fromUri;
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        // The callback runs after the delete task completes, and changes the
                        // current map only when the delete has succeeded.
                        public void onResult(boolean succeeded) {
                            if (succeeded) {
                                cacheMap.setFlag(fileName, false);
                                cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, path);
                            }
                            else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // True means deletion was started or was not needed. The result comes later as a
            // broadcast.
            return true;
        }        
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.createEmpty();
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final String getItemFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    /***
     * Return the last component of a file path.
     */
    private static String fileNameOf(String filePath) {
        String result = filePath;
        if (result == null) {
            return "";
        }
        // The last forward slash wins, and backslashes are used only when there is no forward
        // slash. Example: "/x/y/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", and
        // "a/b\\c.mp3" gives "b\\c.mp3".
        int p = result.lastIndexOf('/');
        if (p < 0) {
            p = result.lastIndexOf('\\');
        }
        if (p >= 0) {
            result = result.substring(p + 1);
        }
        return result;
    }

    /***
     * Add a request to the set of all pending downloads.
     * @param pendingUri The internet streaming URI to be added.
     */
    private void addPendingDownload(String pendingUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(pendingUri);
    }

    /***
     * Remove a request from the set of all pending downloads.
     * @param pendingUri The internet streaming URI to be removed.
     */
    private void removePendingDownload(String pendingUri) {
        if (pendingDownloads == null) {
            return;
        }
        pendingDownloads.remove(pendingUri);
        // The set is dropped when it becomes empty. isPending and addPendingDownload both accept a
        // null set.
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
    }

    /***
     * When an active background download operation terminates, update the number of active downloads.
     * When the number of active downloads is zero, save the current map and remove the foreground notification.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            // Clamped so that extra finish calls cannot drive the count negative and hold up later
            // stops.
            activeDownloads = 0;
            // The map is saved before leaving the foreground state, once no download is active any
            // more.
            saveCurrent();
            stopForeground(true);
        }
    }

    /***
     * Lazily create and return a stored notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is shared. Each caller overrides the content text before build, so older
            // text does not carry over.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /***
     * Create a new Audio Cache Service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel id has to match the one
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY sentinel is replaced with a real map, so the service never writes into the
        // shared sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultMaxSize(), deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Pending-operation names are reset only when their receivers are registered, so a
                // fresh instance ignores results for saves and loads of an earlier one.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /***
     * Terminate the currently active Audio Cache Service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The map is saved while it is still attached. The saver reads it from the static
        // repository and not from this field.
        saveCurrent();
        if (cacheMap != null) {
            // Listeners are detached so the map, which stays reachable through the static
            // repository, no longer calls into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /***
     * Handle a request intent: save or load an AudioCacheMap, or download or delete an item.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // Nothing to do.
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                // An empty file name falls back to the current file. When neither is set,
                // startSaver ignores the request.
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the map is saved even when it is unchanged.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(fileName);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        // The service is not recreated after the system kills it, so start intents that were not
        // delivered are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds to this instance.
        return true;
    }

    /***
     * Hand a finished download that belongs to a cache file other than the current one to AudioCacheUpdater.
     */
    private void startUpdater(String fileName, String key, String path, Intent intent) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // All downloader extras, including autoplay and its PendingIntent, are passed through.
            // The three fields that follow then overwrite their keys.
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        updaterIntent.putExtra(EXTRA_KEY, key);
        updaterIntent.putExtra(EXTRA_PATH, path);
        // Foreground start, so the updater may run while the app is in the background.
        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
    }
}
