/*
 * Keeps per-track cache entries (state, flag, progress, temporary path) in a concurrent map keyed
 * by the track's uri, and converts them to and from a binary stream. Readers such as getItem and
 * getStatus never create entries. Setters create one on first use through entry, and only
 * setStatus notifies the item listener. AudioCacheLoader and AudioCacheSaver use read and write to
 * move a map between memory and an app file.
 */
package com.velsafen.ajmal.adan;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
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

    /** First int of a cache file, so that another file is not read as one. */
    private static final int FILE_MAGIC = 0x41434d31;

    /**
     * A ConcurrentHashMap lets several threads read and change entries; it rejects null keys, so
     * the setters need a non-null key.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Told only of status changes, not of progress, flag or temp path changes; null means no one
     * listens.
     */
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
        // Callers can read fields without a null check. The empty item is never put into the map,
        // so changes to it do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Get-or-create behind every setter, so setting any field of an unknown key adds an entry with
     * a new CacheItem's defaults.
     */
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
        // Prefixing the hex hash of the full key gives two uris that end in the same file name
        // different names, unless their hashes collide.
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /** The temporary file of a download under way: the one recorded, else the path with ".part". */
    public String getTempPath(String key) {
        String tempPath = getItem(key).tempPath;
        // For example, a key with no recorded temp path gets getPath(key) + ".part".
        return tempPath != null ? tempPath : getPath(key) + ".part";
    }

    public void setTempPath(String key, String tempPath) {
        entry(key).tempPath = tempPath;
    }

    /** Takes in the other map's entries; where both have one for a key, the other's is kept. */
    public void merge(AudioCacheMap other) {
        // Entries are shared, not copied, so later changes through either map act on the same
        // CacheItem objects.
        items.putAll(other.items);
    }

    /**
     * Writes the entries: the file magic, their count, then each entry's key, state, flag,
     * progress and temporary path. The stream is flushed, not closed.
     */
    public void write(OutputStream stream) throws IOException {
        // A copy, so that the count written matches the entries written.
        Map<String, CacheItem> entries = new HashMap<>(items);
        // The buffered wrapper is flushed at the end but never closed, because closing it would
        // close the caller's stream.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(FILE_MAGIC);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.flagged);
            out.writeInt(item.progress);
            // A presence flag goes before the optional path because writeUTF cannot write null.
            out.writeBoolean(item.tempPath != null);
            if (item.tempPath != null) {
                out.writeUTF(item.tempPath);
            }
        }
        out.flush();
    }

    /** Reads the entries written by write into this map. The stream is not closed. */
    public void read(InputStream stream) throws IOException {
        // The buffered wrapper may read ahead past the last entry, so bytes after the map in the
        // same stream are not left for the caller.
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if (in.readInt() != FILE_MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        // The count read from the stream drives the loop, and a zero or negative count reads
        // nothing. A stream that ends early fails with EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            try {
                // An unknown state name is turned into an IOException, so callers handle every bad
                // file in one catch.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.flagged = in.readBoolean();
            item.progress = in.readInt();
            item.tempPath = in.readBoolean() ? in.readUTF() : null;
            // The map is not cleared first, so reading into a map that already has entries merges
            // into it, and entries read replace those with the same key.
            items.put(item.fileName, item);
        }
    }
}
