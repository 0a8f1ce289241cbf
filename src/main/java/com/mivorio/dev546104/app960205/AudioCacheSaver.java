/*
 * Saves one registered cache map per request. onStartCommand enters the foreground before the
 * IntentService queues the intent. onHandleIntent then looks up the map by FILENAME, writes it
 * with AudioCacheMap.save and reports through AudioCacheLoader.broadcast. notification is also
 * used by AudioCacheUpdater.
 */
package com.mivorio.dev546104.app960205;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in internal
 * storage, on the worker thread. The result goes out as SAVED or ERROR, carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        // The IntentService base queues the intent for its worker thread and stops itself once the
        // queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // A name with no registered map has nothing to save, so it is reported as ERROR and the
        // file is left as it was.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Example: a good write sends the action ending in AudioCacheSaver.broadcast.SAVED.
        AudioCacheLoader.broadcast(this, "com.mivorio.dev546104.app960205.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }
}
