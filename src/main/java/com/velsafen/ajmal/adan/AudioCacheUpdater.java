package com.velsafen.ajmal.adan;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON. */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // SKELETON: filled by its issue
    }
}
