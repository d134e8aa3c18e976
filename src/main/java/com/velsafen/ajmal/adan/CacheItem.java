/*
 * A mutable record of one cached track, read and changed in place by whoever holds it; state
 * starts at NONE. empty() builds a new entry with a null fileName on every call, so changing it
 * touches no other holder.
 */
package com.velsafen.ajmal.adan;

/**
 * One entry of the audio cache, kept under the uri of its track. fileName is that uri; flagged
 * tells that the downloaded file is on storage.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName;
    public CacheState state = CacheState.NONE;
    public boolean flagged;
    public int progress;
    public String tempPath;

    public CacheItem() {
    }

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** An entry for no track, handed out where there is no cache to ask. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
