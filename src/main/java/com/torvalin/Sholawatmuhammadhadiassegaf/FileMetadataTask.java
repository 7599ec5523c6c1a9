package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/***
 * Reads the tags of a local file (a path) or of a remote file (an http or https address).
 */
public class FileMetadataTask extends MetadataTask<String, String[]> {

    private final Listener listener;

    public FileMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        // Only the first argument is read, and at least one must be given.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Before Android 5 setDataSource(String) takes only paths; addresses need the headers form.
            String lower = uri.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // The headers form is given an empty map, so no extra headers are sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uri);
            }
        }
        catch (RuntimeException e) {
            // The retriever throws when the file is missing or is not a sound it can read.
            release(retriever);
            // A source that cannot be read yields noTags() instead of failing the task.
            return noTags();
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
