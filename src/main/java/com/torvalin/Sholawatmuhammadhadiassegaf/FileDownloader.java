package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * File Downloader fetches one remote file per start intent (EXTRA_FROM_URI) into a local path (EXTRA_TO_PATH)
 * and reports each step as a local broadcast, which AudioCacheService's FileDownloaderReceiver reads.
 * The file is written under a temporary name and renamed only when it is complete, so a cancelled or failed
 * download never leaves a partial file at the target path.
 */
public class FileDownloader extends IntentService {

    /**
     * A start intent with this action and EXTRA_FROM_URI stops the download of that URI.
     */
    public static final String ACTION_CANCEL = "com.torvalin.Sholawatmuhammadhadiassegaf.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS    = "com.example.audioplayer.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED  = "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED   = "com.example.audioplayer.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR       = "com.example.audioplayer.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_ACCEPT_HEADER = "com.example.audioplayer.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * PROGRESS broadcasts are sent at most this often, and once for the first block read.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose download is to stop. onStartCommand adds them on the main thread, the download
     * loop reads them on the worker thread.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /***
     * A CANCEL is marked here as soon as it is delivered, so the download that is running (or queued) sees it.
     * onHandleIntent handles intents one at a time, so a CANCEL only routed through the queue would wait behind
     * the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null here, so it is checked before reading its action.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        // The CANCEL is still queued. When it comes up, every download of its URI queued before it
        // has been handled, so its mark is cleared then.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                // Clearing the mark lets downloads of the same URI queued after the CANCEL run
                // normally.
                cancelledUris.remove(fromUri);
            }
            return;
        }
        download(intent, fromUri, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    /***
     * Fetch fromUri into toPath, broadcasting DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR.
     */
    private void download(Intent intent, String fromUri, String toPath) {
        File toFile = new File(toPath);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A download queued before the CANCEL but not yet started ends here without
            // connecting.
            if (cancelledUris.contains(fromUri)) {
                broadcast(intent, BROADCAST_CANCELLED, null, null);
                return;
            }
            // openConnection does not connect yet, so the Accept header can still be set.
            // getResponseCode sends the request.
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            // An empty Accept value is not sent.
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status from 400 up is an error. Lower codes go on to the download.
            if (code >= 400) {
                broadcast(intent, BROADCAST_ERROR, AudioCacheService.EXTRA_ERROR_MESSAGE,
                    getString(R.string.download_error_status, code, String.valueOf(connection.getResponseMessage())));
                return;
            }
            // Parameters such as "; charset=utf-8" are not part of the type compared.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". Locale.US keeps the
                // lowercasing independent of the device language.
                String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptable) {
                    if (type.equals(refused.toLowerCase(Locale.US))) {
                        broadcast(intent, BROADCAST_ERROR, AudioCacheService.EXTRA_ERROR_MESSAGE,
                            getString(R.string.download_error_type, type));
                        return;
                    }
                }
            }
            broadcast(intent, BROADCAST_DOWNLOADING, null, null);
            // getContentLength gives -1 when the length is unknown, so receivers see 0 for an
            // unknown total.
            long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            // Starting from 0 makes the first block always send a PROGRESS broadcast.
            long lastProgressTime = 0;
            File directory = toFile.getParentFile();
            if (directory != null) {
                // If the folder cannot be made, opening the part file throws and the download ends
                // as ERROR.
                directory.mkdirs();
            }
            InputStream in = connection.getInputStream();
            // Writes go to toPath plus ".part", e.g. "song.mp3.part", never to toPath itself.
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per block after it is read. The block that was just read is
                    // dropped.
                    if (cancelledUris.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = createBroadcast(intent, BROADCAST_PROGRESS);
                        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
                        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Both the break and the end of the stream reach this point, so a cancel after the
            // last block still discards the file.
            if (cancelledUris.contains(fromUri)) {
                partFile.delete();
                broadcast(intent, BROADCAST_CANCELLED, null, null);
                return;
            }
            // The complete file takes the place of an older copy only now.
            toFile.delete();
            if (!partFile.renameTo(toFile)) {
                // Thrown into the catch below, which deletes the part file and sends ERROR.
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
            broadcast(intent, BROADCAST_DOWNLOADED, null, null);
        } catch (IOException e) {
            partFile.delete();
            broadcast(intent, BROADCAST_ERROR, AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns above.
                connection.disconnect();
            }
        }
    }

    /***
     * Build a broadcast about the download of an intent: its URIs, its cache file name and its autoplay request.
     */
    private Intent createBroadcast(Intent request, String action) {
        Intent intent = new Intent(action);
        // Every category of the intent must be in a receiver's filter, so filters must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        // Autoplay is false when the request does not set it.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }

    private void broadcast(Intent request, String action, String extraName, String extraValue) {
        Intent intent = createBroadcast(request, action);
        if (extraName != null) {
            // extraValue may be null; it is stored as given.
            intent.putExtra(extraName, extraValue);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
