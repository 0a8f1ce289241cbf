package com.mivorio.dev546104.app960205;

/**
 * Receives Shoutcast metadata for one item and hands results and selected statuses back to the
 * owner.
 */
final class ShoutcastResultListener implements MetadataFetchTask.PlayerListener {

    final Audio521071 owner;
    final AudioItem item;

    ShoutcastResultListener(Audio521071 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String url, int code) {
        // Only codes -3 and -1 record the URL in lastBadHtml. All other codes are ignored.
        if (code == -3 ||
                code == -1) {
            owner.lastBadHtml = url;
        }

    }
}
