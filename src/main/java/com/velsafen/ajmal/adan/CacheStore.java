/*
 * Declares how clients drive the audio cache by track uri: downloads are started and files deleted
 * through it, entry state is set and read back as CacheItem values, and a Listener receives each
 * key with its new CacheState.
 */
package com.velsafen.ajmal.adan;

import android.app.PendingIntent;

/** The audio cache as its clients use it: entries kept under the uris of their tracks. */
public interface CacheStore {
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    boolean deleteFile(String fileName);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean flag);

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getCachePath(String uri);
}
