/*
 * For a stream URL given to execute, doInBackground asks the same host and port for /7.html,
 * flattens the HTML to text and parses it into a ShoutcastInfo. A failure records a numeric code
 * besides the exception. onPostExecute serves MetadataCallback and PlayerListener itself and hands
 * every other kind to InfoTask. Only the first URL passed to execute is read.
 */
package com.mivorio.dev546104.app960205;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Fetches a live stream's SHOUTcast v1 status page, /7.html on the stream's host and port, into a
 * ShoutcastInfo. Besides the callbacks of InfoTask it takes a MetadataCallback or a PlayerListener.
 */
final class MetadataFetchTask extends InfoTask<String> {

    interface MetadataCallback {
        void onGotMetadata(ShoutcastInfo info);

        void onMetadataError(Exception e);
    }

    /** onError codes: -1 the page is no status page, -2 an I/O failure, -3 an HTTP error status; onResult follows. */
    interface PlayerListener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    /**
     * Kept from doInBackground because onPostExecute passes it back to onError.
     */
    private String url;
    /**
     * Stays 0 after a success.
     */
    private int errorCode;

    MetadataFetchTask(MetadataCallback callback) {
        super(callback);
    }

    MetadataFetchTask(InfoTask.Callback callback) {
        super(callback);
    }

    MetadataFetchTask(Task.Callback<ShoutcastInfo> callback) {
        super(callback);
    }

    MetadataFetchTask(InfoFetchListener listener) {
        super(listener);
    }

    MetadataFetchTask(PlayerListener listener) {
        super(listener);
    }

    private InfoResult fail(int code, Exception e) {
        errorCode = code;
        return fail(e);
    }

    @Override
    protected InfoResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // v1 servers send the status page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Only 200 is accepted, so any other status, even another 2xx, is code -3.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(-3, new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL()));
            }
            // With \A as the delimiter the whole body is one token. An empty body makes next throw
            // NoSuchElementException, which is code -1.
            String page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            return new ShoutcastInfo(Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY).toString().trim());
        } catch (IOException e) {
            // This also catches MalformedURLException, so a stream URL that does not parse is code
            // -2.
            return fail(-2, e);
        } catch (IllegalArgumentException | NoSuchElementException e) {
            return fail(-1, e);
        } finally {
            // connection is still null when parsing the URL failed before anything was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(InfoResult result) {
        // The result is always a ShoutcastInfo or null here, so the cast holds.
        if (callback instanceof MetadataCallback) {
            if (error != null) {
                ((MetadataCallback) callback).onMetadataError(error);
            } else {
                ((MetadataCallback) callback).onGotMetadata((ShoutcastInfo) result);
            }
        } else if (callback instanceof PlayerListener) {
            // onError only tells why; the listener then gets the empty info, as for a page without one.
            if (error != null) {
                ((PlayerListener) callback).onError(url, errorCode);
            }
            ((PlayerListener) callback).onResult(error != null ? ShoutcastInfo.empty() : (ShoutcastInfo) result);
        } else {
            // InfoTask's dispatch passes a failure to these kinds as a null result.
            super.onPostExecute(result);
        }
    }
}
