package com.torvalin.Sholawatmuhammadhadiassegaf;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, run as the screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes the manager's actions and broadcasts, X its extras; FILE and HEADER are the saved
     * playlist's file name and id.
     */
    static final String P = Audio613099_PlaylistManager.getActionPrefix();
    static final String X = "com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.";
    static final String FILE = "Audio613099_playlist.json", HEADER = "Audio613099/playlist_0";
    /**
     * Two entries: the first has a title, the second has no Title2 line.
     */
    static final String PLS = "[playlist]\nFile1=http://media.example.com:8765/relay1\nTitle1=Relay One\n"
        + "File2=http://media.example.com:8765/relay2\nNumberOfEntries=2\n";

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> seen = new ArrayList<>();
    ServiceController<Audio613099_PlaylistManager> pm;
    HttpServer server;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(P + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(X + "STATUS");
                // Strips P plus the 10 characters of "broadcast.", so a missing file is recorded
                // as "PLAYLIST_NOT_LOADED:NOT_FOUND"; a broadcast without STATUS keeps just its
                // name.
                seen.add(i.getAction().substring(P.length() + 10) + (s != null ? ":" + s : ""));
            }
        }, filter);
        // Only created: the tests call onHandleIntent themselves instead of starting the service.
        pm = Robolectric.buildService(Audio613099_PlaylistManager.class).create();
        // Clears the current playlist an earlier test may have left.
        Audio613099_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Only tests that called serve have a server; stopping it frees the port.
        if (server != null) server.stop(0);
    }

    /** Serves the station's playlist file; a request waits for the gate. */
    void serve(final CountDownLatch asked, final CountDownLatch gate) throws Exception {
        // A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/station.pls", ex -> {
            // asked tells the test the request has arrived; the handler then blocks until the gate
            // opens or 5 s pass, and an interrupt just ends the wait.
            asked.countDown();
            try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            // PLS is ASCII, so its char length equals the number of bytes sent.
            ex.sendResponseHeaders(200, PLS.length());
            ex.getResponseBody().write(PLS.getBytes());
            ex.close();
        });
        server.start();
    }

    List<String> run(Intent intent) {
        seen.clear();
        // Runs on the calling thread; the broadcasts it sends are queued on the main looper, which
        // the next line drains.
        pm.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(seen);
    }

    static Intent request(String action, String file, long maxAge) {
        // LOAD compares the file's age against MAX_AGE_MILLISECS.
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As the screen's expandPlaylist starts it. */
    Intent expand() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.header = HEADER;
        // A bare playlist with only the header becomes current, and EXPAND fills it from the
        // resource arrays named below.
        Audio613099_PlaylistManager.setCurrentPlaylist(pe.build());
        // SAVE_AFTER_EXPANDING makes a successful expansion also write FILE, which is why it
        // answers EXPANDED and then SAVED.
        return request("EXPAND", FILE, 0).putExtra(X + "SAVE_AFTER_EXPANDING", true)
            .putExtra(X + "FILES_RES_ID", R.array.Audio613099_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio613099_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio613099_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio613099_track_types);
    }

    @Test
    public void expandReplacesPlaylistFileBySavedEntries() throws Exception {
        serve(new CountDownLatch(1), new CountDownLatch(0));
        assertTrue(Playlist.isExpandable(app));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        // Loading the saved file back gives five tracks, with the two entries served in PLS at
        // indexes 3 and 4.
        assertEquals(asList("PLAYLIST_LOADED"), run(Audio613099_PlaylistManager.createLoadIntent(app, FILE)));
        Playlist p = Audio613099_PlaylistManager.getCurrentPlaylist();
        assertEquals(HEADER, p.playlistId);
        assertEquals(5, p.size());
        assertEquals("placeholder_tone.wav", p.getTrackUri(0));
        assertEquals("http://media.example.com:8765/relay1", p.getTrackUri(3));
        assertEquals("Relay One", p.getItem(3).title);
        // The second entry, which had no title in PLS, is titled Sample Station and is marked a
        // live stream.
        assertEquals("Sample Station", p.getItem(4).title);
        assertTrue(p.getItem(4).type.isLiveStream());
    }

    @Test
    public void loadTellsFreshStaleMissingBrokenAndNameless() throws Exception {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.header = HEADER;
        // A one-track playlist whose player state is Playing when saved.
        pe.setTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"});
        Playlist playing = pe.build();
        playing.playerState = AudioService.State.Playing;
        Audio613099_PlaylistManager.setCurrentPlaylist(playing);
        assertEquals(asList("PLAYLIST_SAVED"), run(request("SAVE", FILE, 0)));
        Audio613099_PlaylistManager.setCurrentPlaylist(null);
        // Loaded within a 60 s limit, and the player state comes back as Stopped rather than the
        // saved Playing.
        assertEquals(asList("PLAYLIST_LOADED"), run(request("LOAD", FILE, 60000)));
        assertEquals("A", Audio613099_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        assertEquals(AudioService.State.Stopped, Audio613099_PlaylistManager.getCurrentPlaylist().playerState);
        Thread.sleep(20);
        // After 20 ms the file is older than 10 ms, so the same load reports STALE.
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(request("LOAD", FILE, 10)));
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(request("LOAD", "none.json", 0)));
        // An empty file name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED as the missing file
        // does.
        assertEquals(asList("ERROR:ERROR_LOADING"), run(request("LOAD", "", 0)));
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) { out.write("<html>".getBytes()); }
        // A file that does not parse as a playlist is reported through PLAYLIST_NOT_LOADED with
        // ERROR_LOADING.
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(request("LOAD", FILE, 0)));
        // No load or expansion is left marked as running after these failures.
        assertFalse(Audio613099_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void saveAndExpandErrors() {
        // setUp left no current playlist, so there is nothing to save.
        assertEquals(asList("ERROR:ERROR_SAVING"), run(request("SAVE", FILE, 0)));
        Audio613099_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("x", "X").build());
        // A current playlist with an empty file name fails as well.
        assertEquals(asList("ERROR:ERROR_SAVING"), run(request("SAVE", "", 0)));
        // no server: the playlist file cannot be fetched
        assertEquals(asList("ERROR:ERROR_EXPANDING"), run(expand()));
    }

    @Test
    public void cancelStopsRunningExpansionAndLaterLoad() throws Exception {
        // asked signals that the expansion's download reached the server; gate keeps the answer
        // back until CANCEL has been handled.
        CountDownLatch asked = new CountDownLatch(1), gate = new CountDownLatch(1);
        serve(asked, gate);
        Intent expand = expand();
        // The expansion runs on its own thread because it blocks in the server, and CANCEL must
        // arrive while it waits.
        Thread worker = new Thread(() -> pm.get().onHandleIntent(expand));
        worker.start();
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        // CANCEL goes through onStartCommand, which has to act at once rather than wait behind the
        // running expansion.
        pm.withIntent(new Intent(P + "action.CANCEL")).startCommand(0, 2);
        gate.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the gate opens the download completes, but the expansion reports only
        // CANCELLED_EXPANDING, with neither EXPANDED nor SAVED.
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), seen);
        // The cancel still holds for the next request, which reports CANCELLED_LOADING.
        assertEquals(asList("ERROR:CANCELLED_LOADING"), run(request("LOAD", FILE, 0)));
    }
}
