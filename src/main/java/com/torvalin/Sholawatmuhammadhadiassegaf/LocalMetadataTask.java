package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/***
 * Reads the tags of a bundled asset from its AssetFileDescriptor, which it closes when done.
 */
public class LocalMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public LocalMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. The task owns it and closes it below on every path,
        // including failure.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // An asset is a slice of the app's package file: offset and length mark it.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            }
            catch (RuntimeException e) {
                // The retriever throws when it cannot read the sound.
                release(retriever);
                return noTags();
            }
            // The finally block runs after readTags, so the descriptor stays open while the tags
            // are read.
            return readTags(retriever);
        }
        finally {
            try {
                // A failure to close is only logged. The tags already read are still returned.
                descriptor.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
