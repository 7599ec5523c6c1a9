/*
 * Deletes every given path on a worker thread, then hands one result to the callback on the main
 * thread.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean succeeded);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            File file = new File(path);
            // Missing files count as deleted. One failed delete makes the result false, yet the
            // remaining paths are still tried.
            if (file.exists() && !file.delete()) {
                succeeded = false;
            }
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (callback != null) {
            callback.onResult(succeeded);
        }
    }
}
