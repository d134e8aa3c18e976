package com.velsafen.ajmal.adan;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // SKELETON: filled by its issue
    }
}
