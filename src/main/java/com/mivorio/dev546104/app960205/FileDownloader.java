/*
 * Runs file download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. Cancel intents are checked at once in onStartCommand on the main
 * thread, while onHandleIntent is still busy with an earlier download. The two threads share the
 * volatile fields for the current URI, timestamp, cancel flag and progress listener. Every
 * broadcast carries the extras of the request that caused it, with the stage-specific keys written
 * over them.
 */
package com.mivorio.dev546104.app960205;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set in onCreate, before any intent is handled, and used by every send method.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Describe the download that onHandleIntent is running, so that onStartCommand can check a
     * cancel request against it.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;

    volatile DownloadProgressListener progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so a running download sees the cancel at
        // its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService queues every intent here; a cancel was already handled in onStartCommand.
        if ("com.mivorio.dev546104.app960205.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev546104.app960205.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev546104.app960205.extra.UNACCEPTABLE_MIME_TYPES");
        // When this extra is missing, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app960205.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Returns null after an IOException has already been broadcast as an error. It can also
        // throw IllegalArgumentException when no file name can be derived.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        // A null result means that an ERROR broadcast has already gone out, so nothing more is
        // sent.
        if (file != null) {
            sendDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev546104.app960205.FileDownloader.action.CANCEL")) {
                    String matchFromUri = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.mivorio.dev546104.app960205.extra.TIMESTAMP", 0);
                    // A zero on either side disables the check. Otherwise the cancel must not be
                    // older than the running request: with a download timestamp of 1000, a cancel
                    // at 900 is ignored and one at 1000 or later applies.
                    boolean matchTimestamp = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                    // A null URI cancels whatever is running. An empty string never matches. Any
                    // other value must equal the current URI.
                    if (matchFromUri == null || (matchFromUri.length() > 0 && matchFromUri.equals(fromUri) && matchTimestamp)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        sendCancelled(fromUri, intent);
                        // Without a start id, this stops the service whatever other start requests
                        // are queued.
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents are passed on as well, so they also reach onHandleIntent, which skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Works out the destination, holds a Wi-Fi lock for the whole transfer, and returns the target
     * file, or null on an I/O error after sending ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File targetFile = new File(toPath);
        // A directory target gets a file name guessed from the URL. For example, a URL ending in
        // /a/report.pdf saved to /sdcard/Download becomes /sdcard/Download/report.pdf.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }

        if (!overwrite && targetFile.exists()) {
            // The existing file is returned as if it had been downloaded, so the caller sends
            // DOWNLOADED without any transfer.
            return targetFile;
        }

        WifiManager.WifiLock wifiLock = null;

        try {

            // acquire wifi lock, if possible
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // With reference counting off, one release frees the lock however many times it
                // was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The download goes ahead without the lock.
                    e.printStackTrace();
                }
            }

            sendDownloading(fromUri, targetFile.getAbsolutePath(), originalIntent);

            // The listener is stored in the shared field before the call, so a cancel that arrives
            // during the transfer can set its flag. It gets a copy of the request intent for its
            // broadcasts.
            Downloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent)));

            return targetFile;

        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // The lock is released on success and on failure alike. The isHeld check covers the
            // case where acquire threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Callback for the transfer that turns progress into PROGRESS broadcasts and passes the cancel
     * flag back to the caller.
     */
    private final class DownloadProgressListener implements Downloader.DownloadCallback {

        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Uses 5 percent of the total or 2 MiB, whichever is larger. A 100 MiB file gives 5
            // MiB steps, while a 10 MiB file, or an unknown total of 0, gives 2 MiB.
            return Math.max((int)(totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No more progress broadcasts are sent once the download is cancelled.
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

    }

    /**
     * Copies the request's extras first, so that the URI and byte counts written afterwards take
     * precedence over any keys with the same names.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960205.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app960205.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev546104.app960205.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960205.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
        // This replaces the request's TO_PATH with the resolved absolute path, which may include a
        // guessed file name.
        intent.putExtra("com.mivorio.dev546104.app960205.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960205.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app960205.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960205.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960205.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", fromUri);
        // The message may be null when the exception has no message.
        intent.putExtra("com.mivorio.dev546104.app960205.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

}
