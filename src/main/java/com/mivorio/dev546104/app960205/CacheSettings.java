/*
 * Static settings for code without a Context: the download directory, set once from a Context;
 * whether external storage is mounted; and the switch for restarting queued downloads.
 */
package com.mivorio.dev546104.app960205;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Cache settings read by code that holds no Context.
 */
final class CacheSettings {

    /**
     * Where downloads go. AudioCacheService sets it when it is created, before any map builds a
     * path.
     */
    static String directory = "";

    /**
     * The app's own music directory on external storage, which needs no permission, or one in
     * internal storage while external storage is not mounted.
     */
    static void setDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir gives null while external storage is unavailable; the fallback is a
        // Music folder under getFilesDir.
        directory = (dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC)).getAbsolutePath();
    }

    static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount answers false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether downloads left QUEUED (also those cut off by a restart) are started again.
     */
    static boolean isAutoDownload() {
        // A constant, so queued downloads are always restarted.
        return true;
    }
}
