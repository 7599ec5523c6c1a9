package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/***
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track's sound (a
 * bundled asset from its playlist's folder, a local file, the downloaded copy of a remote file,
 * or the remote file itself) is copied into the shared Ringtones, Notifications or Alarms folder,
 * added to MediaStore marked for that use, and made the default of that type. The result is
 * broadcast locally: RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM       = "com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER     = "com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE    = "com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR        = "com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.ERROR";

    /***
     * The screen's audio cache file; its map tells which remote tracks have a downloaded copy.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean succeeded = false;
        try {
            File file = copySound(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                succeeded = true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (SecurityException e) {
            // Changing the default sound needs the user's leave to write system settings.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(succeeded ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /***
     * Copies the track's sound into the shared folder of the sound type. A partial copy is deleted.
     * @return    the copy
     */
    private File copySound(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        directory.mkdirs();
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(directory, name != null ? name : item.title);
        InputStream in = openSound(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            file.delete();
            throw e;
        }
        finally {
            in.close();
        }
        return file;
    }

    /***
     * Opens the track's sound: an asset from the playlist's folder, the downloaded copy of a
     * remote file when the cache holds one, else the remote file, or a local file.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0
                ? folder + "/" + item.uri : item.uri);
        }
        if (item.hasRemoteUri()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if (cacheMap != null && cacheMap.isCached(item.uri)) {
                File cached = new File(cacheMap.getPath(item.uri));
                if (cached.exists()) {
                    return new FileInputStream(cached);
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    /***
     * Adds the copy to MediaStore, marked as a sound of the given type only. An earlier entry for
     * the same file is replaced.
     * @return    the new entry, or null when MediaStore did not take it
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(file.length()));
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, Boolean.valueOf(type == RingtoneManager.TYPE_RINGTONE));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, Boolean.valueOf(type == RingtoneManager.TYPE_NOTIFICATION));
        values.put(MediaStore.Audio.Media.IS_ALARM, Boolean.valueOf(type == RingtoneManager.TYPE_ALARM));
        values.put(MediaStore.Audio.Media.IS_MUSIC, Boolean.FALSE);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(contentUri, values);
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
