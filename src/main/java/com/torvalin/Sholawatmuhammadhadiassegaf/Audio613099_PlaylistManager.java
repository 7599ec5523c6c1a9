/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the action: LOAD reads a file through a PlaylistLoader and checks its age; EXPAND builds a new
 * playlist from string-array resources plus the current playlist's settings; SAVE writes the
 * current playlist. Each result is passed to AudioService and kept in the static current playlist.
 * Every status change is written both to a field and to shared preferences, so the static helpers
 * can query progress without a service instance. CANCEL is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading and around expanding.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio613099_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and read through the static getter. It is replaced only after a
     * successful load or expand, and always before the matching broadcast goes out.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status. Error and PLAYLIST_NOT_LOADED broadcasts report its name.
     * It is volatile because onDestroy reads it on the main thread while the worker thread writes
     * it.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Used for loading and also for saving, since savePlaylist replaces it. onStartCommand and
     * onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL request. Once set, a later LOAD on this instance ends as
     * CANCELLED_LOADING, and a later EXPAND ends as CANCELLED_EXPANDING before any resources are
     * read.
     */
    private volatile boolean cancelled;

    public Audio613099_PlaylistManager() {
        super("Audio613099_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service, so onHandleIntent sees the LOAD action and the
     * filename extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD",
                null, context, Audio613099_PlaylistManager.class);
        intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. When this extra is absent,
        // onHandleIntent falls back to one day.
        intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Indefinitely
        return intent;
    }


    /**
     * Returns null on failure, cancellation or staleness, and the stored status tells which case
     * occurred. Example: with a one-day limit of 86400000 ms and a file saved two days earlier,
     * age is 172800000 and the result is STALE. A saved time later than the current time gives a
     * negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) return playlist;
        try {
            // The time is taken before the load starts, so a slow read does not add to the
            // measured age.
            long time = System.currentTimeMillis();
            loadTask.load(this, filename);
            // A cancelled load returns null without a new status; the caller reports it as
            // CANCELLED_LOADING. A failed load is stored as ERROR_LOADING, which the
            // PLAYLIST_NOT_LOADED broadcast reports.
            if (loadTask.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                updateStatus(PlaylistManagerStatus.ERROR_LOADING);
                return playlist;
            }
            // The cancellation check comes after the failure check, so a load that both failed and
            // was cancelled is recorded as ERROR_LOADING.
            if (loadTask.isCancelled()) return playlist;
            long age = time - loadTask.savedTimeMillis;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                updateStatus(PlaylistManagerStatus.STALE);
                return playlist;
            }
            playlist = new Playlist(loadTask, this);
            updateStatus(PlaylistManagerStatus.FRESH);
            // AudioService gets the playlist before the caller sets it as current and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfx) {
            updateStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException iox) {
            iox.printStackTrace();
            updateStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that saveStatus writes, and returns UNKNOWN when no status
     * has been stored. Enum valueOf throws IllegalArgumentException for a stored string that is
     * not a constant name.
     */
    static PlaylistManagerStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (preferences != null && preferences.contains("STATUS")) {
            playlistManagerStatus = PlaylistManagerStatus.valueOf(
                    preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name())
            );
        }
        return playlistManagerStatus;
    }

    /**
     * Prefix shared by every action and broadcast name; receivers must use the same prefix to
     * match.
     */
    public static String getActionPrefix() {
        return "com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast carrying the filename. Otherwise a loader is built from the playlist to do the
     * write, and status moves SAVING to SAVED before PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistManagerStatus.SAVING);
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) return;
        try {
            loadTask.save(this, filename);
            updateStatus(PlaylistManagerStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException iox) {
            iox.printStackTrace();
            updateStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The field is set first, then the value is persisted, so broadcasts from this thread and
     * static readers agree.
     */
    private void updateStatus(PlaylistManagerStatus newStatus) {
        this.status = newStatus;
        // Persist the status change:
        saveStatus("STATUS", newStatus);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, so once updateStatus returns, getStoredStatus on another thread
     * sees the new value. The value is stored as the enum name so that valueOf can read it back.
     */
    private void saveStatus(String name, PlaylistManagerStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager", Context.MODE_PRIVATE
        );
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(name, value.name());
        editor.commit();
    }


    /**
     * Includes the current status name so receivers can tell a loading, expanding, saving or
     * cancellation error apart. The filename and playlist ID extras are omitted when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component that has a context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before the first onHandleIntent, and
        // every send path relies on this.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while status is SAVING, so a save that is in progress
        // is not flagged as cancelled when the service stops.
        if (status != PlaylistManagerStatus.SAVING &&
                loadTask != null &&
                (loadTask.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
                        loadTask.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null &&
                (expandTask.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        expandTask.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expandTask.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                // LOADING is recorded before the extras are checked, so isLoadingOrExpanding is
                // true for the whole request.
                updateStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME");
                // One day is used only when the extra is absent. createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Also catches an expandTask cancelled earlier in this instance. Any of these
                // cases overrides the status loadPlaylist set.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result that was not cancelled carries the status loadPlaylist stored,
                // such as NOT_FOUND, STALE or ERROR_LOADING.
                if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.STATUS", this.status.name());
                    i.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set the current playlist before broadcasting the intent:
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                // The expander works on the current playlist, so a LOAD or a previous EXPAND must
                // already have set one.
                updateStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = Audio613099_PlaylistManager.getCurrentPlaylist();
                boolean save;
                if (playlist != null) {
                    // Input playlist ID, reported on errors:
                    String inputPlaylistId = playlist.id;
                    // Each resource ID defaults to 0 when its extra is absent, and the ID is
                    // passed straight to getStringArray.
                    int filesId = intent.getIntExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(
                            "com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra(
                            "com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    save = (!"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist newPlaylist = null;
                    // Checked before any resources are read, so a CANCEL that arrives first skips
                    // the whole expansion.
                    if (cancelled) {
                        updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander takes the input playlist's ID and title, and then
                            // the same metadata, options, settings and extras objects.
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expandTask.metadata = playlist.metadata;
                                expandTask.options = playlist.options;
                                expandTask.settings = playlist.settings;
                                expandTask.extras = playlist.extras;
                                newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand takes priority over any playlist that
                    // was built.
                    if (expandTask != null && expandTask.isCancelled()) {
                        updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    if (newPlaylist != null) {
                        // The order is: status EXPANDED, notify AudioService, replace the current
                        // playlist, broadcast, then save if asked. A save then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        updateStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()+
                                    "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the current playlist before broadcasting the intent:
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(
                                    "com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reports the input playlist's ID, because no new playlist exists.
                        updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    // No current playlist, so the error broadcast carries neither a filename nor a
                    // playlist ID.
                    updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                // With no current playlist, savePlaylist changes the status from SAVING to
                // ERROR_SAVING and broadcasts an error.
                updateStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it reaches a load or
            // expand already running on the worker thread. super then queues the CANCEL intent,
            // and onHandleIntent ignores it.
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                cancelled = true;
                if (loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null) expandTask.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
