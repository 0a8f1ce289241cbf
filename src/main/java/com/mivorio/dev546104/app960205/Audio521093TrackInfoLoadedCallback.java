/*
 * Takes the result of a track info lookup for one item, fills owner's track info fields from the
 * item and the result, and opens dialog 2. Dialog 3 is removed and the lookup stopped before any
 * field is set. The pending item is cleared last, after showingTrackInfo is set.
 */
package com.mivorio.dev546104.app960205;

final class Audio521093TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio521093 owner;
    final AudioItem item;

    Audio521093TrackInfoLoadedCallback(Audio521093 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        // Title and description always come from the item, not from the lookup, so they are set
        // even when info is null.
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year so values from a previous track are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // trackInfoShoutcast is blanked on every result, so an earlier value never shows.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set before the scroll reset and showDialog(2), so the dialog shows this
        // track.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingItem();
        owner.showDialog(2);
    }
}
