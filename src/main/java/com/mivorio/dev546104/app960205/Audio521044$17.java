package com.mivorio.dev546104.app960205;

final class Audio521044$17 implements TrackInfoCallback {
	final Audio521044 owner;
	final AudioItem item;
	
	Audio521044$17(Audio521044 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio521044.access$5300(owner);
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
        Audio521044.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio521044.access$5500(owner);
        owner.showDialog(2);		
	}
}
