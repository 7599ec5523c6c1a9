/*
 * Tests, under Robolectric, the background tasks that read track tags, fetch a stream's status
 * page and set the ringtone, notification and alarm sounds. Before each test a local HTTP server
 * starts and a local broadcast receiver registers; the server stops after the test. Every listener
 * result and broadcast action goes into the shared list got in arrival order, and each test
 * compares that list with what it expects. Tasks run to completion and the main looper is then
 * idled, so results posted back to the main thread reach got before any assertion.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.*;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Prefix of the service's extra keys and broadcast actions; the receiver strips it, so got
     * holds bare names such as "RINGTONE_SET".
     */
    static final String P = "com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.";
    final Context context = RuntimeEnvironment.getApplication();
    final List<Object> got = new ArrayList<>();
    HttpServer server;
    String page;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            // Only two paths answer: /7.html serves the page field and /alarm.mp3 serves the text
            // "remote". Any other path, or /7.html while page is null, gets a 404.
            String text = p.equals("/7.html") ? page : p.equals("/alarm.mp3") ? "remote" : null;
            byte[] body = text == null ? new byte[0] : text.getBytes();
            // A length of -1 sends the 404 with no body.
            x.sendResponseHeaders(text == null ? 404 : 200, text == null ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void run(AsyncTask<String, ?, ?> task, String uri) throws Exception {
        // get() blocks until the background work ends; idle() then runs the result delivery queued
        // on the main looper, which is where the listeners add to got.
        task.execute(uri).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records the four tags as one list, so a single equals checks title, artist, album and year
     * in that order.
     */
    MetadataTask.Listener tags = (t, ar, al, y) -> got.add(Arrays.asList(t, ar, al, y));

    @Test
    public void tagsOfAssetAndFile() throws Exception {
        File f = File.createTempFile("track", ".mp3");
        // Closing a ParcelFileDescriptor fails under Robolectric on JDK 17 without --add-opens java.io
        AssetFileDescriptor afd = new AssetFileDescriptor(
            ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10) {
            // Records the close instead of closing, so the test can see that the task closes the
            // descriptor.
            public void close() {
                got.add("closed");
            }
        };
        // The shadow retriever looks metadata up by data source, so this source must match the
        // descriptor, offset 0 and length 10 given to the retriever.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Ya Nabi");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Hadi");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Sholawat");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2017");
        // This task's tags are delivered only when run() idles the looper below, which is why
        // "closed" comes first in got.
        new LocalMetadataTask(tags).execute(afd).get();
        // Only the artist is registered here; the expected list shows that absent tags come back
        // as empty strings.
        ShadowMediaMetadataRetriever.addMetadata("/music/b.mp3", METADATA_KEY_ARTIST, "Hadi");
        run(new FileMetadataTask(tags), "/music/b.mp3");
        assertEquals(Arrays.asList("closed", Arrays.asList("Ya Nabi", "Hadi", "Sholawat", "2017"),
            Arrays.asList("", "Hadi", "", "")), got);
    }

    @Test
    public void unreadableTrackStillReportsEmptyTags() throws Exception {
        // Makes the retriever throw for this path; the task must still report four empty tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"),
            new IllegalArgumentException());
        run(new FileMetadataTask(tags), "/music/bad.mp3");
        assertEquals(Arrays.asList(Arrays.asList("", "", "", "")), got);
    }

    MetadataFetchTask fetch() {
        return new MetadataFetchTask(got::add);
    }

    @Test
    public void streamStatusPage() throws Exception {
        // The six leading numbers map in order to current listeners, status, peak, max, unique
        // listeners and bitrate. Everything after them, commas included, is the song title.
        page = "<html><head></head><body>12,1,40,100,9,128,Hadi - Ya Nabi, live</body></html>";
        run(fetch(), url("/;stream.mp3"));
        StreamInfo info = (StreamInfo) got.get(0);
        assertEquals("Hadi - Ya Nabi, live", info.getSongTitle());
        assertArrayEquals(new int[] {12, 1, 40, 100, 9, 128}, new int[] {info.currentListeners,
            info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
    }

    @Test
    public void streamStatusFailures() throws Exception {
        // Three failures, each expected to give null: a page with no number list, a 404 because
        // page is null, and port 1, where no server of this test listens.
        page = "<html><body>ICY 404 Resource Not Found</body></html>";
        run(fetch(), url("/"));
        page = null;  // 404
        run(fetch(), url("/"));
        run(fetch(), "http://127.0.0.1:1/");
        assertEquals(Arrays.asList(null, null, null), got);
    }

    void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread; idle() then delivers
        // the local broadcasts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction().substring(P.length()));
            }
        }, filter);
    }

    AudioItem item(String uri) {
        return new AudioItem(uri, "Ya Nabi", "", AudioItem.Type.FILE);
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Map<Uri, ByteArrayOutputStream> written = new HashMap<>();
        for (int id = 1; id <= 3; id++) {  // MediaStore's part: the files of its new entries
            Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
            written.put(entry, new ByteArrayOutputStream());
            // Lets the test read the bytes the service writes into each new entry.
            shadowOf(resolver).registerOutputStream(entry, written.get(entry));
        }
        File local = File.createTempFile("ring", ".mp3");
        Files.write(local.toPath(), "local".getBytes());
        File cached = File.createTempFile("cached", ".mp3");
        Files.write(cached.toPath(), "cached".getBytes());
        // Marks the note URL as cached at the temp file, so the notification sound comes from
        // "cached". The alarm URL is not in the map, and its content is the server's "remote".
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(url("/note.mp3"), cached.getPath());
        map.setFlag(url("/note.mp3"), true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        setSound(item(local.getPath()), "", RingtoneManager.TYPE_RINGTONE);
        setSound(item(url("/note.mp3")), null, RingtoneManager.TYPE_NOTIFICATION);
        setSound(item(url("/alarm.mp3")), "", RingtoneManager.TYPE_ALARM);
        // Clears the shared cache map so other tests do not see it.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), got);

        // Each row holds the settings key, the expected file content, and the relative path
        // followed by the three is_ flags.
        String[][] expect = {{Settings.System.RINGTONE, "local", "Ringtones/1,0,0"},
            {Settings.System.NOTIFICATION_SOUND, "cached", "Notifications/0,1,0"},
            {Settings.System.ALARM_ALERT, "remote", "Alarms/0,0,1"}};
        for (String[] e : expect) {
            Uri entry = Uri.parse(Settings.System.getString(resolver, e[0]));
            assertEquals(e[1], written.get(entry).toString());
            Cursor c = resolver.query(entry, new String[] {"relative_path", "is_ringtone",
                "is_notification", "is_alarm", "is_pending", "title"}, null, null, null);
            c.moveToFirst();
            // For the ringtone the built string is "Ringtones/" + "1" + ",0,0" + ",0" + ",Ya
            // Nabi", and the last two parts check that is_pending is 0 and the title is set.
            assertEquals(e[2] + ",0,Ya Nabi", c.getString(0) + c.getString(1) + "," + c.getString(2)
                + "," + c.getString(3) + "," + c.getString(4) + "," + c.getString(5));
        }
    }

    @Test
    public void unreadableSoundGivesError() {
        // Three unreadable sources: a missing absolute file, a URL the server answers with 404,
        // and a relative name inside the "sounds" folder.
        setSound(item("/music/missing.mp3"), "", RingtoneManager.TYPE_RINGTONE);
        setSound(item(url("/gone.mp3")), "", RingtoneManager.TYPE_ALARM);
        setSound(item("missing.mp3"), "sounds", RingtoneManager.TYPE_NOTIFICATION);
        // No MediaStore insert is expected, so each failure must be found before an entry is
        // created.
        assertEquals(0, shadowOf(context.getContentResolver()).getInsertStatements().size());
        assertEquals(Collections.nCopies(3, "ERROR"), got);
    }
}
