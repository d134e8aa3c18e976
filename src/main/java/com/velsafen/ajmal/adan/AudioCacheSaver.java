/*
 * Saves a registered cache map on the IntentService worker thread, one intent at a time, and
 * reports the outcome over the local broadcast manager. The map must be registered with
 * AudioCacheService before the intent runs; an unknown name yields ERROR without touching storage.
 * writeFile and foregroundNotification are shared with AudioCacheUpdater.
 */
package com.velsafen.ajmal.adan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to the app
 * file of that name, then broadcasts SAVED or ERROR with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.velsafen.ajmal.adan.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.velsafen.ajmal.adan.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.velsafen.ajmal.adan.extra.FILENAME";

    private static final int NOTIFICATION_ID = 57357;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must show a notification at once.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing extra gives a null name. The lookup is still made with it,
        // and if no map comes back, ERROR is sent with a null FILENAME.
        String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                writeFile(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName));
    }

    /** Writes the map to the app file fileName, replacing its content. */
    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's content from the start. If write throws, whatever was
        // written so far stays in the file, and the finally block still closes it.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /** The small notification of the cache's foreground jobs, on the "audio_cache" channel. */
    static Notification foregroundNotification(Context context) {
        // The "audio_cache" channel is not created here. From API 26 on, it must already exist for
        // the notification to be shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
