/*
 * Runs the shared InfoTask tag reading against one bundled asset descriptor, given as the first
 * execute argument. The result reaches whichever callback or listener was passed to the
 * constructor.
 */
package com.mivorio.dev546104.app960205;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a bundled asset into a TrackInfo and closes the asset's descriptor. */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    AssetInfoTask(InfoTask.InfoCallback callback) {
        super(callback);
    }

    AssetInfoTask(InfoTask.Callback callback) {
        super(callback);
    }

    AssetInfoTask(Task.Callback<TrackInfo> callback) {
        super(callback);
    }

    AssetInfoTask(InfoFetchListener listener) {
        super(listener);
    }

    @Override
    protected InfoResult doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read. Try-with-resources closes the descriptor after readTags returns
        // or throws, and an IOException from reading or closing becomes fail(e).
        try (AssetFileDescriptor file = files[0]) {
            return readTags(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } catch (IOException e) {
            return fail(e);
        }
    }
}
