package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * or the remote file itself) is copied into the shared Ringtones, Notifications or Alarms folder
 * (through MediaStore from Android 10), listed in MediaStore marked for that use, and made the
 * default of that type. The result is broadcast locally: RINGTONE_SET, or ERROR when any step fails.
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
        // A missing extra means ringtone, and getDirectoryName sends any unlisted type to the
        // Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean succeeded = false;
        try {
            // openSound returns or throws before the inner try, so the close below always has a
            // stream.
            InputStream in = openSound(item, folder);
            try {
                // From Android 10 the shared folders are written through MediaStore.
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? addToMediaStore(in, item, type) : copyToFolder(in, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                succeeded = true;
            }
            finally {
                in.close();
            }
        }
        catch (IOException | RuntimeException e) {
            // A sound that cannot be read or written, a MediaStore that refuses the entry, or no
            // leave to write system settings: the caller hears ERROR.
            e.printStackTrace();
        }
        // Exactly one of the two broadcasts is sent for every handled intent, whether the steps
        // succeeded or not.
        Intent broadcast = new Intent(succeeded ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // LocalBroadcastManager only delivers to filters that list every category of the intent,
        // so receivers must add CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /***
     * Android 10 and later: adds a pending MediaStore entry in the shared folder of the sound type,
     * writes the sound into it, then publishes it. A failed entry is removed.
     * @return    the entry
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        ContentValues values = getValues(item, type);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type) + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, Integer.valueOf(1));
        Uri uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try {
            // copy closes the output itself. On failure the entry is deleted so that no empty
            // pending row is left behind.
            copy(in, getContentResolver().openOutputStream(uri));
        }
        catch (IOException | RuntimeException e) {
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        // The values are cleared so that the update changes only IS_PENDING.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, Integer.valueOf(0));
        getContentResolver().update(uri, values, null, null);
        return uri;
    }

    /***
     * Before Android 10: copies the sound into the shared folder of the sound type and adds the
     * copy to MediaStore. An earlier entry for the same file is replaced; a partial copy is deleted.
     * @return    the entry
     */
    private Uri copyToFolder(InputStream in, AudioItem item, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // The result of mkdirs is ignored; if the folder is missing, the FileOutputStream below
        // throws and the caller broadcasts ERROR.
        directory.mkdirs();
        // The same track always gets the same name, so a later copy overwrites the earlier file.
        File file = new File(directory, getFileName(item));
        try {
            copy(in, new FileOutputStream(file));
        }
        catch (IOException e) {
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = getValues(item, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        // The size is read after the copy has closed the file.
        values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(file.length()));
        // Removing any row with the same DATA path stops repeated settings of one track from
        // adding duplicate entries.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return insert(contentUri, values);
    }

    private Uri insert(Uri contentUri, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(contentUri, values);
        // The provider returns null when it refuses the row. Turning that into an IOException
        // makes the caller broadcast ERROR.
        if (uri == null) {
            throw new IOException("MediaStore did not add " + values.get(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        return uri;
    }

    /***
     * The MediaStore values of the sound: its name and title, marked as a sound of the given type only.
     */
    private static ContentValues getValues(AudioItem item, int type) {
        String name = getFileName(item);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Only the flag matching the type is true. IS_MUSIC false keeps the copy out of music
        // listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, Boolean.valueOf(type == RingtoneManager.TYPE_RINGTONE));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, Boolean.valueOf(type == RingtoneManager.TYPE_NOTIFICATION));
        values.put(MediaStore.Audio.Media.IS_ALARM, Boolean.valueOf(type == RingtoneManager.TYPE_ALARM));
        values.put(MediaStore.Audio.Media.IS_MUSIC, Boolean.FALSE);
        return values;
    }

    /***
     * The file name of the copy: the last part of the track's address, else its title.
     */
    private static String getFileName(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        return name != null ? name : item.title;
    }

    /***
     * Copies the sound and closes the output.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // A read may return fewer bytes than the buffer holds, so only count bytes are
            // written.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            // Only the output is closed here; the caller closes the input.
            out.close();
        }
    }

    /***
     * Opens the track's sound: an asset from the playlist's folder, the downloaded copy of a
     * remote file when the cache holds one, else the remote file, or a local file.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The folder "a" and uri "b.mp3" open the asset "a/b.mp3". A null or empty folder
            // opens "b.mp3" at the assets root.
            return getAssets().open(folder != null && folder.length() > 0
                ? folder + "/" + item.uri : item.uri);
        }
        if (item.hasRemoteUri()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            // The map is null when that cache file has not been loaded; the sound is then fetched
            // from the network.
            if (cacheMap != null && cacheMap.isCached(item.uri)) {
                File cached = new File(cacheMap.getPath(item.uri));
                // The map may name a file that has since been deleted, in which case the remote
                // file is read instead.
                if (cached.exists()) {
                    return new FileInputStream(cached);
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // Any status other than 200, including 206, counts as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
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
