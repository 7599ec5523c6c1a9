/*
 * Drives AudioService under Robolectric through onStartCommand intents and checks the local
 * broadcasts it sends, as a bound screen would see them. setUp registers a receiver that records
 * each broadcast as its action suffix plus its first extra. It tells the shadow media player that
 * the bundled asset and every track file can play, binds the service and gives it the playlist
 * built from the app's track arrays. Each test sends actions, runs the main looper and compares
 * the recorded list, and endOfTrack moves the clock past a track's end.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screen drives it: bound, with start intents, seen through broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * A is the package prefix shared by every action, broadcast and extra; MP3 is the URI of track
     * 1, whose source the tests make fail or replace by a downloaded copy.
     */
    static final String A = "com.torvalin.Sholawatmuhammadhadiassegaf.", MP3 = "http://media.example.com:8765/audio/sample_track.mp3";
    /**
     * Checked in this order, and the receiver keeps the first one present, so a broadcast carrying
     * several extras is recorded by the earliest listed.
     */
    static final String[] EXTRAS = {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "TRACK_INDEX", "ERROR_MESSAGE"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast records in arrival order, filled by the receiver on the main looper and drained by
     * idle().
     */
    final List<String> seen = new ArrayList<>();
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every action lives under A + "broadcast.", which the receiver strips off again.
        for (String a : asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(A + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                Object v = null;
                for (String e : EXTRAS) if (v == null) v = i.getExtras().get(A + "extra." + e);
                // The prefix is A plus "broadcast.", which is 10 characters, so an action ending
                // in broadcast.STATE_CHANGED with a STATE extra of Playing is stored as
                // "STATE_CHANGED:Playing"; an intent with none of the extras gives ":null".
                seen.add(i.getAction().substring(A.length() + 10) + ":" + v);
            }
        }, filter);
        // The host's part: what each data source plays (1 s each).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // With the transform above, the asset's data source key depends only on its start offset,
        // so the key registered here is the same one produced when the service opens the same
        // asset.
        try (AssetFileDescriptor afd = app.getAssets().openFd("placeholder_tone.wav")) {
            ShadowMediaPlayer.addMediaInfo(toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new ShadowMediaPlayer.MediaInfo());
        }
        String[] files = app.getResources().getStringArray(R.array.Audio613099_track_files);
        // Each entry of the track-file array is registered as playable; any other source, such as
        // a downloaded copy, needs its own addMediaInfo.
        for (String f : files) ShadowMediaPlayer.addMediaInfo(toDataSource(f), new ShadowMediaPlayer.MediaInfo());
        Intent start = new Intent(A + "audio.action.START", null, app, AudioService.class);
        // The service is created and bound with a START intent, and the tests then call the
        // instance directly instead of going through a ServiceConnection.
        service = ((ServiceBinder<AudioService>) Robolectric.buildService(AudioService.class, start).create().get()
            .onBind(start)).serviceReference.get();
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.header = PlaylistManagerTest.HEADER;
        // Built from the same resource arrays as the screen uses, under the playlist id that
        // PlaylistManagerTest saves and loads.
        pe.setTracks(files, app.getResources().getStringArray(R.array.Audio613099_track_titles),
            app.getResources().getStringArray(R.array.Audio613099_track_descriptions),
            app.getResources().getStringArray(R.array.Audio613099_track_types));
        playlist = pe.build();
        service.setPlaylist(playlist);
        // Each test starts without a cache map for this file name; the autoplay test installs one
        // holding a downloaded copy.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Sends an action as the screen does and lets the main looper run; returns the broadcasts. */
    List<String> send(String action, int index) {
        // Flags 0 and start id 1 are fixed; only PLAY uses a nonzero TRACK_INDEX here.
        service.onStartCommand(new Intent(A + "audio.action." + action).putExtra(A + "extra.TRACK_INDEX", index), 0, 1);
        return idle();
    }

    List<String> idle() {
        // LocalBroadcastManager delivers on the main looper, so broadcasts sent by the call reach
        // the receiver only once the paused looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Copying and then clearing means each call returns only the events since the previous
        // call.
        List<String> events = new ArrayList<>(seen);
        seen.clear();
        return events;
    }

    int endOfTrack() {
        // Each registered source lasts 1000 ms, so 1001 ms lets completion fire once and the
        // service moves on by its repeat and shuffle modes; -1 means it stopped instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        return service.isPlaying() ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void playPauseResumeSeekStop() {
        // For the asset track, Preparing, the title, the track index and Playing arrive in that
        // order.
        assertEquals(asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Placeholder Tone", "TRACK_CHANGED:0",
            "STATE_CHANGED:Playing"), send("PLAY", 0));
        // The default MediaInfo gives a 1000 ms duration, and a local asset does not count as
        // streaming.
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        service.seekTo(400);
        assertEquals(asList("POSITION_CHANGED:400"), idle());
        assertEquals(asList("STATE_CHANGED:Paused"), send("PAUSE", 0));
        // PLAY after PAUSE resumes rather than restarts: the position is still the 400 set by
        // seekTo.
        assertEquals(asList("STATE_CHANGED:Playing"), send("PLAY", 0));
        assertEquals(400, service.getCurrentPosition());
        assertEquals(asList("STATE_CHANGED:Stopped"), send("STOP", 0));
        // After STOP the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        send("PLAY", 1);
        // Track 1 is an http URI, so it streams.
        assertTrue(service.isStreaming());
    }

    @Test
    public void nextPreviousAndEndOfTrackFollowModes() {
        send("PLAY", 1);
        send("NEXT", 0);
        // From track 1, NEXT goes to track 2, the stream URI on the same host, and PREVIOUS
        // returns to 1.
        assertEquals(MP3.replace("audio/sample_track.mp3", "stream"), service.getCurrentItem().uri);
        send("PREVIOUS", 0);
        assertEquals(1, playlist.getCurrentIndex());
        // With repeat off and sequential order, finishing track 1 starts track 2.
        assertEquals(2, endOfTrack());
        send("PLAY", 3);
        assertEquals(-1, endOfTrack()); // repeat OFF stops after the last track
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 3);
        // ONE_TRACK replays track 3.
        assertEquals(3, endOfTrack());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track, 3, to 0.
        assertEquals(0, endOfTrack());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(asList(2, 0, 3, 1));
        send("NEXT", 0);
        // The order 2, 0, 3, 1 puts current track 0 at position 1, so NEXT moves to position 2,
        // which is track 3.
        assertEquals(3, playlist.getCurrentIndex());
        // The end of track 3 moves to position 3, which is track 1.
        assertEquals(1, endOfTrack());
        assertEquals(2, endOfTrack()); // wraps in shuffle order
        send("PREVIOUS", 0);
        // PREVIOUS from track 2 at position 0 wraps back to position 3, which is track 1.
        assertEquals(1, playlist.getCurrentIndex());
        // Repeated because the order is random, so a single lucky pass would prove little.
        for (int i = 0; i < 8; i++) {
            playlist.shuffle(); // a new order starts with the current track
            assertEquals(Integer.valueOf(1), playlist.shuffleOrder.get(0));
        }
    }

    @Test
    public void failingTrackReportsErrorAndStops() {
        ShadowMediaPlayer.addException(toDataSource(MP3), new IOException("refused"));
        // The IOException makes preparing track 1 fail; the error is the fifth broadcast of this
        // PLAY and names the track by its title.
        assertEquals("ERROR:Unable to play Sample Track", send("PLAY", 1).get(4));
        assertTrue(service.isStopped());
        send("PLAY", 2);
        // Raises a player error after track 2 has started, which also ends in the stopped state.
        shadowOf(service.mediaPlayer).invokeErrorListener(1, 0);
        assertTrue(idle().contains("ERROR:Unable to play Sample Live Stream"));
        assertTrue(service.isStopped());
        playlist.folder = "missing";
        // With the folder changed, the asset track 0 cannot be opened and PLAY reports the same
        // kind of error.
        assertTrue(send("PLAY", 0).contains("ERROR:Unable to play Placeholder Tone"));
    }

    /** The autoplay intent of "Download and play" reaching a service that holds another playlist. */
    void autoplay() {
        // A different playlist, so the autoplay intent's PLAYLIST_ID does not match what the
        // service holds.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        service.setPlaylist(other);
        Intent load = Audio613099_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE);
        // The intent carries the playlist id, track index and title plus a PendingIntent for the
        // manager's load; the service is expected to keep its playlist and fire that load instead
        // of playing.
        service.onStartCommand(new Intent(A + "audio.action.PLAY", null, app, AudioService.class)
            .putExtra(A + "extra.TRACK_INDEX", 1).putExtra(A + "extra.PLAYER_TYPE", 0)
            .putExtra(A + "extra.PLAYLIST_ID", PlaylistManagerTest.HEADER).putExtra(A + "extra.TITLE", "Sample Track")
            .putExtra(A + "extra.PLAYLIST_MANAGER_PREFIX", Audio613099_PlaylistManager.getActionPrefix())
            .putExtra(A + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
        assertSame(other, service.getPlaylist());
        // The service started is the LOAD intent that the PendingIntent wraps.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void autoplayLoadsPlaylistThenPlaysDownloadedCopy() throws Exception {
        File copy = new File(app.getCacheDir(), "sample_track.mp3");
        copy.createNewFile();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(MP3, copy.getPath());
        map.setFlag(MP3, true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        // An empty file serves as the downloaded copy of MP3: the map records its path and sets
        // its flag, and the shadow player is told it can play.
        ShadowMediaPlayer.addMediaInfo(toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo());
        PlaylistManagerTest pmt = new PlaylistManagerTest();
        pmt.setUp();
        Audio613099_PlaylistManager.setCurrentPlaylist(playlist);
        // Borrows PlaylistManagerTest's setup to drive a real manager, and saves this test's
        // playlist to FILE so the load finds it.
        pmt.run(PlaylistManagerTest.request("SAVE", PlaylistManagerTest.FILE, 0));

        autoplay();
        // Running the load the service asked for lets it switch to the saved playlist and play
        // track 1.
        pmt.run(Audio613099_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE));
        assertTrue(service.isPlaying());
        assertEquals(PlaylistManagerTest.HEADER, service.getPlaylist().playlistId);
        assertEquals(MP3, service.getCurrentItem().uri);
        // The player was given the local copy as its data source, while the current item still
        // reports the MP3 URI.
        assertEquals(toDataSource(copy.getPath()), shadowOf(service.mediaPlayer).getDataSource());
        assertFalse(service.isStreaming());

        // No saved playlist: the screen expands on PLAYLIST_NOT_LOADED, and the expanded one plays.
        app.deleteFile(PlaylistManagerTest.FILE);
        // Stops first so the next autoplay starts from a stopped player.
        send("STOP", 0);
        autoplay();
        // Serves the station playlist file with an open gate, since expansion downloads it.
        pmt.serve(new java.util.concurrent.CountDownLatch(1), new java.util.concurrent.CountDownLatch(0));
        try {
            // With the file deleted the load reports NOT_FOUND; running the expansion the screen
            // would start then gets track 1 playing.
            assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"),
                pmt.run(Audio613099_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE)));
            pmt.run(pmt.expand());
        } finally {
            // Stops the HTTP server so its port is free for the next test.
            pmt.tearDown();
        }
        assertTrue(service.isPlaying());
        assertEquals(MP3, service.getCurrentItem().uri);
    }
}
