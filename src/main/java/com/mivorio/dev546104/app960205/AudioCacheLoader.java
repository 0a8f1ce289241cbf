/*
 * An IntentService, so requests are handled one at a time on its worker thread. onHandleIntent
 * reads the named file, hands the map to AudioCacheService and reports the outcome as a local
 * broadcast. broadcast is shared with the saver and the updater, so every result copies the
 * request's extras back to the listener.
 */
package com.mivorio.dev546104.app960205;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from internal storage on the worker thread and registers
 * the map with AudioCacheService under that name. The result goes out as LOADED, FILE_NOT_FOUND
 * or ERROR, carrying the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
        // The result stays ERROR for an unreadable file, an unknown version or an unknown state
        // name; these failures are logged, not rethrown.
        String result = "ERROR";
        try {
            // Registered before LOADED goes out: AudioCacheService takes the map by its name.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Example: a good read sends the action ending in AudioCacheLoader.broadcast.LOADED.
        broadcast(this, "com.mivorio.dev546104.app960205.AudioCacheLoader.broadcast." + result, intent);
    }

    /**
     * Sends a result of the cache services with all extras of the request.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // Every category of an intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these results.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
