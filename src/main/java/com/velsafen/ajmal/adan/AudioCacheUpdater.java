/*
 * Handles one SET_DOWNLOADED request per intent on the worker thread. It finds the target map,
 * sets the key's flag and DOWNLOADED state, writes the whole map back with
 * AudioCacheSaver.writeFile, and broadcasts the result. Both outcomes carry the cache file name,
 * key and path, and only SAVED carries the autoplay extras a listener needs to start the
 * downloaded track. The notification AudioCacheSaver builds keeps the service in the foreground
 * for the whole job.
 */
package com.velsafen.ajmal.adan;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the service's current one: marks KEY
 * downloaded in the map of AUDIO_CACHE_FILENAME (the registered one, else the file read from
 * storage), saves that file and broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or
 * ERROR with KEY. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.velsafen.ajmal.adan.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.velsafen.ajmal.adan.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.velsafen.ajmal.adan.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velsafen.ajmal.adan.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.velsafen.ajmal.adan.extra.KEY";
    static final String EXTRA_PATH = "com.velsafen.ajmal.adan.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.velsafen.ajmal.adan.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.velsafen.ajmal.adan.extra.AUTOPLAY_INTENT";

    private static final int NOTIFICATION_ID = 57358;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = new Intent(BROADCAST_ERROR);
        // A missing or empty cache file name or key skips the update; ERROR is still sent with
        // whatever extras were given.
        if (cacheFile != null && cacheFile.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(cacheFile);
                // Using the registered map carries its in-memory entries into the written file.
                // Failing that, reading from storage keeps the entries saved earlier from being
                // overwritten.
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readFile(this, cacheFile);
                    } catch (FileNotFoundException e) {
                        // a cache file not saved yet starts empty
                        map = new AudioCacheMap(null);
                    }
                }
                // A map just read or created has no item listener, so only a registered map
                // reports the status change.
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Any IOException from reading or writing, including a wrong magic number, leaves
                // result as ERROR.
                AudioCacheSaver.writeFile(this, cacheFile, map);
                // The autoplay pending intent is passed on unchanged and is null when the request
                // carried none.
                result = new Intent(BROADCAST_SAVED)
                        .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        .putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        // Extras are added after the choice, so SAVED and ERROR carry the same file name, key and
        // path.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                result.addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile)
                        .putExtra(EXTRA_KEY, key)
                        .putExtra(EXTRA_PATH, path));
    }
}
