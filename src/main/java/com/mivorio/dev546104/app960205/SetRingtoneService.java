/*
 * IntentService that turns one audio item into the system's default sound for the requested type.
 * onHandleIntent rejects items whose track type reports live, a missing external storage and URLs
 * without a file name, then copies the audio from open into the type's public folder and registers
 * it. open picks the source: an asset in the playlist folder, a cached download, or the network.
 * Every outcome goes through report, which sends a local broadcast with no extras and posts the
 * message as a toast.
 */
package com.mivorio.dev546104.app960205;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound, on the worker thread:
 * copies the audio into the matching public folder, enters it in the media store and makes it the
 * default. The result goes out as RINGTONE_SET or ERROR, and is shown as a toast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev546104.app960205.SetRingtoneService.";
    /**
     * Extras and actions share the class-name prefix so they do not clash with other intents.
     */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone; any type other than alarm or notification is handled as
        // ringtone for the label and the folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // The file name is the URL's last path segment, so "a/b/song.mp3" gives "song.mp3"; a null
        // url gives null, caught by the empty check below.
        String name = item.url == null ? null : Uri.parse(item.url).getLastPathSegment();
        // Checks run in this order, so a live stream is rejected before storage or the name are
        // looked at.
        if (item.trackType.isLive()) {
            report(ERROR, getString(R.string.unable_to_set_live_stream, typeName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            report(ERROR, getString(R.string.unable_to_set_no_external_storage, typeName));
        } else if (TextUtils.isEmpty(name)) {
            report(ERROR, getString(R.string.unable_to_determine_filename));
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            File file = new File(directory, name);
            try {
                // The result of mkdirs is not checked; if the folder is missing, the
                // FileOutputStream throws FileNotFoundException, an IOException reported below.
                directory.mkdirs();
                // An earlier file of the same name in that folder is overwritten; both streams
                // close even when the copy fails.
                try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                }
                String path = file.getAbsolutePath();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
                // At most one flag is true; a type other than the three leaves all three false.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // A file set before keeps one row: the old one goes.
                Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                Uri uri = getContentResolver().insert(table, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + path);
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                report(RINGTONE_SET, getString(R.string.sound_set, typeName));
            } catch (IOException e) {
                e.printStackTrace();
                report(ERROR, getString(R.string.unable_to_set_sound, typeName));
            }
        }
    }

    /**
     * The item's audio: the asset in the playlist's folder, the downloaded file, or the download.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets sit under the playlist folder: folder "Screen" and url "a.mp3" open
            // "Screen/a.mp3"; an empty folder opens the url as is.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        // A download already held in the cache found under that name is read from disk instead of
        // being fetched again.
        if (cache != null && cache.isCached(item.url)) {
            return new FileInputStream(cache.getPath(item.url));
        }
        return new URL(item.url).openStream();
    }

    private void report(String action, String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper; the
        // application context is used because the service may have stopped by the time the toast
        // runs.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
    }
}
