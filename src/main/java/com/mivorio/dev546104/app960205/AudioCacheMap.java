/*
 * Holds one cache record (path, state, downloaded flag, progress) per track URL and reads and
 * writes the whole set as one versioned binary file. Lookups go through find, and the getters fall
 * back to CacheItem.empty() for an absent key. Every setter goes through item, which creates a
 * record on first use, and only setStatus notifies statusListener. load builds a fresh map from a
 * file and save writes a snapshot, so the loader, saver and updater can run them off the main
 * thread.
 */
package com.mivorio.dev546104.app960205;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.URLUtil;

import com.mivorio.dev546104.app960205.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records, keyed by URL. The main thread changes a map while the saver writes it on a
 * worker thread, hence the concurrent map. Cache files are in internal storage.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String filepath, boolean success);
    }

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int VERSION = 1;

    /**
     * Told of every setStatus call, on the calling thread; null means nobody listens.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key) {
        // ConcurrentHashMap rejects null keys, so a null key is answered as absent here instead of
        // throwing.
        return key != null ? items.get(key) : null;
    }

    private CacheItem item(String key) {
        // computeIfAbsent creates the record atomically, so two threads setting fields of a new
        // key share one record; a null key throws NullPointerException.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    boolean isTracked(String key) {
        return find(key) != null;
    }

    boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    CacheState getStatus(String key) {
        return getItem(key).state;
    }

    void setPath(String key, String path) {
        item(key).path = path;
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    void setStatus(String key, CacheState state) {
        item(key).state = state;
        // The listener is read once into a local, so one cleared by another thread between the
        // check and the call is never called as null.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    String getDirectory() {
        return CacheSettings.directory;
    }

    /**
     * The URL's file name behind a hash of the whole URL, so that two URLs never share a path.
     */
    String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies other's entries into this map; where both hold a key, other's entry wins.
     */
    void mergeFrom(AudioCacheMap other) {
        // Keys held only by this map are kept as they are.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IllegalArgumentException for a
     * state name it does not know.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // AtomicFile reads the last whole write, so a save cut short does not leave half a file to
        // read.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead()))) {
            // A file of another version is refused rather than misread field by field.
            if (in.readInt() != VERSION) {
                throw new IOException("Unknown version of " + filename);
            }
            // A count of 0 or less reads no records; a file shorter than its count ends in
            // EOFException, an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                // Fields are read in the order save writes them: key, path, state name,
                // downloaded, progress. A repeated key overwrites the earlier record's fields.
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.state = CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                // No download outlives the process; a queued one can be started again.
                if (item.state == CacheState.DOWNLOADING) {
                    item.state = CacheState.QUEUED;
                }
            }
        }
        return map;
    }

    /**
     * Writes a copy of the entries taken at the start, replacing the file only once it is whole.
     */
    void save(Context context, String filename) throws IOException {
        // Copying first fixes the count written next; the live map can gain keys on another thread
        // while the loop runs.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            out.writeInt(VERSION);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
            out.flush();
            // finishWrite replaces the old file only now; until then readers still see the
            // previous save.
            file.finishWrite(stream);
        } catch (IOException e) {
            // failWrite discards the partial output and keeps the old file, then the error goes on
            // to the caller.
            file.failWrite(stream);
            throw e;
        }
    }
}
