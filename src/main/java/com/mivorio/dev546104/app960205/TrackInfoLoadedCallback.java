/*
 * Shows a track lookup result in dialog 2 after closing dialog 3 and stopping the lookup. It takes
 * the title and description from the item and the artist, album and year from info, using empty
 * strings when info is null. The shoutcast field is always blanked before the dialog opens.
 */
package com.mivorio.dev546104.app960205;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio521071 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio521071 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        owner.stopTrackInfoLookup();

        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingItem();

        owner.showDialog(2);
    }
}
