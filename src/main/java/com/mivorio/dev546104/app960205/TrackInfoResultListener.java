package com.mivorio.dev546104.app960205;

/**
 * Receives the result of a metadata lookup for an audio item.
 */
final class TrackInfoResultListener implements MetadataFetchTask.PlayerListener {
    final Audio521068 audio;
    final AudioItem item;

    TrackInfoResultListener(Audio521068 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo result) {
        // Forwards the result together with the item the lookup was started for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the URL in lastBadHtml; other codes are
        // ignored.
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = url;
        }
    }
}
