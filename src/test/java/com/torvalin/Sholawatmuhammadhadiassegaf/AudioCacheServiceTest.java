/*
 * Exercises AudioCacheService as its callers do: it calls onStartCommand or its public methods on
 * a created instance. Because Robolectric only records startService calls, each started intent is
 * then taken and run through host, which creates that service and delivers the intent. A loopback
 * HTTP server serves 20000-byte bodies whose behaviour depends on the path, and counts requests. A
 * LocalBroadcastManager receiver collects every cache broadcast in got. The until helper polls
 * while idling the main looper until a condition holds. The tests then check notifications, files,
 * item status and the maps written to disk.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

import static com.torvalin.Sholawatmuhammadhadiassegaf.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs run through AudioCacheService as its callers use it; the test hosts each service it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Each test gets its own server, bound to a free port chosen when it starts.
     */
    HttpServer server;
    String base;
    /**
     * Counts the requests that reach the server; a download served from cache or skipped must
     * leave this unchanged.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * One-shot latch that holds /slow responses after their first 10000 bytes. tearDown opens it
     * so a held handler thread can finish.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    Application app;
    AudioCacheService cache;
    /**
     * Every broadcast the receiver saw, oldest first; host(c, answer) clears it before each wait.
     */
    final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a static singleton: drop the one earlier tests' services registered with.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Nulling the singleton makes the next getInstance build a fresh manager tied to this
        // test's application.
        instance.setAccessible(true);
        instance.set(null, null);
        // Runnable::run makes AsyncTask work run at once on the thread that executes it, instead
        // of on a pool the test cannot wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests be served while one handler waits on the gate.
        server.setExecutor(Executors.newCachedThreadPool());
        // /404* answers 404, /html* is text/html, /slow* holds its second half until the gate opens.
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String p = ex.getRequestURI().getPath();
            if (p.startsWith("/404")) {
                // A length of -1 sends no body, so the client sees only the 404 status.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Type", p.startsWith("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is 20000 but the body goes out in two 10000-byte writes. A /slow
            // client therefore sees progress above 0 and below the 20000 maximum while the gate is
            // shut.
            ex.sendResponseHeaders(200, 20000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[10000]);
            out.flush();
            try {
                // An interrupted wait just goes on and sends the second half.
                if (p.startsWith("/slow")) gate.await();
            } catch (InterruptedException e) {
            }
            out.write(new byte[10000]);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Registering every AudioCacheService broadcast action lets the tests inspect the full
        // sequence, not only the one they wait for.
        for (String a : new String[] {BROADCAST_ALREADY_IN_CACHE, BROADCAST_CANCELLED, BROADCAST_DELETED, BROADCAST_DOWNLOADED,
                BROADCAST_DOWNLOADING, BROADCAST_ERROR, BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_STATUS_CHANGE}) {
            filter.addAction(a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Only onCreate runs here; the tests feed intents through onStartCommand themselves.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Opens the gate so a handler still held on /slow can finish before the server stops.
        gate.countDown();
        server.stop(0);
        // NetworkPolicy.allowed is static, so a test that turns it off must not leak into later
        // tests.
        NetworkPolicy.allowed = true;
    }

    /**
     * Searches from the end, so the newest broadcast with that action wins; null when there is
     * none.
     */
    Intent last(String action) {
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().equals(action)) return got.get(i);
        }
        return null;
    }

    void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds. Each round idles the main looper so
        // broadcasts and callbacks posted by worker threads are delivered. The final assert turns
        // a timeout into a failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Host the next service the code started: create it and deliver its intent; an IntentService works on its own thread. */
    ServiceController<?> host(Class<?> c) {
        // getNextStartedService removes the oldest recorded start. The assert fails when the code
        // started a different service class than the test expects.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(c.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
    }

    /** Host the next service and wait for the broadcast that AudioCacheService answers with. */
    void host(Class<?> c, String answer) throws InterruptedException {
        // Clearing first keeps a broadcast from an earlier step from ending the wait.
        got.clear();
        host(c);
        until(() -> last(answer) != null);
    }

    void download(String uri, boolean overwrite) {
        cache.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_OVERWRITE, overwrite), 0, 1);
        // Idling delivers the broadcasts onStartCommand queued before the test reads got.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job1_downloadLandsInCacheWithProgressAutoplayAndSave() throws Exception {
        // j1.dat does not exist yet, so the loader started by this switch answers ERROR.
        cache.setCurrentFile("j1.dat", false);
        host(AudioCacheLoader.class, BROADCAST_ERROR);
        // The slow path holds the download halfway, so the progress notification can be read
        // mid-download.
        String uri = base + "/slow.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
            .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play), 0, 1);
        host(FileDownloader.class);
        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress rises above 0 only after the first 10000 bytes arrive; the rest waits on the
        // gate.
        until(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(20000, shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNotNull(last(BROADCAST_DOWNLOADING));
        // Opening the gate releases the second half, letting the download finish.
        gate.countDown();
        until(() -> last(BROADCAST_DOWNLOADED) != null);
        String path = last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertEquals(20000, new File(path).length());
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        CacheItem item = cache.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, item.filePath);
        // Local broadcasts never pass through the application, so the first one it recorded is the
        // autoplay PendingIntent firing.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
        host(AudioCacheSaver.class, BROADCAST_SAVED);
        // readMap reads the file on disk, showing that the saver wrote the download's entry into
        // it.
        assertTrue(AudioCacheLoader.readMap(app, "j1.dat").isCached(uri));
    }

    @Test
    public void job2_sameUriIsAlreadyInCacheUnlessOverwritten() throws Exception {
        String uri = base + "/a.mp3";
        download(uri, false);
        host(FileDownloader.class, BROADCAST_DOWNLOADED);
        // The second request without overwrite is answered at once from the map: no service starts
        // and hits stays at 1.
        download(uri, false);
        assertEquals(cache.getItemPath(uri), last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, hits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // With overwrite the same address is fetched again, so hits reaches 2.
        download(uri, true);
        host(FileDownloader.class, BROADCAST_DOWNLOADED);
        assertEquals(2, hits.get());
    }

    @Test
    public void job3_httpErrorAndHtmlAnswerAreErrors() throws Exception {
        // The 404 error message carries the status code, and the text/html error message carries
        // the content type. In both cases no file is left at the item's path.
        for (String p : new String[] {"/404.mp3", "/html.mp3"}) {
            download(base + p, false);
            host(FileDownloader.class, BROADCAST_ERROR);
            String message = last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE);
            assertTrue(message, message.contains(p.equals("/404.mp3") ? "404" : "text/html"));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(base + p).status);
            assertFalse(new File(cache.getItemPath(base + p)).exists());
        }
    }

    @Test
    public void job4_cancelReachesRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        download(uri, false);
        ServiceController<?> downloader = host(FileDownloader.class);
        until(() -> last(BROADCAST_DOWNLOADING) != null);
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(EXTRA_FROM_URI, uri);
        // The cancel goes to the same downloader instance, as a second start with startId 2, while
        // the first request is still held on the gate.
        downloader.withIntent(cancel).startCommand(0, 2);
        // The gate opens only after the cancel, so the download is still running when the cancel
        // arrives.
        gate.countDown();
        until(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);
        String path = cache.getItemPath(uri);
        assertFalse(new File(path).exists());
        // Neither the finished name nor the .part file may remain after the cancel.
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isCached(uri));
        assertNull(last(BROADCAST_DOWNLOADED));
    }

    @Test
    public void job5_deleteRemovesCachedFile() throws Exception {
        String uri = base + "/a.mp3";
        download(uri, false);
        host(FileDownloader.class, BROADCAST_DOWNLOADED);
        String path = cache.getItemPath(uri);
        cache.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri), 0, 2);
        until(() -> last(BROADCAST_DELETED) != null);
        assertEquals(path, last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void job6_savedMapComesBackInNewInstance_missingFileIsError() throws Exception {
        String uri = base + "/a.mp3";
        cache.setCurrentFile("j6.dat", false);
        host(AudioCacheLoader.class, BROADCAST_ERROR);
        download(uri, false);
        host(FileDownloader.class, BROADCAST_DOWNLOADED);
        // The finished download saves the current file; the request below saves it once more.
        host(AudioCacheSaver.class, BROADCAST_SAVED);
        cache.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "j6.dat"), 0, 2);
        // A load of the file being saved starts only once the save has ended.
        cache.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "j6.dat"), 0, 3);
        // Only the saver has been started; the load of j6.dat waits in the service until the save
        // ends.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        host(AudioCacheSaver.class, BROADCAST_SAVED);
        host(AudioCacheLoader.class, BROADCAST_LOADED);
        String path = cache.getItemPath(uri);
        // Dropping j6.dat from the static map repository makes the fresh instance read the map
        // from disk.
        AudioCacheService.putCacheMap("j6.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("j6.dat", false);
        host(AudioCacheLoader.class, BROADCAST_LOADED);
        assertTrue(fresh.isCached(uri));
        assertEquals(path, fresh.getItemPath(uri));
        // A missing file makes the loader answer ERROR.
        fresh.setCurrentFile("none.dat", false);
        host(AudioCacheLoader.class, BROADCAST_ERROR);
        // A file that is not JSON is an error too.
        new FileOutputStream(app.getFileStreamPath("bad.dat")).close();
        fresh.setCurrentFile("bad.dat", false);
        host(AudioCacheLoader.class, BROADCAST_ERROR);
    }

    @Test
    public void job7_mergeAndDeleteAnotherCacheFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://127.0.0.1/m.mp3", "/m.mp3");
        other.setFlag("http://127.0.0.1/m.mp3", true);
        AudioCacheSaver.writeMap(app, "j7m.dat", other);
        cache.setCurrentFile("j7.dat", false);
        host(AudioCacheLoader.class, BROADCAST_ERROR);
        for (String name : new String[] {"j7m.dat", "j7gone.dat"}) {
            // The extra's key is passed as a literal string. Each named file is merged into the
            // current map and then deleted. j7gone.dat never existed, yet both names must end up
            // reported as not found.
            cache.startService(new Intent(cache, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, name)
                .putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true));
            host(AudioCacheLoader.class);
            until(() -> AudioCacheService.isNotFound(app, name));
        }
        assertTrue(cache.isCached("http://127.0.0.1/m.mp3"));
        assertEquals("j7m.dat", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertFalse(app.getFileStreamPath("j7m.dat").exists());
        // Merging adds to the current map object rather than replacing it in the repository.
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("j7.dat"));
    }

    @Test
    public void job8_downloadForAnotherCacheFileIsWrittenIntoIt() throws Exception {
        // The other file's map is in the repository, then only in its file; it keeps its item "k".
        for (String a : new String[] {"j8repo.dat", "j8file.dat"}) {
            AudioCacheMap other = new AudioCacheMap(10, null);
            other.setStatus("k", CacheItem.Status.READY);
            AudioCacheSaver.writeMap(app, a, other);
            cache.setCurrentFile(a, false);
            host(AudioCacheLoader.class, BROADCAST_LOADED);
            String uri = base + "/" + a;
            PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(a), PendingIntent.FLAG_IMMUTABLE);
            cache.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play), 0, 1);
            // Switching the current file before the downloader runs makes the download belong to a
            // file that is no longer current.
            cache.setCurrentFile(a + ".b", false);
            // In the second round the map is removed from the repository, so the update must be
            // written from the file alone.
            if (a.equals("j8file.dat")) AudioCacheService.putCacheMap(a, null);
            host(FileDownloader.class);
            // The switch to the ".b" file started a loader, which answers ERROR because that file
            // does not exist.
            host(AudioCacheLoader.class, BROADCAST_ERROR);
            until(() -> shadowOf(app).peekNextStartedService() != null);
            // The updater writes the finished download into the other file and keeps its item "k".
            // The current map does not gain the address, and the autoplay intent is the last
            // broadcast sent through the application.
            host(AudioCacheUpdater.class, BROADCAST_DOWNLOADED);
            AudioCacheMap saved = AudioCacheLoader.readMap(app, a);
            assertEquals(last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH), saved.getPath(uri));
            assertTrue(saved.isCached(uri) && saved.hasItem("k"));
            assertFalse(cache.hasItem(uri));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(a, sent.get(sent.size() - 1).getAction());
            assertTrue(shadowOf(cache).isForegroundStopped());
            // Clearing the recorded starts keeps the next round's host calls from picking up this
            // round's intents.
            shadowOf(app).clearStartedServices();
        }
    }

    @Test
    public void job9_mapPastMaxSizeDropsEldestAndDeletesItsFile() throws Exception {
        String uri = base + "/a.mp3";
        download(uri, false);
        host(FileDownloader.class, BROADCAST_DOWNLOADED);
        String path = cache.getItemPath(uri);
        // Adding defaultMaxSize new items on top of the download puts the map one over its limit.
        // The eldest entry, the download, is then dropped, its file deleted and DELETED sent with
        // its address.
        for (int i = 0; i < AudioCacheService.defaultMaxSize(); i++) {
            cache.setItemStatus("http://127.0.0.1/x" + i, CacheItem.Status.READY);
        }
        until(() -> last(BROADCAST_DELETED) != null);
        assertEquals(uri, last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void cancelOfQueuedDownloadSkipsItAndIsClearedAfterwards() throws Exception {
        String slow = base + "/slow.mp3", uri = base + "/q.mp3";
        download(slow, false);
        download(uri, false);
        ServiceController<?> downloader = host(FileDownloader.class);
        // The second download's intent goes to the same downloader as startId 2, so it queues
        // behind the slow one. The cancel, startId 3, reaches it while it is still queued.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA_FROM_URI, uri)).startCommand(0, 3);
        gate.countDown();
        until(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED && cache.isCached(slow));
        // Only the slow file was requested; the cancelled queued download never hit the server.
        assertEquals(1, hits.get());
        // A new request for the cancelled address is fetched normally, so the earlier cancel does
        // not carry over.
        download(uri, false);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        until(() -> cache.isCached(uri));
    }

    @Test
    public void refusedNetworkStartsNothingAndLeavesNoForegroundNotification() {
        // With the network refused, download returns false, starts no service and leaves no
        // foreground notification.
        NetworkPolicy.allowed = false;
        assertFalse(cache.download(base + "/a.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
