package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // TODO: written in the cache issue
    }
}
