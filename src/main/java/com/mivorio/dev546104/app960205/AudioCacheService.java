/*
 * Keeps the entries of one audio cache file in memory, keyed by source URI, and drives helper
 * services that load and save cache files, download audio files and update cache files other than
 * the current one. Requests arrive as onStartCommand intents or bound calls, and results come back
 * as local broadcasts that four receivers turn into status changes on the current map and into
 * broadcasts of the service's own. currentFilename, loadingFilename and savingFilename track which
 * cache file is current, loading and saving, and a static registry keeps maps by filename across
 * switches. Each queued download raises pendingCount and keeps the service in the foreground until
 * the count falls back to zero.
 */
package com.mivorio.dev546104.app960205;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev546104.app960205.AudioCacheMap.DeleteListener;
import com.mivorio.dev546104.app960205.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder from onBind, and started intents go
 * through onStartCommand; both paths end in the same methods and shared fields.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Compared by isModified: lastModifiedTime is stamped on every status change and after each
     * load or merge, lastSaveTime only when the saver reports SAVED for the file being saved. Both
     * start at zero, so nothing counts as modified before the first change.
     */
    private long lastModifiedTime;
    private long lastSaveTime;
    /**
     * An empty string means no file is current; switchCurrentFile and setCurrentFile change it,
     * and save, load and download requests use it as the default cache file.
     */
    private String currentFilename;
    /**
     * Name of the cache file whose save is running, or empty; startSaver refuses a second save of
     * the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the cache file being loaded, or empty; set by startLoader and cleared by each loader
     * result for that name, so a repeat request for it is dropped while it loads.
     */
    private String loadingFilename;
    /**
     * A non-empty value names a cache file to load once the running save ends; the saver receiver
     * starts it on SAVED, CANCELLED or ERROR, and startLoader clears it when it starts that name
     * itself.
     */
    private String pendingFilename;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Source URIs with a download outstanding through this service; created on first add and set
     * back to null when the last URI is removed, so null and empty mean the same.
     */
    private Set<String> queuedUrls;
    /**
     * Downloads still outstanding for the foreground notification; raised in queueDownload and
     * lowered through decrementPending, which clamps it at zero.
     */
    private int pendingCount;
    /**
     * Optional extra listener to which the status listener below forwards each change after its
     * own work.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /*
    Note: in this class, "filename" refers to the cache filename in internal storage; "path"
    refers to the location of a downloaded audio file. Each cache file (AudioCacheMap object)
    may hold a path for each cached item, identifying the audio file represented by that item.
     */

    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Preference keys are this prefix plus a cache filename, so a.cache gives notfound_a.cache; a
     * true value marks a file that was merged away or found missing, and mergeAndDelete then skips
     * it.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Given to each map this service creates or adopts; a failed deletion becomes an ERROR
     * broadcast naming the file path, and a successful one becomes a DELETED broadcast.
     */
    private DeleteListener cacheListener = new DeleteListener() {
        @Override
        public void onDeleted(String key, String filepath, boolean success) {
            if (success) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };
    /**
     * Map for currentFilename. It is package-private and set to null in onDestroy, so the public
     * methods check for null before using it.
     */
    AudioCacheMap cache;
    /**
     * Static so that maps outlive a single service instance in the process; created lazily as a
     * ConcurrentHashMap, which rejects null keys and values, hence the empty-key checks and the
     * removal for a null map in registerCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * The map created here gives calls made before onCreate a target; onCreate replaces it only
     * when it is null or the shared EMPTY map.
     */
    public AudioCacheService() {
        super();
        currentFilename = "";
        pendingFilename = "";
        cache = new AudioCacheMap(cacheListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this same instance, so every bound client shares
        // the one current map.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CacheSettings.setDirectory(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id audio_cache must match the
        // one getNotificationBuilder passes, and the channel stays quiet: low importance, no
        // badge, lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) { // make sure we have a valid instance
            cache = new AudioCacheMap(cacheListener);
        }
        // Attaching the status listener is what makes later status changes on the map mark the
        // cache as modified and go out as STATUS_CHANGE broadcasts.
        cache.statusListener = statusListener;
        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so one registration per receiver is live for each created instance.
        if (downloaderReceiver == null) {
            // Create downloaderReceiver to receive FileDownloader messages
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev546104.app960205.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev546104.app960205.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev546104.app960205.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app960205.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Create saverReceiver to receive AudioCacheSaver messages
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app960205.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app960205.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // An empty savingFilename lets the first startSaver call through for any name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Create loaderReceiver to receive AudioCacheLoader messages
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev546104.app960205.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev546104.app960205.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app960205.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Create updaterReceiver to receive AudioCacheUpdater messages
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app960205.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app960205.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is released, so broadcasts arriving after this
        // point no longer reach receivers that would read a null cache.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts while cache still holds the map; startSaver registers it under
        // currentFilename, so the static registry keeps it after this instance lets it go.
        saveIfModified();
        // Clearing both listeners stops the map from calling back into this destroyed instance,
        // while the registry still holds it for a later instance, which attaches its own listeners
        // when it adopts the map.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action reads its own extras and an unknown action does nothing; START_NOT_STICKY,
        // returned in every case, means the system does not restart the service with a null intent
        // after killing it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev546104.app960205.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename; when both are empty,
            // startSaver receives an empty name and does nothing.
            if ((audioCacheFilename == null || audioCacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                audioCacheFilename = currentFilename;
            }
            // With ONLY_IF_CHANGED false, the default, the save runs unconditionally; with it
            // true, only when a status change came after the last completed save.
            if (!intent.getBooleanExtra("com.mivorio.dev546104.app960205.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveFile(audioCacheFilename);
            }
        } else if (action.equals("com.mivorio.dev546104.app960205.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
            if ((audioCacheFilename == null || audioCacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                audioCacheFilename = currentFilename;
            }
            // A name that is already loading is dropped inside startLoader.
            startLoader(audioCacheFilename);
        } else if (action.equals("com.mivorio.dev546104.app960205.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev546104.app960205.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FROM_URI");
            // OVERWRITE here means the URI is downloaded again even when the map already has it
            // cached.
            boolean allowRedownload = intent.getBooleanExtra("com.mivorio.dev546104.app960205.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, allowRedownload, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev546104.app960205.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FROM_URI");
            // The return value is not used; deletion results come back as DELETED or ERROR
            // broadcasts.
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Null or empty keys are ignored, a null map removes the key, and a second map under the same
     * key replaces the first.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(key, cache);
            } else {
                caches.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before any map has been registered, or when no map is held
     * under the key.
     */
    static public AudioCacheMap findCache(String key) {
        if (key == null || key.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(key);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves under currentFilename only; when currentFilename is empty, startSaver ignores the
     * request.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * For example, a change stamped at 1000 ms after a save recorded at 900 ms makes this true
     * until the next SAVED for the file being saved updates lastSaveTime.
     */
    private boolean isModified() {
        return lastModifiedTime > lastSaveTime;
    }

    /**
     * Three cases: with no current file, the current map is kept and takes the new name, so its
     * entries carry over; otherwise the current map is registered and saved under the old name
     * before the new name becomes current without merging; and when cache is null, the new name is
     * taken without saving. newFilename must be non-null.
     */
    public void switchCurrentFile(String newFilename) {
        // don't do anything if given a zero-length filename, or if it's the
        // same as the current one already
        if (newFilename.length() > 0) {
            if (cache != null) {
                if (newFilename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(newFilename, true);
                    return;
                }
                // Registering keeps the old map findable by name, so switching back to it later
                // reuses the map in memory instead of loading the file again.
                registerCache(currentFilename, cache);
                saveFile(currentFilename);
            }
            setCurrentFile(newFilename, false);
        }
    }

    /**
     * The current map becomes the one registered under newFilename, or, when none is registered,
     * a fresh map (the current one itself when retrieveData). currentFilename is set in both cases.
     */
    private void setCurrentFile(String newFilename, boolean retrieveData) {
        /* If we have an AudioCacheMap registered under the given name, use it, merging the
         current entries into it if requested.
         If there is none matching that name, register a new one (or the current one, when
         retrieving) and start the loader. */
        AudioCacheMap referencedCache = findCache(newFilename);
        // The registered map is current at once. When the loader reports LOADED for this name,
        // setCurrentFile runs again with retrieveData true, so entries recorded while loading are
        // merged into the loaded map.
        if (referencedCache == null) {
            // Example: with currentFilename empty, switchCurrentFile of a.cache reaches here with
            // retrieveData true and no map under a.cache, so the existing map is registered as
            // a.cache and a load of a.cache starts.
            cache = (retrieveData && cache != null) ? cache : new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;
            registerCache(newFilename, cache);
            startLoader(newFilename);
        } else {
            // A registered map may have had its listeners cleared by an earlier instance's
            // onDestroy, so this instance attaches its own before using it.
            referencedCache.deleteListener = cacheListener;
            referencedCache.statusListener = statusListener;
            // The identity check skips merging a map into itself, which is the case when the
            // registry still holds the current map under this name.
            if (retrieveData && cache != null && referencedCache != cache) {
                referencedCache.mergeFrom(cache);
            }
            cache = referencedCache;
        }
        currentFilename = newFilename;
    }

    /**
     * Asks the loader service to load another cache file with MERGE_AND_DELETE set; the loader
     * receiver then merges it through mergeCache on LOADED or marks it not found on
     * FILE_NOT_FOUND. Files already marked not found, the current file and an empty name are
     * skipped.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev546104.app960205.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev546104.app960205.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Only one loading name is tracked: starting a different name overwrites loadingFilename, and
     * results for the earlier name then no longer match it. Starting a name also clears it from
     * pendingFilename, so it is not started a second time after a save.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename)) {
                return; // loader already running
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev546104.app960205.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, and savingFilename then
     * blocks a second save of that name until the saver receiver clears it. ContextCompat starts a
     * foreground service on Android O and later, and a plain service before.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.mivorio.dev546104.app960205.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev546104.app960205.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev546104.app960205.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Returns true when the URI is already queued, already cached with its file on disk, or handed
     * to FileDownloader; returns false when there is no map, the URI is null or empty, or storage
     * is unavailable. The service enters the foreground with the shared download notification
     * before these checks run.
     */
    public boolean queueDownload(String fromUri, boolean allowRedownload, boolean autoplay, PendingIntent autoplayIntent) {

        if (isQueued(fromUri)) {
            return true; // already queued for download
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // This is counted before any of the checks below. Every call past the isQueued test raises
        // pendingCount. decrementPending lowers it on download results, for a file already in the
        // cache and when nothing is queued, and leaves the foreground when it reaches zero.
        ++pendingCount;
        startForeground(R.id.audio_download_notification, notification);
        String toPath = "";
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file is gone falls through to a new download; allowRedownload
            // skips this check altogether.
            if (!allowRedownload && cache.isCached(fromUri)) {
                // file's already downloaded and we don't want to re-download
                // make sure the cache data is the correct state
                toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheState.READY);
                    Intent downloaded = new Intent();
                    downloaded.setAction("com.mivorio.dev546104.app960205.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
                    downloaded.putExtra("com.mivorio.dev546104.app960205.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloaded);
                    sendAutoplay(autoplay, autoplayIntent);
                    decrementPending();
                    return true;
                }
            }
            // Order matters: the entry is marked QUEUED and given its path before the downloader
            // starts, and the URI joins the queue set afterwards, so a later call for it returns
            // early.
            if (CacheSettings.isStorageAvailable()) {
                cache.setStatus(fromUri, CacheState.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent startIntent = new Intent(this, FileDownloader.class);
                startIntent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
                startIntent.putExtra("com.mivorio.dev546104.app960205.extra.TO_PATH", cache.getPath(fromUri));
                // FileDownloader asks for audio content, is given text/html as a type to refuse,
                // and receives OVERWRITE false whatever allowRedownload was.
                startIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                startIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", autoplay);
                // The downloader receiver compares the AUDIO_CACHE_FILENAME extra of
                // FileDownloader broadcasts with currentFilename to decide whether a result
                // belongs to the current map.
                startIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startIntent.putExtra("com.mivorio.dev546104.app960205.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    startIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                startIntent.putExtra("com.mivorio.dev546104.app960205.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                startIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(startIntent);
                addQueued(fromUri);
                return true;
            }
        }
        // Reached when there is no map, the URI is empty, or storage is unavailable; the count
        // raised above is taken back, which leaves the foreground if nothing else is pending.
        decrementPending();
        return false;
    }

    /**
     * Built once and reused; callers change the content text or progress on the shared builder
     * before each build. The channel id must match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Only entries in QUEUED or DOWNLOADING get a cancel request; the outcome arrives as a
     * CANCELLED broadcast, which the downloader receiver handles.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cache.getStatus(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev546104.app960205.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev546104.app960205.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev546104.app960205.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * ArraySet keeps one copy of each URI, so a URI added twice still needs only one removal.
     */
    final private void addQueued(String fromUri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(fromUri);
    }

    /**
     * Dropping the set when it empties keeps isQueued false without an emptiness check.
     */
    final private void removeQueued(String fromUri) {
        if (queuedUrls != null) {
            queuedUrls.remove(fromUri);
            if (queuedUrls.isEmpty()) {
                queuedUrls = null;
            }
        }
    }

    final boolean isQueued(String fromUri) {
        return ((queuedUrls != null) && (fromUri != null) && queuedUrls.contains(fromUri));
    }

    /**
     * Queues a download with no re-download and no autoplay.
     */
    public boolean startDownload(String fromUri) {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * A PendingIntent that was cancelled in the meantime is ignored, so autoplay is skipped
     * silently.
     */
    private static void sendAutoplay(boolean autoplay, PendingIntent autoplayIntent) {
        if (autoplay && autoplayIntent != null) {
            try {
                autoplayIntent.send();
            } catch (PendingIntent.CanceledException cex) {
            }
        }
    }

    /**
     * Example: two queued downloads give a count of 2; the first result leaves 1 and the
     * notification stays; the second reaches 0, starts a save if anything changed, and removes the
     * notification along with the foreground state. Negative values are reset to 0.
     */
    private void decrementPending() {
        --pendingCount;
        if (pendingCount <= 0) {
            pendingCount = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last forward slash, or after the last backslash when there is no
     * forward slash: /music/song.mp3 gives song.mp3, a path with no separator comes back
     * unchanged, and null gives an empty string.
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        return (i >= 0) ? path.substring(i + 1) : path;
    }

    /**
     * Returns true whenever the map has the URI cached, even if its path is empty, and false when
     * it does not, when storage is unavailable, or when input is missing. With an existing file,
     * true only means deletion has started on a FileDeleteTask; the entry is reset and DELETED
     * sent when the task completes.
     */
    public boolean deleteCached(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isStorageAvailable()) {
            return false;
        }
        if (cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                // The cache field is read when the callback runs, so the update
                                // goes to whichever map is current at that time, and to none once
                                // the service is destroyed.
                                if (cache != null) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheState.READY);
                                }
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[] {path});
                    return true;
                } else { // file doesn't exist; just reset the entry
                    // No DELETED broadcast is sent on this path, and the call still returns true.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The broadcast helpers all send local broadcasts with the default category, so only receivers
     * registered through LocalBroadcastManager in this process see them.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent deleted = new Intent();
        deleted.setAction("com.mivorio.dev546104.app960205.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
        deleted.putExtra("com.mivorio.dev546104.app960205.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deleted);
    }

    void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.mivorio.dev546104.app960205.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.mivorio.dev546104.app960205.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loaded);
    }

    /**
     * An error with an empty FILE extra and no message, used when the failing item or file is not
     * named.
     */
    void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev546104.app960205.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev546104.app960205.extra.FILE", "");
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * FILE carries the source URI for download and delete errors.
     */
    void broadcastErrorMessage(String fromUri, String message) {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev546104.app960205.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev546104.app960205.extra.ERROR_MESSAGE", message);
        error.putExtra("com.mivorio.dev546104.app960205.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(error);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.mivorio.dev546104.app960205.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.mivorio.dev546104.app960205.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloaded);
    }

    void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.mivorio.dev546104.app960205.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.mivorio.dev546104.app960205.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelled);
    }

    /**
     * A null or empty filename is ignored. apply writes the flag in the background, but the
     * SharedPreferences instance that mergeAndDelete reads sees it at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A result counts for the current map when its cache filename equals currentFilename, or
     * otherwise when the current map already tracks the URI; results matching neither leave the
     * map alone. Each action has its own if, and only one of them can match a given broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.AUDIO_CACHE_FILENAME");
             // A missing filename extra never counts as current.
             boolean isCurrent = (filename != null) && filename.equals(currentFilename);
             if ("com.mivorio.dev546104.app960205.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                 String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FROM_URI");
                 if (fromUri != null && fromUri.length() > 0) {
                     if (isCurrent || cache.isTracked(fromUri)) {
                         String toPath = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.TO_PATH");
                         cache.setStatus(fromUri, CacheState.DOWNLOADING);
                         // The URI joins the queue set, so a later queueDownload for it returns
                         // early.
                         addQueued(fromUri);
                         broadcastDownloading(fromUri, toPath);
                     }
                 }
             }
             if ("com.mivorio.dev546104.app960205.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                 String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FROM_URI");
                 if (fromUri != null && fromUri.length() > 0) {
                     if (isCurrent || cache.isTracked(fromUri)) {
                         String toPath = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.TO_PATH");
                         cache.setDownloaded(fromUri, true);
                         cache.setStatus(fromUri, CacheState.DOWNLOADED);
                         // call PendingIntent to autoplay if appropriate
                         sendAutoplay(intent.getBooleanExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", false),
                                 intent.getParcelableExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY_INTENT"));
                         // Whether to lower the pending count is decided before the URI leaves the
                         // queue set; a result for the current file lowers it even when the URI
                         // was not queued here.
                         boolean isQueued = isCurrent || isQueued(fromUri);
                         removeQueued(fromUri);
                         broadcastDownloaded(fromUri, toPath);
                         if (isQueued) {
                             decrementPending();
                         }
                     }
                     // Downloads for another cache file, including ones with no filename extra,
                     // are handed to AudioCacheUpdater so that file records the path;
                     // sendSetDownloaded drops the request when the filename, URI or path is
                     // missing.
                     if (!isCurrent) {
                         String toPath = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.TO_PATH");
                         sendSetDownloaded(filename, fromUri, toPath, intent);
                     }
                 }
             }
             if ("com.mivorio.dev546104.app960205.FileDownloader.broadcast.PROGRESS".equals(action)) {
                 String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FROM_URI");
                 if (fromUri != null && fromUri.length() > 0) {
                     if (isCurrent || cache.isTracked(fromUri)) {
                         long progress = intent.getLongExtra("com.mivorio.dev546104.app960205.extra.PROGRESS_BYTES", 0);
                         long total = intent.getLongExtra("com.mivorio.dev546104.app960205.extra.TOTAL_BYTES", 0);
                         String toPath = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.TO_PATH");
                         String fileName = "";
                         if (toPath != null) {
                             fileName = baseName(toPath);
                         }
                         // Reusing the foreground notification id updates that notification in
                         // place, showing the file name and a determinate progress bar.
                         Notification progressNotification = getNotificationBuilder().setContentText(fileName)
                                 .setProgress((int)total, (int)progress, false).build();
                         notificationManager.notify(R.id.audio_download_notification, progressNotification);
                     }
                 }
             }
             if ("com.mivorio.dev546104.app960205.FileDownloader.broadcast.CANCELLED".equals(action)) {
                 String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FROM_URI");
                 if (fromUri != null && fromUri.length() > 0) {
                     if (isCurrent || cache.isTracked(fromUri)) {
                         // A cancelled entry stays in the map with state CANCELLED; only its place
                         // in the queue and the pending count are undone.
                         cache.setStatus(fromUri, CacheState.CANCELLED);
                         if (isCurrent || isQueued(fromUri)) {
                             removeQueued(fromUri);
                             decrementPending();
                         }
                     }
                 }
             }
             if ("com.mivorio.dev546104.app960205.FileDownloader.broadcast.ERROR".equals(action)) {
                 String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FROM_URI");
                 if (fromUri != null && fromUri.length() > 0) {
                     if (isCurrent || cache.isTracked(fromUri)) {
                         // The downloader's message is passed on when present; otherwise a generic
                         // error with an empty FILE extra is sent.
                         cache.setStatus(fromUri, CacheState.ERROR);
                         String message = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.ERROR_MESSAGE");
                         if (message != null && message.length() > 0) {
                             broadcastErrorMessage(fromUri, message);
                         } else {
                             broadcastError();
                         }
                         if (isCurrent || isQueued(fromUri)) {
                             removeQueued(fromUri);
                             decrementPending();
                         }
                     }
                 }
             }
         }
    }

    /**
     * Only results for savingFilename count. SAVED records the save time, and each of the three
     * outcomes frees savingFilename and starts any pending load, so that load waits until the
     * running save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app960205.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app960205.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app960205.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction("com.mivorio.dev546104.app960205.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.mivorio.dev546104.app960205.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(saved);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent downloading = new Intent();
        downloading.setAction("com.mivorio.dev546104.app960205.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
        downloading.putExtra("com.mivorio.dev546104.app960205.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloading);

    }

    /**
     * The status travels as its enum constant name in the STATUS extra, and the source URI in
     * FILE.
     */
    final void broadcastStatus(CacheState status, String fromUri) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev546104.app960205.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev546104.app960205.extra.STATUS", status.name());
        statusIntent.putExtra("com.mivorio.dev546104.app960205.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * All extras of the downloader broadcast are copied first, so the autoplay settings travel
     * along; the cache filename, key and path written after them take precedence. Results come
     * back to the updater receiver below.
     */
    private void sendSetDownloaded(String currentCacheFilename, String fromUri, String toPath, Intent downloadIntent) {
        if (currentCacheFilename == null || currentCacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent setIntent = new Intent("com.mivorio.dev546104.app960205.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (downloadIntent != null) {
            setIntent.putExtras(downloadIntent.getExtras());
        }
        setIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUDIO_CACHE_FILENAME", currentCacheFilename);
        setIntent.putExtra("com.mivorio.dev546104.app960205.extra.KEY", fromUri);
        setIntent.putExtra("com.mivorio.dev546104.app960205.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, setIntent);
    }

    /**
     * These accessors act on whichever map is current at call time; when there is none they do
     * nothing or return false, an empty item or an empty string.
     */
    public boolean isTracked(final String fromUri) {
        if (cache != null) {
            return cache.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isCached(final String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public final CacheItem getItem(final String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final String getPath(final String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, isDownloaded);
        }
    }

    public void setStatus(String fromUri, CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setProgress(String fromUri, int percent) {
        if (cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }

    // records the time of the change, broadcasts it and passes it on to the listener
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState status) {
            // Stamping the time makes isModified true until the next completed save, so
            // saveIfModified writes the change.
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatus(status, key);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * LOADED takes one of three paths: a merge request goes to mergeCache, the current file's map
     * is adopted, and any other name only clears loadingFilename when it matches. Load failures
     * for merge requests are not broadcast; a missing merge file is only marked not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app960205.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev546104.app960205.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (mergeCache(filename)) {
                            // The merge counts as a change, so the merged entries are written on
                            // the next save; LOADED is broadcast only when a registered map was
                            // actually merged.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // adopt the loaded cache, merging the current entries into it
                        setCurrentFile(filename, true);
                        // if we just opened the pending filename, pendingFilename will
                        // be made empty
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Marking the adopted map as modified makes the next saveIfModified write
                        // the merged entries back.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app960205.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev546104.app960205.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev546104.app960205.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev546104.app960205.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev546104.app960205.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Needs a map registered under filename, and filename must not be the current file. The
     * current entries are merged into that map, it becomes the current map under currentFilename,
     * its cache file is deleted, and the name is marked not found and unregistered; returns true
     * on that path and false otherwise. Example: with a.cache current, merging b.cache gives the
     * b.cache map the entries of a.cache and registers it as a.cache.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap referencedCache = findCache(filename);
            if (referencedCache != null) {
                if (referencedCache != null) {
                    referencedCache.deleteListener = cacheListener;
                    referencedCache.statusListener = statusListener;
                    if (referencedCache != cache && cache != null) {
                        referencedCache.mergeFrom(cache);
                    }
                    cache = referencedCache;
                    registerCache(currentFilename, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where openFileOutput writes; the result of the deletion is not used.
                File cacheFile = getFileStreamPath(filename);
                String path = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    }).execute(new String[] {path});
                }
                // Marking the file as not found stops mergeAndDelete from asking for it again.
                markNotFound(this, filename);
                // clear registration with this filename
                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the results of the AudioCacheUpdater requests sent by sendSetDownloaded. SAVED fires
     * autoplay and broadcasts DOWNLOADED, and each outcome lowers the pending count only for URIs
     * still in the queue set, so a URI that the downloader receiver already removed is not counted
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app960205.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.PATH");
                    // call PendingIntent to autoplay if appropriate
                    sendAutoplay(intent.getBooleanExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY_INTENT"));
                    if (isQueued(fromUri)) {
                        removeQueued(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementPending();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev546104.app960205.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isQueued(fromUri)) {
                        removeQueued(fromUri);
                        decrementPending();
                    }
                }
            } else if ("com.mivorio.dev546104.app960205.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isQueued(fromUri)) {
                        removeQueued(fromUri);
                        decrementPending();
                    }
                }
            }
        }
    }

}
