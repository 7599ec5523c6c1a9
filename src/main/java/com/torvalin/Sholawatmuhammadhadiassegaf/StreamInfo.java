package com.torvalin.Sholawatmuhammadhadiassegaf;

/***
 * What a live stream's server says of the stream: its status (non-zero when on air), listener
 * counts, bitrate in kbit/s and the song now playing.
 */
public class StreamInfo {

    /**
     * A status of 0 means off air, and the title is empty.
     */
    private static final StreamInfo NONE = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /***
     * The values in the order the server's status page lists them.
     */
    public StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /***
     * The one shared instance that stands for "no stream info"; callers compare it by reference.
     */
    public static StreamInfo none() {
        return NONE;
    }

    /***
     * @return the song now playing, or an empty string
     */
    public String getSongTitle() {
        return songTitle;
    }
}
