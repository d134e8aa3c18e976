/*
 * Loads one cache file on the IntentService worker thread and places the result in
 * AudioCacheService's registry before announcing it over the local broadcast manager. A listener
 * that receives LOADED can therefore fetch the map by its file name at once. The MERGE_AND_DELETE
 * flag is only carried through to the broadcast; the receiver decides what it means. readFile is
 * also called directly by AudioCacheUpdater.
 */
package com.velsafen.ajmal.adan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new cache map, registers it under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the MERGE_AND_DELETE extra it was given.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.velsafen.ajmal.adan.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.velsafen.ajmal.adan.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no file name to report, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        // A null or empty name skips the read and is reported as ERROR, carrying that null or
        // empty FILENAME.
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheService.registerCacheMap(fileName, readFile(this, fileName));
                action = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        // Every non-null intent produces exactly one broadcast, on success or failure. The default
        // category is added so that filters declaring it match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * A new map holding the entries of the app file fileName.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        // The map is built without a delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException when the file is absent, which lets callers
        // tell a missing file apart from a bad one. The finally block closes the stream even when
        // read throws, for example on a wrong magic number.
        InputStream in = context.openFileInput(fileName);
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }
}
