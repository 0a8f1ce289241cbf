/*
 * A mutable record, one per cached URL, whose public fields callers read and write directly. copy
 * gives an independent snapshot so that edits leave the stored item alone. A shallow copy is
 * enough because every field is a primitive, an enum or an immutable String.
 */
package com.mivorio.dev546104.app960205;

/**
 * One entry of an AudioCacheMap: the state of a URL in the cache, whether its file is downloaded,
 * the file's path and the saved playback progress.
 */
public class CacheItem {

    /**
     * READY means idle with nothing pending (already in the cache, or just deleted); NONE means no
     * record. Stored by name, so constants may be added but not renamed.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * These defaults are what empty() returns: no record, not downloaded, an empty path and
     * progress 0.
     */
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /**
     * A fresh item for an untracked key, so callers may change it without touching any map.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so a field added to the class must be added here too, or copies lose
     * it.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
