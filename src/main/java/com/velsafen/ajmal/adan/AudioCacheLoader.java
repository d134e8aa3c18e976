package com.velsafen.ajmal.adan;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // SKELETON: filled by its issue
    }
}
