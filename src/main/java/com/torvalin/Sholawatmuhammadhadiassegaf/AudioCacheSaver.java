package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // TODO: written in the cache issue
    }
}
