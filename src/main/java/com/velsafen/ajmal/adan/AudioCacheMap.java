package com.velsafen.ajmal.adan;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, kept under the uris of their tracks, and where their downloaded
 * files go: the app's audio cache folder on external storage.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String filePath, String fileName, boolean success);
    }

    /** The map of no cache file. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    CacheStore.Listener itemListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Whether the map has an entry for the key. */
    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** Whether the cache follows the key: it has an entry in some state other than NONE. */
    public boolean isTracked(String key) {
        return contains(key) && items.get(key).state != CacheItem.CacheState.NONE;
    }

    /** The key's entry, or an empty one when it has none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        entry(key).state = status;
        if (itemListener != null) {
            itemListener.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setFlag(String key, boolean flag) {
        entry(key).flagged = flag;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.velsafen.ajmal.adan/files/audio_cache").getAbsolutePath();
    }

    /** Where the key's downloaded file goes: its last path segment behind a hash of the whole key. */
    public String getPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /** The temporary file of a download under way: the one recorded, else the path with ".part". */
    public String getTempPath(String key) {
        String tempPath = getItem(key).tempPath;
        return tempPath != null ? tempPath : getPath(key) + ".part";
    }

    public void setTempPath(String key, String tempPath) {
        entry(key).tempPath = tempPath;
    }

    /** Takes in the other map's entries; where both have one for a key, the other's is kept. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }
}
