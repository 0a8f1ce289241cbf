package com.mivorio.dev546104.app960205;

final class TrackInfoPlayerListener implements MetadataFetchTask.PlayerListener {
    final Audio521093 owner;
    final AudioItem item;

    TrackInfoPlayerListener(Audio521093 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
        // dropped.
        if (error != -3 && error != -1) return;
        owner.lastBadHtml = html;
    }
}
