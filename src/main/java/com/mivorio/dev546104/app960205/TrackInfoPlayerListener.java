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
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url in lastBadHtml; every other code is
        // dropped.
        if (code != -3 && code != -1) return;
        owner.lastBadHtml = url;
    }
}
