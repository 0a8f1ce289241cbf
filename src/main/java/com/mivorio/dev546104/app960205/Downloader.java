/*
 * Streams one HTTP(S) response into a file and blocks the calling thread while it does. open
 * follows redirects and returns the final connection. download checks its status and type, and
 * copy writes the body to a temporary file while it reports progress to the callback. The
 * temporary file is then renamed onto target. The callback gets setTotalBytes once, before any
 * onProgress, and each request uses 30-second connect and read timeouts.
 */
package com.mivorio.dev546104.app960205;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP(S) GET of a URL into a file, on the caller's thread.
 */
final class Downloader {

    interface DownloadCallback {
        /**
         * The number of bytes between two onProgress calls. Asked after setTotalBytes.
         */
        int getUpdateThreshold();

        /**
         * The length the server gives, or -1 when it gives none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);
    }

    private static final int TIMEOUT_MILLIS = 30000;
    private static final int MAX_REDIRECTS = 5;

    /**
     * A file appears at target only when whole: the body goes to a temporary file beside it, renamed
     * at the end. A cancel from the callback deletes that file and returns normally. An answer
     * other than 2xx, or one whose type is in unacceptableMimeTypes, is an IOException.
     */
    static void download(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = open(fromUri, acceptHeader);
        try {
            int code = connection.getResponseCode();
            // Accepts any 2xx, such as 204. A 3xx is rejected here too, when open stopped at one
            // that had no Location or after MAX_REDIRECTS hops.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Drops parameters and case before the lookup: "Text/HTML; charset=UTF-8" is tested as
            // "text/html". Set entries must therefore be lower case, without parameters.
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Not a file to download (" + type + "): " + fromUri);
            }
            // getContentLengthLong gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            // target needs a parent directory. If mkdirs cannot create it, createTempFile fails
            // with an IOException.
            target.getParentFile().mkdirs();
            // The temporary file sits in target's own directory, so renameTo moves it within one
            // file system. createTempFile needs a prefix of at least three characters, so target's
            // name must be that long.
            File temp = File.createTempFile(target.getName(), ".part", target.getParentFile());
            try {
                // The && runs the rename only when copy finished without a cancel. A cancelled
                // copy leaves the temporary file to the finally block.
                if (copy(connection.getInputStream(), temp, callback) && !temp.renameTo(target)) {
                    throw new IOException("Unable to rename " + temp + " to " + target);
                }
            } finally {
                // after the rename, nothing is left here to delete
                temp.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * HttpURLConnection follows redirects within one protocol only; those between http and https
     * are followed here.
     */
    private static HttpURLConnection open(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            // Every hop opens a new connection with the same timeouts and Accept header.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String location = connection.getHeaderField("Location");
            // When redirects reaches MAX_REDIRECTS, the 3xx connection itself is returned, and
            // download then rejects it as a non-2xx answer.
            if (connection.getResponseCode() / 100 != 3 || location == null || redirects == MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }

    /**
     * Returns false when the callback cancelled the copy.
     */
    private static boolean copy(InputStream input, File file, DownloadCallback callback) throws IOException {
        // try-with-resources closes both streams on every exit, including the early return on
        // cancel.
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytes += n;
                // With a threshold of 100000 and full 8192-byte reads, the first report comes
                // after 13 reads at 106496 bytes and the next at 212992. A threshold of 0 reports
                // after every read. The final count is not reported when it falls short of a
                // threshold step.
                if (bytes - reported >= callback.getUpdateThreshold()) {
                    reported = bytes;
                    if (callback.onProgress(bytes)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
