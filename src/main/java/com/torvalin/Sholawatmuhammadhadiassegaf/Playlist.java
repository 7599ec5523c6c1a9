package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The track list of an audio screen, with the player's place in it and its play order.
 * A playlist is built by a PlaylistExpander (from the track resource arrays) or read from the
 * playlist file by a PlaylistLoader, which also writes it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: at the end of a track the player goes on to the next one by itself. */
    public enum PlayerMode { AUTOMATIC }

    /** MANUAL: next or previous asked by the user; AUTOMATIC: the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * The playlist's identity: the version header of the screen that made it
     * ("Audio613099/playlist_0"), written at the top of the playlist file. playlistId holds the
     * same value; play requests name the playlist by it and isSameAs compares it.
     */
    public String id;
    public String playlistId;
    public String title;
    public String name;
    /** Asset folder of the bundled tracks; empty when they lie at the top of the assets. */
    public String folder = "";
    public String sourceClassName;
    public Map<String, String> metadata = new HashMap<String, String>();
    public Map<String, String> options = new HashMap<String, String>();
    public Map<String, String> settings = new HashMap<String, String>();
    public Map<String, String> extras = new HashMap<String, String>();
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in shuffled play order. */
    public List<Integer> shuffleOrder;
    /** Index in items of the current track, -1 for none. */
    public int trackIndex = -1;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayerMode playerMode = PlayerMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    Playlist() {
    }

    /***
     * Make the playlist that a PlaylistLoader has read from the playlist file.
     * @param loader     Loader whose load has finished.
     * @param context    Context the playlist is loaded for.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        // A file with no header gives a null id, and isSameAs then matches only playlists whose id
        // is also null.
        id = json.optString("header", null);
        playlistId = id;
        title = json.optString("title", null);
        name = json.optString("name", null);
        folder = json.optString("folder", "");
        sourceClassName = json.optString("sourceClassName", null);
        metadata = toMap(json.optJSONObject("metadata"));
        options = toMap(json.optJSONObject("options"));
        settings = toMap(json.optJSONObject("settings"));
        extras = toMap(json.optJSONObject("extras"));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // valueOf throws IllegalArgumentException for a type name that is not an
            // AudioItem.Type constant.
            AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
                AudioItem.Type.valueOf(o.optString("type", AudioItem.Type.FILE.name())));
            item.artist = o.optString("artist");
            item.album = o.optString("album");
            item.year = o.optString("year");
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
        // trackIndex is not checked against items here; an index out of range makes getCurrentItem
        // return null.
        trackIndex = json.optInt("trackIndex", -1);
        // An unknown mode name makes valueOf throw, so the constructor fails.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playerMode = PlayerMode.valueOf(json.optString("playerMode", PlayerMode.AUTOMATIC.name()));
    }

    public int size() {
        // items is public and may be set to null; that counts as an empty list.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /***
     * Return the item at an index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return trackIndex;
    }

    public void setCurrentIndex(int index) {
        trackIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == trackIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /***
     * Make a new random play order of all items, starting with the current track when there is
     * one, so that with repeat off every other track still follows it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // The whole list is shuffled first, and the current track is then moved to the front.
        // Example: 5 items, trackIndex 2, shuffled [4,2,0,3,1], gives [2,4,0,3,1].
        Collections.shuffle(order);
        if (isValidIndex(trackIndex)) {
            // Integer.valueOf makes this remove(Object), which removes the value; remove(int)
            // would remove whatever sits at that position.
            order.remove(Integer.valueOf(trackIndex));
            order.add(0, trackIndex);
        }
        shuffleOrder = order;
    }

    /***
     * Return the play order: item indexes, shuffled or in sequence.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A playlist switched to SHUFFLE with no order, or with one made for other items, gets
            // a new one.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A new sequential list is built on every call; it is never stored.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /***
     * Make the track after the current one in play order current.
     * At the end of a track (AUTOMATIC) ONE_TRACK keeps the same track. After the last track,
     * ALL_TRACKS goes back to the first one; otherwise nothing changes.
     * @return  true if there is a track to play, false if the end of the list was reached.
     */
    public boolean moveToNext(AdvanceType advanceType) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK holds the track only at the end of a track; a manual next still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so position becomes 0 and the first track in
        // play order is chosen.
        int position = order.indexOf(trackIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // A wrap to position 0 happens only under ALL_TRACKS; the early return above leaves
        // trackIndex unchanged.
        trackIndex = order.get(position);
        return true;
    }

    /***
     * Make the track before the current one in play order current. Before the first track,
     * ALL_TRACKS goes to the last one; otherwise nothing changes.
     * @return  true if the current track changed.
     */
    public boolean moveToPrevious() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // With no current track, position is -2. Without ALL_TRACKS the result is false; with it,
        // the last track in play order is chosen.
        int position = order.indexOf(trackIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        trackIndex = order.get(position);
        return true;
    }

    /***
     * Determine whether another playlist is this one, maybe in another version of its items.
     */
    public boolean isSameAs(Playlist other) {
        // Only the ids are compared, so the same playlist with other items or another track still
        // matches.
        return other != null && ObjectUtils.areEqual(playlistId, other.playlistId);
    }

    /***
     * Determine whether the app's track list holds a playlist-file address (.m3u or .pls), which
     * has to be expanded before the list can be shown.
     */
    public static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Audio613099_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    /***
     * Check that playlists shared by the screen and the player are handled on the main thread.
     */
    public static void checkState() {
        // Any thread other than the main one gets an exception, not a silent pass.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    static boolean isPlaylistFile(String uri) {
        String path = uri.replaceAll("[?#].*$", "").toLowerCase();
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives non-string values in their string form, so numbers and nested
                // objects are read back as text.
                map.put(key, json.optString(key));
            }
        }
        return map;
    }

    /**
     * Reads and writes a playlist as the JSON playlist file (app-private), with the time it was
     * saved. The playlist manager runs it on its worker thread and cancels it through state.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * state is volatile so a cancel set on another thread stops the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, or when save wrote it. */
        public long savedTimeMillis;
        private Playlist playlist;
        JSONObject json;

        public PlaylistLoader() {
        }

        /***
         * Make a loader that saves a playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /***
         * Read a playlist file. A file that is not JSON leaves the loader FAILED; a cancel while
         * reading leaves it CANCELLED.
         * @throws java.io.FileNotFoundException  when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            FileInputStream in = context.openFileInput(fileName);
            String text;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked after each read of up to 8192 bytes; a chunk read after a
                // cancel is dropped.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, count);
                }
                // The bytes are decoded all at once, so a multi-byte character split across two
                // buffers stays whole.
                text = out.toString("UTF-8");
            }
            finally {
                in.close();
            }
            // A cancelled load leaves state CANCELLED and json unset.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                // A file without savedTime throws here and ends FAILED, even when the JSON itself
                // parsed.
                savedTimeMillis = json.getLong("savedTime");
                state = LoaderState.FINISHED;
            }
            catch (JSONException e) {
                // json may already be set when only savedTime was missing; callers must go by
                // state.
                state = LoaderState.FAILED;
            }
        }

        /***
         * Write the playlist to a playlist file, stamped with the time now.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            Playlist p = playlist;
            JSONObject json = new JSONObject();
            try {
                // The time is stamped before the file is written, so it is set even when the write
                // fails.
                savedTimeMillis = System.currentTimeMillis();
                // Putting a null value leaves the key out, so a null id or title is read back as
                // null.
                json.put("header", p.id);
                json.put("savedTime", savedTimeMillis);
                json.put("title", p.title);
                json.put("name", p.name);
                json.put("folder", p.folder);
                json.put("sourceClassName", p.sourceClassName);
                json.put("metadata", new JSONObject(p.metadata));
                json.put("options", new JSONObject(p.options));
                json.put("settings", new JSONObject(p.settings));
                json.put("extras", new JSONObject(p.extras));
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    // A null artist, album or year is left out and read back by load as "", not
                    // null.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", array);
                if (p.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                json.put("trackIndex", p.trackIndex);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("playerMode", p.playerMode.name());
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                // The state is FAILED before the JSON error is rethrown as an IOException for the
                // caller.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces anything the file held before.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            // FINISHED is set only after the stream has closed without error.
            state = LoaderState.FINISHED;
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types):
     * setTracks takes them as they are; expand fetches each playlist-file address (.m3u or .pls)
     * and puts the entries it lists in its place.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FROM_RESOURCES, EXPANDED, CANCELLED, FAILED }

        public String header;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public PlayerMode playerMode = PlayerMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public Map<String, String> metadata = new HashMap<String, String>();
        public Map<String, String> options = new HashMap<String, String>();
        public Map<String, String> settings = new HashMap<String, String>();
        public Map<String, String> extras = new HashMap<String, String>();
        private String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so that cancel, on another thread, sees the connection a fetch has open.
         */
        private volatile HttpURLConnection connection;

        /***
         * Make an expander for a screen's playlist, titled with the app's name; its id is the
         * header the screen sets.
         */
        public PlaylistExpander(Context context) {
            this.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        /***
         * Make an expander that keeps an existing playlist's id and title.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /***
         * Take the tracks as they are, playlist-file addresses included.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // titles, descriptions and types are read by the same index as files and must be at
            // least as long.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
        }

        /***
         * Take the tracks, fetching each playlist-file address and putting its entries in its
         * place. A fetch that fails leaves the expander FAILED, a cancel CANCELLED.
         * @return  this expander, for build().
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            items.clear();
            // Cancel is checked before each track; items already added are kept, but build returns
            // null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (!isPlaylistFile(files[i])) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    for (String[] entry : fetchEntries(files[i])) {
                        // An entry without its own title takes the title of its resource track;
                        // description and type always come from the resource track.
                        String entryTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : titles[i];
                        items.add(new AudioItem(entry[0], entryTitle, descriptions[i], type));
                    }
                }
                catch (IOException | RuntimeException e) {
                    // cancel() disconnects from another thread, which the JDK's connection may
                    // report as a NullPointerException rather than an IOException.
                    if (!isCancelled()) {
                        state = ExpanderState.FAILED;
                    }
                    // One failed fetch stops the whole expand; the tracks after it are not read.
                    return this;
                }
            }
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        /***
         * Fetch a playlist file and return its entries as {address, title} pairs.
         */
        private List<String[]> fetchEntries(String address) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            // The connection is stored so that cancel can cut it off while the fetch blocks.
            connection = conn;
            List<String[]> entries = new ArrayList<String[]>();
            try {
                // Connecting and each read may each wait up to 15 seconds.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Any answer other than 200 fails the expand.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
                }
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // The same cut and lowercase as isPlaylistFile; any address not ending in .pls is
                // read as M3U.
                boolean pls = address.replaceAll("[?#].*$", "").toLowerCase().endsWith(".pls");
                Map<String, String> titles = new HashMap<String, String>();
                List<String> keys = new ArrayList<String>();
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (pls) {
                        // "File1=address", "Title1=title"
                        int eq = line.indexOf('=');
                        // Keys are lowercased, so "File1" and "file1" match; a line with no '='
                        // before other text gets an empty key and is skipped.
                        String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
                        if (key.startsWith("file")) {
                            // The entry number is kept, for example "file3" gives "3", so its
                            // title can be matched later.
                            keys.add(key.substring(4));
                            entries.add(new String[] { line.substring(eq + 1).trim(), null });
                        }
                        else if (key.startsWith("title")) {
                            titles.put(key.substring(5), line.substring(eq + 1).trim());
                        }
                    }
                    else if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:-1,title" names the address on the next line
                        title = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new String[] { line, title });
                        title = null;
                    }
                }
                // keys and entries grow together for .pls files, so index i pairs them. A Title
                // line may come before or after its File line; a missing one leaves null.
                for (int i = 0; i < keys.size(); i++) {
                    entries.get(i)[1] = titles.get(keys.get(i));
                }
            }
            finally {
                // The stored connection is cleared before the disconnect, and on failure too, so a
                // later cancel does not touch a finished fetch.
                connection = null;
                conn.disconnect();
            }
            return entries;
        }

        /***
         * Make the playlist, or return null when expanding failed or was cancelled.
         */
        public Playlist build() {
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // An id given to the constructor wins over header.
            playlist.id = id != null ? id : header;
            playlist.playlistId = playlist.id;
            playlist.title = title;
            playlist.sourceClassName = className;
            // Example: "com.a.AudioActivity" gives "AudioActivity"; with no dot, lastIndexOf gives
            // -1 and the whole name is kept.
            playlist.name = className != null ? className.substring(className.lastIndexOf('.') + 1) : null;
            // The maps are shared, not copied; later changes to the expander's maps show in the
            // playlist.
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.settings = settings;
            playlist.extras = extras;
            // The items are copied, so a later expand or setTracks leaves this playlist as it is.
            playlist.items = new ArrayList<AudioItem>(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playerMode = playerMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A new playlist has no current track, so the order is fully random.
                playlist.shuffle();
            }
            return playlist;
        }

        /***
         * Stop expanding: a fetch that is running is cut off.
         */
        public void cancel() {
            // The state is set before the disconnect, so the fetch that then fails sees CANCELLED
            // and does not mark the expander FAILED.
            state = ExpanderState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
