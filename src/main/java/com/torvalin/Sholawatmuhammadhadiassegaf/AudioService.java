package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Audio Service plays the tracks of a playlist with MediaPlayer: a bundled asset from the
 * playlist's folder, a local file, the downloaded copy of a remote file when the audio cache holds
 * one, else the remote address as a stream.
 * Screens bind to it for its state and send it the actions below; it reports through local
 * broadcasts. While a track is preparing or playing it runs in the foreground, with a notification
 * of the now-playing text that opens the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.torvalin.Sholawatmuhammadhadiassegaf.audio.action.START";
    public static final String ACTION_PLAY = "com.torvalin.Sholawatmuhammadhadiassegaf.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.torvalin.Sholawatmuhammadhadiassegaf.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.torvalin.Sholawatmuhammadhadiassegaf.audio.action.STOP";
    public static final String ACTION_NEXT = "com.torvalin.Sholawatmuhammadhadiassegaf.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.torvalin.Sholawatmuhammadhadiassegaf.audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = "com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.torvalin.Sholawatmuhammadhadiassegaf.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.torvalin.Sholawatmuhammadhadiassegaf.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.torvalin.Sholawatmuhammadhadiassegaf.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.torvalin.Sholawatmuhammadhadiassegaf.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.torvalin.Sholawatmuhammadhadiassegaf.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.torvalin.Sholawatmuhammadhadiassegaf.extra.ERROR_MESSAGE";

    /** The audio cache file whose downloaded copies are played instead of their addresses. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, which the playlist manager's static calls hand playlists to. */
    private static volatile AudioService instance;

    /** Position in milliseconds the next track starts from. */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean streaming;
    private String nowPlayingText = "";
    /** A play request waiting for its playlist to be loaded: the playlist id and track index. */
    private String pendingPlaylistId;
    /**
     * -1 means no waiting index; it is read only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex = -1;

    /***
     * Hand a playlist that the playlist manager has loaded to the running service.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /***
     * Hand a playlist that the playlist manager has expanded to the running service.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /***
     * The manager calls from its worker thread; the playlist is taken on the main thread, where a
     * play request waiting for it is started.
     */
    private static void handOver(final Playlist playlist) {
        // The field is read once, since the service can be destroyed between the check and the
        // post.
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            public void run() {
                // Only a playlist whose id a play request waits for is taken. The wait is cleared
                // before play, so a second hand-over of the same id does nothing.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.playlistId)) {
                    int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    // The playlist must be set before play, which reads it.
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on, as in AudioCacheService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound. The id "audio_player" must
            // match the builder in updateForeground.
            NotificationChannel channel = new NotificationChannel("audio_player",
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // PLAYER_TYPE is a PlayerType ordinal, and a number out of range throws. It is applied
            // before the action, so this action's state broadcasts carry it.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // moveToNext returns false when there is no next track; nothing changes then.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        }
        // ACTION_START only brings the service up for binding.
        return START_NOT_STICKY;
    }

    /***
     * PLAY: resume the paused track when TRACK_INDEX is its index, or play the track at
     * TRACK_INDEX. A request naming another playlist than the one held (the autoplay of "Download
     * and play") sends its load intent and waits for that playlist.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The request waits only when both an id and a load intent come. An id alone plays the
        // index in the playlist already held.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // The title shows in the notification and on the screen while the playlist loads.
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(e.toString());
            }
            return;
        }
        // Only the current index resumes. Any other index, or a stopped player, starts the track
        // anew.
        if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
            mediaPlayer.start();
            setState(State.Playing);
            return;
        }
        play(index);
    }

    /***
     * Play the playlist's track at an index; an index out of range plays the first track in play
     * order.
     */
    void play(int index) {
        // The previous player is released before anything else, including the early returns below.
        releasePlayer();
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Resetting to -1 and then moving next gives the first track in play order, which
            // follows shuffle.
            playlist.setCurrentIndex(-1);
            playlist.moveToNext(Playlist.AdvanceType.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // With no item, for example an empty playlist, nothing plays and the state is left as it
        // was.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Preparing is set before the text, so updateForeground already runs in the foreground
        // when the text arrives.
        setState(State.Preparing);
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        localBroadcastManager.sendBroadcast(trackChanged);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                // For folder "music" and uri "a.mp3" the asset path is "music/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + item.uri : item.uri;
                // openFd works only for assets stored uncompressed in the APK. Others throw
                // FileNotFoundException, caught below as IOException.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    // The descriptor can be closed once setDataSource returns.
                    afd.close();
                }
            }
            else if (item.hasRemoteUri()) {
                String path = getCachedPath(item.uri);
                // This records whether the remote address itself is played, for isStreaming.
                streaming = path == null;
                mediaPlayer.setDataSource(streaming ? item.uri : path);
            }
            else {
                mediaPlayer.setDataSource(item.uri);
            }
            // prepareAsync returns at once. Playback starts in onPrepared; failures arrive in
            // onError.
            mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            fail(item);
        }
    }

    /***
     * Return the path of the downloaded copy of an address, or null when the audio cache holds
     * none.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Both the downloaded flag and an existing file are required. A downloaded item whose file
        // is gone streams again.
        if (map != null && map.isCached(uri) && new File(map.getPath(uri)).exists()) {
            return map.getPath(uri);
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is not cleared here; it stays until a track completes.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /***
     * At the end of a track, play the next one as the playlist's modes say, or stop.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Cleared so the next track starts at the beginning.
        startPosition = 0;
        // Only AUTOMATIC mode advances. Otherwise playback stops at each track's end.
        if (playlist != null && playlist.playerMode == Playlist.PlayerMode.AUTOMATIC
                && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        // The Stopped state is broadcast before the error message.
        stop();
        broadcastError(getString(R.string.audio_error_playing, item.title));
    }

    private void pause() {
        // Only a playing track pauses; a preparing one does not.
        if (state == State.Playing) {
            mediaPlayer.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        localBroadcastManager.sendBroadcast(intent);
        updateForeground();
    }

    /***
     * Run in the foreground while a track is preparing or playing, with the now-playing text in the
     * notification; leave it on pause and stop.
     */
    private void updateForeground() {
        if (state != State.Preparing && state != State.Playing) {
            stopForeground(true);
            return;
        }
        Intent screen = new Intent(this, Audio613099.class).putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_player")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(nowPlayingText)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
            .build();
        // Repeating startForeground with the same id updates the notification in place.
        startForeground(R.id.audio_player_notification, notification);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        // Updated on each text change so the notification shows the new text.
        updateForeground();
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /***
     * Determine whether a track is loaded: preparing, playing or paused.
     */
    public boolean isActive() {
        return state != State.Stopped;
    }

    /***
     * Determine whether the current track is played from its remote address.
     */
    public boolean isStreaming() {
        return isActive() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /***
     * Return the position in milliseconds, or -1 when no track is playing or paused.
     */
    public int getCurrentPosition() {
        // This is also -1 while preparing, before MediaPlayer has a valid position.
        return state == State.Playing || state == State.Paused ? mediaPlayer.getCurrentPosition() : -1;
    }

    /***
     * Return the duration in milliseconds, or -1 when no track is playing or paused.
     */
    public int getDuration() {
        return state == State.Playing || state == State.Paused ? mediaPlayer.getDuration() : -1;
    }

    /***
     * Move to a position of the track playing or paused; otherwise the next track starts there.
     */
    public void seekTo(int position) {
        if (state != State.Playing && state != State.Paused) {
            // Kept for the next onPrepared, which seeks there before starting.
            startPosition = position;
            return;
        }
        mediaPlayer.seekTo(position);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        localBroadcastManager.sendBroadcast(intent);
    }

    /***
     * The screen clears a pending resume before its play requests. Nothing is kept: PLAY of the
     * paused track's index resumes it either way (Continue, "Play or Resume").
     */
    public void setResumePending(boolean resumePending) {
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults are SEQUENTIAL and OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
