/*
 * A subclass's doInBackground returns a result, or the null that fail gives after it records the
 * exception in error. onPostExecute then reads error to choose between a callback's error method
 * and its result method. AsyncTask runs doInBackground before onPostExecute, so error is always
 * set before it is read. The callback is kept as a plain Object and its kind is told apart only
 * when the result is delivered.
 */
package com.mivorio.dev546104.app960205;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Looks up what is known about a track in the background and hands the result, on the main
 * thread, to the callback the task was made with: an InfoCallback, a Callback, a Task.Callback or
 * an InfoFetchListener (subclasses may take more kinds). Where a callback has no error method, a
 * failed lookup gives it null.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, InfoResult> {

    interface InfoCallback {
        void onGotInfo(InfoResult result);

        void onInfoError(Exception e);
    }

    interface Callback {
        void onComplete(Object result);
    }

    /**
     * Any object is accepted. One that is none of the known kinds gets no call at all.
     */
    final Object callback;
    /** Why the lookup failed, or null. */
    Exception error;

    InfoTask(Object callback) {
        this.callback = callback;
    }

    /**
     * Returns null so that a subclass can write "return fail(e)". A later success does not clear
     * error.
     */
    InfoResult fail(Exception e) {
        Log.w("InfoTask", e);
        error = e;
        return null;
    }

    /**
     * Reads the tags of the source that open gives the retriever. A source without tags gives
     * the empty result.
     */
    InfoResult readTags(Consumer<MediaMetadataRetriever> open) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Exceptions from open, such as the IllegalArgumentException that setDataSource throws
            // for a bad source, are caught below as RuntimeExceptions and reported through fail.
            open.accept(retriever);
            TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // Only when all four tags are missing does the task return the shared empty result.
            // One tag is enough for a TrackInfo.
            if (info.title == null && info.artist == null && info.album == null && info.year == null) {
                return TrackInfo.empty();
            }
            return info;
        } catch (RuntimeException e) {
            return fail(e);
        } finally {
            try {
                // A failed release is only logged and leaves the result as it was.
                retriever.release();
            } catch (IOException e) {
                Log.w("InfoTask", e);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(InfoResult result) {
        // The first matching kind wins, so a callback implementing several interfaces gets one
        // call only. Only InfoCallback hears of errors; the other kinds receive the null result.
        if (callback instanceof InfoCallback) {
            if (error != null) {
                ((InfoCallback) callback).onInfoError(error);
            } else {
                ((InfoCallback) callback).onGotInfo(result);
            }
        } else if (callback instanceof Callback) {
            ((Callback) callback).onComplete(result);
        } else if (callback instanceof Task.Callback) {
            ((Task.Callback<InfoResult>) callback).onResult(result);
        } else if (callback instanceof InfoFetchListener) {
            ((InfoFetchListener) callback).onPostExecute(result);
        }
    }

    /**
     * Only an InfoFetchListener learns of a cancel. Every other kind simply gets no call.
     */
    @Override
    protected void onCancelled() {
        if (callback instanceof InfoFetchListener) {
            ((InfoFetchListener) callback).onCancelled();
        }
    }
}
