/*
 * Replaces a pending track info lookup with a dialog filled only from the item's own title and
 * description, after closing the lookup dialog and blanking the other fields.
 */
package com.mivorio.dev546104.app960205;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio521093 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio521093 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.clearPendingItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
