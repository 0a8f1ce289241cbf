/*
 * Receives the result of a track-info lookup for one item, copies its fields into the owner's
 * track-info fields, clears the owner's pending lookup state, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app960205;

final class Audio521055TrackInfoCallback implements TrackInfoCallback {
	final Audio521055 owner;
	final AudioItem item;
	
	Audio521055TrackInfoCallback(Audio521055 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, so it never stays behind the info dialog.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year set to empty text so
        // no values remain from an earlier track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist; 
            owner.trackInfoAlbum = trackInfo.album; 
            owner.trackInfoYear = trackInfo.year; 
        } else {
            owner.trackInfoArtist = ""; 
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = ""; 
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = ""; 
        owner.trackInfoDescription = item.description;
        // Each new info dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);		
	}
}
