package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.IntentService;
import android.content.Intent;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // TODO: written in the cache issue
    }
}
