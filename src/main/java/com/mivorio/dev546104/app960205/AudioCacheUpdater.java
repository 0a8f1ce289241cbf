/*
 * Handles one SET_DOWNLOADED request at a time on the worker thread. It finds the map registered
 * under AUDIO_CACHE_FILENAME, or else loads or creates one, marks KEY as downloaded at PATH and
 * saves the whole map back to that file. A registered map keeps its records in memory and in the
 * file in step; a loaded or new map lives only for this request.
 */
package com.mivorio.dev546104.app960205;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev546104.app960205.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, and saves it. The map registered under that name is used, else
 * the file, else a new map. The result goes out as SAVED or ERROR with all extras of the request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            // A registered map is changed in place, so its other readers see the new state at
            // once; the file is read only when none is registered.
            if (map == null) {
                map = loadOrCreate(filename);
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev546104.app960205.extra.PATH"));
            map.setDownloaded(key, true);
            // setStatus also tells the map's statusListener; a map loaded or created here has
            // none.
            map.setStatus(key, CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        AudioCacheLoader.broadcast(this, "com.mivorio.dev546104.app960205.AudioCacheUpdater.broadcast." + result, intent);
    }

    private AudioCacheMap loadOrCreate(String filename) throws IOException {
        try {
            return AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
