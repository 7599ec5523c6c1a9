package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/***
 * Base of the tasks that fetch a track's details off the main thread. A screen keeps the running
 * one so that it can cancel it; a cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /***
     * Receives a track's tags on the main thread. A tag the track lacks is an empty string.
     */
    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /***
     * Reads title, artist, album and year from a retriever whose data source is set, then
     * releases it.
     * @param retriever    the retriever
     * @return             the four tags, each an empty string when missing
     */
    protected static String[] readTags(MediaMetadataRetriever retriever) {
        // The finally releases the retriever even when a tag read throws, so callers must not use
        // it after this returns.
        try {
            return new String[] {
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        }
        finally {
            release(retriever);
        }
    }

    /***
     * Frees the retriever's native resources. Since Android 10 release() declares IOException.
     */
    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            // A failed release is only logged; readTags still returns the tags it read.
            e.printStackTrace();
        }
    }

    /***
     * The tags of a track that could not be read: all empty, so the listener still hears back.
     */
    protected static String[] noTags() {
        return new String[] { "", "", "", "" };
    }

    /***
     * Hands the tags to the listener; AsyncTask calls it on the main thread.
     */
    protected static void report(Listener listener, String[] tags) {
        if (listener != null) {
            // tags needs at least four entries in the order title, artist, album, year, as
            // readTags and noTags give.
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a tag the track lacks; listeners get "" instead.
        return value != null ? value : "";
    }
}
