/*
 * Points a metadata retriever at a remote URL and lets the inherited readTags turn what it reports
 * into an InfoResult. The four constructors only pass the chosen callback kind on to InfoTask.
 */
package com.mivorio.dev546104.app960205;

import java.util.HashMap;

/** Reads the tags of a remote audio file, given by its URL, into a TrackInfo. */
final class StreamInfoTask extends InfoTask<String> {

    StreamInfoTask(InfoTask.InfoCallback callback) {
        super(callback);
    }

    StreamInfoTask(InfoTask.Callback callback) {
        super(callback);
    }

    StreamInfoTask(Task.Callback<TrackInfo> callback) {
        super(callback);
    }

    StreamInfoTask(InfoFetchListener listener) {
        super(listener);
    }

    @Override
    protected InfoResult doInBackground(String... urls) {
        // Only the first URL is read. The empty map adds no request headers.
        return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }
}
