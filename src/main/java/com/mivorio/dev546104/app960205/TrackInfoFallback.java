/*
 * Opens dialog 2 showing only the item's own title and description. It first closes dialog 3,
 * stops the lookup and clears the pending item, then blanks the artist, album, year and shoutcast
 * fields, resets the scroll and marks track info as showing.
 */
package com.mivorio.dev546104.app960205;

final class TrackInfoFallback implements Runnable {

    final Audio521071 owner;
    final AudioItem item;

    TrackInfoFallback(Audio521071 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);

        owner.stopTrackInfoLookup();
        // Here the pending item is cleared before the fields are set, and showingTrackInfo after.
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
